/*
 * A persistent order line with a name and a quantity, belonging to one Order. Its order_id column
 * refers to the order's id, and Order.getItems is the inverse side of this link.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import evdalio.core.utilities.bean.GenericStatusBean;

@Entity
public class Item extends GenericStatusBean {
	private Long id;
	private String name;
	private Integer qty;
	private Order order;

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

	public Integer getQty() {
		return qty;
	}

	public void setQty(Integer qty) {
		this.qty = qty;
	}

	@ManyToOne
	@JoinColumns(@JoinColumn(name = "order_id", referencedColumnName = "id"))
	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
}
