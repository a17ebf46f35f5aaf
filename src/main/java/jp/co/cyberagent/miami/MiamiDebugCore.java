/*
 * Reports memory figures in bytes for debugging: the device's total RAM, the PSS of this app's own
 * process, and the summed PSS of every process ActivityManager lists as running. Each method
 * reaches ActivityManager through MainActivity's context. The two usage methods share one pattern:
 * collect the process ids, request their memory info in a single call, then read the results in
 * the same order.
 */
package jp.co.cyberagent.miami;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;

public class MiamiDebugCore {

    /** 端末のメモリ容量 */
    public static long memoryCapacity() {
        ActivityManager activityManager = (ActivityManager)MainActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        return memInfo.totalMem;
    }

    /** 現在消費しているメモリ容量取得 */
    public static long memoryUsage() {
        ActivityManager activityManager = (ActivityManager)MainActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // pids and packageName are filled in step, so index idx links a process name to the memory
        // info returned for the same pid.
        int pids[] = new int[procList.size()];
        int idx = 0;
        String packageName[] = new String[procList.size()];
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            pids[idx] = info.pid;
            packageName[idx] = info.processName;
            idx++;
        }

        Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pids);
        idx = 0;
        for (Debug.MemoryInfo mi : memInfo) {
            // Matches the full process name, so a process whose name carries a suffix is skipped;
            // 0 is returned when nothing matches.
            if (packageName[idx].equals("jp.co.cyberagent.miami")) {
                long res = mi.getTotalPss();
                // getTotalPss is in kilobytes; for example, 150000 KB times 1024 gives 153600000
                // bytes.
                res *= 1024;
                return res;
            }
            idx++;
        }
        return 0;
    }

    public static long memoryUsageAll() {
        ActivityManager activityManager = (ActivityManager)MainActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        int pids[] = new int[procList.size()];
        int idx = 0;
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            pids[idx] = info.pid;
            idx++;
        }

        Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pids);
        long res = 0;
        for (Debug.MemoryInfo mi : memInfo) {
            res+= mi.getTotalPss();
        }
        res *= 1024;
        return res;
    }
}
