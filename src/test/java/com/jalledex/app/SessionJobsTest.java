/*
 * Robolectric tests that walk the app's session journeys against a server model held by a Host:
 * sign-in and its refusals, the certificate prompt, forgot password, offline sign-in, the timed
 * session check and policy refresh, logout, per-user settings, cache clearing, password change,
 * support mail and About. Each test gets a fresh Host in setUp that is stopped in tearDown. Tests
 * seed and inspect server state through the Model, type into screens and click. They build by hand
 * each activity the app asks to start, from the intent it queued. Timed behaviour is driven by
 * idling the main looper for set durations, and conditions are polled through host.await.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalledex.app.activity.AboutActivity;
import com.jalledex.app.activity.ChangePasswordActivity;
import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.HTMLFullViewerActivity;
import com.jalledex.app.activity.LoginActivity;
import com.jalledex.app.activity.SettingsActivity;
import com.jalledex.app.activity.TransferActivity;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ValidationService;
import com.thruincandroid.application.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import server.Model;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionJobsTest {

	/**
	 * Made anew before each test and stopped after it; gives the server, its model and the list of
	 * services the app has started.
	 */
	Host host;
	/**
	 * The server's model, read and changed directly to seed data and to check what the app's
	 * requests did.
	 */
	Model m;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Resolves a string resource through the application, so assertions compare with the app's own
	 * text rather than copies of it.
	 */
	static String str(int id) {
		return Host.app().getString(id);
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is not in the activity's layout.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The notice bar's text once it has faded in, or null when no notice shows. */
	static String notice(Activity a) {
		// Runs one second of queued and delayed main-looper tasks first, so a notice shown a
		// moment ago has become visible; without it a fresh notice would still read as absent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Visibility is taken from the notice container and the text from its child, so a hidden
		// bar that still holds old text counts as null.
		return a.findViewById(R.id.notice_view).getVisibility() == View.VISIBLE ? text(a, R.id.notice_text) : null;
	}

	static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the connectivity manager report no network at
		// all, which is what the offline paths below depend on.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The next screen of that class the app started (others started meanwhile are passed over). */
	static Intent started(Class<?> cls) {
		Intent i;
		// Drains the application's queue of started intents in order; intents for other classes
		// are consumed here and lost to later calls, and null comes back once the queue is empty.
		while ((i = shadowOf(Host.app()).getNextStartedActivity()) != null) {
			// Implicit intents, such as mail or dial, carry no component and are passed over.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the app to start a screen of that class. */
	Intent awaitStarted(Class<?> cls) throws Exception {
		// A one-slot array lets the lambda keep the match, since a lambda cannot assign a local
		// variable.
		Intent[] found = { null };
		// The assignment inside the condition keeps the intent found by the successful poll; each
		// poll consumes intents, so the match could not be looked up a second time.
		host.await(() -> (found[0] = started(cls)) != null);
		return found[0];
	}

	File cacheDb(String user) {
		// The cache database is found under the application's database directory by the SHA-1 of
		// the server URL followed by the user name, so each server and user pair maps to its own
		// file.
		return ((ThruApplication) Host.app()).getDatabasePath(HashMethods.getSha1FromString(host.server.getUrl() + user));
	}

	/** Names the explorer's list shows. */
	static List<String> listed(Activity explorer) {
		// The cast to FragmentActivity fails on any other activity; the fragment is looked up by
		// its layout id.
		FileNavigationFragment f = (FileNavigationFragment) ((FragmentActivity) explorer).getSupportFragmentManager()
				.findFragmentById(R.id.fileNavigationFragment);
		List<String> names = new ArrayList<>();
		ListAdapter a = f.getListAdapter();
		// A null adapter, as before the first load, gives an empty list instead of failing.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			names.add(((FileInfo) a.getItem(i)).getName());
		}
		return names;
	}

	/** Signs in and opens the explorer, waiting for its first synchronisation. */
	Activity explorer() throws Exception {
		// setup() takes the explorer through create, start and resume, using the intent
		// host.signIn() returned.
		Activity explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, host.signIn()).setup().get();
		// The user's own name appears in the list once the first sync has filled it, so its
		// presence marks the folders as loaded.
		host.await(() -> listed(explorer).contains(Host.USER));
		return explorer;
	}

	/** Opens Settings from the explorer's drawer. */
	static Activity settings(Activity explorer) {
		explorer.findViewById(R.id.settingsView).performClick();
		// The click only queues an intent; Settings is built here from that intent, since
		// Robolectric does not launch started activities by itself.
		return Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
	}

	/** J1, J3: sign-in after trusting the certificate opens the explorer and starts ValidationService. */
	@Test
	public void signInOpensTheExplorer() throws Exception {
		// ExpirationDays is dropped from the upload settings the server sends; the
		// delete-on-cancel check below expects that flag on all the same.
		m.uploadSettings.remove("ExpirationDays");
		Intent next = host.signIn();
		assertEquals(FileExplorerFragmentActivity.class.getName(), next.getComponent().getClassName());
		// host.services holds every service started during the test; any one being a
		// ValidationService is enough.
		assertTrue(host.services.stream().anyMatch(s -> s instanceof ValidationService));
		assertTrue(((ThruApplication) Host.app()).getUploadSettings().isUploadAppletDeleteOnCancelEnabled());
	}

	/** J1 mistakes: an empty server and an http:// server are refused before any request. */
	@Test
	public void signInRefusesAnEmptyOrUnsecuredServer() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, "", Host.USER, Host.PASSWORD);
		// No wait comes between the fill and this read, so the refusal dialog must already be the
		// latest one.
		assertEquals(str(R.string.serverfailed), shadowOf(Host.latestDialog()).getMessage());
		// Replacing the scheme gives the same address over plain http.
		Host.fillLogin(login, host.server.getUrl().replace("https:", "http:"), Host.USER, Host.PASSWORD);
		assertEquals(str(R.string.http_server_not_valid), shadowOf(Host.latestDialog()).getMessage());
		// An always-true condition: the call is kept for what await does before it tests the
		// condition, so a request from either refused form would have reached the server before
		// the checks.
		host.await(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		// No session on the server shows that no sign-in reached it.
		assertTrue(m.sessions().isEmpty());
	}

	/** J1 mistake: a wrong password (code 122) says "cannot log in", wipes the local data (the cache and, with no message database, the transfers one) and clears the form. */
	@Test
	public void wrongPasswordWipesLocalDataAndClearsTheForm() throws Exception {
		Activity explorer = explorer();
		explorer.findViewById(R.id.transfersView).performClick();
		// The transfer screen is opened before the check, because the assertion below needs the
		// upload database present as well as the cache.
		Robolectric.buildActivity(TransferActivity.class, started(TransferActivity.class)).setup();
		// The transfers database sits beside the cache database, named by the SHA-1 of server URL,
		// user name and the suffix upload.
		File uploads = new File(cacheDb(Host.USER).getParentFile(), HashMethods.getSha1FromString(host.server.getUrl() + Host.USER + "upload"));
		assertTrue(cacheDb(Host.USER).exists() && uploads.exists());
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), Host.USER, "wrong");
		// Waits on the cache file disappearing, the visible end of the wipe, before the notice is
		// read.
		host.await(() -> !cacheDb(Host.USER).exists());
		assertEquals(str(R.string.cannot_login), notice(login));
		assertFalse(uploads.exists());
		// Server, user and password fields must all be empty after the refusal.
		for (int id : new int[] { R.id.thruSever, R.id.username, R.id.passwordLogin }) {
			assertEquals("", text(login, id));
		}
		// Null means no explorer intent is left in the application's queue after the refused
		// sign-in.
		assertNull(started(FileExplorerFragmentActivity.class));
	}

	/** J2: "remember me" cannot store the credentials: the cipher name is known to no provider, so saving throws; nothing is remembered. */
	@Test
	public void rememberMeStoresNothing() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.rememberMe)).setChecked(true);
		// With remember me ticked, the fill is expected to throw NullPointerException out of the
		// click handling.
		assertThrows(NullPointerException.class, () -> Host.fillLogin(login, host.server.getUrl(), Host.USER, Host.PASSWORD));
		// A fresh login screen reads back whatever was stored; an empty user field and an unticked
		// box show nothing was kept.
		Activity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", text(next, R.id.username));
		assertFalse(((CheckBox) next.findViewById(R.id.rememberMe)).isChecked());
	}

	/** J3: Cancel on the certificate prompt leaves the form; nothing is trusted and no session is made. */
	@Test
	public void certificateCancelLeavesTheForm() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), Host.USER, Host.PASSWORD);
		// The prompt comes only after the server has been reached, so its showing is waited for
		// instead of read at once.
		host.await(() -> Host.latestDialog() != null && Host.latestDialog().isShowing());
		AlertDialog prompt = Host.latestDialog();
		assertEquals(str(R.string.warning), shadowOf(prompt).getTitle().toString());
		// BUTTON_NEGATIVE is the Cancel choice of the prompt.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.await(() -> !prompt.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The typed user name is still in its field, so the form was left as it was.
		assertEquals(Host.USER, text(login, R.id.username));
		assertTrue(m.sessions().isEmpty());
	}

	/** J4: "forgot password" opens the server page; once its form is sent the login screen says so. */
	@Test
	public void forgotPasswordSendsTheMessage() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.thruSever)).setText(host.server.getUrl());
		login.findViewById(R.id.forgotPassword).performClick();
		// The login screen starts the viewer itself, so its own shadow's queue holds the intent.
		Intent pageIntent = shadowOf(login).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(HTMLFullViewerActivity.class, pageIntent).setup().get();
		// The web view has no id; it is taken as the first child of the content root.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's web view loads nothing; its shadow only records the URL it was asked to
		// load.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(host.server.getUrl() + "/Mobile/Account/ForgotPassword", url);

		// The web view's part: the user sends the page's form, the server answers with its confirmation page.
		String landed = postForm(url, "UserName=" + Host.USER);
		// onPageFinished is called by hand with that landing URL; the viewer's client is then
		// expected to finish the page with a result.
		shadowOf(web).getWebViewClient().onPageFinished(web, landed);
		assertTrue(page.isFinishing());
		// The viewer's result code and data are handed back to the login screen as the platform
		// would on finish; the notice below depends on them.
		shadowOf(login).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("The message has been sent", notice(login));
		// The model records each forgot request as the submitted user name after a ForgotPassword
		// prefix.
		assertEquals(List.of("ForgotPassword: " + Host.USER), m.forgotRequests);
	}

	/** Posts a form as a browser would, trusting the server's certificate; returns the URL it lands on. */
	String postForm(String url, String form) throws Exception {
		// An in-memory key store that holds only the server's certificate; load(null, null)
		// creates it empty before the entry is added.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setCertificateEntry("server", host.server.getCertificate());
		// Trust managers built from that store accept only chains that end in this certificate.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		// Every host name is accepted, so the certificate alone decides trust.
		c.setHostnameVerifier((h, s) -> true);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the whole response makes the request run and follow any redirect; getURL then
		// reports where it ended.
		c.getInputStream().readAllBytes();
		return c.getURL().toString();
	}

	/** J4 offline: the forgot links show the network notice and open nothing. */
	@Test
	public void forgotUserNameOfflineShowsTheNetworkNotice() throws Exception {
		networkOff();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgotUsername).performClick();
		// The notice is read without any await, since the offline refusal happens before any
		// request is sent.
		assertEquals(str(R.string.network_outage), notice(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** J5: offline, the right password opens the explorer on the folders cached while online. */
	@Test
	public void offlineSignInOpensTheCachedFolders() throws Exception {
		// An online session comes first, so the cache database exists for the offline sign-in to
		// open.
		explorer();
		networkOff();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), Host.USER, Host.PASSWORD);
		// peek leaves the intent queued, so the next line can take it.
		host.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		Activity explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, next).setup().get();
		host.await(() -> true);
		// The folder list is filled from the cache alone, since the network is off.
		assertTrue(listed(explorer).contains(Host.USER));
	}

	/** J5 mistake: offline with no local database: "server unavailable". */
	@Test
	public void offlineSignInWithoutLocalDataSaysServerUnavailable() throws Exception {
		networkOff();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), Host.USER, Host.PASSWORD);
		// LOGIN_DIALOG_STATUS is a static flag on AuthorizationManager; its turning false is taken
		// as the end of the sign-in attempt.
		host.await(() -> !AuthorizationManager.LOGIN_DIALOG_STATUS);
		assertEquals(str(R.string.server_unavailable), notice(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** J5 mistake: offline, a wrong password is refused ("server unavailable") and the cached folders stay. */
	@Test
	public void offlineSignInRefusesAWrongPassword() throws Exception {
		explorer();
		networkOff();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), Host.USER, "wrong");
		host.await(() -> !AuthorizationManager.LOGIN_DIALOG_STATUS);
		assertEquals(str(R.string.server_unavailable), notice(login));
		assertNull(started(FileExplorerFragmentActivity.class));
		// The cache file stays after the offline refusal, unlike the online wrong password, which
		// wipes it.
		assertTrue(cacheDb(Host.USER).exists());
	}

	/** J6: ValidationService's timer finds the session ended by the server and brings back the login screen. */
	@Test
	public void sessionEndedByTheServerReturnsToLogin() throws Exception {
		host.signIn();
		// The recheck interval comes from the server's mobile settings; each idle below advances
		// exactly one interval so the timer fires once.
		int interval = (Integer) m.mobileSettings.get("SessionRecheckIntervalSeconds");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
		host.await(() -> true);
		// A tick while the server session is still live must not bring the login back.
		assertNull(started(LoginActivity.class));
		// The session ends on the server side only; the app can learn of it only at its next
		// check.
		m.endSessions(Host.USER);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
		// Waits for any started activity, then looks among them for the login.
		host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		Intent back = started(LoginActivity.class);
		assertNotNull(back);
		// FLAG_ACTIVITY_CLEAR_TOP makes the login take the place of the screens stacked above it.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** J6: a policy refresh that brings an update interval of 0 ends the refresh timer, as 0 ends the session check. */
	@Test
	public void policyIntervalZeroEndsTheRefresh() throws Exception {
		// With 0 for the session check, the policy refresh is the only timer left to queue work on
		// the main looper.
		m.mobileSettings.put("SessionRecheckIntervalSeconds", 0);
		host.signIn();
		// The server now answers the next policy refresh with an interval of 0.
		m.mobileSettings.put("MobilePolicyUpdateIntervalSeconds", 0);
		Looper main = Looper.getMainLooper();
		// An hour of main-looper time lets the refresh timer fire and fetch the changed settings.
		shadowOf(main).idleFor(Duration.ofHours(1));
		AuthorizationManager am = new AuthorizationManager(Host.app());
		// Polls the stored mobile settings through a new AuthorizationManager until the 0 has been
		// saved locally.
		host.await(() -> am.getMobileSettings(((ThruApplication) Host.app()).getServer("Server")).getMobilePolicyUpdateIntervalSeconds() == 0);
		// Stops one millisecond short of a further hour, so runOneTask below runs the task due at
		// that mark by itself.
		shadowOf(main).idleFor(Duration.ofHours(1).minusMillis(1));
		synchronized (m) { // the server answers nothing meanwhile, so only the timer can queue work
			shadowOf(main).runOneTask(); // the next refresh, which reads the 0
			// An idle looper after that single task shows the refresh queued no next run.
			assertTrue(shadowOf(main).isIdle());
		}
	}

	/** J7: logout from the drawer: the login screen comes back, the server's session is gone, the check stops. */
	@Test
	public void logoutFromTheDrawer() throws Exception {
		Activity explorer = explorer();
		// Exactly one server session before logout, so its removal can be seen.
		assertEquals(1, m.sessions().size());
		explorer.findViewById(R.id.logoutView).performClick();
		awaitStarted(LoginActivity.class);
		assertTrue(m.sessions().isEmpty());
		// The first recorded service stop must be the ValidationService.
		assertEquals(ValidationService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}

	/** J7: logout from Settings: the login screen comes back, the server's session is gone, and the session check does not bring the login screen back later. */
	@Test
	public void logoutFromSettings() throws Exception {
		Activity settings = settings(explorer());
		settings.findViewById(R.id.logoutLbl).performClick();
		awaitStarted(LoginActivity.class);
		assertTrue(m.sessions().isEmpty());
		Intent stop;
		while ((stop = shadowOf(Host.app()).getNextStoppedService()) != null) { // the system ends the services the app stops
			for (Service s : host.services) {
				if (s.getClass().getName().equals(stop.getComponent().getClassName())) {
					// Matching is by class name against the stop intent's component, so every live
					// instance of that class gets onDestroy.
					s.onDestroy();
				}
			}
		}
		// One full recheck interval after logout; a check still running would bring the login
		// screen back within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((Integer) m.mobileSettings.get("SessionRecheckIntervalSeconds")));
		host.await(() -> true);
		assertNull(started(LoginActivity.class));
	}

	/** J40: each setting is kept for this server and user and read back; another user of the server has the defaults. */
	@Test
	public void settingsAreKeptPerUser() throws Exception {
		Activity explorer = explorer();
		Activity settings = settings(explorer);
		// All three switches are turned on, then a picker value and two spinner positions are set,
		// giving values to read back.
		for (int id : new int[] { R.id.switchKeepPartiallyUploadedFiles, R.id.switchEnableWarnOnDownload, R.id.switchPauseDownloadsAndUploadsIn3G }) {
			((Switch) settings.findViewById(id)).setChecked(true);
		}
		((NumberPicker) settings.findViewById(R.id.npWarn)).setValue(250);
		((Spinner) settings.findViewById(R.id.spinnerUploadExistingFileToTheServer)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinnerMessageTemplateOptions)).setSelection(0);
		// Back is the exit these values must survive; the reopened screen reads them afresh.
		settings.onBackPressed();

		Activity again = settings(explorer);
		for (int id : new int[] { R.id.switchKeepPartiallyUploadedFiles, R.id.switchEnableWarnOnDownload, R.id.switchPauseDownloadsAndUploadsIn3G }) {
			assertTrue(((Switch) again.findViewById(id)).isChecked());
		}
		assertEquals(250, ((NumberPicker) again.findViewById(R.id.npWarn)).getValue());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerUploadExistingFileToTheServer)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) again.findViewById(R.id.spinnerMessageTemplateOptions)).getSelectedItemPosition());

		// A second user on the same server, with its own password.
		m.addUser("bob", "pw");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.fillLogin(login, host.server.getUrl(), "bob", "pw");
		host.await(() -> Host.latestDialog() != null && Host.latestDialog().isShowing());
		// This sign-in shows the certificate prompt again, and its positive button accepts it.
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity bobs = settings(Robolectric.buildActivity(FileExplorerFragmentActivity.class, awaitStarted(FileExplorerFragmentActivity.class)).setup().get());
		// The user name shown proves these Settings belong to the second user.
		assertEquals("bob", text(bobs, R.id.usernameName));
		assertFalse(((Switch) bobs.findViewById(R.id.switchKeepPartiallyUploadedFiles)).isChecked());
		// 10 is the picker's value for a user with no stored settings, against 250 chosen for the
		// first user.
		assertEquals(10, ((NumberPicker) bobs.findViewById(R.id.npWarn)).getValue());
	}

	/** J41: clearing the cache brings its size to 0; back in the explorer the sync fills it again. */
	@Test
	public void clearCacheEmptiesItAndTheExplorerSyncsAgain() throws Exception {
		// The controller is kept so the explorer can be paused, stopped and brought back around
		// the Settings visit, as on a device.
		ActivityController<FileExplorerFragmentActivity> controller = Robolectric.buildActivity(FileExplorerFragmentActivity.class, host.signIn()).setup();
		Activity explorer = controller.get();
		host.await(() -> listed(explorer).contains(Host.USER));
		Activity settings = settings(explorer);
		controller.pause().stop();
		settings.findViewById(R.id.cacheButton).performClick();
		// The confirmation dialog's positive button starts the clear.
		Host.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the queued main-looper tasks lets the clear finish and the size label update.
		shadowOf(Looper.getMainLooper()).idle();
		// The cachesize string holds a ? in place of the size; 0 MB is put there for the expected
		// text.
		assertEquals(str(R.string.cachesize).replace("?", "0 MB"), text(settings, R.id.cacheText));
		assertFalse(cacheDb(Host.USER).exists());

		settings.onBackPressed();
		// Restart and start, then the result, then resume: the platform's order, so the explorer
		// acts on the Settings result before it shows.
		controller.restart().start();
		shadowOf(explorer).receiveResult(new Intent(explorer, SettingsActivity.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		controller.resume();
		// Right after resume the list is empty, because the cleared cache held what it showed.
		assertTrue(listed(explorer).isEmpty());
		host.await(() -> listed(explorer).contains(Host.USER));
		assertTrue(cacheDb(Host.USER).exists());
		// The refilled cache must show a size other than 0 MB in a newly opened Settings.
		assertNotEquals(str(R.string.cachesize).replace("?", "0 MB"), text(settings(explorer), R.id.cacheText));
	}

	/** J42: a changed password is the only one the server then accepts; the local database opens with it; Settings says so. */
	@Test
	public void changePassword() throws Exception {
		Activity settings = settings(explorer());
		settings.findViewById(R.id.changePasswordlbl).performClick();
		Intent formIntent = started(ChangePasswordActivity.class);
		Activity form = Robolectric.buildActivity(ChangePasswordActivity.class, formIntent).setup().get();
		((EditText) form.findViewById(R.id.currentPassword)).setText(Host.PASSWORD);
		((EditText) form.findViewById(R.id.newPassword)).setText("better");
		((EditText) form.findViewById(R.id.newPasswordConfirmation)).setText("better");
		form.findViewById(R.id.submitChangePassword).performClick();
		// Finishing the form marks the end of the change request.
		host.await(form::isFinishing);
		// The server's record holds the new password.
		assertEquals("better", m.user(Host.USER).password);
		shadowOf(settings).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("Change password success", notice(settings));
		// The cache database opens with the new password and refuses the old one, so its key
		// follows the password change.
		assertTrue(opensWith(cacheDb(Host.USER), "better"));
		assertFalse(opensWith(cacheDb(Host.USER), Host.PASSWORD));
	}

	/**
	 * Opens the file by name from the application's database directory with SQLCipher and the
	 * given password, closing it at once; a SQLiteException, as on a wrong key, gives false. A
	 * missing file would be created and still count as opened.
	 */
	static boolean opensWith(File db, String password) {
		try {
			new net.sqlcipher.database.SQLiteOpenHelper(Host.app(), db.getName(), null, 20) {
				public void onCreate(net.sqlcipher.database.SQLiteDatabase d) {
				}

				public void onUpgrade(net.sqlcipher.database.SQLiteDatabase d, int o, int n) {
				}
			}.getWritableDatabase(password).close();
			return true;
		} catch (net.sqlcipher.database.SQLiteException e) {
			return false;
		}
	}

	/** J42 mistakes: empty fields and a confirmation that does not match are refused before any request. */
	@Test
	public void changePasswordMistakes() throws Exception {
		Activity settings = settings(explorer());
		settings.findViewById(R.id.changePasswordlbl).performClick();
		Activity form = Robolectric.buildActivity(ChangePasswordActivity.class, started(ChangePasswordActivity.class)).setup().get();
		// Submitting with every field empty.
		form.findViewById(R.id.submitChangePassword).performClick();
		assertEquals(str(R.string.completeFieldsAbove), notice(form));
		((EditText) form.findViewById(R.id.currentPassword)).setText(Host.PASSWORD);
		((EditText) form.findViewById(R.id.newPassword)).setText("better");
		((EditText) form.findViewById(R.id.newPasswordConfirmation)).setText("bettre");
		form.findViewById(R.id.submitChangePassword).performClick();
		assertEquals(str(R.string.newPasswordDoesntMatch), notice(form));
		// The server's password is unchanged: both refusals came before any request.
		assertEquals(Host.PASSWORD, m.user(Host.USER).password);
	}

	/** J43: "contact support" sends a mail to the support address. */
	@Test
	public void contactSupportSendsAMail() throws Exception {
		Activity settings = settings(explorer());
		settings.findViewById(R.id.supportButton).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_EMAIL carries an array; its first address must be the app's support address
		// string.
		assertEquals(str(R.string.sendEmailEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(str(R.string.mobileSupportRequest), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** J44: About shows the version; the site, the help-desk number and the mail open their intents. */
	@Test
	public void aboutOpensSitePhoneAndMail() throws Exception {
		Activity settings = settings(explorer());
		// About is reached through the Settings menu, then built from the intent it queued.
		shadowOf(settings).clickMenuItem(R.id.menu_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
		assertEquals("v1.0.1", text(about, R.id.lblAppVersion));

		about.findViewById(R.id.thruSite).performClick();
		// The site link's intent carries the site string as its data URI.
		assertEquals(Uri.parse(str(R.string.thruSite)), shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.helpDeskNumber).performClick();
		// With no activity answering ACTION_DIAL, the first click copies the number to the
		// clipboard and shows a toast.
		assertEquals("15550100100", ((ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertEquals(str(R.string.numberCopiedToClipboad), ShadowToast.getTextOfLatestToast());
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:15550100100"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		// Registering an activity for that dial intent lets the second click take the dial path
		// instead.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		about.findViewById(R.id.helpDeskNumber).performClick();
		assertEquals(Uri.parse("tel:15550100100"), shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.sendEmailText).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.sendEmailEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
