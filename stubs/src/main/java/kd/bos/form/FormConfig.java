// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A form's configuration from its metadata (its caption); filled by the view side when it opens the form. */
public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
