/*
 * Carries one data object and its attribute map to an extension and carries back a verdict. Status
 * starts true and message starts null, so an extension that changes nothing signals success.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个人参保对象自定义属性赋值事件：扩展按 attribute 给 dynamicObject 赋值，不通过时置 status 为 false 并给出 message
 */
public class SinSurFileBaseAddAttributeEvent {

    private final DynamicObject dynamicObject;

    private final Map<String, Object> attribute;

    /**
     * A failing extension sets this to false; no reason is kept unless setMessage is also called.
     */
    private boolean status = true;

    private String message;

    public SinSurFileBaseAddAttributeEvent(DynamicObject dynamicObject, Map<String, Object> attribute) {
        this.dynamicObject = dynamicObject;
        this.attribute = attribute;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
