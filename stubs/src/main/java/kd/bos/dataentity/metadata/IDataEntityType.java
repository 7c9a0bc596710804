// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: a name and its properties. */
public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** Table name (stand-in: the "table" of the metadata, or null for types without a table). */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    /** A new, empty data entity of this type. */
    Object createInstance();
}
