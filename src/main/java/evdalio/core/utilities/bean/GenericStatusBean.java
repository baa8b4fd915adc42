package evdalio.core.utilities.bean;

/**
 * beanStatus is "MODIFIED", "DELETED", or empty for a new bean; it decides how a cascade saves it.
 */
public class GenericStatusBean {
	private String beanStatus;

	public String getBeanStatus() {
		return beanStatus;
	}

	public void setBeanStatus(String beanStatus) {
		this.beanStatus = beanStatus;
	}
}
