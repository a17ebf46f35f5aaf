/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.CustomCredential): a credential of a
 * type defined by its provider (a Google ID token, for one).
 */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type should not be empty");
        }
    }
}
