package jp.co.cyberagent.base.deka;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solvoria.android.sdk.common.Solvoria;

import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.plugin.DekaAuthInterface;

public class DekaGraph extends Plugin implements DekaAuthInterface {

    /*package*/
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Instances come only from create.
     */
    private DekaGraph() {
    }

    /**
     * Solvoria.create is posted to the main looper, so it runs later even when called on the main
     * thread. The returned DekaGraph exists before Solvoria is created.
     */
    public static DekaGraph create(final Context context) {

        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Solvoria.create(context);
            }
        });

        return new DekaGraph();
    }

    /**
     * Always returns Solvoria.oAuth().
     */
    public static Solvoria to() {
        DekaGraph dekaGraph = DekaGraph.getPlugin(DekaGraph.class);
        return dekaGraph.getSolvoria();
    }

    @Override
    public String getLoginUserId() {
        // null when there is no token or it has expired.
        return Solvoria.oAuth().getOAuthToken() == null || Solvoria.oAuth().getOAuthToken().isExpired()
                ? null
                : Solvoria.oAuth().getLoginUserId();
    }

    private Solvoria getSolvoria(){
        return Solvoria.oAuth();
    }

}
