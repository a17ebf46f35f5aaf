/*
 * Connects a caller to Twitter's REST API over OAuth 1.0a using Scribe. It starts authorization
 * through an intent, checks and clears stored tokens, sends signed general requests that may carry
 * one JPEG, and uploads a video through INIT, APPEND and FINALIZE stages before posting a status
 * that references it. Each signed request reloads the access token from the
 * SharedPreferences-backed TokenManager, and a 401 on a general request clears that token. Every
 * public call that returns a value returns a two-element array: a ResultCode name, then the
 * response body or the exception text. The video stages must run in order and share the media id
 * returned by INIT.
 */
package com.sytalin.kumano.social.twitter;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.sytalin.kumano.social.KumanoLog;
import com.sytalin.kumano.social.ServiceType;
import com.sytalin.kumano.social.TokenManager;
import com.sytalin.kumano.social.TokenNotAvailableException;
import com.sytalin.kumano.social.TokenType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class FromTwitterJni {
    private static final String LOG_TAG = "FromTwitterJni";
    private static final int TIMEOUT_MILLISECONDS = 5000;
    /**
     * Files up to this many bytes are uploaded as one segment; larger files are cut into segments
     * of this size with the remainder last. For example, a 12,000,000-byte file gives three
     * segments of 5,000,000, 5,000,000 and 2,000,000 bytes.
     */
    private static final int VIDEO_CHUNK_MAX_SIZE = 5000000;

    /**
     * トークンを "kumano_prefs" のSharedPreferencesに保存するTokenManager
     */
    private static TokenManager getSharedPreferencesTokenManager() {
        // A new manager is built on every call, so no token is cached in memory; each method sees
        // whatever is currently persisted.
        return new TokenManager(new TokenManager.Settings(
                "kumano_prefs", "token"
        ), Cocos2dxActivity.getContext());
    }

    /**
     * インテントを送出して認証処理を開始する<br/>
     */
    public static void authorize() {
        // Only launches the activity named by the auth URL with action=twitter_authorize added; it
        // returns as soon as the intent is started and waits for no result.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri.Builder builder = Uri.parse(TwitterConstants.intentAuthActivityUrl()).buildUpon();
        builder.appendQueryParameter("action", "twitter_authorize");
        Uri data = builder.build();
        intent.setData(data);

        Cocos2dxActivity.getContext().startActivity(intent);
    }

    /**
     * Authorized here means only that an access token loads without TokenNotAvailableException;
     * the server is not asked whether it is still valid.
     */
    public static boolean getAuthorized() {
        try {
            getSharedPreferencesTokenManager().loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
            // no exception
            return true;
        } catch (TokenNotAvailableException e) {
            return false;
        }
    }

    public static String[] request(String method, String url, String params, String imagePath, String imageUrl) {
        KumanoLog.i(LOG_TAG,
                "method=" + method + ", url=" + url +
                        ", params=" + params + ", imagePath=" + imagePath + ", imageUrl=" + imageUrl);

        // Any method other than these four ends the call without network access, and the message
        // chosen depends on the image arguments. If either imagePath or imageUrl is null or empty,
        // the "not supported" message is returned; only when both are set is the "same time"
        // message returned.
        Verb verb;
        if (method.equals("GET")) {
            verb = Verb.GET;
        } else if (method.equals("HEAD")) {
            verb = Verb.HEAD;
        } else if (method.equals("POST")) {
            verb = Verb.POST;
        } else if (method.equals("PUT")) {
            verb = Verb.PUT;
        } else {
            if (imagePath == null || imagePath.isEmpty() || imageUrl == null || imageUrl.isEmpty()) {
                KumanoLog.e(LOG_TAG, "Request method is not supported");
                return new String[] { ResultCode.ERROR_CLIENT.name(), "Request method is not supported" };
            } else {
                KumanoLog.e(LOG_TAG, "ImagePath and imageUrl can't be designated at the same time");
                return new String[] { ResultCode.ERROR_CLIENT.name(), "ImagePath and imageUrl can't be designated at the same time" };
            }
        }

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        // params replaces any query already present in url and is inserted as already-encoded
        // text, so the caller must percent-encode it.
        uriBuilder.encodedQuery(params);
        Uri uri = uriBuilder.build();

        try {
            TokenManager tokenManager = getSharedPreferencesTokenManager();
            // The token is loaded before any image download, so a missing token returns ERROR_AUTH
            // without touching the network.
            Token accessToken = tokenManager.loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);

            OAuthRequest oauthRequest = new OAuthRequest(verb, uri.toString());
            String readImagePath = imagePath;
            File imageFile = null;
            // When imagePath is set it wins and imageUrl is ignored; the download runs only when
            // imagePath is null or empty and imageUrl is non-empty.
            if (imagePath == null || imagePath.length() <= 0) {
                if (imageUrl != null && imageUrl.length() > 0) {
                    // The downloaded image is written to a fixed name in the cache directory, so
                    // each download overwrites the previous one.
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    connection.setRequestMethod("GET");
                    InputStream is = null;
                    OutputStream os = null;
                    // Any failure during the download is held here so that both streams are closed
                    // in the finally block before it is rethrown by type below.
                    Throwable throwable = null;
                    try {
                        is = connection.getInputStream();
                        if (is != null) {
                            readImagePath = Cocos2dxActivity.getContext().getCacheDir() + "/tmpTwImage.jpg";

                            os = new FileOutputStream(readImagePath);
                            byte[] buffer = new byte[4096];
                            int len = 0;
                            while(-1 != (len = is.read(buffer))){
                                os.write(buffer, 0, len);
                            }
                        }
                    } catch (Throwable th) {
                        throwable = th;
                    } finally {
                        KumanoLog.e(LOG_TAG, "Close Stream");
                        IOException ioException = null;
                        if(is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // throw IO exception after clean up the stream, if writing file throw exception
                                ioException = e;
                            }
                        }
                        if(os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                // throw IO exception after clean up the stream, if writing file throw exception
                                ioException = e;
                            }
                        }
                        // A close failure thrown here replaces any failure stored in throwable. If
                        // both closes fail, the output stream's exception is the one kept.
                        if (ioException != null) {
                            throw ioException;
                        }
                    }
                    // rethrow the failure of the download once the streams are closed
                    if (throwable instanceof IOException) {
                        throw (IOException) throwable;
                    }
                    if (throwable instanceof RuntimeException) {
                        throw (RuntimeException) throwable;
                    }
                    if (throwable instanceof Error) {
                        throw (Error) throwable;
                    }
                }
            }
            // The image, whether supplied or downloaded, becomes a multipart part named "media"
            // typed image/jpeg. The whole entity is buffered in memory, and its Content-Type
            // header, which carries the multipart boundary, is copied onto the request so the
            // server can parse the payload.
            if (readImagePath != null && !readImagePath.isEmpty()) {
                imageFile = new File(readImagePath);

                MultipartEntity httpEntity = new MultipartEntity();
                httpEntity.addPart("media", new FileBody(imageFile, "image/jpeg"));
                ByteArrayOutputStream outEntity = new ByteArrayOutputStream();
                httpEntity.writeTo(outEntity);
                oauthRequest.addPayload(outEntity.toByteArray());
                oauthRequest.addHeader(
                        httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
            }

            // Timeouts are set before signing, and a fresh OAuthService signs with the stored
            // access token.
            setupOAuthRequest(oauthRequest);
            getOAuthService().signRequest(accessToken, oauthRequest);

            Response response = oauthRequest.send();
            String body = response.getBody();
            // The image file is deleted once a response arrives, including a file the caller
            // passed as imagePath. If send throws, this line is skipped and the file remains.
            if (imageFile != null) {
                imageFile.delete();
            }

            // Scribe treats status codes 200 to 299 as successful. A 401 clears the stored access
            // token, so getAuthorized returns false until the user authorizes again; any other
            // status is reported as ERROR_SERVER with the body.
            if (response.isSuccessful()) {
                return new String[] { ResultCode.OK.name(), body };
            } else if (response.getCode() == 401) {
                tokenManager.clearToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
                return new String[] { ResultCode.ERROR_AUTH.name(), body };
            } else {
                return new String[] { ResultCode.ERROR_SERVER.name(), body };
            }
        } catch (TokenNotAvailableException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_AUTH.name(), String.valueOf(e) };
        } catch (OAuthConnectionException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_SERVER.name(), String.valueOf(e) };
        } catch (OAuthException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_CLIENT.name(), String.valueOf(e) };
        } catch (RuntimeException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_CLIENT.name(), String.valueOf(e) };
        } catch (IOException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_CLIENT.name(), String.valueOf(e) };
        }
    }

    /**
     * Both the request token and the access token are removed, so the next authorize starts from
     * nothing.
     */
    public static void unAuthorize() {
        TokenManager tokenManager = getSharedPreferencesTokenManager();
        tokenManager.clearToken(ServiceType.TWITTER, TokenType.REQUEST_TOKEN);
        tokenManager.clearToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
    }

    /**
     * The three upload stages all use initOauthUrl, and only the final status post uses
     * finarizeOauthUrl. Each stage's error result is returned as soon as it occurs, so later
     * stages never run after a failure. RuntimeExceptions such as OAuthException are not caught
     * here and reach the caller.
     */
    public static String[] sendMessageWithVideoByVideoPath(String initOauthUrl, String finarizeOauthUrl, String message, String videoPath) {
        //=======  INIT  =========
        try {
            InitResponse initResponse = tweetVideoStageInit(initOauthUrl, videoPath);
            if (initResponse.getResultCode().isError()) return initResponse.toReturnFormat();

            //====== APPEND =======
            UploadResponse stageAppendResponse = tweetVideoStageAppend(initOauthUrl, videoPath, initResponse.getMediaId());
            if (stageAppendResponse.getResultCode().isError()) return stageAppendResponse.toReturnFormat();

            //======  FINARIZE  =======
            UploadResponse stageFinarizeResponse = tweetVideoStageFinalize(initOauthUrl, initResponse.getMediaId());
            if (stageFinarizeResponse.getResultCode().isError()) return stageFinarizeResponse.toReturnFormat();

            //======  POST  ==========
            UploadResponse stagePostResponse = tweetVideoPost(finarizeOauthUrl, message, initResponse.getMediaId());
            if (stagePostResponse.getResultCode().isError()) return stagePostResponse.toReturnFormat();

            return new String[] { ResultCode.OK.name(), stagePostResponse.getResponse() };
        } catch (TokenNotAvailableException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_AUTH.name(), String.valueOf(e) };
        } catch (OAuthConnectionException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_SERVER.name(), String.valueOf(e) };
        } catch (IOException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_CLIENT.name(), String.valueOf(e) };
        } catch (JSONException e) {
            KumanoLog.e(LOG_TAG, e.getClass().getName(), e);

            return new String[] { ResultCode.ERROR_CLIENT.name(), String.valueOf(e) };
        }
    }

    /**
     * INIT declares the file's byte count and video/mp4 type. On success, media_id_string is read
     * from the JSON body, and a body without it throws JSONException. On failure, an empty media
     * id is returned with the body.
     */
    private static InitResponse tweetVideoStageInit(String oauthUrl, String videoPath) throws TokenNotAvailableException, IOException, JSONException {
        MultipartEntity httpEntity = new MultipartEntity();
        httpEntity.addPart("command", new StringBody("INIT"));
        File file = new File(videoPath);
        httpEntity.addPart("total_bytes", new StringBody(String.valueOf(file.length())));
        httpEntity.addPart("media_type", new StringBody("video/mp4"));

        OAuthRequest initRequest = new OAuthRequest(Verb.POST, oauthUrl);
        ByteArrayOutputStream outEntity = new ByteArrayOutputStream();
        httpEntity.writeTo(outEntity);
        initRequest.addHeader(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
        initRequest.addPayload(outEntity.toByteArray());
        Token accessToken = getSharedPreferencesTokenManager().loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
        setupOAuthRequest(initRequest);
        getOAuthService().signRequest(accessToken, initRequest);
        Response response = initRequest.send();
        if (response.isSuccessful()) {
            String body = response.getBody();
            JSONObject obj = new JSONObject(body);
            return new InitResponse(ResultCode.OK, body, obj.getString("media_id_string"));
        }
        KumanoLog.e(LOG_TAG, response.getBody());
        return new InitResponse(ResultCode.ERROR_SERVER, response.getBody(), "");
    }

    /**
     * Each segment is a separately signed POST carrying the media id and a segment_index counting
     * from 0, with the token reloaded for each one. The loop stops at the first non-successful
     * response, so later segments are not sent. On success the body is empty because only the code
     * is checked.
     */
    private static UploadResponse tweetVideoStageAppend(String oauthUrl, String videoPath, String mediaId) throws TokenNotAvailableException, IOException {
        List<ContentBody> chunks = separateToMultipartData(videoPath);
        for (int i = 0; i < chunks.size(); i++) {
            MultipartEntity httpEntity = new MultipartEntity();
            httpEntity.addPart("command", new StringBody("APPEND"));
            httpEntity.addPart("media_id", new StringBody(mediaId));
            httpEntity.addPart("segment_index", new StringBody(String.valueOf(i)));

            httpEntity.addPart("media", chunks.get(i));

            ByteArrayOutputStream outEntity = new ByteArrayOutputStream();
            httpEntity.writeTo(outEntity);
            OAuthRequest appendRequest = new OAuthRequest(Verb.POST, oauthUrl);
            appendRequest.addHeader(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
            appendRequest.addPayload(outEntity.toByteArray());
            Token accessToken = getSharedPreferencesTokenManager().loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
            setupOAuthRequest(appendRequest);
            getOAuthService().signRequest(accessToken, appendRequest);

            Response response = appendRequest.send();
            if (!response.isSuccessful()) {
                KumanoLog.e(LOG_TAG, response.getBody());
                return new UploadResponse(ResultCode.ERROR_SERVER, response.getBody());
            }


        }


        return new UploadResponse(ResultCode.OK, "");
    }

    /**
     * FINALIZE needs only the media id. Its response body is returned on success but is not used
     * by the caller.
     */
    private static UploadResponse tweetVideoStageFinalize(String oauthUrl, String mediaId) throws TokenNotAvailableException, IOException {
        MultipartEntity httpEntity = new MultipartEntity();
        httpEntity.addPart("command", new StringBody("FINALIZE"));
        httpEntity.addPart("media_id", new StringBody(mediaId));
        ByteArrayOutputStream outEntity = new ByteArrayOutputStream();
        httpEntity.writeTo(outEntity);

        OAuthRequest finalizeRequest = new OAuthRequest(Verb.POST, oauthUrl);
        finalizeRequest.addHeader(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
        finalizeRequest.addPayload(outEntity.toByteArray());
        Token accessToken = getSharedPreferencesTokenManager().loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
        setupOAuthRequest(finalizeRequest);
        getOAuthService().signRequest(accessToken, finalizeRequest);
        Response response = finalizeRequest.send();
        if (response.isSuccessful()) {
            return new UploadResponse(ResultCode.OK, response.getBody());

        }
        KumanoLog.e(LOG_TAG, response.getBody());
        return new UploadResponse(ResultCode.ERROR_SERVER, response.getBody());
    }

    /**
     * The status text and media id travel as query-string parameters rather than in a body, and
     * they are added before signing so they are covered by the OAuth signature.
     */
    private static UploadResponse tweetVideoPost(String oauthUrl, String message, String mediaId) throws TokenNotAvailableException {
        OAuthRequest postRequest = new OAuthRequest(Verb.POST, oauthUrl);

        postRequest.addQuerystringParameter("status", message);
        postRequest.addQuerystringParameter("media_ids", mediaId);
        Token accessToken = getSharedPreferencesTokenManager().loadToken(ServiceType.TWITTER, TokenType.ACCESS_TOKEN);
        setupOAuthRequest(postRequest);
        getOAuthService().signRequest(accessToken, postRequest);

        Response response = postRequest.send();
        if (response.isSuccessful()) {
            return new UploadResponse(ResultCode.OK, response.getBody());
        }
        KumanoLog.e(LOG_TAG, response.getBody());
        return new UploadResponse(ResultCode.ERROR_SERVER, response.getBody());
    }

    /**
     * The length is cast to int, and a file at or below the chunk size is streamed from disk as a
     * single FileBody. A larger file is read whole into memory and then sliced.
     */
    private static List<ContentBody> separateToMultipartData(String filepath) throws IOException {
        List<ContentBody> contents = new ArrayList<ContentBody>();
        File file = new File(filepath);
        int fileLength = (int) file.length();
        if (fileLength <= VIDEO_CHUNK_MAX_SIZE) {
            contents.add(new FileBody(file, "video/mp4"));
        } else {
            byte[] fileBytes = new byte[fileLength];
            FileInputStream inputFile = new FileInputStream(file);
            inputFile.read(fileBytes);
            inputFile.close();
            // Float division rounded up gives the segment count. For example, 12,000,000 /
            // 5,000,000 = 2.4, which rounds up to 3.
            int dataNum = (int) Math.ceil((float) fileLength / VIDEO_CHUNK_MAX_SIZE);
            for (int i = 0; i < dataNum; i++) {
                Pair<Integer, Integer> range;
                // Every segment but the last spans exactly VIDEO_CHUNK_MAX_SIZE bytes. The last
                // runs to fileLength: for 12,000,000 bytes the ranges are [0,5M), [5M,10M) and
                // [10M,12M).
                if (i == dataNum - 1)
                    range = Pair.create(i * VIDEO_CHUNK_MAX_SIZE, fileLength);
                else
                    range = Pair.create(i * VIDEO_CHUNK_MAX_SIZE, (i + 1) * VIDEO_CHUNK_MAX_SIZE);

                // Each slice is copied into its own array and sent with the filename "video";
                // unlike the single-segment case, no video/mp4 type is given.
                contents.add(
                        new InputStreamBody(new ByteArrayInputStream(Arrays.copyOfRange(fileBytes, range.first, range.second)), "video"));
            }
        }
        return contents;
    }

    private static void setupOAuthRequest(OAuthRequest oauthRequest) {
        // keep-aliveを使わず、接続・読み込みとも5秒でタイムアウト
        oauthRequest.setConnectionKeepAlive(false);
        oauthRequest.setConnectTimeout(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
        oauthRequest.setReadTimeout(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * A new service is built per request from the consumer key and secret. TwitterApi.SSL makes
     * Scribe use the https endpoints.
     */
    private static OAuthService getOAuthService() {
        return new ServiceBuilder()
                .provider(TwitterApi.SSL.class)
                .apiKey(TwitterConstants.consumerKey())
                .apiSecret(TwitterConstants.consumerSecret())
                .build();
    }

    /**
     * The first element of every returned array is one of these names.
     */
    enum ResultCode {
        OK,
        ERROR_AUTH,
        ERROR_CLIENT,
        ERROR_SERVER;

        /**
         * True for every value except OK. The video flow uses it to stop at the first failed
         * stage.
         */
        public boolean isError() {
            return this != OK;
        }
    }

    /**
     * Holds one stage's code and body, and toReturnFormat turns them into the same two-element
     * shape the public methods return.
     */
    private static class UploadResponse {
        private ResultCode resultCode;
        private String response;

        public UploadResponse(ResultCode resultCode, String response) {
            this.resultCode = resultCode;
            this.response = response;
        }

        public String[] toReturnFormat() {
            return new String[]{resultCode.name(), response};
        }

        public String getResponse() {
            return response;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }
    }

    /**
     * Adds the media id from INIT, which is an empty string when INIT failed.
     */
    private static class InitResponse extends UploadResponse {

        private String mediaId;

        public InitResponse(ResultCode resultCode, String response, String mediaId) {
            super(resultCode, response);
            this.mediaId = mediaId;
        }

        public String getMediaId() {
            return mediaId;
        }
    }
}
