/*
 * Entity base class that adds a mine_id field to AbstractEntity.
 */
package jp.co.cyberagent.base.dto.mine;

import jp.co.cyberagent.base.db.AbstractEntity;

public abstract class AbstractMineLog extends AbstractEntity {
	public String mine_id;
}
