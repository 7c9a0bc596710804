// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
