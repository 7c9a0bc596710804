// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service.metadata;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** HTTP helpers of the metadata service; the module only borrows its logger. */
public class HttpUtils {

    public static final Log logger = LogFactory.getLog(HttpUtils.class);

    private HttpUtils() {
    }
}
