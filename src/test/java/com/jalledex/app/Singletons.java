/*
 * Clears static state that outlives each Robolectric test by reflection on private fields and by
 * direct assignment, then calls init(true) on the new application.
 */
package com.jalledex.app;

import com.jalledex.app.activity.NewEmailActivity;
import com.jalledex.app.schedule.FCFSPolicy;
import com.jalledex.app.service.ThruService;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.UploadProcessor;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test but keeps the app's static fields for the
 * whole run: a process restart, as a device would have one. Singletons that hold the previous
 * test's application are dropped, and the application takes a new database manager.
 */
final class Singletons {

	static void reset(ThruApplication app) throws Exception {
		String[][] fields = { { "com.jalledex.app.db.DataBaseManager", "sDBManagerInstance" },
				{ "com.jalledex.app.rest.RestMethodFactory", "sInstance" },
				{ "com.jalledex.app.service.ThruServiceHelperSettings", "instance" } };
		for (String[] f : fields) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// set(null, null) on a static field: the first null is the absent instance.
			field.set(null, null);
		}
		ThruServiceHelper.instance = null;
		ThruService.polity = new FCFSPolicy();
		ThruService.RUNNING = false;
		UploadProcessor.CURRENT_UPLOAD = null;
		UploadProcessor.LIST_UPLOAD.clear();
		NewEmailActivity.setFolder(null);
		// Runs last, after the old managers are gone, so what init builds belongs to this
		// application.
		app.init(true);
	}
}
