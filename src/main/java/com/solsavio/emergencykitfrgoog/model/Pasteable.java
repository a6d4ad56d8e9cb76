package com.solsavio.emergencykitfrgoog.model;

import android.content.Context;

/**
 * What the three kinds of clipboard entry share; the subclass tells which kind it is.
 */
public abstract class Pasteable implements IPasteable {

	private long id;
	private String name;
	private int copyOrMove;
	private Context context;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCopyOrMove() {
		return copyOrMove;
	}

	public void setCopyOrMove(int copyOrMove) {
		this.copyOrMove = copyOrMove;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
