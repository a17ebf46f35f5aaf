/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.exceptions.NoCredentialException):
 * the device has no credential that fits the request.
 */
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage);
    }
}
