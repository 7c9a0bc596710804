// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

/** Item type of an entry (an {@link kd.bos.entity.property.EntryProp}); its parent is the owning entity type. */
public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
