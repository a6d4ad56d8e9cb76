/*
 * Holds one row of an exported list as plain values, without the link ids or sync counters that
 * the database rows carry. Quantity and measurement amount are floats, as in ItemList.
 */
package com.solsavio.emergencykitfrgoog.model;

/**
 * One row of an exported list: either a category title or an item with its details.
 */
public class FileRow {

	private String category;
	private String item;
	private String notes;
	/**
	 * An unset number is GeneralUtility.UNSET_FLOAT, which isValid(float) rejects. getFloatValue
	 * turns blank text into that sentinel, so "" gives -1999999.0 and "4" gives 4.0.
	 */
	private float quantity;
	private float measurementAmount;
	private String measurementUnit;
	private boolean checked;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public float getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
