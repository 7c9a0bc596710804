// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Options of an operation: a map of named string variables that travels with the operation. */
public class OperateOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    protected OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value; throws when it was never set (use {@link #tryGetVariableValue} to test). */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("operate option has no variable " + name);
        }
        return variables.get(name);
    }

    /** The variable's value, or the given default when it was never set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    /** Whether the variable is set; when it is, its value is put in {@code value}. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        if (value != null) {
            value.setValue(variables.get(name));
        }
        return true;
    }

    /** A copy of all variables. */
    public Map<String, String> getVariables() {
        return new HashMap<String, String>(variables);
    }

    @Override
    public String toString() {
        return "OperateOption" + variables;
    }
}
