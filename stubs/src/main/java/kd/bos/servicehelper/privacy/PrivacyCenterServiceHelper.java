// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The privacy centre: masks the value of a private field for a scene (e.g. "EXPORT") by the masking rules
 * configured for that field. The stand-in has no masking rule configured, so every value is returned as is.
 */
public class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    /** The value to show for this field of this entity in this language and scene. */
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
            DynamicObject dataEntity, Object value) {
        return value;
    }
}
