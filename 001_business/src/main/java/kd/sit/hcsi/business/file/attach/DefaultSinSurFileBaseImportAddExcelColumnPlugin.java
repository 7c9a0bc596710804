/*
 * Default Excel-column hook for the import whose method body is empty, so the template gets no
 * added columns.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin;

/**
 * @Description 个人参保导入Excel扩展列默认空实现类
 */
public class DefaultSinSurFileBaseImportAddExcelColumnPlugin implements ISinSurFileBaseImportAddExcelColumnPlugin {

    /**
     * The event is returned untouched, so the column set it carries is exactly what the caller
     * built.
     */
    @Override
    public void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent) {
        //do Nothing
    }
}
