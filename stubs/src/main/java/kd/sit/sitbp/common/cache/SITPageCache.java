// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.cache;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRPageCache;

/** Typed access to the page cache of a view: the same as {@link HRPageCache}, under this package's name. */
public class SITPageCache extends HRPageCache {

    public SITPageCache(IFormView view) {
        super(view);
    }
}
