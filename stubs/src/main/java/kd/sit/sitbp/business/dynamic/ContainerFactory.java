// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;

/** Turns a {@link DynamicEntry} into the column description of its kind. */
public final class ContainerFactory {

    private final EntityMetadata entityMetadata;
    private final Features features;
    private final DynamicEntry entry;

    private ContainerFactory(EntityMetadata entityMetadata, Features features, DynamicEntry entry) {
        this.entityMetadata = entityMetadata;
        this.features = features;
        this.entry = entry;
    }

    public static ContainerFactory createInstance(EntityMetadata entityMetadata, Features features, DynamicEntry entry) {
        return new ContainerFactory(entityMetadata, features, entry);
    }

    /** The column description (null for a null entry). */
    public EntryParamContainer createEntryParamContainer() {
        if (entry == null) {
            return null;
        }
        EntryParamContainer container;
        if (entry.getKind() == DynamicEntry.Kind.BASEDATA) {
            BaseDataFieldParamContainer basedata = new BaseDataFieldParamContainer();
            basedata.baseEntityId = entry.getBaseEntityId();
            basedata.displayProp = entry.getDisplayProp();
            basedata.viewDetail = entry.isViewDetail();
            container = basedata;
        } else {
            TextFieldParamContainer text = new TextFieldParamContainer();
            text.setMaxLength(entry.getMaxLength());
            container = text;
        }
        container.setKey(entry.getKey());
        container.setName(entry.getName());
        container.setLock(entry.getLock());
        container.setEntityMetadata(entityMetadata);
        container.setFeatures(features);
        return container;
    }

    /** A basedata column of a run-time grid. */
    public static final class BaseDataFieldParamContainer extends EntryParamContainer {
        private String baseEntityId;
        private String displayProp;
        private boolean viewDetail;

        public String getBaseEntityId() {
            return baseEntityId;
        }

        @Override
        public DynamicProperty createProp() {
            BasedataProp prop = named(new BasedataProp());
            prop.setBaseEntityId(baseEntityId);
            prop.setDisplayProp(displayProp);
            return prop;
        }
    }
}
