/*
 * Runs SDK work on one background thread. initialize and requestTask send typed messages through
 * Dispatcher, and onExecuteTask routes each one either to BaseInitializer's background step or to
 * the target plugin's onExecuteTask. With a pool size of one, tasks run one at a time in the order
 * they were sent. initializeOnUi is the entry point from Base; it makes sure the UI step runs on
 * the main thread, and that step ends by calling initialize.
 */
package jp.co.cyberagent.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class BaseExecutor extends Dispatcher {

    private static final int TASK_INITIALIZE = -2;
    private static final int TASK_INITIALIZE_ON_UI = -1;
    private static final int TASK_PLUGIN = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskType {
    }

    BaseExecutor() {
        super("BaseExecutor", 1);
    }

    @Override
    void onExecuteTask(int type, Object object) {
        switch (type) {
            case TASK_PLUGIN:
                executePluginTask((PluginTaskHolder) object);
                break;

            case TASK_INITIALIZE:
                executeInitialize((Base) object);
                break;

            // Any other type value is ignored.
            default:
                break;
        }
    }

    public void initializeOnUi(final Base base) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                BaseInitializer.onUiThread(base, BaseExecutor.this);
            }
        };
        // Runs inline when already on the main thread, so setup starts without waiting in the main
        // queue; otherwise it is posted there.
        if (Base.MAIN_HANDLER.getLooper().getThread() == Thread.currentThread()) {
            block.run();
        } else {
            Base.MAIN_HANDLER.post(block);
        }
    }

    public void initialize(Base base) {
        sendMessage(TASK_INITIALIZE, base);
    }

    public void destroy(final Base base) {
        // IpUtil is stopped later on the main thread, while shutdown below takes effect at once.
        Base.MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                BaseInitializer.destroyOnUiThread();
            }
        });
        shutdown();
    }

    private void executeInitialize(Base base) {
        BaseInitializer.onBgThread(base);
    }

    public void requestTask(Plugin plugin, Object object) {
        sendMessage(TASK_PLUGIN, new PluginTaskHolder(plugin, object));
    }

    private void executePluginTask(PluginTaskHolder taskHolder) {
        // A null holder or a null plugin is skipped silently.
        if (taskHolder != null && taskHolder.plugin != null) {
            taskHolder.plugin.onExecuteTask(taskHolder.obj);
        }
    }

    private static class PluginTaskHolder {

        final Object obj;
        final Plugin plugin;

        PluginTaskHolder(Plugin plugin, Object obj) {
            this.plugin = plugin;
            this.obj = obj;
        }
    }
}
