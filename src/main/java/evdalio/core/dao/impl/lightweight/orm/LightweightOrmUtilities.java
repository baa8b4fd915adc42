/*
 * Keeps static registries that map each bean class's column names to property names and back.
 * runPropertiesAnnotationAware fills them, and the getters read them, returning null until a class
 * is registered. Every key starts with the name of the class from
 * ClassUtilities.getCanonicalClazz, so any class that resolves to the same one shares entries.
 * transformObj copies property values from one object to another along pairs of property names.
 */
package evdalio.core.dao.impl.lightweight.orm;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;

import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.bean.ObjectPair;

/**
 * Utilities for lightweight ORM
 * 
 */
public class LightweightOrmUtilities {

	// KEY：CLASS.FIELD_NAME VALUE: PROPERTY_NAME
	private static Map<String, String> propertyRegistry = new HashMap<String, String>();

	private static Map<String, LightweightOrmRelationModel> relationModelRegistry = new HashMap<String, LightweightOrmRelationModel>();

	private static Map<String, ObjectPair[]> propertiesAnnotationRegistry = new HashMap<String, ObjectPair[]>();

	private static Map<String, ObjectPair[]> relationAnnotationRegistry = new HashMap<String, ObjectPair[]>();

	/**
	 * Key: class name. Value: every column name of that class, in registration order.
	 */
	private static Map<String, String[]> dbCollectionFieldsRegistry = new HashMap<String, String[]>();

	/**
	 * Key: class.property. Value: the column name, the reverse of propertyRegistry.
	 */
	private static Map<String, String> dbFieldsRegistry = new HashMap<String, String>();

	public static String getPropertyName(Class<? extends Object> clazz, String dbFieldName) throws IntrospectionException {
		String clazzName = ClassUtilities.getCanonicalClazz(clazz).getName();
		String propertyName = propertyRegistry.get(clazzName + "." + dbFieldName);
		return propertyName;
	}

	public static String[] getDbFields(Class<? extends Object> clazz) throws IntrospectionException {
		String[] fields = dbCollectionFieldsRegistry.get(ClassUtilities.getCanonicalClazz(clazz).getName());
		return fields;
	}

	public static String getDbField(Class<? extends Object> clazz, String propertyName) throws IntrospectionException {
		String field = dbFieldsRegistry.get(ClassUtilities.getCanonicalClazz(clazz).getName() + "." + propertyName);
		return field;
	}

	public static void transformObj(Object masterObj, Object subObj, ObjectPair[] innerFk) {
		// In each pair, the first name is read from masterObj and the second is written on subObj.
		// The pair (id, orderId) sets subObj.orderId to masterObj.id.
		for (int i = 0; i < innerFk.length; i++) {
			String propertyName = (String) innerFk[i].getFirstObj();
			String transferPropertyName = (String) innerFk[i].getSecondObj();
			ClassUtilities.setPropertyValue(subObj, transferPropertyName, ClassUtilities.getPropertyValue(masterObj, propertyName));
		}
	}

	/**
	 * Registers each given @Column under the property whose getter carries it, both ways, and all
	 * columns in order. A key property without a @Column maps to a column of its own name.
	 */
	public static void runPropertiesAnnotationAware(List<Column> columnAnnotations, List<String> pks, Class<? extends Object> clazz) throws IntrospectionException {
		// The same canonical class is used for introspection and for the keys, so the getters find
		// what is registered here.
		Class<? extends Object> canonicalClazz = ClassUtilities.getCanonicalClazz(clazz);
		String clazzName = canonicalClazz.getName();
		// KEY: FIELD_NAME VALUE: PROPERTY_NAME, in column order
		Map<String, String> columns = new LinkedHashMap<String, String>();
		PropertyDescriptor[] descriptors = Introspector.getBeanInfo(canonicalClazz).getPropertyDescriptors();
		for (Column column : columnAnnotations) {
			for (PropertyDescriptor descriptor : descriptors) {
				Method reader = descriptor.getReadMethod();
				// Annotation equality compares member values, so every getter with an identical
				// @Column matches. The last such descriptor overwrites the earlier ones under the
				// same column name.
				if (reader != null && column.equals(reader.getAnnotation(Column.class)))
					columns.put(column.name(), descriptor.getName());
			}
		}
		// A key property with no mapped column gets a column of its own name, added after the
		// annotated ones. For pks [id] with no @Column on id, the map gains id to id.
		for (String pk : pks) {
			// The check is on property names (the map's values), not on column names.
			if (!columns.containsValue(pk))
				columns.put(pk, pk);
		}
		for (Map.Entry<String, String> column : columns.entrySet()) {
			propertyRegistry.put(clazzName + "." + column.getKey(), column.getValue());
			dbFieldsRegistry.put(clazzName + "." + column.getValue(), column.getKey());
		}
		// Re-registering a class replaces this array, but entries from earlier runs stay in the
		// two per-field maps.
		dbCollectionFieldsRegistry.put(clazzName, columns.keySet().toArray(new String[columns.size()]));
	}

}
