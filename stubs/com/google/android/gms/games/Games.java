/*
 * Stand-in for Google Play Games v1 (part of Google Play services, a program of the device, not
 * here). There is no signed-in account unless a test's own call to setSignedInAccount names one;
 * the server auth code is made for that account on each request.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class Games {
    public static final Api<Void> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static String signedInAccount = null;

    private Games() {
    }

    public static synchronized void setSignedInAccount(String account) {
        signedInAccount = account;
    }

    public static synchronized String getSignedInAccount() {
        return signedInAccount;
    }

    public interface GetServerAuthCodeResult {
        Status getStatus();

        String getCode();
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(
            final GoogleApiClient client, final String serverClientId) {
        return new PendingResult<GetServerAuthCodeResult>() {
            @Override
            public GetServerAuthCodeResult await() {
                // Answers at once on any thread, while Play services' await() blocks and throws if
                // it is called on the main thread.
                final String account = getSignedInAccount();
                final boolean ok = client.isConnected() && account != null && serverClientId != null;
                final Status status = ok ? new Status(0, null) : new Status(ConnectionResult.SIGN_IN_REQUIRED, "Sign in required");
                final String code = ok ? "4/" + UUID.nameUUIDFromBytes((account + serverClientId).getBytes()) : null;
                return new GetServerAuthCodeResult() {
                    @Override
                    public Status getStatus() {
                        return status;
                    }

                    @Override
                    public String getCode() {
                        return code;
                    }
                };
            }
        };
    }
}
