package com.jalledex.app.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for handling mime types.
 */
public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	/**
	 * Add a mime type.
	 * 
	 * @param type
	 *            Mime type.
	 * @param ext
	 *            File extension.
	 */
	public void put(String type, String ext) {
		ext = ext.toLowerCase();
		mMimeTypes.put(ext, type);
	}

	public String getMimeType(String uri) {
		String extension = FileUtils.getExtension(uri);

		String mime_type;
		if (extension.length() > 0) {
			// substring(1) drops the extension's first character before the platform lookup.
			mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension.substring(1));
			if (mime_type != null) {
				return mime_type;
			}
		}

		extension = extension.toLowerCase();
		mime_type = mMimeTypes.get(extension);

		if (mime_type == null) {
			mime_type = "*/*";
		}

		return mime_type;
	}

	/**
	 * Get the mime type of the file a uri points to.
	 * 
	 * @param uri
	 *            Uri of file.
	 * @return The mime type of the file or the default mime type if not found.
	 */
	public String getMimeType(Uri uri) {
		File resource = FileUtils.getFile(uri);
		return getMimeType(resource.getName());
	}
}
