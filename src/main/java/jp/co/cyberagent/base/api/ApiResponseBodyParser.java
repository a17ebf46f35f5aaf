/*
 * Strategy that ApiCall uses to turn a response body string into the requested class.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

public interface ApiResponseBodyParser {
    <T> T parseToObject(final String json, Class<T> clazz) throws IOException;
}
