/*
 * Wraps another RequestBody, forwarding content type, length and bytes unchanged and overriding
 * only isOneShot.
 */
package jp.co.cyberagent.base;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body that OkHttp sends once only: it does not repeat the request on its own (as it
 * would on an HTTP 408), so the caller sees that answer.
 */
class UnrepeatedRequestBody extends RequestBody {

    /**
     * The wrapped body, which supplies every value except isOneShot.
     */
    private final RequestBody mDelegate;

    UnrepeatedRequestBody(RequestBody delegate) {
        mDelegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        mDelegate.writeTo(sink);
    }

    /**
     * Returning true marks the body as not replayable, whatever the delegate itself would answer.
     */
    @Override
    public boolean isOneShot() {
        return true;
    }
}
