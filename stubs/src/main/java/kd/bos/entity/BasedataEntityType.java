// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

/** Type of a base-data entity (metadata "type": "base" or "his"). */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
