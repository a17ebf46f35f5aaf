/*
 * Log collection plugin that records action, sys and simple logs through async DAO adapters, one
 * per log kind, created in onCreate. Builders from addActionLog, addSysLog and log carry the
 * matching adapter, so they need onCreate to have run first. onStart queues an update_application
 * log when the version name differs from the stored one, then registers callbacks that queue
 * launch_application on each resume and stop_application with the active seconds on each pause.
 * onExecuteTask handles TASK_DISPATCH_LOG tasks by sending a log client's request and blocking
 * until its callback fires or five seconds pass.
 */
package jp.co.cyberagent.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.dto.mine.SysLog;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.VersionUtil;

/**
 * Mine Library
 * <br><br>
 * <h3>Description of common log collection module in Base </h3>
 * <ul>
 * <li>Divided into Sys Log,  Action Log, Simple Log by log type.</li>
 * </ul>
 * <h3> Sys Log </h3>
 * <pre><code>
 *      Mine.to().addSysLog()
 *          ...
 *          .build()
 *          .queue()
 *          .done();
 * </code></pre>
 * <h3> Action Log </h3>
 * <pre><code>
 *      Mine.to().addActionLog()
 *          .version("1-2-0")
 *          .actionType(auction)
 *          .contents(new HashMap<String, Object>())
 *          .activeUser(false)
 *          .build()
 *          .queue();
 * </code></pre>
 * <h3> Simple Log </h3>
 * <pre><code>
 *      Mine.to().log()
 *          ...
 *          .queue()
 *          .done();
 * </code></pre>
 */
public class Mine extends Plugin {
    
    private static final String TAG = Mine.class.getName();

    /** id space for action log */
    public static final String ID_SPACE_AS = "as";

    /** id space for sys log */
    public static final String ID_SPACE_NP = "np";

    public static final int MINE_LOG_MAX_BUFFER = 20;

    /**
     * The only task code onExecuteTask acts on; any other code is ignored.
     */
    public static final int TASK_DISPATCH_LOG = 1;

    private ActionLogDao mActionLogDao;
    private AsyncDaoAdapter<ActionLog> mAsyncActionLogDaoAdapter;
    
    private SimpleLogDao mSimpleLogDao;
    private AsyncDaoAdapter<MapMineLog> mAsyncSimpleLogDaoAdapter;
    
    private SysLogDao mSysLogDao;
    private AsyncDaoAdapter<SysLog> mAsyncSysLogDaoAdapter;
    
    /** 
     * id space
     */
    protected final String mMineId;
    /**
     * Stays null until onCreate when the constructor got no non-empty version; onCreate then reads
     * the package's version name.
     */
    private String mAppVersion;

    /**
     * @param mineId id space(as, np)
     * @param appVersion application version
     */
    protected Mine(String mineId, String appVersion) {
        mMineId = mineId;
        // An empty string counts as absent, so onCreate falls back to the installed version name.
        if (appVersion != null && !appVersion.isEmpty()) {
            mAppVersion = appVersion;
        }
    }

    @Override
    protected void onCreate(Context context, Base base) {
        super.onCreate(context, base);
        mActionLogDao = new ActionLogDao(context);
        mAsyncActionLogDaoAdapter = new AsyncDaoAdapter<>(mActionLogDao);
        mSimpleLogDao = new SimpleLogDao(context);
        mAsyncSimpleLogDaoAdapter = new AsyncDaoAdapter<>(mSimpleLogDao);
        mSysLogDao = new SysLogDao(context);
        mAsyncSysLogDaoAdapter = new AsyncDaoAdapter<>(mSysLogDao);

        if (mAppVersion == null) {
            mAppVersion = VersionUtil.getAppVersionName(context);
        }
    }

    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        // Runs before the lifecycle callbacks are registered, so the update log is queued ahead of
        // any launch log they produce.
        addAppVersionUpdateLog(context);

        // add MineActivityLifecycleCallbacks
        ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new MineActivityLifecycleCallbacks());
        return super.onStart(context, base);
    }

    @Override
    protected void onExecuteTask(Object task) {
        super.onExecuteTask(task);
        // Other task types get only the parent class handling.
        if (!(task instanceof MineTask)) {
            return;
        }
        MineTask mineTask = (MineTask)task;

        switch (mineTask.what) {
        case TASK_DISPATCH_LOG:
            // The payload must be an AbstractLogClient; any other object makes this cast throw.
            dispatchLog((AbstractLogClient)mineTask.object);
            break;
        }
    }

    private void dispatchLog(AbstractLogClient logClient) {
        // The latch turns the asynchronous request into a blocking wait on the task thread, so
        // dispatched logs go out one after another.
        CountDownLatch signal = new CountDownLatch(1);
        logClient.request().done(new Callback<Boolean, ApiException>() {
            @Override
            public void onResult(Boolean result, ApiException e) {
                signal.countDown();
            }
        });

        try {
            // The wait ends on the callback or after five seconds, whichever comes first; neither
            // the result nor the error in the callback is examined.
            signal.await(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            BLog.v(TAG, e);
        }
    }

    private void addAppVersionUpdateLog(Context context) {
        String current = Util.getVersionName(context);
        String recorded = BaseSharedPreferences.to(context).getAppVersionName();
        // TextUtils.equals compares with null handled, so an unchanged name, including null on
        // both sides, queues nothing.
        if (!TextUtils.equals(current, recorded)) {
            doAddAppVersionUpdateLog(context, current, recorded);
        }
    }

    private void doAddAppVersionUpdateLog(Context context, String to, String from) {
        BLog.v(TAG, "App version updated from %s to %s.", from, to);
        
        // The new name is stored before the log is queued, so the next start will not log this
        // update again even if queueing fails.
        BaseSharedPreferences.to(context).putAppVersionName(to);

        Map<String, Object> params = new HashMap<>();
        params.put("old_version", from);
        params.put("new_version", to);

        addActionLog()
                .actionType("update_application")
                .version("1-1-0")
                .contents(params)
                .activeUser(false)
                .build()
                .queue()
                .done();
    }


    /**
     * Create Mine plugin
     * @param mineId id space(as, np)
     * @return Mine instance
     */
    public static Mine create(String mineId) {
        // A null version makes onCreate take the installed package's version name.
        return new Mine(mineId, null);
    }

    /**
     * Create Mine plugin
     * @param mineId id space(as, np)
     * @param appVersion application version
     * @return Mine instance
     */
    public static Mine create(String mineId, String appVersion) {
        return new Mine(mineId, appVersion);
    }

    /**
     * Returns {@link Mine} instance.
     * Mine instance can be created by {@link Mine#create(String)}.
     * 
     * @return {@link Mine} instance
     */
    public static Mine to() {
        // Returns the registered instance; its builders use adapters that exist only after
        // onCreate.
        return Plugin.getPlugin(Mine.class);
    }

    /**
     * Build ActionLog.
     * @see ActionLogBuilder
     * @see ActionLog
     * @return ActionLogBuilder instance
     */
    public ActionLogBuilder addActionLog() {
        return new ActionLogBuilder(this, mAsyncActionLogDaoAdapter)
                .clientAppVersion(mAppVersion);
    }

    /**
     * Build SysLog.
     * @see SysLogBuilder
     * @see SysLog
     * @return SysLogBuilder instance
     */
    public SysLogBuilder addSysLog() {
        // Sys logs use an id chosen by environment, not mMineId.
        return new SysLogBuilder(this, syslogMineId(Base.to().getEnvironment()), mAsyncSysLogDaoAdapter);
    }
    
    /**
     * Build SimpleLog.
     * @see SimpleLogBuilder
     * @see MapMineLog
     * @return SimpleLogBuilder instance
     */
    public SimpleLogBuilder log() {
        // Every simple log starts with client.app_version already set, which is null if onCreate
        // has not run yet.
        return new SimpleLogBuilder(this, mAsyncSimpleLogDaoAdapter)
                .param("client.app_version", mAppVersion);
    }

    private String syslogMineId(Base.Environment env) {
        // PRODUCT gets one id; every other environment gets the staging id.
        return (env == Base.Environment.PRODUCT) ? "YOUR_SYSLOG_MINE_ID" : "YOUR_STAGING_SYSLOG_MINE_ID";
    }

    /**
     * what picks the handler in onExecuteTask and object carries its payload, for
     * TASK_DISPATCH_LOG an AbstractLogClient.
     */
    static class MineTask {
        public int what;
        public Object object;

        public MineTask(int what, Object object) {
            this.what = what;
            this.object = object;
        }
    }

    // MineActivityLifecycleCallbacks
    private class MineActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        // activity : resume time(milliseconds)
        private final Map<String, Long> activeTimeMap = new HashMap<>();

        @Override
        public void onActivityPaused(Activity activity) {
            Map<String, Object> params = new ConcurrentHashMap<>();
            Long activeTime = 0L, startTime = 0L;

            // The key is the activity's toString, so each instance is timed separately; a second
            // resume before a pause overwrites the start time.
            String activityName = activity.toString();
            if (activeTimeMap.containsKey(activityName)) {
                // get start time
                startTime = activeTimeMap.get(activityName);
                // active time(seconds)
                activeTime = (new Date().getTime() - startTime) / 1000;
                activeTimeMap.remove(activityName);
            }

            // A negative span, from the clock moving back, is sent as 0; a pause with no recorded
            // resume also reports 0.
            params.put("active_time", activeTime >= 0 ? activeTime : 0);

            // add action log
            Mine.this.addActionLog()
                    .actionType("stop_application")
                    .version("1-1-0")
                    .contents(params)
                    .build()
                    .queue()
                    .done();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Map<String, Object> params = new HashMap<>();

            // This start time is read and removed by onActivityPaused for the same activity.
            activeTimeMap.put(activity.toString(), new Date().getTime());

            // add action log
            Mine.this.addActionLog()
                    .actionType("launch_application")
                    .version("1-1-0")
                    .contents(params)
                    .build()
                    .queue()
                    .done();
        }
    }
}
