/*
 * Receives a server call's status code, the fetched resource as a Parcelable, and a text.
 */
package com.jalledex.app.service;

import android.os.Parcelable;

public interface ServerProcessorCallback {
	public void send(int statusCode, Parcelable parcel, String msg); 
}
