/*
 * Runs Google sign-in through the Android Credential Manager and reports a result code with an ID
 * token to the given handler. signIn builds a request for a Google ID token and starts it
 * asynchronously. The response goes to handleSignIn, which accepts only a custom credential of the
 * Google ID token type, while errors are mapped to cancelled, no-credential or failure codes. The
 * token is an empty string for every result other than success.
 */
package jp.co.cyberagent.miami.external_auth;

import android.app.Activity;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.logger.LoggerFactory;

public class GoogleAuth {
    /**
     * Sent as the token with every non-success result.
     */
    private static final String EMPTY_ID_TOKEN = "";
    /**
     * One thread serves all sign-ins, so handler calls from overlapping requests run one at a
     * time, in the order they are queued.
     */
    private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void signIn(String serverClientId, ExternalAuth.ExternalAuthResultHandler handler) {
        // The same activity creates the manager and hosts the account picker the request shows.
        Activity activity = ClayHelper.getActivity();

        CredentialManager credentialManager = CredentialManager.create(activity);

        // Filtering by authorized accounts is off, so any Google account on the device can be
        // offered, not just ones already used with this app; auto-select is off, so the user
        // picks. The server client id sets the audience of the returned ID token.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(serverClientId)
                .setAutoSelectEnabled(false)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // Callbacks run on one single-thread executor shared by all sign-ins, not the calling
        // thread. The null cancellation signal means this request cannot be cancelled from here.
        credentialManager.getCredentialAsync(activity, request, null, CALLBACK_EXECUTOR,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignIn(handler, result);
                    }

                    @Override
                    public void onError(@Nonnull GetCredentialException e) {
                        // Cancellation and a missing credential get their own codes without
                        // logging; any other error is logged and reported as failure.
                        if (e instanceof GetCredentialCancellationException) {
                            handler.exec(ExternalAuth.RESULT_CANCELED, EMPTY_ID_TOKEN);
                        } else if (e instanceof NoCredentialException) {
                            handler.exec(ExternalAuth.RESULT_NO_CREDENTIAL, EMPTY_ID_TOKEN);
                        } else {
                            LoggerFactory.getGeneral("ExternalAuth").error("Authorization error (Google): " + e.toString());
                            handler.exec(ExternalAuth.RESULT_FAILURE, EMPTY_ID_TOKEN);
                        }
                    }
                });
    }

    /**
     * Success needs both checks: a CustomCredential whose type equals the Google ID token type,
     * from whose data the token is then parsed. Any other credential is logged with its type and
     * reported as failure.
     */
    private static void handleSignIn(ExternalAuth.ExternalAuthResultHandler handler, GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                handler.exec(ExternalAuth.RESULT_SUCCESS, googleIdTokenCredential.getIdToken());
            } else {
                LoggerFactory.getGeneral("ExternalAuth").error("Authorization error (Google): Received unrecognized custom credential type " + credential.getType());
                handler.exec(ExternalAuth.RESULT_FAILURE, EMPTY_ID_TOKEN);
            }
        } else {
            LoggerFactory.getGeneral("ExternalAuth").error("Authorization error (Google): Received unrecognized credential type " + credential.getType());
            handler.exec(ExternalAuth.RESULT_FAILURE, EMPTY_ID_TOKEN);
        }
    }
}
