// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
