/*
 * One column pair of a relation, kept per property in DataEntityMeta: the column name, the column
 * it references, and whether it may be null.
 */
package evdalio.core.datadict.meta;

public class ForeignKeyMeta {
	private String name;
	private String referenceName;
	/**
	 * Unlike DataFieldMeta.nullable, this defaults to false.
	 */
	private boolean nullable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
