/*
 * Stand-in for Google ID (com.google.android.libraries.identity.googleid.GoogleIdTokenCredential): a
 * Google account's id and ID token, carried in a CustomCredential's data.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String BUNDLE_KEY_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private GoogleIdTokenCredential(String id, String idToken) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(id, idToken));
        this.idToken = idToken;
    }

    private static Bundle toBundle(String id, String idToken) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_ID, id);
        data.putString(BUNDLE_KEY_ID_TOKEN, idToken);
        return data;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String id = data.getString(BUNDLE_KEY_ID);
        String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
        // Bad data throws IllegalArgumentException here, whereas the library's createFrom throws
        // GoogleIdTokenParsingException.
        if (id == null || idToken == null) {
            throw new IllegalArgumentException("the data holds no Google ID token credential");
        }
        return new GoogleIdTokenCredential(id, idToken);
    }

    public String getIdToken() {
        return idToken;
    }

    public static final class Builder {
        private String id;
        private String idToken;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public GoogleIdTokenCredential build() {
            if (id == null || id.isEmpty() || idToken == null || idToken.isEmpty()) {
                throw new IllegalArgumentException("id and idToken should not be empty");
            }
            return new GoogleIdTokenCredential(id, idToken);
        }
    }
}
