package com.solsavio.emergencykitfrgoog.dto;

import com.google.gson.Gson;
import java.util.List;

/**
 * The whole sync payload: the lists the client sends, and in the server's answer the overall sync
 * status. It travels as JSON, written and read through Gson.
 */
public class SyncDto {

	private String syncStatus;
	private List<ListDto> myLists;

	public String getSyncStatus() {
		return syncStatus;
	}

	public List<ListDto> getMyLists() {
		return myLists;
	}

	public void setMyLists(List<ListDto> myLists) {
		this.myLists = myLists;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	/**
	 * Fills this object from the given JSON.
	 */
	public void fromJson(String json) {
		SyncDto read = new Gson().fromJson(json, SyncDto.class);
		syncStatus = read.syncStatus;
		myLists = read.myLists;
	}
}
