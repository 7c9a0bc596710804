// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * Base of batch-import plug-ins for history (versioned) base data. The import run (the host's import, issue 5)
 * sets the entity being imported, then reads the configuration (key fields, import type, override choices, batch
 * size) and hands the parsed rows to {@link #beforeSave} and {@link #save} one batch at a time.
 */
public abstract class HisBatchImportPlugin {

    /** The entity type of the import (set by the import run). */
    protected MainEntityType mainEntityType;

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /** Comma-separated fields that identify an existing record. */
    public abstract String getDefaultKeyFields();

    /** "new" (add only), "override" or "overridenew". */
    public abstract String getDefaultImportType();

    /** The choices of key fields offered for overriding. */
    public abstract List<ComboItem> getOverrideFieldsConfig();

    /** Rows per batch. */
    protected abstract int getBatchImportSize();

    /**
     * The entity type the rows are parsed into: the type of the import when entityNumber is null (what the module
     * passes).
     */
    protected MainEntityType buildMainEntityType(String entityNumber) {
        if (entityNumber == null) {
            return mainEntityType;
        }
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }

    /** Called before each batch is saved. Empty here. */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /** Saves one batch; results go to the logger. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
