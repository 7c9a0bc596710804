// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Number/currency display formats of the current user and organisation. */
public class FmtInfoUtils {

    private FmtInfoUtils() {
    }

    /**
     * The display format of the main currency: the bd_currency row whose number is the currency of the user's
     * language (zh_CN: CNY); "cs" its sign, "currency" its number, "decimals" its amount precision. Empty when
     * there is no such currency row.
     */
    public static Map<String, Object> getMainCurrencyFmt() {
        Map<String, Object> fmt = new HashMap<>(4);
        String[] parts = Lang.get().toString().split("_");
        String code = Currency.getInstance(new Locale(parts[0], parts.length > 1 ? parts[1] : "")).getCurrencyCode();
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_currency", "id,number,sign,amtprecision",
                new QFilter[] {new QFilter("number", "=", code)});
        if (rows != null && rows.length > 0) {
            fmt.put("cs", rows[0].getString("sign"));
            fmt.put("currency", code);
            fmt.put("decimals", rows[0].get("amtprecision"));
        }
        return fmt;
    }
}
