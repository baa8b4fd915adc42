/*
 * A persistent tag with a name and a label, attached to orders through the many-to-many link that
 * Order owns.
 */
package example;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;

import evdalio.core.utilities.bean.GenericStatusBean;

@Entity
public class Tag extends GenericStatusBean {
	private Long id;
	private String name;
	private String label;
	private List<Order> orders;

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

	/**
	 * EV_TAG has no label column, and TestHooks.handleRow fills it as "#" followed by the name.
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * This is the inverse side of Order.getTags, which declares the join table.
	 */
	@ManyToMany(mappedBy = "tags")
	public List<Order> getOrders() {
		return orders;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
}
