/*
 * Wraps one map field; the map is null until assigned.
 */
package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

/**
 * A free-form log: the map is sent as it is.
 */
public class MapMineLog extends AbstractMineLog {
	public Map<String, Object> map;
}
