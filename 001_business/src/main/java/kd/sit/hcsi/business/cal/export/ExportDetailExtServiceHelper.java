/*
 * Reorders export column keys through an extension point, then maps the keys back to column
 * objects. A BeforeExportCalPersonEvent carries the keys and the user's column visibility map into
 * the plugin call. If the plugin call fails, the error is logged and the event's key list is used
 * as it stands. When the input map has "fseq", that column is always placed first in the result.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sit.hcsi.business.cal.IBeforeExportCalPersonExtService;
import kd.sdk.sit.hcsi.common.events.cal.BeforeExportCalPersonEvent;
import kd.sit.hcsi.business.cal.extservice.BeforeExportCalPersonExtService;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;

/**
 * ExportDetailExtServiceHelper 导出社保核算名单
 **/
public class ExportDetailExtServiceHelper {
    private static Log logger = LogFactory.getLog(ExportDetailExtServiceHelper.class);

    public static List<ColumnEntity> sortColumns(Map<String, ColumnEntity> columnEntityGroupByListFieldKey, Map<String, Boolean> userListColumnsVisibleMap) {
        // The event gets its own ArrayList copy of the map's key set, so the plugin and the fseq
        // handling below edit that list and not the caller's map; the starting order is the map's
        // iteration order.
        BeforeExportCalPersonEvent event = new BeforeExportCalPersonEvent(new ArrayList<>(columnEntityGroupByListFieldKey.keySet()), userListColumnsVisibleMap);
        IBeforeExportCalPersonExtService extService = new BeforeExportCalPersonExtService();
        try{
            // The proxy wraps the default BeforeExportCalPersonExtService for the
            // sortColumnsBeforeExport extension point. Any exception from creating or calling it
            // is caught below, so the export carries on with the unsorted keys.
            HRPluginProxy<IBeforeExportCalPersonExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IBeforeExportCalPersonExtService.class, "kd.sdk.sit.hcsi.business.cal.IBeforeExportCalPersonExtService#sortColumnsBeforeExport", null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.sortColumnsBeforeExport(event);
                return null;
            });
        }catch (Exception exception){
            logger.error("ExportDetailExtServiceHelper.sortColumns: ", exception);
        }

        List<String> sortColumnFieldKeyList = event.getColumnFieldKeyList();
        // Removing and then reinserting moves fseq to index 0, for example [a, fseq, b] becomes
        // [fseq, a, b]. If the map has no fseq, the key stays out of the list.
        sortColumnFieldKeyList.remove("fseq");
        if (columnEntityGroupByListFieldKey.containsKey("fseq")) {
            sortColumnFieldKeyList.add(0, "fseq");
        }
        // Keys that the plugin added but that have no column in the map resolve to null and are
        // dropped.
        return sortColumnFieldKeyList.stream()
                .map(columnEntityGroupByListFieldKey::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

}
