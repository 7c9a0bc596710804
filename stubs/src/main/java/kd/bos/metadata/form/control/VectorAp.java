// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.Tips;

/** Designed metadata of a vector (icon) control: its key and the tip it shows. */
public class VectorAp {

    private String key;
    private Tips ctlTips;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /**
     * The control metadata sent to the view: {"id", "key", "type": "vector", "tips": {"content", "type",
     * "trigger", "isConfirm", "showIcon"}}; "tips" only when a tip is set.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<String, Object>();
        control.put("id", key);
        control.put("key", key);
        control.put("type", "vector");
        if (ctlTips != null) {
            Map<String, Object> tips = new LinkedHashMap<String, Object>();
            tips.put("content", ctlTips.getContent() == null ? null : ctlTips.getContent().getLocaleValue());
            tips.put("type", ctlTips.getType());
            tips.put("trigger", ctlTips.getTriggerType());
            tips.put("isConfirm", ctlTips.isConfirm());
            tips.put("showIcon", ctlTips.isShowIcon());
            control.put("tips", tips);
        }
        return control;
    }
}
