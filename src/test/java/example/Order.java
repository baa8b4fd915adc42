/*
 * A persistent order with a number, an amount and a paid flag, linked to one customer, many items
 * and many tags. The customer link is stored in customer_id, and the items are mapped by Item's
 * order property. Tags go through the ev_order_tag join table, pairing order_id with tag_id.
 */
package example;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import evdalio.core.utilities.bean.GenericStatusBean;

@Entity
public class Order extends GenericStatusBean {
	private Long id;
	private String orderNo;
	private BigDecimal amount;
	private Boolean paid;
	private Customer customer;
	private List<Item> items;
	private List<Tag> tags;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Boolean getPaid() {
		return paid;
	}

	public void setPaid(Boolean paid) {
		this.paid = paid;
	}

	/**
	 * This is the owning side: the customer's id is written to customer_id.
	 */
	@ManyToOne
	@JoinColumn(name = "customer_id", referencedColumnName = "id")
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * This is the inverse side, so item rows hold the link through their own order_id.
	 */
	@OneToMany(mappedBy = "order")
	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * Each link is a row in ev_order_tag, where order_id refers to this order's id and tag_id
	 * refers to the tag's id.
	 */
	@ManyToMany
	@JoinTable(name = "ev_order_tag", joinColumns = @JoinColumn(name = "order_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "tag_id", referencedColumnName = "id"))
	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
}
