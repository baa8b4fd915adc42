/*
 * Maps one entity class to its table. It holds the key names, the field metas, and the property
 * names of each relation kind. It also holds an optional query enhancer service name and, for each
 * relation property, its foreign-key column pairs. DataDictionaryManager finds an entity by
 * domainClazz, or by dbTableName ignoring case, and walks dataFields to find a field.
 */
package evdalio.core.datadict.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The relation lists default to empty, since callers use them without a null check.
 */
public class DataEntityMeta {
	private Class domainClazz;
	private String dbTableName;
	private List<String> pks = new ArrayList<String>();
	/**
	 * Searched in list order by DataDictionaryManager, so when two fields share a property or
	 * column name, the first one wins.
	 */
	private List<DataFieldMeta> dataFields = new ArrayList<DataFieldMeta>();
	private List<String> byValueOne2One = new ArrayList<String>();
	private List<String> byReferenceOne2One = new ArrayList<String>();
	private List<String> one2OneNonUpdate = new ArrayList<String>();
	private List<String> one2Many = new ArrayList<String>();
	private List<String> many2Many = new ArrayList<String>();
	/**
	 * The bean name of a DAOQueryEnhancer; it stays null unless configured.
	 */
	private String queryEnhancer;
	/**
	 * Keyed by relation property; each value lists the ForeignKeyMeta column pairs of that
	 * relation.
	 */
	private Map<String, List<ForeignKeyMeta>> foreignKeyMetas = new HashMap<String, List<ForeignKeyMeta>>();

	/**
	 * Unlike the list getters, this returns null for a property without an entry. After
	 * setForeignKeyMetas(null) it throws NullPointerException.
	 */
	public List<ForeignKeyMeta> getForeignKeyMeta(String property) {
		return foreignKeyMetas.get(property);
	}

	public Class getDomainClazz() {
		return domainClazz;
	}

	public void setDomainClazz(Class domainClazz) {
		this.domainClazz = domainClazz;
	}

	public String getDbTableName() {
		return dbTableName;
	}

	public void setDbTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	public List<String> getPks() {
		return pks;
	}

	/**
	 * Every list setter stores what it is given, so setting null replaces the empty default and
	 * breaks the no-null rule.
	 */
	public void setPks(List<String> pks) {
		this.pks = pks;
	}

	public List<DataFieldMeta> getDataFields() {
		return dataFields;
	}

	public void setDataFields(List<DataFieldMeta> dataFields) {
		this.dataFields = dataFields;
	}

	public List<String> getByValueOne2One() {
		return byValueOne2One;
	}

	public void setByValueOne2One(List<String> byValueOne2One) {
		this.byValueOne2One = byValueOne2One;
	}

	public List<String> getByReferenceOne2One() {
		return byReferenceOne2One;
	}

	public void setByReferenceOne2One(List<String> byReferenceOne2One) {
		this.byReferenceOne2One = byReferenceOne2One;
	}

	public List<String> getOne2OneNonUpdate() {
		return one2OneNonUpdate;
	}

	public void setOne2OneNonUpdate(List<String> one2OneNonUpdate) {
		this.one2OneNonUpdate = one2OneNonUpdate;
	}

	public List<String> getOne2Many() {
		return one2Many;
	}

	public void setOne2Many(List<String> one2Many) {
		this.one2Many = one2Many;
	}

	public List<String> getMany2Many() {
		return many2Many;
	}

	public void setMany2Many(List<String> many2Many) {
		this.many2Many = many2Many;
	}

	public String getQueryEnhancer() {
		return queryEnhancer;
	}

	public void setQueryEnhancer(String queryEnhancer) {
		this.queryEnhancer = queryEnhancer;
	}

	/**
	 * There is no getter, so the map can be read only one property at a time through
	 * getForeignKeyMeta.
	 */
	public void setForeignKeyMetas(Map<String, List<ForeignKeyMeta>> foreignKeyMetas) {
		this.foreignKeyMetas = foreignKeyMetas;
	}
}
