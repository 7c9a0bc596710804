// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin;

import java.util.EventObject;

/**
 * Plug-in of the platform's import start form (pick the file and options, then start). Subclasses adjust the
 * options; the click that starts the import belongs to the platform's import engine.
 */
public class ImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void click(EventObject evt) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
