/*
 * Maps ActionLog objects to and from rows of the mine_logs table held by MineLogDbHelper. toMap
 * flattens the nested client, user and page fields into flat columns. It stores id_space, page
 * categories and contents as JSON and the active flag as 1 or 0. toEntity reverses this, parsing
 * the JSON columns through the helper with a default producer for each. It rebuilds id_space from
 * the user id when that producer is used, and it drops the user attribute or the whole page object
 * when their columns hold nothing.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.async.Producer;
import jp.co.cyberagent.base.db.AbstractDao;
import jp.co.cyberagent.base.db.SimpleCursor;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.JsonUtil;

class ActionLogDao extends AbstractDao<ActionLog> {

    static final String TABLE_NAME = "mine_logs";

    private static final String COL_UUID = "uuid";
    private static final String COL_MINE_ID = "mine_id";
    private static final String COL_ACTION_TYPE = "action_type";
    private static final String COL_CLIENT_AD_ID = "client_ad_id";
    private static final String COL_CLIENT_DEVICE_ID = "client_device_id";
    private static final String COL_CLIENT_DEVICE_MODEL = "client_device_model";
    private static final String COL_CLIENT_IP = "client_ip";
    private static final String COL_CLIENT_OS = "client_os";
    private static final String COL_CLIENT_OS_VERSION = "client_os_version";
    private static final String COL_CLIENT_USERAGENT = "client_useragent";
    private static final String COL_CLIENT_SESSION_ID = "client_session_id";
    private static final String COL_CLIENT_APP_VERSION = "client_app_version";
    private static final String COL_TIME = "time";
    private static final String COL_PLATFORM = "platform";
    private static final String COL_ID_SPACE = "id_space";
    private static final String COL_SCHEMA = "schema";
    private static final String COL_USER_AS_USER_ID = "user_as_user_id";
    private static final String COL_USER_NP_USER_ID = "user_np_user_id";
    private static final String COL_USER_ATTRIBUTE_SERVICE_USER_ID = "user_attribute_service_user_id";
    private static final String COL_USER_ACTIVE_USER = "user_active_user";
    private static final String COL_PAGE_CATEGORIES = "page_categories";
    private static final String COL_PAGE_PAGE_ID = "page_page_id";
    private static final String COL_PAGE_URL = "page_url";
    private static final String COL_PAGE_COOKIE = "page_cookie";
    private static final String COL_PAGE_INFLOW_ID = "page_inflow_id";
    private static final String COL_PAGE_REFERRER = "page_referrer";
    private static final String COL_CONTENTS = "contents";
    /**
     * Every column is TEXT, including the active flag, which is written as an Integer; both
     * directions find columns by name, so their order here is not relied on.
     */
    static final String CREATE_TABLE = createTable(TABLE_NAME,
            COL_UUID + " TEXT,"
                    + COL_MINE_ID + " TEXT,"
                    + COL_ACTION_TYPE + " TEXT,"
                    + COL_CLIENT_AD_ID + " TEXT,"
                    + COL_CLIENT_DEVICE_ID + " TEXT,"
                    + COL_CLIENT_DEVICE_MODEL + " TEXT,"
                    + COL_CLIENT_IP + " TEXT,"
                    + COL_CLIENT_OS + " TEXT,"
                    + COL_CLIENT_OS_VERSION + " TEXT,"
                    + COL_CLIENT_USERAGENT + " TEXT,"
                    + COL_CLIENT_SESSION_ID + " TEXT,"
                    + COL_CLIENT_APP_VERSION + " TEXT,"
                    + COL_TIME + " TEXT,"
                    + COL_PLATFORM + " TEXT,"
                    + COL_ID_SPACE + " TEXT,"
                    + COL_SCHEMA + " TEXT,"
                    + COL_USER_AS_USER_ID + " TEXT,"
                    + COL_USER_NP_USER_ID + " TEXT,"
                    + COL_USER_ATTRIBUTE_SERVICE_USER_ID + " TEXT,"
                    + COL_USER_ACTIVE_USER + " TEXT,"
                    + COL_PAGE_CATEGORIES + " TEXT,"
                    + COL_PAGE_PAGE_ID + " TEXT,"
                    + COL_PAGE_URL + " TEXT,"
                    + COL_PAGE_COOKIE + " TEXT,"
                    + COL_PAGE_INFLOW_ID + " TEXT,"
                    + COL_PAGE_REFERRER + " TEXT,"
                    + COL_CONTENTS + " TEXT");

    ActionLogDao(Context context) {
        super(MineLogDbHelper.getInstance(context));
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected HashMap<String, Object> toMap(ActionLog request) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(COL_ACTION_TYPE, request.action_type);
        map.put(COL_CLIENT_AD_ID, request.client.ad_id);
        map.put(COL_CLIENT_DEVICE_ID, request.client.device_id);
        map.put(COL_CLIENT_DEVICE_MODEL, request.client.device_model);
        map.put(COL_CLIENT_IP, request.client.ip);
        map.put(COL_CLIENT_OS, request.client.os);
        map.put(COL_CLIENT_OS_VERSION, request.client.os_version);
        map.put(COL_CLIENT_USERAGENT, request.client.useragent);
        map.put(COL_CLIENT_SESSION_ID, request.client.session_id);
        map.put(COL_CLIENT_APP_VERSION, request.client.app_version);
        map.put(COL_PLATFORM, request.platform);
        map.put(COL_ID_SPACE, JsonUtil.toJson(request.id_space));
        map.put(COL_USER_AS_USER_ID, request.user.as_user_id);
        map.put(COL_USER_ATTRIBUTE_SERVICE_USER_ID, request.user.attribute.service_user_id);
        // Written as 1 or 0 through the builder's constants and read back with getInt in toEntity.
        map.put(COL_USER_ACTIVE_USER, request.user.active_user ? ActionLogBuilder.ACTIVE_USER_TRUE
                : ActionLogBuilder.ACTIVE_USER_FALSE);
        map.put(COL_MINE_ID, request.mine_id);
        map.put(COL_TIME, request.time);
        map.put(COL_SCHEMA, request.schema);
        map.put(COL_UUID, request.uuid);
        map.put(COL_PAGE_CATEGORIES, request.page.categories != null ? JsonUtil.toJson(request.page.categories) : null);
        map.put(COL_PAGE_PAGE_ID, request.page.page_id);
        map.put(COL_PAGE_URL, request.page.url);
        map.put(COL_PAGE_COOKIE, request.page.cookie);
        map.put(COL_PAGE_INFLOW_ID, request.page.inflow_id);
        map.put(COL_PAGE_REFERRER, request.page.referrer);
        map.put(COL_CONTENTS, JsonUtil.toJson(request.contents));
        return map;
    }

    @Override
    protected ActionLog toEntity(SimpleCursor cursor) {
        final ActionLog request = new ActionLog();
        request.action_type = cursor.getString(COL_ACTION_TYPE);
        request.client.ad_id = cursor.getString(COL_CLIENT_AD_ID);
        request.client.device_id = cursor.getString(COL_CLIENT_DEVICE_ID);
        request.client.device_model = cursor.getString(COL_CLIENT_DEVICE_MODEL);
        request.client.ip = cursor.getString(COL_CLIENT_IP);
        request.client.os = cursor.getString(COL_CLIENT_OS);
        request.client.os_version = cursor.getString(COL_CLIENT_OS_VERSION);
        request.client.useragent = cursor.getString(COL_CLIENT_USERAGENT);
        request.client.session_id = cursor.getString(COL_CLIENT_SESSION_ID);
        request.client.app_version = cursor.getString(COL_CLIENT_APP_VERSION);
        request.user.as_user_id = cursor.getString(COL_USER_AS_USER_ID);
        // A null service user id drops the whole attribute object, so the entity carries no
        // attribute at all instead of one with a null id.
        if (cursor.getString(COL_USER_ATTRIBUTE_SERVICE_USER_ID) != null) {
            request.user.attribute.service_user_id = cursor.getString(COL_USER_ATTRIBUTE_SERVICE_USER_ID);
        } else {
            request.user.attribute = null;
        }
        // Any stored value other than 1 reads back as false.
        request.user.active_user =
                cursor.getInt(COL_USER_ACTIVE_USER) == ActionLogBuilder.ACTIVE_USER_TRUE;
        request.mine_id = cursor.getString(COL_MINE_ID);
        request.time = cursor.getString(COL_TIME);
        request.platform = cursor.getString(COL_PLATFORM);
        // The fallback rebuilds id_space the same way ActionLogBuilder does, from whether
        // as_user_id is set, so as_user_id has to be read before this point.
        request.id_space = getSQLiteOpenHelper().parse(cursor, COL_ID_SPACE, String[].class,
                new Producer<String[]>() {
                    @Override
                    public String[] produce() {
                        List<String> idSpaceList = new ArrayList<>();
                        idSpaceList.add("np");
                        if (request.user.as_user_id != null && !request.user.as_user_id.isEmpty()) {
                            idSpaceList.add("as");
                        }
                        return idSpaceList.toArray(new String[idSpaceList.size()]);
                    }
                });
        request.schema = cursor.getString(COL_SCHEMA);
        request.uuid = cursor.getString(COL_UUID);

        List<String> pageCategories = getSQLiteOpenHelper().parse(cursor, COL_PAGE_CATEGORIES, ArrayList.class,
                new Producer<ArrayList>() {
                    @Override
                    public ArrayList produce() {
                        return new ArrayList<String>();
                    }
                });
        // The page object is dropped only when every page column is empty: page_id blank, the
        // other columns null, and no categories parsed. page_page_id is assumed non-null, which
        // holds for rows written from ActionLogBuilder, because the joined ids are at least an
        // empty string.
        if (cursor.getString(COL_PAGE_PAGE_ID).isEmpty() && cursor.getString(COL_PAGE_URL) == null
                && cursor.getString(COL_PAGE_COOKIE) == null
                && cursor.getString(COL_PAGE_INFLOW_ID) == null
                && cursor.getString(COL_PAGE_REFERRER) == null
                && cursor.getString(COL_PAGE_CATEGORIES) == null
                && pageCategories == null) {
            request.page = null;
        } else {
            // Otherwise only the non-empty columns are copied onto the page object of the new
            // ActionLog, and null columns keep its defaults.
            if (pageCategories != null) {
                request.page.categories = pageCategories;
            }
            if (!cursor.getString(COL_PAGE_PAGE_ID).isEmpty()) {
                request.page.page_id = cursor.getString(COL_PAGE_PAGE_ID);
            }
            if (cursor.getString(COL_PAGE_URL) != null) {
                request.page.url = cursor.getString(COL_PAGE_URL);
            }
            if (cursor.getString(COL_PAGE_COOKIE) != null) {
                request.page.cookie = cursor.getString(COL_PAGE_COOKIE);
            }
            if (cursor.getString(COL_PAGE_INFLOW_ID) != null) {
                request.page.inflow_id = cursor.getString(COL_PAGE_INFLOW_ID);
            }
            if (cursor.getString(COL_PAGE_REFERRER) != null) {
                request.page.referrer = cursor.getString(COL_PAGE_REFERRER);
            }
        }

        // contents falls back to an empty map when the producer is used.
        request.contents = getSQLiteOpenHelper().parse(cursor, COL_CONTENTS, Map.class, new Producer<Map>() {
            @Override
            public Map produce() {
                return new HashMap<String, Object>();
            }
        });

        return request;
    }

    /**
     * The parent keeps the helper as a general open helper; the cast holds because the constructor
     * always passes a MineLogDbHelper.
     */
    private MineLogDbHelper getSQLiteOpenHelper() {
        return (MineLogDbHelper) mSQLiteOpenHelper;
    }
}
