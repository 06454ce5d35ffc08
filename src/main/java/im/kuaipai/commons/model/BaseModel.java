package im.kuaipai.commons.model;

import com.belvinor.flying.db.model.BasicDBModel;

/**
 * 数据库模型
 */
public interface BaseModel extends BasicDBModel {
}
