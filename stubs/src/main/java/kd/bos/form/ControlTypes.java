// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;

/** Builds controls from their metadata JSON ({"type", "key", "items", and for a list column listFieldKey, caption}). */
public class ControlTypes {

    private ControlTypes() {
    }

    public static Control fromJsonString(String json) {
        return json == null ? null : build(JSON.parseObject(json));
    }

    private static Control build(JSONObject o) {
        String type = o.getString("type");
        Control c;
        if ("BillList".equals(type)) {
            c = new BillList();
        } else if ("ListColumn".equals(type)) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(o.getString("listFieldKey"));
            column.setFieldName(o.getString("listFieldKey"));
            column.setCaption(new LocaleString(o.getString("caption")));
            c = column;
        } else if (o.containsKey("items")) {
            c = new Container();
        } else {
            c = new Control();
        }
        c.setKey(o.getString("key"));
        JSONArray items = o.getJSONArray("items");
        if (items != null && c instanceof Container) {
            List<Control> children = ((Container) c).getItems();
            for (int i = 0; i < items.size(); i++) {
                children.add(build(items.getJSONObject(i)));
            }
        }
        return c;
    }
}
