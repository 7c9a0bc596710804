/*
 * Before list columns are built, hides and disables the version-change compare button when the
 * declare rule list is opened to show history versions, detected through either the "hisinfolist"
 * or the "option" custom parameter.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * 社保申报规则列表插件
 */
public class DclRuleList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 非空判断
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }
        // 是查看的历史版本
        if ("hisinfolist".equals(customParams.get("hisinfolist"))
            || "showhisversion".equals(customParams.get("option"))) {
            // The button is both hidden and disabled, so it cannot be triggered in history view.
            this.getView().setVisible(Boolean.FALSE, new String[] {"versionchangecomparebtn"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"versionchangecomparebtn"});
        }
    }
}
