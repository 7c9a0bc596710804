// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin;

public class ImportStartPlugin extends AbstractFormPlugin {
}
