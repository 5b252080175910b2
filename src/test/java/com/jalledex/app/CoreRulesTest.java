/*
 * Robolectric tests for the core rules that the app's jobs build on. They cover REST base URLs
 * chosen from stored service versions, the factory that maps a content Uri and HTTP method to a
 * REST method, and settings and the certificate kept per server and user. They also cover the
 * server version threshold, the keying of the cache and user databases, JSON parsing of listings
 * and messages, and how REST results report errors. Before every test, setUp mounts external
 * storage, resets the singletons for the application and sets the server. The static helpers build
 * the JSON-backed inputs that several tests need.
 */
package com.jalledex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.jalledex.app.db.UserDBHelper;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.models.User;
import com.jalledex.app.rest.DeleteFileInfoRestMethod;
import com.jalledex.app.rest.GetContentResultRestMethod;
import com.jalledex.app.rest.GetMessageInfoRestMethod;
import com.jalledex.app.rest.GetMessageRestMethod;
import com.jalledex.app.rest.GetMobileSettingsRestMethod;
import com.jalledex.app.rest.PostContentResultRestMethod;
import com.jalledex.app.rest.PostFileInfoRestMethod;
import com.jalledex.app.rest.PostMessageRestMethod;
import com.jalledex.app.rest.Request;
import com.jalledex.app.rest.RestMethod;
import com.jalledex.app.rest.RestMethodFactory;
import com.jalledex.app.rest.RestMethodFactory.Method;
import com.jalledex.app.rest.RestMethodResult;
import com.jalledex.app.rest.resource.ContentResult;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.LocalSettings;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.ServerVersion;
import com.jalledex.app.rest.resource.ServiceVersionResult;
import com.jalledex.app.security.AuthorizationManager;
import com.thruincandroid.application.R;

import java.io.File;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules of the core layer that the jobs rest on (issue 2, item 9). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoreRulesTest {

	/**
	 * Every test starts from this server, so each expected REST base has the form SERVER +
	 * "/REST/<version>/".
	 */
	static final String SERVER = "https://a.example";

	/**
	 * Set anew by setUp for each test.
	 */
	ThruApplication app;

	@Before
	public void setUp() throws Exception {
		// The cache database is a file under external storage, so cacheDatabaseKeys needs the
		// storage to report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (ThruApplication) RuntimeEnvironment.getApplication();
		// Singletons are reset before the server is set, so each test starts from the same state.
		Singletons.reset(app);
		app.setServer(SERVER);
	}

	/**
	 * Builds a ServiceVersionResult listing one service and its supported versions in the given
	 * order. For example, versions("FileSystem", "2.1", "1.0") gives ServiceVersions
	 * [{ServiceName: FileSystem, SupportedVersions: [2.1, 1.0]}].
	 */
	static ServiceVersionResult versions(String service, String... supported) throws Exception {
		ServiceVersionResult r = new ServiceVersionResult();
		r.setData(new JSONObject().put("ServiceVersions", new org.json.JSONArray().put(
				new JSONObject().put("ServiceName", service).put("SupportedVersions", new org.json.JSONArray(List.of(supported))))));
		return r;
	}

	/** REST base of a service: the first version of the last ServiceVersions answer stored, else 1.0. */
	@Test
	public void restUrlsFollowTheStoredServiceVersions() throws Exception {
		// 2.1 is listed first, so FileSystem uses /REST/2.1/. Message is absent from the answer
		// and falls back to 1.0.
		app.setVersions(versions("FileSystem", "2.1", "1.0"));
		assertEquals(SERVER + "/REST/2.1/", app.getServer("FileSystem"));
		assertEquals(SERVER + "/REST/1.0/", app.getServer("Message"));

		// a later login, to a server with other versions
		app.setServer("https://b.example");
		// The newer answer replaces the earlier one, and the base uses the new server.
		app.setVersions(versions("FileSystem", "3.0"));
		assertEquals("https://b.example/REST/3.0/", app.getServer("FileSystem"));
	}

	/** UriMatcher code and HTTP method pick the REST method; its URL is the service's base, authority and path. */
	@Test
	public void uriAndMethodChooseTheRestMethod() throws Exception {
		app.setVersions(versions("FileSystem", "2.1"));
		RestMethodFactory f = RestMethodFactory.getInstance(app);
		// Each row holds a path, a method and the expected class. A null class means that the path
		// and method pair has no REST method, for example a POST to a folder's Content.
		Object[][] cases = {
				{ "FileSystem/Folder/42/Content", Method.GET, GetContentResultRestMethod.class },
				{ "FileSystem/Folder/42/Content", Method.POST, null },
				{ "FileSystem/Folder", Method.POST, PostFileInfoRestMethod.class },
				{ "FileSystem/File/7", Method.DELETE, DeleteFileInfoRestMethod.class },
				{ "Server/MobileSettings", Method.GET, GetMobileSettingsRestMethod.class },
				{ "Server/MobileSettings", Method.PUT, null },
				{ "Message", Method.POST, PostMessageRestMethod.class },
				{ "Message/Content/0/20", Method.GET, GetMessageRestMethod.class },
				{ "Message/9", Method.GET, GetMessageInfoRestMethod.class },
				{ "Message/9", Method.POST, null },
				{ "Search/0/20", Method.POST, PostContentResultRestMethod.class },
				{ "Nothing/9", Method.GET, null } };
		for (Object[] c : cases) {
			RestMethod<?> m = f.getRestMethod(Uri.parse("content://" + c[0]), (Method) c[1], null, null);
			// The case text in the message identifies which row failed.
			assertSame(c[0] + " " + c[1], c[2], m == null ? null : m.getClass());
		}
		// The URL is the service's base (2.1, taken from the versions set above) followed by the
		// authority and the path.
		assertEquals(SERVER + "/REST/2.1/FileSystem/Folder/42/Content",
				request(f.getRestMethod(Uri.parse("content://FileSystem/Folder/42/Content"), Method.GET, null, null)).getRequestUri());
		// Only FileSystem has stored versions, so Message builds on /REST/1.0/.
		Request message = request(f.getRestMethod(Uri.parse("content://Message/9"), Method.GET, null, null));
		assertEquals(SERVER + "/REST/1.0/Message/9", message.getRequestUri());
		assertEquals(Method.GET, message.getMethod());
	}

	/**
	 * Calls buildRequest by reflection because it is not reachable from the test.
	 * getDeclaredMethod finds it only if the concrete class itself declares it.
	 */
	static Request request(RestMethod<?> m) throws Exception {
		java.lang.reflect.Method build = m.getClass().getDeclaredMethod("buildRequest");
		// setAccessible lets invoke run the method whatever its access modifier.
		build.setAccessible(true);
		return (Request) build.invoke(m);
	}

	/** Settings are kept under their server (and user), the certificate under the stored server and user name. */
	@Test
	public void settingsAndCertificateAreStoredPerServerAndUser() throws Exception {
		AuthorizationManager am = new AuthorizationManager(app);
		MobileSettings mobile = new MobileSettings();
		mobile.setData(new JSONObject("{SessionRecheckIntervalSeconds:120,LocalSessionOfflineLifetimeSeconds:600,"
				+ "MobilePolicyUpdateIntervalSeconds:60,EnableOpenInAnotherApplication:true}"));
		// Mobile settings are keyed by the REST base URL. The base of another server returns
		// zeroed values, as checked below.
		am.setMobileSettings(SERVER + "/REST/1.0/", mobile);
		assertEquals(120, am.getMobileSettings(SERVER + "/REST/1.0/").getSessionRecheckIntervalSeconds());
		assertTrue(am.getMobileSettings(SERVER + "/REST/1.0/").getEnableOpenInAnotherApplication());
		assertEquals(0, am.getMobileSettings("https://b.example/REST/1.0/").getSessionRecheckIntervalSeconds());

		LocalSettings local = new LocalSettings();
		local.setPauseDownloadsUploadsIn3G(true);
		local.setWarnOnDownload(3);
		// Local settings are keyed by server and user name. An unknown user such as bob gets the
		// default warnOnDownload of 10.
		am.setLocalSettings(SERVER, "alice", local);
		assertTrue(am.getLocalSettings(SERVER, "alice").isPauseDownloadsUploadsIn3G());
		assertEquals(3, am.getLocalSettings(SERVER, "alice").getWarnOnDownload());
		assertEquals(10, am.getLocalSettings(SERVER, "bob").getWarnOnDownload());

		// the login screen stores what the user accepted; every HTTP client reads it back
		am.setServer(SERVER);
		// The certificate is looked up through the stored server and user name. Switching the
		// saved name to bob therefore makes getCertificate return null.
		am.saveUserName("alice");
		am.setCertificate(SERVER, "alice", "MIIBcert");
		assertEquals("MIIBcert", am.getCertificate());
		am.saveUserName("bob");
		assertNull(am.getCertificate());
	}

	/**
	 * Builds a ServerVersion with the given major and build numbers, minor and revision set to 0.
	 * It asserts that the JSON parsed.
	 */
	static ServerVersion version(int major, int build) throws Exception {
		ServerVersion v = new ServerVersion();
		assertTrue(v.setData(new JSONObject("{Major:" + major + ",Minor:0,Buildnumber:" + build + ",Suffix:'',Revision:0}")));
		return v;
	}

	/** A server is accepted from version 7 build 23 on. */
	@Test
	public void serverVersionRule() throws Exception {
		AuthorizationManager am = new AuthorizationManager(app);
		// 6.99 fails on the major number. 7.22 is one build short.
		assertFalse(am.isValidServer(version(6, 99)));
		assertFalse(am.isValidServer(version(7, 22)));
		assertTrue(am.isValidServer(version(7, 23)));
		// 8.0 passes with build 0, so a higher major number is accepted whatever the build.
		assertTrue(am.isValidServer(version(8, 0)));
	}

	/**
	 * The cache database SHA1(server+user) under external storage opens with the password; a re-key
	 * keeps its content; a key that no longer opens it makes it anew.
	 */
	@Test
	public void cacheDatabaseKeys() throws Exception {
		app.setUser("alice");
		app.setPassword("secret");
		// This call opens, or creates, the cache database for the current server, user and
		// password.
		FileSystemInterface db = app.getCurrentUserDataBase();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "thru/" + HashMethods.getSha1FromString(SERVER + "alice")).isFile());
		FileInfo file = new FileInfo();
		file.setFileId("7");
		file.setIsQuarantined(false);
		assertTrue(db.insertFileOrInfo(file));
		// A second call returns the same open instance rather than opening again.
		assertSame(db, app.getCurrentUserDataBase());

		// password changed: the database is re-keyed and keeps its rows
		assertTrue(db.rekey("changed"));
		app.setPassword("changed");
		assertNotNull(app.getCurrentUserDataBase().getFileOrFolderInfo("7"));

		// the old password no longer opens it: the cache is dropped and made anew
		app.setPassword("secret");
		FileSystemInterface again = app.getCurrentUserDataBase();
		// The new database opens with the current key but has lost row 7.
		assertTrue(again.testKey());
		assertNull(again.getFileOrFolderInfo("7"));
	}

	/** A user database the key does not open: the open fails, and leaves the next open free to run. */
	@Test
	public void userDatabaseWithAnotherKey() throws Exception {
		new UserDBHelper(app, "users", "one").insertUserInDB(new User(SERVER, "alice", "secret"));
		// Opening with "two" fails on a database keyed with "one".
		assertThrows(RuntimeException.class, () -> new UserDBHelper(app, "users", "two").getUserFromDB());
		// The failed open left the lock's single permit free, so later opens do not block.
		assertEquals(1, UserDBHelper.lock.availablePermits());
	}

	/** A listing: folders first, then files; ids from FolderId or FileId; entries that do not parse are left out. */
	@Test
	public void listingParsing() throws Exception {
		ContentResult r = new ContentResult();
		// FileId 8 has IsQuarantined 'perhaps', which does not parse, so it is dropped. The
		// listing keeps folder 5 and file 7.
		assertTrue(r.setData(new JSONObject("{Files:[{FileId:'7',ParentFolderId:'1',Name:'a.pdf',Size:3000000000,"
				+ "IsQuarantined:false,Tags:['\"work\"','\"2014\"']},{FileId:'8',IsQuarantined:'perhaps'}],"
				+ "Folders:[{FolderId:'5',ParentFolderId:'1',Name:'Docs',FolderType:1}]}")));
		List<FileInfo> l = r.getFiles();
		assertEquals(2, l.size());
		// The folder comes first even though Files appears first in the JSON.
		assertEquals("5", l.get(0).getFileId());
		assertTrue(l.get(0).isFolder());
		assertFalse(l.get(0).isFile());
		assertEquals("7", l.get(1).getFileId());
		assertTrue(l.get(1).isFile());
		assertFalse(l.get(1).isFolder());
		// 3000000000 exceeds the int range, so the size is held as a long.
		assertEquals(3000000000L, (long) l.get(1).getSize());
		// The quotes around each tag are stripped.
		assertArrayEquals(new String[] { "work", "2014" }, l.get(1).getTags());

		// Without a Files list, setData fails.
		assertFalse(new ContentResult().setData(new JSONObject("{Folders:[]}")));
	}

	/** A message: recipients need MsgId; folders and files attached stay apart; all five lists are required. */
	@Test
	public void messageParsing() throws Exception {
		MessageInfo m = new MessageInfo();
		// The second recipient has no MsgId and is left out, which is why there is one recipient
		// below.
		assertTrue(m.setData(new JSONObject("{MessageId:'m1',Subject:'Hi',Priority:2,IsExpired:true,"
				+ "ToRecipients:[{MsgId:'m1',RecipientId:'r1',RecipientEmail:'a@b.example',Collected:true,"
				+ "MsgRecipientLevelPublicID:'p1'},{RecipientEmail:'x@y.example'}],CcRecipients:[],BccRecipients:[],"
				+ "FoldersAttached:[{FolderId:'5',FolderType:1}],FilesAttached:[{FileId:'7',IsQuarantined:false}]}")));
		assertEquals("m1", m.getMessageId());
		assertEquals(2, m.getPriority());
		assertTrue(m.getIsExpired());
		assertEquals(1, m.getToRecipients().size());
		assertTrue(m.getToRecipients().get(0).isCollected());
		assertEquals(1, m.getFoldersAttached().size());
		// An attached folder keeps its FolderId through getFileId, apart from the attached files.
		assertEquals("5", m.getFoldersAttached().get(0).getFileId());
		assertEquals(1, m.getFilesAttached().size());
		assertEquals("7", m.getFilesAttached().get(0).getFileId());
		// sent back with the recipients as e-mail addresses
		assertEquals("a@b.example", m.toJSONObject().getJSONArray("ToRecipients").getString(0));

		// The missing CcRecipients, BccRecipients, FoldersAttached and FilesAttached lists make
		// setData fail.
		assertFalse(new MessageInfo().setData(new JSONObject("{MessageId:'m2',ToRecipients:[]}")));
	}

	/** Not 200: the server's ErrorCode and Message, else the HTTP status; a 200 that does not parse gives no resource. */
	@Test
	public void restMethodErrorMapping() throws Exception {
		// Host supplies a test server with a URL and a certificate, and must be stopped in the
		// finally block.
		Host host = new Host();
		try {
			String url = host.server.getUrl();
			AuthorizationManager am = new AuthorizationManager(app);
			am.setServer(url);
			am.saveUserName(Host.USER);
			// The server's encoded certificate is stored in Base64 under the saved server and
			// user, so requests to the test server can use it.
			am.setCertificate(url, Host.USER, Base64.getEncoder().encodeToString(host.server.getCertificate().getEncoded()));

			// This path's answer carries ErrorCode 100 and a Message, which become the status code
			// and text, with no resource.
			RestMethodResult<ContentResult> r = new GetContentResultRestMethod(app, url + "/REST/1.0/FileSystem/Root/Content").execute(app, null);
			assertEquals(100, r.getStatusCode());
			assertEquals("You are not logged in or your session has ended.", r.getStatusMsg());
			assertNull(r.getResource());

			// A 404 without a server error code reports the server_unavailable string.
			r = new GetContentResultRestMethod(app, url + "/Nothing").execute(app, null);
			assertEquals(404, r.getStatusCode());
			assertEquals(app.getString(R.string.server_unavailable), r.getStatusMsg());

			// The root answers 200 with something that is not a listing, so no resource is set but
			// a message is still given.
			r = new GetContentResultRestMethod(app, url + "/").execute(app, null);
			assertEquals(200, r.getStatusCode());
			assertNull(r.getResource());
			assertFalse(r.getStatusMsg().isEmpty());
		} finally {
			// The server is stopped even when an assertion fails.
			host.stop();
		}
	}
}
