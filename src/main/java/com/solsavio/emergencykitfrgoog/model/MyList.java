/*
 * Holds one emkf_my_lists row in memory: the list's link id, title, status and order, plus four
 * counters that track how far the list has synced with the server. Title and status are each
 * stored with a ...Delta counter and an ...Lmd time. MainActivity shows each list through
 * getTitle.
 */
package com.solsavio.emergencykitfrgoog.model;

/**
 * A row of emkf_my_lists: a list with its title, status, order and sync counters.
 */
public class MyList {

	private long id;
	/**
	 * The text id that categories, items and members name in their own myListsLinkId fields.
	 */
	private String myListsLinkId;
	/**
	 * Unlike title and status, order has no Delta or Lmd, so a change to it has no counter or time
	 * of its own.
	 */
	private int order;
	private long maxDelta;
	private String title;
	private long titleDelta;
	private long titleLmd;
	private int status;
	private long statusDelta;
	private long statusLmd;
	/**
	 * The sync counters are longs here, while ListDto carries its counters as text.
	 */
	private long currentLatestClientDelta;
	private long clientDeltaSentToServer;
	private long clientDeltaSyncedWithServer;
	private long serverDeltaAlreadySyncedWithClient;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMyListsLinkId() {
		return myListsLinkId;
	}

	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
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

	public long getCurrentLatestClientDelta() {
		return currentLatestClientDelta;
	}

	public void setCurrentLatestClientDelta(long currentLatestClientDelta) {
		this.currentLatestClientDelta = currentLatestClientDelta;
	}

	public void setClientDeltaSentToServer(long clientDeltaSentToServer) {
		this.clientDeltaSentToServer = clientDeltaSentToServer;
	}

	public long getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}

	public void setClientDeltaSyncedWithServer(long clientDeltaSyncedWithServer) {
		this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
	}

	public long getServerDeltaAlreadySyncedWithClient() {
		return serverDeltaAlreadySyncedWithClient;
	}

	public void setServerDeltaAlreadySyncedWithClient(long serverDeltaAlreadySyncedWithClient) {
		this.serverDeltaAlreadySyncedWithClient = serverDeltaAlreadySyncedWithClient;
	}
}
