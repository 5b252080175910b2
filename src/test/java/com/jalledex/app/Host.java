/*
 * Supplies the device side for the job tests. The constructor mounts external storage, resets the
 * app's singletons and starts the in-process server with one account, and stop tears services and
 * server down. await is the loop every test waits in: it idles the main looper, runs any services
 * the app asked for, idles again and checks the condition, retrying every 20 ms for up to 20
 * seconds. signIn fills the login form with the server's URL and this account, accepting a
 * certificate dialog if one appears.
 */
package com.jalledex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.jalledex.app.activity.LoginActivity;
import com.thruincandroid.application.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ThruServer;

/**
 * The host's part of what a device does, for the job tests: the in-process replacement server, the
 * services the app starts (run as a device would), the main looper, external storage, a new process
 * for each test.
 */
public class Host {

	public static final String USER = "alice";
	public static final String PASSWORD = "secret";

	public final ThruServer server;
	/**
	 * Services other than IntentServices, created by runServices and kept until stop destroys
	 * them.
	 */
	public final List<Service> services = new ArrayList<>();

	public Host() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Singletons.reset((ThruApplication) app());
		server = ThruServer.start(0, Map.of(USER, PASSWORD));
	}

	public void stop() {
		for (Service s : services) {
			s.onDestroy();
		}
		server.stop();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the services the app asked to start: ThruService drains its queue, the others are created. */
	public void runServices() throws Exception {
		Intent intent;
		// Each request is consumed, so the loop also picks up services started by earlier ones and
		// ends when none are pending.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
			Service service = controller.get();
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so it is invoked by reflection, synchronously on
				// this thread, and followed by onDestroy as a finished IntentService would be.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				services.add(service);
			}
		}
	}

	/** Lets the main looper, the app's background tasks and its services run until the condition holds. */
	public void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs posted work that may start services; idling again after
			// runServices handles what those services posted back before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The pause gives background threads, such as requests to the server, time to progress
			// between passes.
			Thread.sleep(20);
		}
	}

	/** The dialog last shown, other than a progress dialog. */
	public static AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs map to null, so callers waiting for a dialog keep waiting past a
		// spinner and must allow for null.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	/** Fills the login form and presses "sign in". */
	public static void fillLogin(Activity login, String server, String user, String password) {
		((EditText) login.findViewById(R.id.thruSever)).setText(server);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.passwordLogin)).setText(password);
		login.findViewById(R.id.signInButton).performClick();
	}

	/** Signs in from the launcher, trusting the server's certificate when asked; returns the screen that opens. */
	public Intent signIn() throws Exception {
		return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	/** Signs in on the login screen the intent starts (as another screen started it); returns the screen that opens. */
	public Intent signIn(Intent launch) throws Exception {
		return signIn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get());
	}

	private Intent signIn(Activity login) throws Exception {
		fillLogin(login, server.getUrl(), USER, PASSWORD);
		// && binds tighter than ||, so the wait ends on a showing dialog or on a started screen,
		// whichever comes first.
		await(() -> latestDialog() != null && latestDialog().isShowing() || shadowOf(login).peekNextStartedActivity() != null);
		if (shadowOf(login).peekNextStartedActivity() == null) {
			// No screen has started, so the dialog is the certificate question and its positive
			// button accepts it.
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}
}
