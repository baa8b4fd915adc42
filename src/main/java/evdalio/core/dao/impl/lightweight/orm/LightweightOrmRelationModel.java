/*
 * Holds two arrays of ObjectPair, fk and mappedFk, for a custom foreign-key relation. The
 * accessors store and return the arrays themselves.
 */
package evdalio.core.dao.impl.lightweight.orm;

import evdalio.core.utilities.bean.ObjectPair;

/**
 * ORM自定义外键
 * 
 */
public class LightweightOrmRelationModel {
	private ObjectPair[] fk;

	private ObjectPair[] mappedFk;

	public ObjectPair[] getFk() {
		return fk;
	}

	public void setFk(ObjectPair[] fk) {
		this.fk = fk;
	}

	public ObjectPair[] getMappedFk() {
		return mappedFk;
	}

	public void setMappedFk(ObjectPair[] mappedFk) {
		this.mappedFk = mappedFk;
	}

}
