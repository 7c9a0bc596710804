/*
 * Fills a computed usetime column on each row of the import-log list. For each packaged row, the
 * elapsed time between createtime and modifytime is formatted as hours, minutes and seconds with
 * localized unit words.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description: 导入日志列表插件，计算耗时
 */
public class SinSurBaseImportLogListPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent event) {
        // Modifytime is treated as the finish time of the import.
        Date createTime = event.getRowData().getDate("createtime");
        Date finishTime = event.getRowData().getDate("modifytime");

        event.getRowData().set("usetime", this.getUseTime(createTime, finishTime));
    }


    /**
     * 计算耗时
     *
     * @param createtime 开始时间
     * @param finishTime 完成时间
     */
    private String getUseTime(Date createtime, Date finishTime) {
        // Unit words are loaded from resources, so the output reads in the current language.
        String secondDes = ResManager.loadKDString("秒", "ImportLogPlugin_2", "bos-form-business");
        String minuteDes = ResManager.loadKDString("分钟", "ImportLogPlugin_3", "bos-form-business");
        String hourDes = ResManager.loadKDString("小时", "ImportLogPlugin_4", "bos-form-business");
        // The default of one second covers a gap under a whole second: integer division gives 0,
        // so 800 ms shows as 1 second.
        String useTime = "1" + secondDes;
        if (null != createtime && null != finishTime) {
            //将时间的单位统一转换为秒
            long between = (finishTime.getTime() - createtime.getTime()) / 1000L;
            if (between == 0) {
                return useTime;
            }
            StringBuilder sb = new StringBuilder();
            // For a gap of 3725 seconds: hour = 1, minute = 125 / 60 = 2 and second = 5, which
            // prints as 1 hour 2 minutes 5 seconds.
            long hour = between / (60 * 60);
            long minute = (between % (60 * 60)) / 60;
            long second = between % 60;
            // Lower units are still printed when they are zero once a larger unit is non-zero;
            // 3600 seconds prints as 1 hour 0 minutes 0 seconds.
            if (hour != 0) {
                sb.append(hour).append(hourDes);
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else if (minute != 0) {
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else {
                sb.append(second).append(secondDes);
            }
            useTime = sb.toString();
        } else {
            // If either time is missing, the column shows an empty string.
            useTime = "";
        }
        return useTime;
    }

}
