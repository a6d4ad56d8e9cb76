/*
 * Holds one emkf_list row in memory: an item with its text id, its links to a category and a list,
 * and its details. Each synced value is stored as a triple of value, ...Delta counter and ...Lmd
 * time, while ItemDto carries only the value and time as text. maxDelta stands apart from the
 * per-value counters. A number that may be unset uses GeneralUtility.UNSET_FLOAT, which is also
 * the schema's column default.
 */
package com.solsavio.emergencykitfrgoog.model;

/**
 * A row of emkf_list: one item of a category.
 */
public class ItemList {

	/**
	 * The numeric id sits beside itemId, a text id; they are separate fields, and neither has a
	 * Delta or Lmd.
	 */
	private long id;
	private String itemId;
	private long maxDelta;
	/**
	 * The category link is synced like any other value, with its own counter and time, so changing
	 * the category an item belongs to syncs like a title edit.
	 */
	private String categoryLinkId;
	private long categoryLinkIdDelta;
	private long categoryLinkIdLmd;
	/**
	 * The list link is synced too. Because the item carries both links, its list is known without
	 * going through its category.
	 */
	private String myListsLinkId;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	private String title;
	private long titleDelta;
	private long titleLmd;
	/**
	 * state and status are distinct int values, each with its own counter and time, and both
	 * travel as text in ItemDto.
	 */
	private int state;
	private long stateDelta;
	private long stateLmd;
	private int order;
	private long orderDelta;
	private long orderLmd;
	private String notes;
	private long notesDelta;
	private long notesLmd;
	/**
	 * A quantity of GeneralUtility.UNSET_FLOAT (-1999999.0) means none was given. isValid(float)
	 * is false only for that exact value, so 0 and negative numbers count as set: -1.0 is valid.
	 */
	private float quantity;
	private long quantityDelta;
	private long quantityLmd;
	/**
	 * The amount follows the same sentinel rule as quantity and pairs with measurementUnit, which
	 * is text and has no sentinel of its own.
	 */
	private float measurementAmount;
	private long measurementAmountDelta;
	private long measurementAmountLmd;
	private String measurementUnit;
	private long measurementUnitDelta;
	private long measurementUnitLmd;
	private int status;
	private long statusDelta;
	private long statusLmd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public long getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}

	public String getCategoryLinkId() {
		return categoryLinkId;
	}

	public void setCategoryLinkId(String categoryLinkId) {
		this.categoryLinkId = categoryLinkId;
	}

	public long getCategoryLinkIdDelta() {
		return categoryLinkIdDelta;
	}

	public void setCategoryLinkIdDelta(long categoryLinkIdDelta) {
		this.categoryLinkIdDelta = categoryLinkIdDelta;
	}

	public long getCategoryLinkIdLmd() {
		return categoryLinkIdLmd;
	}

	public void setCategoryLinkIdLmd(long categoryLinkIdLmd) {
		this.categoryLinkIdLmd = categoryLinkIdLmd;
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

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getStateDelta() {
		return stateDelta;
	}

	public void setStateDelta(long stateDelta) {
		this.stateDelta = stateDelta;
	}

	public long getStateLmd() {
		return stateLmd;
	}

	public void setStateLmd(long stateLmd) {
		this.stateLmd = stateLmd;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public long getNotesDelta() {
		return notesDelta;
	}

	public void setNotesDelta(long notesDelta) {
		this.notesDelta = notesDelta;
	}

	public long getNotesLmd() {
		return notesLmd;
	}

	public void setNotesLmd(long notesLmd) {
		this.notesLmd = notesLmd;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public long getQuantityDelta() {
		return quantityDelta;
	}

	public void setQuantityDelta(long quantityDelta) {
		this.quantityDelta = quantityDelta;
	}

	public long getQuantityLmd() {
		return quantityLmd;
	}

	public void setQuantityLmd(long quantityLmd) {
		this.quantityLmd = quantityLmd;
	}

	public float getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public long getMeasurementAmountDelta() {
		return measurementAmountDelta;
	}

	public void setMeasurementAmountDelta(long measurementAmountDelta) {
		this.measurementAmountDelta = measurementAmountDelta;
	}

	public long getMeasurementAmountLmd() {
		return measurementAmountLmd;
	}

	public void setMeasurementAmountLmd(long measurementAmountLmd) {
		this.measurementAmountLmd = measurementAmountLmd;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public long getMeasurementUnitDelta() {
		return measurementUnitDelta;
	}

	public void setMeasurementUnitDelta(long measurementUnitDelta) {
		this.measurementUnitDelta = measurementUnitDelta;
	}

	public long getMeasurementUnitLmd() {
		return measurementUnitLmd;
	}

	public void setMeasurementUnitLmd(long measurementUnitLmd) {
		this.measurementUnitLmd = measurementUnitLmd;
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
}
