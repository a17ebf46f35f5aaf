/*
 * Plain data with snake_case public fields; contents and categories stay null until a caller
 * supplies them.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.List;
import java.util.Map;

/**
 * One action log as sent to Mine; JSON keys are the field names. client, user, user.attribute and
 * page are made here so the builder and the DAO can fill them in.
 */
public class ActionLog extends AbstractMineLog {
	public String uuid;
	public String schema;
	public String time;
	public String platform;
	public String[] id_space;
	public String action_type;
	/**
	 * Free-form payload, null until set; its values can be of any type the serializer handles.
	 */
	public Map<String, Object> contents;
	public ActionLogClient client = new ActionLogClient();
	public User user = new User();
	public Page page = new Page();

	public static class User {
		public String as_user_id;
		public Attribute attribute = new Attribute();
		/**
		 * A primitive, so it is false unless a caller sets it.
		 */
		public boolean active_user;
	}

	public static class Attribute {
		public String service_user_id;
	}

	public static class Page {
		public List<String> categories;
		public String page_id;
		public String url;
		public String cookie;
		public String inflow_id;
		public String referrer;
	}
}
