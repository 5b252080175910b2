package com.jalledex.app.interfaces;

import android.os.Handler;

public interface FavoriteCallback {
	/**
	 * Reports a file's new favorite state along with the result code, a Handler and the result
	 * message.
	 */
	public void onFavoriteFinish(int code, boolean isFavorite, Handler handler, String message); 
}
