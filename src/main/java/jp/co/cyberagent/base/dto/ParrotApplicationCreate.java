/*
 * Sends no user token, only the log, which starts null.
 */
package jp.co.cyberagent.base.dto;

/**
 * Request data of application.create: {"log":{"common":{"client_ip","ad_id","frm_id"}}}.
 */
public class ParrotApplicationCreate extends Loggable {
	public ParrotLog log;
}
