/*
 * Collects the fields of one map-shaped log and hands them to a SimpleLogClient. The constructor
 * fills the map with common fields taken from the Mine settings, and the param overloads add or
 * overwrite entries. build applies formatValue and wraps the map in a MapMineLog. build passes
 * this builder's own map into the log, not a copy.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * Builds a log from a free-form key map; dotted keys create nested maps.
 */
public class SimpleLogBuilder {
    private Mine mine;
    private MineApi mineApi;

    private Map<String, Object> map = new HashMap<>();
    private AsyncDaoAdapter<MapMineLog> asyncDaoAdapter;

    public SimpleLogBuilder(Mine mine, AsyncDaoAdapter asyncDaoAdapter) {
        this.mine = mine;
        this.asyncDaoAdapter = asyncDaoAdapter;
        this.mineApi = new MineApi();
        putDefaultValue(map);
    }

    private static final String PLATFORM = "native";
    private static final String CLIENT_OS = "Android";


    /**
     * Merges at top level only: dotted keys here are not split, and existing entries, including
     * defaults, are replaced.
     */
    public SimpleLogBuilder param(Map<String, Object> params) {
        this.map.putAll(params);
        return this;
    }

    public SimpleLogBuilder param(String keys, Object object) {
        putMap(keys, object);
        return this;
    }

    public SimpleLogBuilder param(String keys, String str) {
        putMap(keys, str);
        return this;
    }

    public SimpleLogBuilder param(String keys, Boolean bool) {
        putMap(keys, bool);
        return this;
    }

    public SimpleLogBuilder param(String keys, Map<String, Object> otherMap) {
        putMap(keys, otherMap);
        return this;
    }

    public SimpleLogBuilder param(String keys, String[] str) {
        putMap(keys, str);
        return this;
    }

    public SimpleLogBuilder param(String keys, List<String> list) {
        putMap(keys, list);
        return this;
    }

    private void putMap(String keys, Object object) {
        putMap(keys, object, this.map);
    }

    /**
     * Walks or creates one nested map per dotted segment and puts the value under the last
     * segment; e.g. "client.os" stores the value under key "os" of the "client" map. Empty or null
     * keys are ignored, and empty middle segments such as in "a..b" are skipped. A non-map value
     * at a middle key is replaced by a new map.
     */
    private void putMap(String keys, Object object, Map<String, Object> argMap) {
        if (TextUtils.isEmpty(keys)) {
            return;
        }

        String[] splitKeyStr = keys.split("\\.");
        ArrayList<String> splitKeys = new ArrayList<>(Arrays.asList(splitKeyStr));

        // 先に値を取り出しておく。= コピーでなく削除
        int levelIndex = splitKeys.size() - 1;
        // Removing the last key leaves only the intermediate levels for the loop to walk.
        String lastKey = splitKeys.remove(levelIndex);

        String[] levelKeys = splitKeys.toArray(new String[splitKeys.size()]);
        Map<String, Object> map = argMap;
        for (String key : levelKeys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            if (map.containsKey(key) && map.get(key) instanceof Map) {
                map = (Map<String, Object>) map.get(key);
            } else {
                Map<String, Object> innerMap = new HashMap<>();
                map.put(key, innerMap);
                map = innerMap;
            }
        }

        map.put(lastKey, object);
    }


    /**
     * Each call makes a new MapMineLog, but all of them hold the same map.
     */
    public SimpleLogClient build() {
        MapMineLog log = create();

        return new SimpleLogClient(mine, mineApi, asyncDaoAdapter, log);

    }

    private MapMineLog create() {
        MapMineLog mapLog = new MapMineLog();
        mapLog.map = map;

        formatValue(mapLog.map);
        return mapLog;
    }

    /**
     * バージョン情報のまとめなど
     */
    protected void formatValue(Map<String, Object> map) {
        // E.g. action_type "view" and version "2" become schema "view/2", and version is removed;
        // an existing schema leaves both entries untouched.
        if (!map.containsKey("schema") && map.containsKey("version") && map.containsKey("action_type")) {
            putMap("schema", map.get("action_type") + "/" + map.get("version"), map);
            map.remove("version");
        }
    }

    /**
     * 共通項目。
     */
    protected void putDefaultValue(Map<String, Object> map) {
        // Runs from the constructor after mine is assigned. id_space always holds "np" and gains
        // "as" only when a login user id exists.
        String userId = mine.getSettings().getLoginDekaUserId();

        List<String> idList = new ArrayList<>();
        idList.add("np");
        if (userId != null) {
            idList.add("as");
        }

        putMap("uuid", UUID.randomUUID().toString(), map);
        putMap("time", DateUtil.format(new Date()), map);
        putMap("mine_id", mine.mMineId, map);
        putMap("platform", PLATFORM, map);
        putMap("id_space", idList.toArray(new String[idList.size()]), map);
        putMap("client.ip", IpUtil.getIpAddress(IpUtil.IpAddressType.values()), map);
        putMap("client.os", CLIENT_OS, map);
        putMap("client.os_version", Build.VERSION.RELEASE, map);
        putMap("client.device_model", Build.MODEL, map);
        putMap("client.device_id", mine.getSettings().getParrotDeviceId(), map);
        putMap("client.ad_id", mine.getSettings().mAdvertisingId, map);
        putMap("client.useragent", mine.getSettings().mUserAgent, map);
        putMap("user.as_user_id", userId, map);
        putMap("user.active_user", true, map);
        // Starting with an empty map lets "contents.x" keys nest into it.
        putMap("contents", new HashMap<String, Object>(), map);
    }
}
