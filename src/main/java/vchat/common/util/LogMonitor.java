/*
 * Writes per-tag monitor logs to daily files and can forward them to a configured IM receiver and
 * an upload endpoint. getEngine caches one MonitorEngin per tag. Each engine passes itself to
 * LogUtil.dispatch, and its onLog callback starts report. report appends a timestamped line to the
 * tag's file for the current day in the background. Then, if the remote config enables monitoring
 * for this tag and user, report sends the line as an IM message and, for SUCCESS or FAILED, may
 * upload the log directory and delete it. Every report also schedules cleanup of old day files,
 * throttled to once per five hours. uploadHistoryLog and checkAndUploadMcnLog handle the separate
 * LogUtil history log.
 */
package vchat.common.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.AppRuntime;
import com.kevin.core.utils.IMonitorEngin;
import com.kevin.core.utils.LogStatus;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.ZipUtil;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.response.ConfigInfo;
import vchat.common.im.ImMessageUtily;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UploadManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;

public class LogMonitor {
    
    /**
     * Keyed by tag string. getEngine fills it lazily, so each tag ends up with one engine that
     * keeps being reused.
     */
    ConcurrentHashMap<String, IMonitorEngin> engines = new ConcurrentHashMap<>();

    /**
     * Formats the day part of log file names, and the cleanup filter parses that same part back,
     * so both sides must keep the same pattern.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    /**
     * Used for the minute:second prefix of file lines. dateTimeFormat below stamps IM messages
     * instead.
     */
    private static SimpleDateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss", Locale.US);
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
    

    /**
     * Static and starting at 0, so the first cleanup after process start always passes the
     * five-hour check.
     */
    private static long lastCleanupTime;

    /**
     * Runs deleteExpiredLogs off the calling thread, tagged with LogMonitor.class. Its result and
     * errors are ignored.
     */
    private void scheduleCleanup() {
        RxTools2Kt.execTagged(new IExec<Object>() {

            @Override
            public Object doInBackground() throws Exception {
                deleteExpiredLogs();
                return "";
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException throwable) {

            }
        }, LogMonitor.class);
    }

    public static final LogMonitor getInstance() {
        return HOLDER.instance;
    }

    private File getLogDir(Context context) {
        File file = null;
        // The external app files directory is tried when storage is mounted or not removable. A
        // null result falls back to internal storage.
        if ("mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            file = context.getExternalFilesDir("monitorlog");
        }
        if (file == null) {
            ///data/data/<application package>/files/monitorlog
            file = new File(context.getFilesDir(), "monitorlog");
        }
        return file;
    }
    
    ///删除过期日志
    private void deleteExpiredLogs() {
        long now = System.currentTimeMillis();
        // 5*60*60*1000 = 18,000,000 ms. abs makes a clock moved backwards by more than five hours
        // also trigger a run.
        if (!(Math.abs(lastCleanupTime - now) > 5 * 60 * 60 * 1000)) {
            return;
        }
        try {
            Context context = KlCore.getContext();
            File dir = getLogDir(context);

            if (dir != null && dir.isDirectory() && dir.exists()) {
                String[] expiredFiles = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (TextUtils.isEmpty(name)) {
                            return false;
                        }
                        try {
                            // Without the marker, indexOf returns -1 and the substring starts at
                            // index 5. Any parse exception that follows is caught and the file is
                            // kept.
                            int start = name.indexOf("_mlog_");
                            ///tag_mlog_yyyy-MM-dd.log------------->yyyy-MM-dd.log
                            String dayString = name.substring(start + "_mlog_".length());
                            
                            ///.log
                            dayString = dayString.replace(".log", "");
                            // A file for day D parses to midnight of D. It passes the 24-hour test
                            // only once now is past midnight of D+1, so yesterday's file goes as
                            // soon as today starts and today's file stays.
                            long time = dayFormat.parse(dayString).getTime();
                            
                            ///大于24小时的日志删除掉
                            if (Math.abs(now - time) > 24 * 60 * 60 * 1000) {
                                return true;
                            }
                        } catch (Exception e) {
                            LogUtil.e("jordan", "[cached]", e);
                        }
                        return false;
                    }
                });

                if (expiredFiles != null) {
                    for (String expired : expiredFiles) {
                        try {
                            // Each deletion is tried on its own, so one failure does not stop the
                            // rest.
                            new File(dir, expired).delete();
                        } catch (Exception e) {
                            
                        }
                    }
                }
            }
        }catch (Exception e) {
            
        }
        // The time is recorded even when the directory was missing or listing threw, so the next
        // attempt waits another five hours.
        lastCleanupTime = now;

    }

    /**
     * The enum name is used as the key, so getEngineForTag and getEngine(String) share engines for
     * the same name.
     */
    private String getTagKey(LogMonitorTag tag) {
        return tag.name();
    }

    public class MonitorEngin implements IMonitorEngin {

        /**
         * Names this engine's log file, is passed to dispatch, and must appear in config.tags for
         * any forwarding.
         */
        String tag;
        /**
         * Time this engine was created. The file date comes from write time, so an engine kept
         * across midnight moves on to the new day's file.
         */
        long createTime;

        public MonitorEngin(String tag) {
            this.tag = tag;
            this.createTime = System.currentTimeMillis();
        }

        @Override
        public void logSuccess(String msg) {
            LogUtil.dispatch(this, LogStatus.SUCCESS, tag, msg);
        }

        @Override
        public void logWithStatus(String msg, LogStatus status) {
            LogUtil.dispatch(this, status, tag, msg);
        }

        @Override
        public void onLog(LogStatus status, String msg) {
            report(status, msg);
        }

        @Override
        public void log(String msg) {
            LogUtil.dispatch(this, LogStatus.NORMAL, tag, msg);
        }

        private void appendToFile(String path, String line) {
            FileIOUtils.writeFileFromString(path, line + "\n", true);
        }
        
        /**
         * The file write happens in the background first. Only its success callback does the IM
         * forwarding, the upload check and the cleanup scheduling.
         */
        private void report(LogStatus status, String msg) {

            RxTools2Kt.execTagged(new IExec<Object>() {

                @Override
                public Object doInBackground() throws Exception {
                    // writeLogLine is synchronized on the engine, so concurrent reports for one
                    // tag append whole lines one at a time.
                    writeLogLine(msg);
                    return null;
                }

                @Override
                public void onSuccess(Object o) {
                    // The config gate comes after the write, so file logging happens whatever the
                    // monitor config says.
                    if (isMonitorEnabled()) {
                        ConfigInfo.LogMonitorConfig config = ConfigManager.getInstance().getConfig().logMonitor;
                        long monitor_uid = UserManager.getInstance().getUser().userId;
                        String monitor_nickname = UserManager.getInstance().getUser().nickname;
                        Date now = new Date();
                        // The message becomes "[MM-dd HH:mm:ss]" followed by the original text.
                        // Send results are ignored.
                        String msg2 = "[" + dateTimeFormat.format(now) + "]" + msg;
                        ImMessageUtily.getInstance().sendLogMonitorMessage(
                                config.receive_targetId,
                                monitor_uid, 
                                monitor_nickname, 
                                tag,
                                msg2,
                                new IRongCallback.ISendMessageCallback() {
                                    @Override
                                    public void onAttached(Message message) {

                                    }

                                    @Override
                                    public void onSuccess(Message message) {

                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                                    }
                                });

                        // Only SUCCESS and FAILED statuses reach the upload check.
                        if (status != LogStatus.NORMAL && (status == LogStatus.SUCCESS || status == LogStatus.FAILED)) {
                            // With upload_log on and upload_all off, only FAILED triggers an
                            // upload.
                            if (canUploadLog() && shouldUploadStatus(status)) {
                                uploadLog(LogStatus.SUCCESS);
                            }
                        }
                    }

                    ///只要在上报日志就触发清理，不依赖上传。
                    scheduleCleanup();
                }

                @Override
                public void onError(@NotNull LocaleException throwable) {

                }
            }, MonitorEngin.class);
        }

        /**
         * With upload_all set, every status that reaches this check qualifies. Otherwise only
         * FAILED does.
         */
        private boolean shouldUploadStatus(LogStatus status) {
            //控制上传策略
            if (ConfigManager.getInstance().getConfig().logMonitor != null && ConfigManager.getInstance().getConfig().logMonitor.upload_all) {
                return true;
            }
            return status == LogStatus.FAILED;
        }

        private boolean canUploadLog() {
            // isMonitorEnabled returns false when logMonitor is null, so the short-circuit keeps
            // upload_log from being read on a null config.
            return isMonitorEnabled() && ConfigManager.getInstance().getConfig().logMonitor.upload_log; 
        }

        private synchronized void writeLogLine(String msg) {
            String path = getLogFilePath();
            if (!TextUtils.isEmpty(path)) {

                Date now = new Date();

                // A line looks like "mm:ss/runtimeTag/tag:msg". Only minute and second are stamped
                // because the file name already holds the day.
                String msg2 = minuteSecondFormat.format(now) + "/" + AppRuntime.getRuntimeTag() + "/" + tag + ":" + msg;

                // The line is appended with a trailing newline, creating the file if needed.
                appendToFile(new File(path).getPath(), msg2);
            }
        }

        /**
         * The checks run in order: config present, monitor_enable set, receiver id non-empty, this
         * tag listed, and receiver not the local IM id. After that, all_catch or the local userId
         * appearing in sender_uids allows sending.
         */
        public boolean isMonitorEnabled() {
            ConfigInfo.LogMonitorConfig config = ConfigManager.getInstance().getConfig().logMonitor;
            if (config == null) {
                return false;
            }
            if (!config.monitor_enable) {
                return false;
            }

            if (TextUtils.isEmpty(config.receive_targetId)) {
                return false;
            }

            if (config.tags == null || config.tags.size() <= 0 || !config.tags.contains(this.tag)) {
                return false;
            }

            ///接收方是自己时不上报
            String local_ry = UserManager.getInstance().getUser().ryId;
            // Stops the receiver account from sending its own logs to itself.
            if (config.receive_targetId.equals(local_ry)) {
                return false;
            }

            if (config.all_catch) {
                return true;
            }

            long local_uid = UserManager.getInstance().getUser().userId;

            if (config.sender_uids != null && config.sender_uids.contains(local_uid)) {
                return true;
            }

            return false;
        }
        
        /**
         * Returns "<logDir>/<tag>_mlog_<yyyy-MM-dd>.log" for the current day, or null when no
         * context is available. writeLogLine then skips the write.
         */
        public String getLogFilePath() {
            Context context = KlCore.getContext();
            if (context != null) {
                File dir = getLogDir(context);
                if (dir != null ) {
                    Date date = new Date();

                    File log = new File(dir, tag + "_mlog_" + dayFormat.format(date) + ".log");
                    
                    return log.getPath();
                }
            }
            return null;
        }
    }

    /**
     * The status given here is sent as the "status" parameter. The whole upload runs in the
     * background, tagged with LogMonitor.class.
     */
    private void uploadLog(LogStatus status) {
        RxTools2Kt.execTagged(new IExec<String>() {
            @Override
            public String doInBackground() throws Exception {
                // The current time in milliseconds is passed to uploadMonitorLog as its name
                // argument.
                String url = UploadManager.INSTANCE.uploadMonitorLog(String.valueOf(System.currentTimeMillis()));
                // The server is told about the upload only when a non-empty URL came back. A
                // failed POST is printed and ignored.
                if (!TextUtils.isEmpty(url)) {
                    try {
                        RestClientBuilder builder = RestClient.builder();
                        builder.url("/xchat/user/userApi/monitorLog");
                        builder.param("log_url", url);
                        builder.param("status", status.name());
                        builder.build(BaseResponse.class).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The monitor log directory is deleted even when no URL came back, so the next
                    // upload holds only logs written after this one.
                    FileUtils.delete(getLogDir(KlCore.getContext()));
                }catch (Exception e) {
                    e.printStackTrace();
                }

                return url;
            }

            @Override
            public void onSuccess(String s) {
                LogUtil.print("alex_monitor", s);
            }

            @Override
            public void onError(@NotNull LocaleException throwable) {

            }
        }, LogMonitor.class);
    }
    
    /**
     * Uploads the history log as "<today>.zip", recording the returned URL only while logging is
     * enabled. It then resets LogUtil and turns logging back on if it was on before. synchronized
     * stops two calls from overlapping the upload and reset.
     */
    public synchronized void uploadHistoryLog() {
        SimpleDateFormat now_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        boolean enable = LogUtil.isEnabled();

        if (enable) {
            LogUtil.record("alex_log", "history log url:" + UploadManager.INSTANCE.uploadLogFile(now_format.format(new Date()) + ".zip"));
        }
        // The reset runs even when logging was disabled. Only a prior enabled state is restored.
        LogUtil.reset();

        if (enable) {
            LogUtil.enable();
        }
    }
    
    /**
     * Creates the engine on the first request for a tag. Later calls return the cached instance.
     */
    public IMonitorEngin getEngine(String tag) {
        if (!engines.containsKey(tag)) {
            engines.put(tag, new MonitorEngin(tag));
        }
        return engines.get(tag);
    }

    public IMonitorEngin getEngineForTag(LogMonitorTag tag) {
        return getEngine(getTagKey(tag));
    }
    
    
    /**
     * Uploads the history log only if the config flag is on, the user is logged in and is an MCN
     * user, night club host or signing user, and the build is not debug.
     */
    public void checkAndUploadMcnLog() {
        boolean config = ConfigManager.getInstance().getConfig().commonConfig.upload_mcn_log;
        
        if (config &&
                UserManager.getInstance().isLoggedIn() &&
                (UserManager.getInstance().getUser().isMcnUser()
                ||UserManager.getInstance().getUser().isNightClubHost()
                ||UserManager.getInstance().getUser().isSigingUser()) &&
                !LogUtil.isDebug()) {

            //此处异步
            RxTools2Kt.exec(new IExec<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    uploadHistoryLog();
                    return true;
                }

                @Override
                public void onSuccess(Boolean aBoolean) {

                }

                @Override
                public void onError(@NotNull LocaleException throwable) {

                }
            });
        }
    }

    /**
     * The archive is written next to the log directory as monitorlog.zip. A zip failure is logged,
     * and the File is returned anyway, so callers should check that it exists.
     */
    public File zipLogDir() {
        File dir = getLogDir(KlCore.getContext());
        
        File zip = new File(dir.getParentFile(), "monitorlog.zip");

        try {
            ZipUtil.zip(dir, zip, null);
        } catch (Exception e) {
            LogUtil.e("jordan", "[cached]", e);
        }
        return zip;
    }

    /**
     * The instance is created when HOLDER is first loaded, which is the first getInstance call.
     */
    private static final class HOLDER {

        private static final LogMonitor instance = new LogMonitor();
    }
}
