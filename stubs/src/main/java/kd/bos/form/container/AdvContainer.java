// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.container;

/** A collapsible panel: keeps whether it may collapse and whether it is collapsed. */
public class AdvContainer extends Container {

    private boolean collapseable;
    private boolean collapse;

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }
}
