// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/** Helpers of the platform's import engine. */
public class ImportHelper {

    private ImportHelper() {
    }

    /** Checks the imported bills against the platform's rules (e.g. admin divisions), logging and dropping the bad ones. */
    public static void invalidBill(List<ImportBillData> billDatas, ImportLogger logger,
            Map<String, Object> cachedAdminDivision) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
