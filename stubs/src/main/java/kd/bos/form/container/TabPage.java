// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/** One page of a tab control; keeps its caption text. */
public class TabPage extends Container {

    private LocaleString text;

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
