// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

/** The application operation log, kept in memory in the order entries were added. */
public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<AppLogInfo>());

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo log) {
        LOGS.add(log);
    }

    /** A copy of the entries added so far. */
    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<AppLogInfo>(LOGS);
        }
    }
}
