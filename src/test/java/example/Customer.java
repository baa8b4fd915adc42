/*
 * A persistent customer bean holding an id, a name, a VIP flag and its orders. Name and VIP carry
 * explicit upper-case column names, and orders are mapped by Order's customer property. Equality
 * and hashing use only the id.
 */
package example;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import evdalio.core.utilities.bean.GenericStatusBean;

@Entity
public class Customer extends GenericStatusBean {
	private Long id;
	private String name;
	private Boolean vip;
	private Order[] orders;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "NAME")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "VIP")
	public Boolean getVip() {
		return vip;
	}

	public void setVip(Boolean vip) {
		this.vip = vip;
	}

	/**
	 * This is the inverse side, owned by Order.getCustomer.
	 */
	@OneToMany(mappedBy = "customer")
	public Order[] getOrders() {
		return orders;
	}

	public void setOrders(Order[] orders) {
		this.orders = orders;
	}

	/**
	 * Equal by key, so a cache region finds a customer by a probe that holds only its id.
	 */
	@Override
	public boolean equals(Object obj) {
		// With a null id, equals returns false for every argument, while two customers with id 1L
		// are equal even if their names differ.
		return obj instanceof Customer && id != null && id.equals(((Customer) obj).id);
	}

	@Override
	public int hashCode() {
		// This matches equals: a null id hashes to 0, and otherwise the id's hash is used.
		return id == null ? 0 : id.hashCode();
	}
}
