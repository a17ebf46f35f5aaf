/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.CredentialManager) with the device's
 * credential providers behind it, which are not here. The device holds no credential unless a test
 * puts one there (setDeviceCredentials); a request is answered, on the executor it names, with the
 * first held credential of a type the request asks for, NoCredentialException when there is none,
 * or GetCredentialCancellationException when the user dismisses the sheet (setUserDismisses).
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public final class CredentialManager {
    private static final List<Credential> sDeviceCredentials = new ArrayList<>();
    private static boolean sUserDismisses;

    private CredentialManager() {
    }

    /**
     * The context is ignored, and every manager reads the same static device state; the real
     * create uses the context it is given.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Test hook of the stand-in: the credentials the device's providers hold. */
    public static synchronized void setDeviceCredentials(Credential... credentials) {
        sDeviceCredentials.clear();
        sDeviceCredentials.addAll(Arrays.asList(credentials));
    }

    /** Test hook of the stand-in: whether the user dismisses the account sheet. */
    public static synchronized void setUserDismisses(boolean dismisses) {
        sUserDismisses = dismisses;
    }

    private static synchronized Credential find(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            for (Credential credential : sDeviceCredentials) {
                if (credential.getType().equals(option.getType())) {
                    return credential;
                }
            }
        }
        return null;
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The credential and the dismissal are fixed when the call is made, not when the executor
        // runs, and no account sheet is ever shown.
        final Credential credential = find(request);
        final boolean dismissed;
        synchronized (CredentialManager.class) {
            dismissed = sUserDismisses;
        }
        executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                return;
            }
            if (credential == null) {
                callback.onError(new NoCredentialException("No credentials available"));
            } else if (dismissed) {
                callback.onError(new GetCredentialCancellationException("activity is cancelled by the user."));
            } else {
                callback.onResult(new GetCredentialResponse(credential));
            }
        });
    }
}
