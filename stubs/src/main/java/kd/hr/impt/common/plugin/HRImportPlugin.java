// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

/**
 * Plug-in of the HR import pipeline; each stage calls the matching method (all optional).
 * Order: afterLoadStartPage, beforeCreateHeaderColumn (template download), beforeTemplateValidate,
 * afterTemplateValidate, afterInitContext, beforeInitValidator, beforeLoadEntity,
 * afterImportComplete.
 */
public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
