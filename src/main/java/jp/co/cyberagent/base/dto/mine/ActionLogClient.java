package jp.co.cyberagent.base.dto.mine;

/**
 * Plain field holder. Every field is public and may stay null.
 */
public class ActionLogClient {
	// 端末のuseragent
	public String useragent;
	// アプリのバージョン
	public String app_version;
	// 端末を一意に識別できる情報
	public String device_id;
	// OS種別
	public String os;
	// OSバージョン
	public String os_version;
	// クライアントIPアドレス
	public String ip;
	// 端末機種名 例: iPhone3,1, iPad3,3, SC-02C, IS11CA
	public String device_model;
	// 広告ID
	public String ad_id;
	// セッションID
	public String session_id;
}
