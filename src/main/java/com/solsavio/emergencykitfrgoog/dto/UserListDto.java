/*
 * Carries one member of a list inside ListDto.userLists, in the JSON that SyncDto writes and reads
 * through Gson. Every value except emailId has a paired text time.
 */
package com.solsavio.emergencykitfrgoog.dto;

/**
 * A list member in the sync payload. Numbers travel as text; each value goes with its last-modified time.
 */
public class UserListDto {

	/**
	 * Sent without a time, unlike every other field here; UserList likewise keeps no Delta or Lmd
	 * for it.
	 */
	private String emailId;
	private String sortOrder;
	private String sortOrderLmd;
	private String ownerStatus;
	private String ownerStatusLmd;
	private String status;
	private String statusLmd;
	/**
	 * UserList keeps appId as an int, while here it is text: 7 travels as "7".
	 */
	private String appId;
	private String appIdLmd;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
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

	public String getOwnerStatus() {
		return ownerStatus;
	}

	public void setOwnerStatus(String ownerStatus) {
		this.ownerStatus = ownerStatus;
	}

	public String getOwnerStatusLmd() {
		return ownerStatusLmd;
	}

	public void setOwnerStatusLmd(String ownerStatusLmd) {
		this.ownerStatusLmd = ownerStatusLmd;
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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppIdLmd() {
		return appIdLmd;
	}

	public void setAppIdLmd(String appIdLmd) {
		this.appIdLmd = appIdLmd;
	}
}
