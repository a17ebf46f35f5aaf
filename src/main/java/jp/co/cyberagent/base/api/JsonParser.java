/*
 * Implements ApiResponseBodyParser by handing the string to JsonUtil.toObject; AbstractApi shares
 * one instance across all calls.
 */
package jp.co.cyberagent.base.api;

import java.io.IOException;

import jp.co.cyberagent.base.util.JsonUtil;

public class JsonParser implements ApiResponseBodyParser {
    @Override
    public <T> T parseToObject(String json, Class<T> clazz) throws IOException {
        return JsonUtil.toObject(json, clazz);
    }
}
