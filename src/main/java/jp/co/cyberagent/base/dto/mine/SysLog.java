/*
 * Flat strings plus a free-form contents map; every field is null until a caller sets it.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

/**
 * One system log as sent to Mine; JSON keys are the field names.
 */
public class SysLog extends AbstractMineLog {
	public String uuid;
	public String time;
	public String level;
	public String application_id;
	public String action_type;
	public String device_id;
	public String user_token;
	public String client_ip;
	public Map<String, Object> contents;
}
