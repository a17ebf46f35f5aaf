/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.CredentialManagerCallback): the
 * answer to an asynchronous request.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
