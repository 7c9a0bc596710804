// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
