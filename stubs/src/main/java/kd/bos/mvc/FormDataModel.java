// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/** The model of one open form (see {@link AbstractFormDataModel}); the view side creates one per view. */
public class FormDataModel extends AbstractFormDataModel {
}
