/*
 * Nests the changed CategoryDto, ItemDto and UserListDto rows of one list under its guid, title
 * and status, and is turned to and from JSON only as part of SyncDto. Gson writes and reads the
 * private fields directly. Fields with no setter still arrive from the server's answer, and fields
 * with no getter still go out in the request.
 */
package com.solsavio.emergencykitfrgoog.dto;

import java.util.List;

/**
 * A list in the sync payload, with its changed categories, items and members. The client sends
 * the deltas it holds; the server answers with the list's sync status and the deltas both sides
 * have reached.
 */
public class ListDto {

	private String listGuid;
	private String title;
	private String titleLmd;
	private String status;
	private String statusLmd;
	/**
	 * These two are set-only: they go out in the request, and nothing shown reads them back.
	 */
	private String clientsServerDeltaBeforeSync;
	private String clientsClientDeltaSentToServer;
	/**
	 * These three are get-only: Gson fills them from the server's answer, and they stay null in a
	 * ListDto the client builds itself.
	 */
	private String syncStatus;
	private String clientDeltaSyncedWithServer;
	private String serverDeltaAfterSync;
	/**
	 * Any of these three lists is null when the JSON has no such key or the client never set it,
	 * so readers must check before looping.
	 */
	private List<CategoryDto> categories;
	private List<ItemDto> items;
	private List<UserListDto> userLists;

	public String getListGuid() {
		return listGuid;
	}

	public void setListGuid(String listGuid) {
		this.listGuid = listGuid;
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

	public void setClientsServerDeltaBeforeSync(String clientsServerDeltaBeforeSync) {
		this.clientsServerDeltaBeforeSync = clientsServerDeltaBeforeSync;
	}

	public void setClientsClientDeltaSentToServer(String clientsClientDeltaSentToServer) {
		this.clientsClientDeltaSentToServer = clientsClientDeltaSentToServer;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public String getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}

	public String getServerDeltaAfterSync() {
		return serverDeltaAfterSync;
	}

	public List<CategoryDto> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryDto> categories) {
		this.categories = categories;
	}

	public List<ItemDto> getItems() {
		return items;
	}

	public void setItems(List<ItemDto> items) {
		this.items = items;
	}

	public List<UserListDto> getUserLists() {
		return userLists;
	}

	public void setUserLists(List<UserListDto> userLists) {
		this.userLists = userLists;
	}
}
