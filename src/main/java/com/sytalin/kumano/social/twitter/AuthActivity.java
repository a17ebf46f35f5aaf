/*
 * Runs the Twitter OAuth sign-in in two passes through this activity, chosen by the action query
 * parameter of the intent's URI. With twitter_authorize it fetches a request token in the
 * background, saves it through TokenManager and opens the browser at the authorization URL, then
 * finishes. The browser returns to the callback URL with twitter_oauth_callback; onCreate reloads
 * the saved request token, the callback's oauth_token is checked against it, and oauth_verifier is
 * exchanged for an access token. Outcomes go to AuthorizeCallback as success, cancellation or
 * failure, and the activity finishes after reporting one.
 */
package com.sytalin.kumano.social.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sytalin.kumano.social.KumanoLog;
import com.sytalin.kumano.social.ServiceType;
import com.sytalin.kumano.social.TaskResult;
import com.sytalin.kumano.social.TokenManager;
import com.sytalin.kumano.social.TokenNotAvailableException;
import com.sytalin.kumano.social.TokenType;

import java.util.UUID;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class AuthActivity extends Activity {
    private static final String LOG_TAG = "AuthActivity";

    /**
     * Needed on the callback pass; since the first pass finishes before the browser returns, it
     * usually comes from preferences loaded in onCreate.
     */
    private Token requestToken;
    private TokenManager tokenManager;
    private OAuthService oAuthService;

    /**
     * Appends action=twitter_oauth_callback to the activity URL so that the redirect after
     * authorization is dispatched by onNewIntent to processTwitterOAuthCallback.
     */
    private static String getCallbackUrl() {
        return Uri
                .parse(TwitterConstants.intentAuthActivityUrl())
                .buildUpon()
                .appendQueryParameter("action", "twitter_oauth_callback")
                .build()
                .toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both passes build the manager with the same file name and key base, so the request token
        // saved in the first pass is found in the second.
        tokenManager = new TokenManager(new TokenManager.Settings("kumano_prefs", "token"), this);

        oAuthService = new ServiceBuilder()
                .provider(TwitterApi.SSL.class)
                .apiKey(TwitterConstants.consumerKey())
                .apiSecret(TwitterConstants.consumerSecret())
                .callback(getCallbackUrl())
                .build();

        // No saved request token is normal on the first pass; requestToken then stays null, and a
        // callback arriving without one is rejected.
        try {
            requestToken = tokenManager.loadToken(ServiceType.TWITTER, TokenType.REQUEST_TOKEN);
        } catch (TokenNotAvailableException e) {
            // do nothing
        }
        // Sends the launching intent through the same dispatch as later intents, so the action in
        // its URI decides what this instance does.
        onNewIntent(getIntent());
    }

    private void authrizeRedirect() {
        new AsyncTask<Void, Void, TaskResult<Token>>() {
            @Override
            protected TaskResult<Token> doInBackground(Void... params) {
                try {
                    // Network call, so it runs off the main thread; an OAuthException is returned
                    // inside TaskResult so that onPostExecute on the main thread can report it.
                    Token token = oAuthService.getRequestToken();
                    return new TaskResult<>(token);
                } catch (OAuthException e) {
                    return new TaskResult<>(e);
                }
            }

            @Override
            protected void onPostExecute(TaskResult<Token> result) {
                if (result.exception != null) {
                    KumanoLog.e(LOG_TAG, "authrizeRedirect: onPostExecute", result.exception);
                    AuthorizeCallback.authorizeFailed();
                    finish();
                    return;
                }

                requestToken = result.body;
                // Saved before finishing, because the callback pass runs in a new instance that
                // can only find the token in preferences.
                tokenManager.saveToken(ServiceType.TWITTER, TokenType.REQUEST_TOKEN, requestToken);

                String url = oAuthService.getAuthorizationUrl(requestToken);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Keeps the browser activity off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                finish();
            }
        }.execute();
    }

    @SuppressWarnings("deprecation")
    private void processTwitterOAuthCallback(Uri uri) {
        KumanoLog.i(LOG_TAG, "processTwitterOAuthCallback");

        // A denied parameter means the user refused access, so both the request token and any
        // access token are cleared.
        if (uri.getQueryParameter("denied") != null) {
            AuthorizeCallback.authorizeCancelled();

            tokenManager.clearToken(ServiceType.TWITTER, TokenType.REQUEST_TOKEN);
            tokenManager.clearToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);

            finish();
            return;
        }

        String oauthToken = uri.getQueryParameter("oauth_token");
        final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        if (oauthToken == null || oauthVerifier == null) {
            AuthorizeCallback.authorizeFailed();
            finish();
            return;
        }

        // The returned oauth_token must equal the request token this app obtained; a missing or
        // different token fails without contacting the server.
        if (requestToken == null || !oauthToken.equals(requestToken.getToken())) {
            KumanoLog.e(LOG_TAG, "processTwitterOAuthCallback: oauth_token does not match request token");
            AuthorizeCallback.authorizeFailed();
            finish();
            return;
        }

        new AsyncTask<Void, Void, TaskResult<Token>>() {
            @Override
            protected TaskResult<Token> doInBackground(Void... params) {
                try {
                    Token token = oAuthService.getAccessToken(requestToken, new Verifier(oauthVerifier));
                    return new TaskResult<>(token);
                } catch (OAuthException e) {
                    return new TaskResult<>(e);
                }
            }

            @Override
            protected void onPostExecute(TaskResult<Token> result) {
                if (result.exception != null) {
                    KumanoLog.e(LOG_TAG, "processTwitterOAuthCallback: onPostExecute", result.exception);
                    AuthorizeCallback.authorizeFailed();
                    finish();
                    return;
                }

                Token token = result.body;
                tokenManager.saveToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN, token);

                // The access token response is form-encoded, e.g.
                // "oauth_token=...&user_id=12&screen_name=abc"; wrapping it as a URI query lets
                // getQueryParameter read user_id and screen_name.
                Uri uri = new Uri.Builder().encodedQuery(token.getRawResponse()).build();
                long userId = Long.valueOf(uri.getQueryParameter("user_id"));
                String screenName = uri.getQueryParameter("screen_name");

                KumanoLog.i(LOG_TAG, "token.userId " + userId);
                KumanoLog.i(LOG_TAG, "token.screenName " + screenName);

                // The first argument is a new random UUID string created for each success.
                AuthorizeCallback.authorizeSuccess(String.valueOf(UUID.randomUUID()), userId, screenName);

                finish();
            }
        }.execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        KumanoLog.i(LOG_TAG, "onNewIntent " + intent);

        Uri uri = intent.getData();
        if (uri == null) return;

        // URIs with no action or an unknown action are ignored, and the activity is left open.
        String action = uri.getQueryParameter("action");
        if (action == null) return;

        if (action.equals("twitter_authorize")) {
            authrizeRedirect();
            return;
        }

        if (action.equals("twitter_oauth_callback")) {
            processTwitterOAuthCallback(uri);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts the current request token, possibly null, into the saved state bundle under
        // "requestToken".
        outState.putSerializable("requestToken", requestToken);
        super.onSaveInstanceState(outState);
    }
}
