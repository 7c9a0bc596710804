// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

/** Editor of a multi-select basedata field. */
public class MulBasedataEdit extends BasedataEdit {
}
