/*
 * Holds one emkf_category row in memory. Each synced value is a triple: the value, a ...Delta
 * counter and an ...Lmd time, all numeric, while CategoryDto sends only the value and the time as
 * text. The category links to its list through myListsLinkId. A separate maxDelta sits beside the
 * per-value counters.
 */
package com.solsavio.emergencykitfrgoog.model;

/**
 * A row of emkf_category. The list link id is the category's own C_ID.
 */
public class Category {

	private long id;
	private String listLinkId;
	/**
	 * The list link is a synced value with its own counter and time, unlike listLinkId, which has
	 * neither.
	 */
	private String myListsLinkId;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	private long maxDelta;
	private String title;
	private long titleDelta;
	private long titleLmd;
	/**
	 * status and order are ints here, while the payload carries numbers as text.
	 */
	private int status;
	private long statusDelta;
	private long statusLmd;
	private int order;
	private long orderDelta;
	private long orderLmd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getListLinkId() {
		return listLinkId;
	}

	public void setListLinkId(String listLinkId) {
		this.listLinkId = listLinkId;
	}

	public String getMyListsLinkId() {
		return myListsLinkId;
	}

	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}

	public long getMyListsLinkIdDelta() {
		return myListsLinkIdDelta;
	}

	public void setMyListsLinkIdDelta(long myListsLinkIdDelta) {
		this.myListsLinkIdDelta = myListsLinkIdDelta;
	}

	public long getMyListsLinkIdLmd() {
		return myListsLinkIdLmd;
	}

	public void setMyListsLinkIdLmd(long myListsLinkIdLmd) {
		this.myListsLinkIdLmd = myListsLinkIdLmd;
	}

	public long getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTitleDelta() {
		return titleDelta;
	}

	public void setTitleDelta(long titleDelta) {
		this.titleDelta = titleDelta;
	}

	public long getTitleLmd() {
		return titleLmd;
	}

	public void setTitleLmd(long titleLmd) {
		this.titleLmd = titleLmd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStatusDelta() {
		return statusDelta;
	}

	public void setStatusDelta(long statusDelta) {
		this.statusDelta = statusDelta;
	}

	public long getStatusLmd() {
		return statusLmd;
	}

	public void setStatusLmd(long statusLmd) {
		this.statusLmd = statusLmd;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getOrderDelta() {
		return orderDelta;
	}

	public void setOrderDelta(long orderDelta) {
		this.orderDelta = orderDelta;
	}

	public long getOrderLmd() {
		return orderLmd;
	}

	public void setOrderLmd(long orderLmd) {
		this.orderLmd = orderLmd;
	}
}
