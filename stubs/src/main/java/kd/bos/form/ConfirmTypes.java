// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

/** Kind of a confirm box (affects only its look). */
public enum ConfirmTypes {
    Default,
    Save
}
