/*
 * Builds parameterized SQL text for insert, select, update and delete from a table name and arrays
 * of column names, putting one "?" per column in array order, so callers must bind parameters in
 * that same order. It also collects join-column names for an entity's non-updatable one-to-one
 * properties and strips a trailing "and" from assembled where clauses. The methods share no state
 * except the static tracer.
 */
package evdalio.core.dao.impl.lightweight.utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.JoinColumn;

import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.StringUtilities;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LightweightSQLGenerator {

	/**
	 * Resolved once at class load from the IOC container's "traceManager" service.
	 */
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory.getIocContainer().getService("traceManager")).createTraceProducer(LightweightSQLGenerator.class.getName());
	
	/**
	 * Example: table t with fields {a,b} gives "insert into t (a,b)  values(?,?)".
	 */
	public String generateInsertSQL(String tableName,String[] fields){
		StringBuffer sb = new StringBuffer("insert into ");
		sb.append(tableName);
		sb.append(" (");
		StringBuffer values = new StringBuffer("(");
		for(int i=0;i<fields.length;i++){
			sb.append(fields[i]);
			values.append("?");
			if(i<fields.length-1){
				sb.append(",");
				values.append(",");
			}
		}
		values.append(")");
		sb.append(")  values");
		sb.append(values);
		return sb.toString();
	}
	
	public static List<String> loadEnhancedFields(DataEntityMeta dataEntityMeta){
		List<String> res = new ArrayList<String>();
		List<String> one2OneFields = dataEntityMeta.getOne2OneNonUpdate();
		if(!CollectionUtils.isEmpty(one2OneFields)){
			Class clazz = dataEntityMeta.getDomainClazz();
			for(String field:one2OneFields){
				Method readMethod = ClassUtilities.getMethod(clazz, "get"+StringUtilities.convertFirstAlphetUpperCase(field), null);
				if(readMethod.isAnnotationPresent(JoinColumn.class)){
					JoinColumn joinColumn = readMethod.getAnnotation(JoinColumn.class);
					res.add(joinColumn.name());
				}
			}
		}
		return res;
	}
	
	public String generateQuerySQL(String tableName,String[] fields,String[] criteriaFields){
		StringBuffer sb = new StringBuffer("select ");
		StringBuffer fieldsSb = new StringBuffer();
		StringBuffer criteriaSql = new StringBuffer();
		for(int i=0;i<fields.length;i++){
			fieldsSb.append(fields[i]);
			if(i<fields.length -1){
				fieldsSb.append(",");
			}
		}
		
		sb.append(fieldsSb);
		sb.append(" from ");
		sb.append(tableName);
		// With no criteria the query selects every row of the table and only an info message is
		// logged.
		if(criteriaFields.length>0){
			sb.append(" where ");
			for(int i=0;i<criteriaFields.length;i++){
				criteriaSql.append(criteriaFields[i]);
				criteriaSql.append("=?");
				if(i<criteriaFields.length-1){
					criteriaSql.append(" and ");
				}
			}
		}else {
			if(tracer.isInfoEnabled())
				tracer.logInfo("Execute query on Table Name:"+tableName+" has't criteria!");
		}
		sb.append(criteriaSql);
		return sb.toString();
	}
	
	public String generateUpdateSQL(String tableName,String[] updateFieldNames,String[] criteriaNames){
		StringBuffer sb = new StringBuffer("update ");
		sb.append(tableName);
		sb.append(" set ");
		StringBuffer primaryKeyValues = new StringBuffer();
		for(int i=0;i<updateFieldNames.length;i++){
			String updateField=updateFieldNames[i];
			sb.append(updateField);
			sb.append("=");
			sb.append("?");
			sb.append(",");
		}
		for(int i=0;i<criteriaNames.length;i++){
			String criteriaName=criteriaNames[i];
			primaryKeyValues.append(criteriaName);
			primaryKeyValues.append("=");
			primaryKeyValues.append("?");
			primaryKeyValues.append(" and ");
		}
		// The cuts drop the final "," and the final " and " (5 characters), so both arrays need at
		// least one name; e.g. {a,b} and {id} give "update t set a=?,b=? where id=?".
		String _sql=sb.substring(0,sb.length()-1); 
		String _primaryKeySql=primaryKeyValues.substring(0,primaryKeyValues.length()-5);
		return _sql+  " where "+_primaryKeySql;
	}
	
	
	/**
	 * Returns the fragment and adds the value to params together, or neither when the value is
	 * empty, so placeholders and parameters stay aligned.
	 */
	public String appendCriteria(String sql,List params,Object value){
		if(!StringUtilities.isEmpty(value)){
			params.add(value);
			return sql;
		}else {
			return "";
		}
	}

	public String generateDeleteSQL(String tableName,String[] criteriaFields){
		StringBuffer sb = new StringBuffer("delete from");
		sb.append(" ");
		sb.append(tableName);
		sb.append(" where ");
		// An empty criteria array leaves the text ending in " where ".
		for(int i=0;i<criteriaFields.length;i++){
			String field = criteriaFields[i];
			sb.append(field);
			sb.append("=?");
			if(i<criteriaFields.length-1){
				sb.append(" and ");
			}
		}
		return sb.toString();
	}
	
	public String trimAndStatement(String sql){
		// Newlines become spaces first so the trailing check sees them; e.g. "x=? and\n" becomes
		// "x=? and ", is cut to "x=? " (three characters off the stripped length), keeping the
		// space.
		sql = StringUtils.replace(sql, "\n", " ");
		if(sql.trim().endsWith(" and"))
			return sql.substring(0,StringUtils.stripEnd(sql, null).length()-3);
		else
			return sql;
	}
	
}
