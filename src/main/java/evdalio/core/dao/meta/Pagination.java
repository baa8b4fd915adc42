/*
 * One page of a paged query: the page number, the total pages, the total matching rows, and the
 * rows of this page.
 */
package evdalio.core.dao.meta;

import java.util.Collection;

public class Pagination {
	private int pageNo;
	private int totalPage;
	/**
	 * totalCount and totalPage are set separately and never derived from each other here, so
	 * whoever fills the bean must keep them consistent.
	 */
	private int totalCount;
	private Collection resultSet;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public Collection getResultSet() {
		return resultSet;
	}

	public void setResultSet(Collection resultSet) {
		this.resultSet = resultSet;
	}
}
