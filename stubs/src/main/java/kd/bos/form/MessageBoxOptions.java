// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

/** Buttons a message/confirm box offers. */
public enum MessageBoxOptions {
    OK,
    OKCancel,
    YesNo,
    YesNoCancel
}
