/*
 * Carries one item inside ListDto.items, in the JSON that SyncDto writes and reads through Gson.
 * Gson sets the private fields directly, so any value absent from the JSON stays null. Each synced
 * value of ItemList appears here as a text value and a text time. ItemList's per-value Delta
 * counters have no field here.
 */
package com.solsavio.emergencykitfrgoog.dto;

/**
 * An item in the sync payload. Numbers travel as text; each value goes with its last-modified time.
 */
public class ItemDto {

	private String itemGuid;
	/**
	 * The item's category link is itself a synced value with its own time, so linking the item to
	 * another category is sent like any other change.
	 */
	private String categoryGuid;
	private String categoryGuidLmd;
	/**
	 * As in CategoryDto, the list guid is the enclosing ListDto's listGuid, and only its time is
	 * sent.
	 */
	private String listGuidLmd;
	private String title;
	private String titleLmd;
	private String sortOrder;
	private String sortOrderLmd;
	private String notes;
	private String notesLmd;
	private String state;
	private String stateLmd;
	/**
	 * Numbers are text here. GeneralUtility.getFloatValue turns such text into a float and gives
	 * GeneralUtility.UNSET_FLOAT (-1999999.0) for null, blank or non-numeric text: " 2.5 " gives
	 * 2.5, while "" or "two" give the sentinel.
	 */
	private String quantity;
	private String quantityLmd;
	private String measurementAmount;
	private String measurementAmountLmd;
	/**
	 * Unlike quantity and measurementAmount, the unit is plain text with no numeric parsing or
	 * sentinel.
	 */
	private String measurementUnit;
	private String measurementUnitLmd;
	private String status;
	private String statusLmd;

	public String getItemGuid() {
		return itemGuid;
	}

	public void setItemGuid(String itemGuid) {
		this.itemGuid = itemGuid;
	}

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public void setCategoryGuid(String categoryGuid) {
		this.categoryGuid = categoryGuid;
	}

	public String getCategoryGuidLmd() {
		return categoryGuidLmd;
	}

	public void setCategoryGuidLmd(String categoryGuidLmd) {
		this.categoryGuidLmd = categoryGuidLmd;
	}

	public String getListGuidLmd() {
		return listGuidLmd;
	}

	public void setListGuidLmd(String listGuidLmd) {
		this.listGuidLmd = listGuidLmd;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleLmd() {
		return titleLmd;
	}

	public void setTitleLmd(String titleLmd) {
		this.titleLmd = titleLmd;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSortOrderLmd() {
		return sortOrderLmd;
	}

	public void setSortOrderLmd(String sortOrderLmd) {
		this.sortOrderLmd = sortOrderLmd;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotesLmd() {
		return notesLmd;
	}

	public void setNotesLmd(String notesLmd) {
		this.notesLmd = notesLmd;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStateLmd() {
		return stateLmd;
	}

	public void setStateLmd(String stateLmd) {
		this.stateLmd = stateLmd;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getQuantityLmd() {
		return quantityLmd;
	}

	public void setQuantityLmd(String quantityLmd) {
		this.quantityLmd = quantityLmd;
	}

	public String getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(String measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public String getMeasurementAmountLmd() {
		return measurementAmountLmd;
	}

	public void setMeasurementAmountLmd(String measurementAmountLmd) {
		this.measurementAmountLmd = measurementAmountLmd;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public String getMeasurementUnitLmd() {
		return measurementUnitLmd;
	}

	public void setMeasurementUnitLmd(String measurementUnitLmd) {
		this.measurementUnitLmd = measurementUnitLmd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusLmd() {
		return statusLmd;
	}

	public void setStatusLmd(String statusLmd) {
		this.statusLmd = statusLmd;
	}
}
