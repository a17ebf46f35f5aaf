/*
 * Bridges native sign-in requests to Java. nativeSignIn starts Google sign-in through GoogleAuth,
 * and each outcome reaches native code through onResult, carrying the stored miamiPtr_ and the
 * caller's handler value unchanged. Results use the RESULT_ codes declared here, and the token is
 * an empty string whenever the outcome is not a success.
 */
package jp.co.cyberagent.miami.external_auth;

public class ExternalAuth {
    private static final int RC_AUTH = 100;

    /* Return values of callback */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_NO_CREDENTIAL = 2;
    public static final int RESULT_CANCELED = -1;

    // ============================================================================
    // Constructor
    // ============================================================================

    private long miamiPtr_;

    /**
     * Leaves miamiPtr_ at 0, which is then passed to onResult as is.
     */
    public ExternalAuth() {
    }

    public ExternalAuth(long miamiPtr) {
        this.miamiPtr_ = miamiPtr;
    }

    // ============================================================================
    // Native Methods
    // ============================================================================

    public void nativeSignIn(String serverClientId, long handler) {
        try {
            // The lambda adapts the Java handler interface to the native callback; it runs later
            // on GoogleAuth's executor thread, not on this one.
            GoogleAuth.signIn(serverClientId, (result, token) -> onResult(miamiPtr_, result, token, handler));
        } catch (Exception e) {
            // Only exceptions thrown while starting the request land here; failures after that
            // arrive through the lambda.
            onResult(miamiPtr_, RESULT_FAILURE, "", handler);
        }
    }

    public void oauthSignIn(String scheme, String clientId, String clientSecret, String authorizationCodeEndpoint, long handler) {
        onResult(miamiPtr_, RESULT_FAILURE, "", handler);
    }

    public void oauthSignIn(String scheme, String clientId, String clientSecret, String authorizationCodeEndpoint, String redirectUrl, long handler) {
        try {
            onResult(miamiPtr_, RESULT_CANCELED, "", handler);
        } catch (Exception e) {
            onResult(miamiPtr_, RESULT_FAILURE, "", handler);
        }
    }

    private native void onResult(long miamiPtr, int result, String token, long handler);

    public interface ExternalAuthResultHandler {
        void exec(int result, String accessToken);
    }
}
