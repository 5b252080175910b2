/*
 * Robolectric tests drive the app's login, folder listing, upload and download chains against an
 * in-process server held by Host, whose Model the tests both change and inspect. setUp builds a
 * fresh Host, resets the app's singletons and builds a Listener activity that records what
 * AuthorizationManager reports; tearDown stops the host. The helpers build on each other: login
 * runs one sign-in attempt and waits for it to end, trust makes a first contact and accepts the
 * certificate it reports, and signIn trusts and then logs in, storing on the app what later chains
 * read. Every test after the refusal test needs signIn first.
 */
package com.jalledex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.FileFolderProcessor;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.service.UploadProcessor;
import com.thruincandroid.application.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.Model;

/** The core's chains against the in-process server (issue 3): login, folder listing, upload and download. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerChainTest {

	/** The login screen's part: records what AuthorizationManager reports. */
	public static class Listener extends Activity
			implements AuthorizationManager.AuthorizationManagerListener, AuthorizationManager.DialogHelper {
		/**
		 * Set only by showCertificateError; trust reads its CERTIFICATE field, and login clears it
		 * so a null means no certificate was reported on this attempt.
		 */
		JSONObject certificate;
		/**
		 * An Integer rather than an int so that null can mean the finish callback never came,
		 * which loginRefusals checks when the version is refused.
		 */
		Integer code;
		String notice;

		public void showCertificateError(JSONObject json) {
			certificate = json;
		}

		public void onFinishLoginAuthorizationManager(SessionRequest session, int errorCode) {
			code = errorCode;
		}

		public void setErrorNotice(String msg) {
			notice = msg;
		}

		public void onFinishCheckAuthorizationManager(boolean login) {
		}

		public void onFinishLogoutAuthorizationManager() {
		}

		public void onFinishChangePasswordManager(ErrorHelper serverError) {
		}

		public void showProgressDialog() {
		}

		public void dismissProgressDialog() {
		}
	}

	/**
	 * Built anew for each test, so no server state, session or dialog carries over from the test
	 * before.
	 */
	Host host;
	ThruApplication app;
	Listener listener;
	Model model;
	JSONObject firstContact;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		model = host.server.model();
		app = (ThruApplication) RuntimeEnvironment.getApplication();
		// Runs before the Listener or any AuthorizationManager is built, so everything made in the
		// test sees the reset state.
		Singletons.reset(app);
		// setup() takes the activity through create, start and resume, so it can stand in as the
		// login screen that shows dialogs.
		listener = Robolectric.buildActivity(Listener.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stops the in-process server so it does not outlive the test.
		host.stop();
	}

	/** What the sign-in button does: server and user name stored, then the chain run to its end. */
	AuthorizationManager login(String password) throws Exception {
		String url = host.server.getUrl();
		// This first manager only stores the server and user name and is then destroyed; the
		// second one, built with the session, is the one that runs the chain.
		AuthorizationManager am = new AuthorizationManager(listener);
		app.setServer(url);
		am.setServer(url);
		am.saveUserName(Host.USER);
		am.destroy();
		SessionRequest session = new SessionRequest();
		session.setUserName(Host.USER);
		session.setPassword(password);
		session.setApplicationId(ThruApplication.APPLICATION_ID);
		session.setClientVersion(ThruApplication.CLIENT_VERSION);
		// The recorded replies are cleared before each attempt, so the assertions see only this
		// attempt's callbacks.
		listener.certificate = null;
		listener.code = null;
		listener.notice = null;
		am = new AuthorizationManager(listener, session);
		// The static LOGIN_DIALOG_STATUS turning false is taken as the end of the chain, whether
		// it ended in success, refusal or a certificate prompt.
		host.await(() -> !AuthorizationManager.LOGIN_DIALOG_STATUS);
		return am;
	}

	/** First contact, and the user accepts the certificate it reports (as the login screen's OK does). */
	void trust() throws Exception {
		AuthorizationManager am = login(Host.PASSWORD);
		// On an untrusted server the chain stops at showCertificateError, so the listener holds
		// the certificate object; it is kept for loginChain's checks.
		firstContact = listener.certificate;
		// Storing the certificate under this server and user lets the next login get past the
		// certificate step.
		am.setCertificate(am.getServer(), am.getUserName(), firstContact.getString("CERTIFICATE"));
	}

	/** Trusts the server, signs in and keeps what the login screen keeps on success. */
	AuthorizationManager signIn() throws Exception {
		trust();
		AuthorizationManager am = login(Host.PASSWORD);
		// Error code 0 is the success case; any other code fails the test here, before the app
		// state is set.
		assertEquals(Integer.valueOf(0), listener.code);
		app.setAuthorizationManager(am);
		app.setUser(Host.USER);
		app.setPassword(Host.PASSWORD);
		return am;
	}

	/** First contact gives the certificate object; once it is trusted: versions, session and the four settings stored. */
	@Test
	public void loginChain() throws Exception {
		AuthorizationManager am = signIn();
		assertEquals("CERTIFICATE", firstContact.getString("ErrorCode"));
		assertEquals("1", firstContact.getString("ErrorMessage"));
		// The certificate reported on first contact is the server's own certificate, DER-encoded
		// and then Base64-encoded.
		assertEquals(Base64.getEncoder().encodeToString(host.server.getCertificate().getEncoded()),
				firstContact.getString("CERTIFICATE"));

		// Index 0 holds only because signIn made a single successful session on this fresh model.
		assertEquals(model.sessions().get(0).id, am.getAccessToken());
		assertEquals(model.user(Host.USER).id, am.getUserId());
		assertEquals(List.of("1.0"), AuthorizationManager.getServiceVersion(app).get("FileSystem"));
		String base = app.getServer("Server");
		assertEquals(300, am.getMobileSettings(base).getSessionRecheckIntervalSeconds());
		assertEquals(50, am.getMessageSettings(base).getSeparateEmailsLimit());
		assertEquals(4, am.getPasswordSettings(base).getMinimumPasswordLength());
		assertEquals(100, am.getUploadSettings(base).getUploadAppletBatchMaxCount());
	}

	/** A wrong password gives the cannot_login notice and its code; a server version that does not parse, the old_version alert. */
	@Test
	public void loginRefusals() throws Exception {
		trust();
		AuthorizationManager am = login("wrong");
		assertEquals(Integer.valueOf(122), listener.code);
		assertEquals(app.getString(R.string.cannot_login), listener.notice);
		assertFalse(am.loggedIn());

		// Without its Major part the server version cannot be parsed, so the chain shows the
		// old_version alert instead of calling the finish callback.
		model.serverVersion.remove("Major");
		am = login(Host.PASSWORD);
		assertNull(listener.code);
		assertEquals(app.getString(R.string.old_version), shadowOf(Host.latestDialog()).getMessage().toString());
		assertFalse(am.loggedIn());
	}

	/** Root listing (asked with an empty or a null parent) records the home folder; a folder listing stores its entries and drops those the server no longer has. */
	@Test
	public void folderListingIntoTheCache() throws Exception {
		AuthorizationManager am = signIn();
		Model.User u = model.user(Host.USER);
		Model.Node docs = model.addFolder(u.home.id, "Docs");
		Model.Node a = model.addFile(u.home.id, "a.txt", "hello".getBytes());
		FileSystemInterface db = app.getCurrentUserDataBase();
		FileInfo stale = new FileInfo();
		stale.setFileId("gone");
		stale.setParentFolderId(u.home.id);
		stale.setIsQuarantined(false);
		// The cache is given an entry under the home folder that the server does not have, so the
		// later folder listing has something to drop.
		db.insertFileOrInfo(stale);

		ThruServiceHelper helper = ThruServiceHelper.getInstance(app);
		helper.getListFilesandFoldersInsideRoot();
		// getRootFolder stays null until the root listing has been handled, so it serves as the
		// completion signal.
		host.await(() -> am.getRootFolder(app.getServerRoot(), Host.USER) != null);
		assertEquals(u.root.id, am.getRootFolder(app.getServerRoot(), Host.USER));
		assertTrue(db.getFileOrFolderInfo(u.home.id).isFolder());
		String[] reply = new String[2];
		// The callback keeps the id and message it is given; passing null for the parent still
		// yields the root id.
		new FileFolderProcessor(app).getContentResult((code, id, message) -> { reply[0] = id; reply[1] = message; }, null, null, 3);
		assertEquals(u.root.id, reply[0]); // a null parent also asks for the root listing
		assertEquals(app.getString(R.string.getContentResult), reply[1]);

		helper.getListFilesandFoldersInsideFolder(u.home.id);
		// The stale entry disappearing shows that the home listing has been applied to the cache.
		host.await(() -> db.getFileOrFolderInfo("gone") == null);
		List<String> ids = new ArrayList<>();
		for (FileInfo f : db.getFilesAndFoldersFromFolder(u.home.id))
			ids.add(f.getFileId());
		// Two entries are left, Docs and a.txt; the stale "gone" entry was removed.
		assertEquals(2, ids.size());
		assertTrue(db.getFileOrFolderInfo(docs.id).isFolder());
		assertTrue(db.getFileOrFolderInfo(a.id).isFile());
	}

	/** A file of three blocks sent in first, middle and last chunks, then downloaded into the cache: the same bytes. */
	@Test
	public void uploadThenDownload() throws Exception {
		signIn();
		Model.User u = model.user(Host.USER);
		// 2 * 1024000 + 5000 = 2053000 bytes: two whole blocks of 1024000 and a 5000-byte rest,
		// giving first, middle and last chunks.
		byte[] bytes = new byte[2 * 1024000 + 5000];
		// A fixed seed gives the same content on every run.
		new Random(7).nextBytes(bytes);
		File local = new File(app.getCacheDir(), "big.bin");
		Files.write(local.toPath(), bytes);
		UploadSystemInterface uploads = app.getCurrentUserUploadSystemInterface();
		UploadModel upload = uploads.insertFileInUploadDB(local, u.home.id, false);
		assertEquals(3, upload.getNoBlock());

		// The assertions right after this call show that the upload has reached the model by the
		// time uploadFile returns.
		new UploadProcessor(app, "1").uploadFile(upload);
		Model.Node stored = model.child(u.home.id, "big.bin");
		assertArrayEquals(bytes, model.content(stored.id));
		assertEquals(UploadModel.FileUploadStatus.FINISHED, uploads.getUploadStatus(upload.getId()));
		// Runs the service work still pending after the upload, the request for the file's
		// information, before the download starts.
		host.runServices(); // the file's information asked for after the upload

		FileSystemInterface db = app.getCurrentUserDataBase();
		ThruServiceHelper.getInstance(app).DownloadFile(stored.id, "big.bin", "VIEW");
		host.await(() -> db.getFileStatus(stored.id) == FileInfo.FileStatus.FINISHED);
		assertArrayEquals(bytes, db.getFileData(stored.id));
	}

	/** Waits up to ten seconds for the condition without running the main looper, as when the main thread is busy. */
	static void awaitWithMainThreadBusy(BooleanSupplier condition) throws InterruptedException {
		// 1000 polls of 10 ms each give the ten-second limit; on timeout it returns without
		// failing, so callers check the result themselves.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * A second request for a file whose download is still opening is refused (-1); a download asked
	 * for as soon as the one before has ended, the main thread busy meanwhile, is carried out too.
	 */
	@Test
	public void downloadsOneAfterAnother() throws Exception {
		signIn();
		Model.User u = model.user(Host.USER);
		Model.Node a = model.addFile(u.home.id, "a.txt", "first".getBytes());
		Model.Node b = model.addFile(u.home.id, "b.txt", "second".getBytes());
		ThruServiceHelper helper = ThruServiceHelper.getInstance(app);
		FileSystemInterface db = app.getCurrentUserDataBase();
		helper.getListFilesandFoldersInsideFolder(u.home.id);
		host.await(() -> db.getFileOrFolderInfo(b.id) != null);

		helper.DownloadFile(a.id, "a.txt", "");
		// The first download of a.txt is still opening, so an immediate second request for it is
		// refused with -1.
		assertEquals(-1, helper.DownloadFile(a.id, "a.txt", ""));
		awaitWithMainThreadBusy(() -> db.getFileStatus(a.id) == FileInfo.FileStatus.FINISHED);
		// Asked for only after a.txt reached FINISHED, while the main looper was not run during
		// the wait.
		helper.DownloadFile(b.id, "b.txt", "");
		awaitWithMainThreadBusy(() -> db.getFileStatus(b.id) == FileInfo.FileStatus.FINISHED);
		// Asserted again because the wait above does not fail when it runs out of time.
		assertEquals(FileInfo.FileStatus.FINISHED, db.getFileStatus(b.id));
		assertEquals("first", new String(db.getFileData(a.id)));
		assertEquals("second", new String(db.getFileData(b.id)));
	}
}
