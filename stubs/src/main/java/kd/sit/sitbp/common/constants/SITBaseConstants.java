// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Base constants of the salary/insurance apps (the module implements it for its names). */
public interface SITBaseConstants {

    /**
     * The "datastatus" values of history versions that count as valid: to be effective ("0"),
     * effective ("1") and expired ("2").
     */
    static List<String> getEffectStatus() {
        return Collections.unmodifiableList(Arrays.asList("0", "1", "2"));
    }
}
