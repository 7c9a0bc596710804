// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

/** Editor of an amount (decimal) field. */
public class AmountEdit extends FieldEdit {
}
