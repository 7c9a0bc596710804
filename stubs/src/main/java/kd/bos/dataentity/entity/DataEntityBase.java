// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Base of data entities: a type and a primary key value. */
public abstract class DataEntityBase {

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
