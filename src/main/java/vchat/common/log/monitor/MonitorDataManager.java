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

    public void handleMessage(ImLogMonitorMessageBean bean) {
        LogUtil.info("monitor_" + bean.getTag(),
                bean.getNickname() + "(" + bean.getUid() + "): " + bean.getValue());
    }
}
