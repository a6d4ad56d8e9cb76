/*
 * Carries one category of a list inside ListDto.categories, in the JSON that SyncDto writes and
 * reads through Gson. Gson fills the private fields directly, so a value missing from the JSON
 * stays null here.
 */
package com.solsavio.emergencykitfrgoog.dto;

/**
 * A category in the sync payload. Numbers travel as text; each value goes with its last-modified time.
 */
public class CategoryDto {

	private String categoryGuid;
	/**
	 * The category's list guid is not repeated here; it is the enclosing ListDto's listGuid, so
	 * only the time of that link travels.
	 */
	private String listGuidLmd;
	private String title;
	private String titleLmd;
	private String sortOrder;
	private String sortOrderLmd;
	private String status;
	private String statusLmd;

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public void setCategoryGuid(String categoryGuid) {
		this.categoryGuid = categoryGuid;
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
