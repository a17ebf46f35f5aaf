/*
 * Stand-in for Jetpack Credential Manager
 * (androidx.credentials.exceptions.GetCredentialCancellationException): the user dismissed the
 * sign-in.
 */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage);
    }
}
