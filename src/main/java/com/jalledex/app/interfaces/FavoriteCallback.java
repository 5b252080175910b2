package com.jalledex.app.interfaces;

import android.os.Handler;

public interface FavoriteCallback {
	/**
	 * Reports a file's new favorite state along with its container index and a Handler.
	 */
	public void onFavoriteFinish(int indexContainer, boolean isFavorite, Handler handler, String fileId); 
}
