package com.solsavio.emergencykitfrgoog.model;

import android.content.Context;

/**
 * The entry waiting on the copy/move clipboard (emkf_copmov): a list, a category or an item,
 * with its id, its name and whether it is copied or moved (2 moves, any other value copies).
 */
public interface IPasteable {

	long getId();
	void setId(long id);
	String getName();
	void setName(String name);
	int getCopyOrMove();
	void setCopyOrMove(int copyOrMove);
	Context getContext();
	void setContext(Context context);

}
