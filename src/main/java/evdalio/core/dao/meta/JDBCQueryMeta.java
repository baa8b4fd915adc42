/*
 * Extends the SQL-and-parameters pair with what a query run needs. That covers the result bean
 * class, paging, a size cap, AOP and output-shape flags, a date pattern, row callbacks, and
 * parameter names. DAOMetaManager.cloneQueryMeta copies it property by property through
 * PropertyUtils. A new field is therefore copied only if it has both a public getter and a setter.
 */
package evdalio.core.dao.meta;

import java.util.List;
import evdalio.core.dao.DAOQueryCallback;

public class JDBCQueryMeta extends JDBCBaseMeta {
	private Class beanClazz;
	/**
	 * The int fields default to 0. A meta built by DaoTestSupport.query never sets them, so it
	 * carries pageNo 0, pageSize 0 and maxSize 0.
	 */
	private int pageNo;
	private int pageSize;
	private int maxSize;
	private boolean aopRequired;
	/**
	 * When set, the rows come back in a ListMapper.
	 */
	private boolean arrayMapAdapter;
	private boolean json;
	private String datePattern;
	/**
	 * PropertyUtils copies references, so a clone shares this list and the array fields with the
	 * stored meta. Change their contents only on a new list or array.
	 */
	private List<DAOQueryCallback> callbackList;
	private String[] paramNames;
	private String[] optionalParams;

	public Class getBeanClazz() {
		return beanClazz;
	}

	public void setBeanClazz(Class beanClazz) {
		this.beanClazz = beanClazz;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isAopRequired() {
		return aopRequired;
	}

	public void setAopRequired(boolean aopRequired) {
		this.aopRequired = aopRequired;
	}

	public boolean isArrayMapAdapter() {
		return arrayMapAdapter;
	}

	public void setArrayMapAdapter(boolean arrayMapAdapter) {
		this.arrayMapAdapter = arrayMapAdapter;
	}

	public boolean isJson() {
		return json;
	}

	public void setJson(boolean json) {
		this.json = json;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public List<DAOQueryCallback> getCallbackList() {
		return callbackList;
	}

	public void setCallbackList(List<DAOQueryCallback> callbackList) {
		this.callbackList = callbackList;
	}

	public String[] getParamNames() {
		return paramNames;
	}

	public void setParamNames(String[] paramNames) {
		this.paramNames = paramNames;
	}

	public String[] getOptionalParams() {
		return optionalParams;
	}

	public void setOptionalParams(String[] optionalParams) {
		this.optionalParams = optionalParams;
	}
}
