/*
 * Test helper that writes a user token and a device record with ParrotPersisterImpl itself, for
 * the given app id and environment, so readers can be tested against real files. It builds a
 * minimal Base from a BaseBuilderImpl that has only the environment set.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/** Writes the device and user-token files through the base SDK's own persister, for tests of their readers. */
public final class ParrotFiles {
    /**
     * Not instantiable; only the static save is used.
     */
    private ParrotFiles() {}

    public static void save(Context context, String appId, Base.Environment environment,
                            String userToken, String deviceId, String deviceToken) throws IOException {
        BaseBuilderImpl builder = new BaseBuilderImpl(context);
        builder.mEnvironment = environment;
        ParrotPersisterImpl persister = new ParrotPersisterImpl(appId);
        // The persister gets the context and a Base built from this builder before anything is
        // saved.
        persister.onCreate(context, new Base(builder));
        ParrotUserToken token = new ParrotUserToken();
        token.token = userToken;
        persister.saveUserToken(token);
        ParrotDevice device = new ParrotDevice();
        device.id = deviceId;
        device.token = deviceToken;
        persister.saveDevice(device);
    }
}
