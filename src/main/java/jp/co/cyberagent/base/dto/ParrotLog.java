/*
 * common is pre-built; its snake_case field names are used as the JSON keys as they stand.
 */
package jp.co.cyberagent.base.dto;

/**
 * Client log sent with requests: {"common":{"client_ip","ad_id","frm_id"}}.
 */
public class ParrotLog extends Loggable {
	public final Common common = new Common();

	public static class Common {
		public String client_ip;
		public String ad_id;
		public String frm_id;
	}
}
