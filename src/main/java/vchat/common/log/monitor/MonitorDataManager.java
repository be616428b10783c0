package vchat.common.log.monitor;

import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImLogMonitorMessageBean;

/**
 * The monitoring side of LogMonitor: log lines that monitored users' apps mirror to this account
 * over IM (LOG_MONITOR messages) are written to this device's log under "monitor_" + their tag.
 */
public class MonitorDataManager {

    private static final MonitorDataManager instance = new MonitorDataManager();

    public static MonitorDataManager getInstance() {
        return instance;
    }

    /** The lines received so far in this run, oldest first; MonitorLogActivity shows them. */
    private final java.util.List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void handleMessage(ImLogMonitorMessageBean bean) {
        String line = bean.getNickname() + "(" + bean.getUid() + "): " + bean.getValue();
        // Written under "monitor_" plus the sender's tag, so monitored lines stay apart from this
        // app's own tags.
        LogUtil.info("monitor_" + bean.getTag(), line);
        // Added from the IM side while the screen may be reading; the copy-on-write list allows
        // both without a lock. Nothing removes lines.
        lines.add("[" + bean.getTag() + "] " + line);
    }

    public java.util.List<String> getLines() {
        // The live list, not a copy, so callers see later additions.
        return lines;
    }
}
