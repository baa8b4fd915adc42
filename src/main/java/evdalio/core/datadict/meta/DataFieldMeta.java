/*
 * Describes one entity property: its bean name and column, whether it is virtual or nullable, the
 * numbering service and document type for generated keys, and the description mapper service.
 */
package evdalio.core.datadict.meta;

/**
 * nullable defaults to true, as a JPA column does.
 */
public class DataFieldMeta {
	private String name;
	/**
	 * DataDictionaryManager matches this ignoring case, while it matches name exactly.
	 */
	private String dbFieldName;
	private boolean virtual;
	private boolean nullable = true;
	/**
	 * Names the NumberSystemManager bean that fills this field when it is empty.
	 */
	private String numberGeneratorType;
	private String nsDocType;
	/**
	 * Names the DAOQueryCallback bean that QueryDescMapperCallback runs for this field.
	 */
	private String descMapper;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbFieldName() {
		return dbFieldName;
	}

	public void setDbFieldName(String dbFieldName) {
		this.dbFieldName = dbFieldName;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getNumberGeneratorType() {
		return numberGeneratorType;
	}

	public void setNumberGeneratorType(String numberGeneratorType) {
		this.numberGeneratorType = numberGeneratorType;
	}

	public String getNsDocType() {
		return nsDocType;
	}

	public void setNsDocType(String nsDocType) {
		this.nsDocType = nsDocType;
	}

	public String getDescMapper() {
		return descMapper;
	}

	public void setDescMapper(String descMapper) {
		this.descMapper = descMapper;
	}
}
