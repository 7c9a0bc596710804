// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.coderule;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Numbers from the code rule of an entity (the stand-in's rule: a running number per entity). */
public final class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * The next number of the object's entity. The object itself is not changed.
     *
     * @param orgId the organisation the rule is taken for (one rule per entity here)
     * @throws CodeRuleException when the object has no entity type
     */
    public static String getNumber(DynamicObject dataEntity, String orgId) {
        if (dataEntity == null || dataEntity.getDynamicObjectType() == null) {
            throw new CodeRuleException("no entity to take a code rule from");
        }
        DynamicObject probe = new DynamicObject(dataEntity.getDynamicObjectType());
        CodeRuleServiceHelper.injectNumbers(dataEntity.getDynamicObjectType().getName(), Collections.singletonList(probe));
        return probe.getString("number");
    }

    /** The user-facing message of a code-rule failure, or null when the exception is not one. */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        Throwable t = exception;
        while (t != null) {
            if (t instanceof CodeRuleException) {
                return t.getMessage();
            }
            t = t.getCause();
        }
        return null;
    }

    /** A code rule could not give a number. */
    public static class CodeRuleException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CodeRuleException(String message) {
            super(message);
        }
    }
}
