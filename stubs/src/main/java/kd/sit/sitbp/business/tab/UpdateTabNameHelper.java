// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.tab;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** Sets a page's tab title to its caption followed by a value ("caption - value"). */
public final class UpdateTabNameHelper {

    private UpdateTabNameHelper() {
    }

    /** Caption followed by the value of the data entity's field. */
    public static void updateTabName(IFormView view, String fieldKey) {
        Object value = view.getModel().getDataEntity().get(fieldKey);
        updateTabNameBySuffixValue(view, value == null ? null : value.toString());
    }

    /** Caption followed by the suffix; an empty suffix leaves the title alone. */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return;
        }
        String caption = view.getFormShowParameter().getCaption();
        String title = caption == null || caption.isEmpty() ? suffix : caption + " - " + suffix;
        view.setFormTitle(new LocaleString(title));
    }
}
