// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.model;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * A bill list control that shows rows of an entity type given at construction (a list whose
 * columns were built at run time) instead of the type of its form's metadata.
 */
public class SitEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public SitEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The entity type the list shows. */
    public MainEntityType getEntityType() {
        return entityType;
    }
}
