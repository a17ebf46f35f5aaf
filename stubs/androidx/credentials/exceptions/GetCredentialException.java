/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.exceptions.GetCredentialException):
 * why a sign-in gave no credential.
 */
package androidx.credentials.exceptions;

/**
 * Gives the message only through getMessage; the library class also has getErrorMessage.
 */
public abstract class GetCredentialException extends Exception {
    private final String type;

    protected GetCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " type: " + type + ", message: " + getMessage();
    }
}
