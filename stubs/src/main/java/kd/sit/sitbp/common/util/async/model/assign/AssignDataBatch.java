// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.async.model.assign;

public class AssignDataBatch<T> implements kd.sit.sitbp.common.api.DataBatch<T> {
}
