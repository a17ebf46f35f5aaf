/*
 * Collects the fields of one action log through chained setters and turns them into an
 * ActionLogClient that can store and send it. The optional page and client setters ignore null or
 * empty input, so an earlier value survives a later empty call. pageId is the exception among
 * them, because it appends instead of replacing. version, actionType, serviceUserId, contents and
 * mineId take any value as given. build() stamps a fresh UUID and the current time, fills device
 * and account data from the Mine settings, and passes the log to the client together with a new
 * MineApi.
 */
package jp.co.cyberagent.base;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import jp.co.cyberagent.base.util.DateUtil;

public class ActionLogBuilder {

    private static final String TAG = ActionLogBuilder.class.getName();

    private static final ActionLog[] EMPTY_LOG = new ActionLog[0];

    /**
     * Written to the user_active_user column by ActionLogDao and compared against when the row is
     * read back.
     */
    public static final Integer ACTIVE_USER_TRUE = 1;
    public static final Integer ACTIVE_USER_FALSE = 0;
    private static final String CLIENT_OS = "Android";
    private static final String PLATFORM = "native";
    /**
     * Joins the ids from repeated pageId calls into one string; for example, "top" then "item"
     * gives "top|item".
     */
    private static final String PAGE_IDS_SEPARATOR = "|";

    private final Mine mine;
    private String actionType;
    private String serviceUserId;
    private boolean activeUser = true;    // default;
    private List<String> pageCategories;
    /**
     * Starts as an empty list so that pageId can append at once. With no pageId calls the log gets
     * an empty page_id rather than null.
     */
    private List<String> pageIds = new ArrayList<String>();
    private String pageUrl;
    private String pageCookie;
    private String pageInflowId;
    private String pageReferrer;
    private String version;
    private String clientAppVersion;
    private String clientSessionId;
    private Map<String, Object> contents;
    private String mineId;
    private AsyncDaoAdapter<ActionLog> mAsyncDaoAdapter;
    private MineApi mMineApi;

    /**
     * Each builder makes its own MineApi, which build() hands to every client it creates.
     */
    public ActionLogBuilder(Mine mine, AsyncDaoAdapter asyncDaoAdapter) {
        this.mine = mine;
        mAsyncDaoAdapter = asyncDaoAdapter;
        mMineApi = new MineApi();
    }


    /*
     * スキーマは <actionType>/<version> の形式になる
     */
    public ActionLogBuilder version(String version) {
        this.version = version;
        return this;
    }

    public ActionLogBuilder actionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public ActionLogBuilder serviceUserId(String serviceUserId) {
        this.serviceUserId = serviceUserId;
        return this;
    }

    public ActionLogBuilder activeUser(boolean activeUser) {
        this.activeUser = activeUser;
        return this;
    }

    /**
     * Only a non-empty list replaces the stored one, and it is kept by reference, not copied.
     */
    public ActionLogBuilder pageCategories(ArrayList<String> pageCategories) {
        if (pageCategories != null && !pageCategories.isEmpty()) {
            this.pageCategories = pageCategories;
        }
        return this;
    }

    /**
     * Each non-empty id is appended, so calls accumulate rather than replace.
     */
    public ActionLogBuilder pageId(String pageId) {
        if (pageId != null && !pageId.isEmpty()) {
            this.pageIds.add(pageId);
        }
        return this;
    }

    /**
     * 当該ページのURLを絶対パスで指定
     * http://example.com/hogehoge.html
     */
    public ActionLogBuilder pageUrl(String pageUrl) {
        if (pageUrl != null && !pageUrl.isEmpty()) {
            this.pageUrl = pageUrl;
        }
        return this;
    }

    /**
     * ページにアクセスしたユーザーのCookieをそのまま記録
     * Cookieの仕様に則って使用不可の文字列は利用不可
     * name1=value1;
     */
    public ActionLogBuilder pageCookie(String pageCookie) {
        if (pageCookie != null && !pageCookie.isEmpty()) {
            this.pageCookie = pageCookie;
        }
        return this;
    }

    /**
     * ユーザーが当該ページに来る前にいたサービスやアプリ
     * 任意項目
     */
    public ActionLogBuilder pageInflowId(String pageInflowId) {
        if (pageInflowId != null && !pageInflowId.isEmpty()) {
            this.pageInflowId = pageInflowId;
        }
        return this;
    }

    /**
     * 直前ページのURLを指定
     * 遷移前のページURLの絶対パスを入れる
     * ブクマ＞ツールバー＞直入りはブランクにする
     */
    public ActionLogBuilder pageReferrer(String pageReferrer) {
        if (pageReferrer != null && !pageReferrer.isEmpty()) {
            this.pageReferrer = pageReferrer;
        }
        return this;
    }

    public ActionLogBuilder clientSessionId(String clientSessionId) {
        if (clientSessionId != null && !clientSessionId.isEmpty()) {
            this.clientSessionId = clientSessionId;
        }
        return this;
    }

    public ActionLogBuilder clientAppVersion(String clientAppVersion) {
        if (clientAppVersion != null && !clientAppVersion.isEmpty()) {
            this.clientAppVersion = clientAppVersion;
        }
        return this;
    }

    /**
     * 列挙されている内容の組み合わせを採用。
     * それ以外（その組み合わせでない）の物はお行儀として Collection に入れて制限すること
     * <Action Type>, <Contents の例>
     *
     * action_type = "view_product" の場合
     * {"item_id": "skirt-red-100", "item_name": "赤いスカート", "price": 4900, "currency": "JPY"}
     *
     * action_type = "add_to_cart" の場合
     * {"cart_products": [
     * {"item_id": "skirt-red-100", "quantity": 3, "price": 3900, "currency": "JPY"},
     * {"item_id": "pants-black-100", "quantity": 1, "price": 5900, "currency": "JPY"}
     * ]}
     *
     * action_type = "purchase_complete" の場合
     * {"order_id": "order-180531", "purchase_products": [
     * {"item_id": "skirt-red-100", "quantity": 3, "price": 3900, "currency": "JPY"},
     * {"item_id": "pants-black-100", "quantity": 1, "price": 5900, "currency": "JPY"}
     * ]}
     */
    public ActionLogBuilder contents(Map<String, Object> contents) {
        // Stored as given, including null; ActionLogDao turns it into JSON when the log is saved.
        this.contents = contents;
        return this;
    }

    /**
     * A null or empty id here makes newActionLog fall back to the Mine instance's own id.
     */
    public ActionLogBuilder mineId(String mineId) {
        this.mineId = mineId;
        return this;
    }

    /**
     * Every call builds a new log with its own UUID and timestamp, so one builder can produce
     * several independent clients.
     */
    public ActionLogClient build() {
        ActionLog log = this.newActionLog();
        return new ActionLogClient(this.mine, mMineApi, mAsyncDaoAdapter, log);
    }

    private ActionLog newActionLog() {
        ActionLog log = new ActionLog();

        log.uuid = UUID.randomUUID().toString();
        // Unset parts become the text "null"; for example, actionType "purchase" with no version
        // gives "purchase/null".
        log.schema = actionType + "/" + version;
        log.time = DateUtil.format(new Date());

        log.mine_id = (this.mineId != null && !this.mineId.isEmpty()) ? this.mineId : mine.mMineId;
        log.platform = PLATFORM;

        // id_space always starts with "np" and gains "as" only when a login user id exists, so a
        // logged-in user gives {"np","as"}.
        String dekaUserId = this.mine.getSettings().getLoginDekaUserId();
        List<String> idSpaceList = new ArrayList<>();
        idSpaceList.add("np");
        if (dekaUserId != null) {
            idSpaceList.add("as");
        }
        log.id_space = idSpaceList.toArray(new String[idSpaceList.size()]);

        log.action_type = actionType;

        log.contents = contents;

        // client
        log.client.ip = IpUtil.getIpAddress(IpUtil.IpAddressType.values());
        log.client.os = CLIENT_OS;
        log.client.os_version = Build.VERSION.RELEASE;
        log.client.device_model = Build.MODEL;
        log.client.device_id = this.mine.getSettings().getParrotDeviceId();
        log.client.ad_id = this.mine.getSettings().mAdvertisingId;
        log.client.useragent = this.mine.getSettings().mUserAgent;
        log.client.session_id = clientSessionId;
        log.client.app_version = clientAppVersion;

        // user
        log.user.as_user_id = dekaUserId;
        log.user.attribute.service_user_id = serviceUserId;
        log.user.active_user = activeUser;

        // page
        // 以下フィールドは任意項目のためempty（null）の場合、サーバリクエスト時に除外させる。
        log.page.categories = pageCategories;
        // An empty pageIds list joins to an empty string, which ActionLogDao later reads as "no
        // page id".
        log.page.page_id = TextUtils.join(PAGE_IDS_SEPARATOR, pageIds);
        log.page.url = pageUrl;
        log.page.cookie = pageCookie;
        log.page.inflow_id = pageInflowId;
        log.page.referrer = pageReferrer;

        return log;
    }
}
