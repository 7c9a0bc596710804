// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.util.Map;

/** Number/currency display formats of the current user and organisation. */
public class FmtInfoUtils {

    private FmtInfoUtils() {
    }

    /**
     * The display format of the main currency: a map holding at least "cs" (the currency symbol)
     * and the decimal settings. Needs the currency base data (issue 4).
     */
    public static Map<String, Object> getMainCurrencyFmt() {
        throw new UnsupportedOperationException("stand-in: issue 4 (data side)");
    }
}
