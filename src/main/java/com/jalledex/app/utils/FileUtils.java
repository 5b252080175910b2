package com.jalledex.app.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/**
	 * The extension with its dot (".pdf"), or "" when there is none.
	 */
	public static String getExtension(String uri) {
		if (uri == null)
			return "";
		int dot = uri.lastIndexOf(".");
		if (dot >= 0 && dot > uri.lastIndexOf("/"))
			return uri.substring(dot);
		return "";
	}

	/**
	 * The file a file:// or path uri points to, or null.
	 */
	public static File getFile(Uri uri) {
		if (uri != null && uri.getPath() != null)
			return new File(uri.getPath());
		return null;
	}

	/**
	 * The mime type from the file name's extension, or the generic type when it is unknown.
	 */
	public static String getMimeType(Context context, File file) {
		return new MimeTypes().getMimeType(file.getName().toLowerCase(Locale.US));
	}
}
