// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin.impt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/** Helpers of the platform's import engine. */
public class ImportHelper {

    private ImportHelper() {
    }

    /**
     * Takes out of the batch the bills the import run has already found invalid (a message logged on one of their
     * rows, e.g. an empty required column), so the plug-in saves only the others. Admin-division values would be
     * resolved through {@code cachedAdminDivision}; the stand-in's metadata has no admin-division field, so the
     * cache is left as it is.
     */
    public static void invalidBill(List<ImportBillData> billDatas, ImportLogger logger,
            Map<String, Object> cachedAdminDivision) {
        if (billDatas == null || logger == null) {
            return;
        }
        Map<Integer, List<ImportLogger.ImportLog>> logs = logger.getLogCache();
        for (Iterator<ImportBillData> it = billDatas.iterator(); it.hasNext();) {
            ImportBillData bill = it.next();
            for (int row = bill.getStartIndex(); row <= bill.getEndIndex(); row++) {
                if (logs.containsKey(row)) {
                    it.remove();
                    break;
                }
            }
        }
    }
}
