package example;

import javax.persistence.Entity;

import evdalio.core.utilities.bean.GenericStatusBean;

@Entity
public class Tag extends GenericStatusBean {
	private Long id;
	private String name;
	private String label;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
