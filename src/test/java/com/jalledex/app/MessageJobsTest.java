/*
 * Tests the message screens against the in-process server under Robolectric. Messages are either
 * seeded straight into the server model with addMessage or created by driving the compose screen,
 * the confirmation screen and the mail chooser, and each outcome is checked both on screen and in
 * the server's stored message. Waiting goes through host.await; the list helpers build rows from
 * the adapter so off-screen positions can be read. A Contacts provider registered in setUp answers
 * the compose screen's address suggestions, and activity results are handed back by hand with
 * receiveResult.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.activity.ConfirmImageActivity;
import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.NewEmailActivity;
import com.jalledex.app.activity.SendMailTabActivity;
import com.jalledex.app.activity.ThruEmailActivity;
import com.jalledex.app.activity.UploadingFileToAttachActivity;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import server.Model;

/**
 * Messages (J33-J39): the sent list reached from the explorer's drawer, its detail and "expire now", and
 * composing and sending, with attachments from the server or the device. The device's contacts hold one
 * address; the mail app is the chooser the app starts, answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageJobsTest {

	Host host;
	Model m;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m = host.server.model();
		// Registered under the contacts authority so the compose screen's lookups reach the
		// Contacts class below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Signs in and waits for the explorer's first list. */
	private FileExplorerFragmentActivity explorer() throws Exception {
		FileExplorerFragmentActivity explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, host.signIn()).setup().get();
		// The list counts as ready only once interaction is re-enabled and an adapter is attached.
		host.await(() -> explorer.isInteractionEnabled() && listView(explorer).getAdapter() != null);
		return explorer;
	}

	/** Signs in and opens the sent list from the explorer's drawer. */
	private ThruEmailActivity openSentList() throws Exception {
		FileExplorerFragmentActivity explorer = explorer();
		explorer.findViewById(R.id.sentEmailsView).performClick();
		Intent sent = shadowOf(explorer).getNextStartedActivity();
		ThruEmailActivity list = Robolectric.buildActivity(ThruEmailActivity.class, sent).setup().get();
		host.await(() -> list.isInteractionEnabled() && listView(list).getAdapter() != null);
		return list;
	}

	private static ListView listView(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** A message alice has sent, put on the server directly. */
	private Model.Message addMessage(String subject, String... to) throws Exception {
		Model.Message x = m.newMessage(m.user(Host.USER));
		x.subject = subject;
		// Expires 7 days after creation: 7 * 86,400,000 ms = 604,800,000 ms.
		x.expires = x.created + 7 * 86_400_000L;
		x.state = "COMPLETE";
		for (String email : to) {
			x.to.add(m.newRecipient(email));
		}
		return x;
	}

	private static int rows(ThruEmailActivity a) {
		// The adapter also counts footer views, such as a load-more row, which are not messages
		// and are subtracted.
		return listView(a).getAdapter().getCount() - listView(a).getFooterViewsCount();
	}

	private static View row(ThruEmailActivity a, int position) {
		// Builds a fresh view with no recycled one, so rows outside the visible window can be
		// inspected too.
		return listView(a).getAdapter().getView(position, null, listView(a));
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.sentEmailStatusImage)).getDrawable()).getCreatedFromResId();
	}

	/** J37: the list shows the server's messages (recipients, subject, date, state), loads more at its end and refreshes. */
	@Test
	public void sentListShowsLoadsMoreAndRefreshes() throws Exception {
		// Sixteen plain messages plus two special ones; the list is newest first, so rows 0 and 1
		// are the last two added.
		for (int i = 1; i <= 16; i++) {
			addMessage("Report " + i, "bob@example.com");
		}
		addMessage("Expired", "carol@example.com").expiredFlag = true;
		addMessage("Collected", "bob@example.com", "dan@example.com").to.get(1).collected = true;

		ThruEmailActivity list = openSentList();
		// The first page holds 16 of the 18 messages.
		assertEquals(16, rows(list));
		View first = row(list, 0);
		assertEquals("bob@example.com, dan@example.com", ((TextView) first.findViewById(R.id.emailTitle)).getText().toString());
		assertEquals("Collected", ((TextView) first.findViewById(R.id.emailDescription)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.emailDateSent)).getText().length() > 0);
		// One of the two recipients has collected, giving the one-download icon.
		assertEquals(R.drawable.ic_one_download, icon(first));
		assertEquals(R.drawable.ic_expired_not_downloaded, icon(row(list, 1)));
		assertEquals(R.drawable.ic_not_expired, icon(row(list, 2)));

		// Selecting the last loaded row triggers the next page, which brings in the two oldest.
		listView(list).setSelection(15);
		host.await(() -> rows(list) == 18);
		// Row 17 is the oldest message, the first one added.
		assertEquals("Report 1", ((TextView) row(list, 17).findViewById(R.id.emailDescription)).getText().toString());

		addMessage("Latest", "erin@example.com");
		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		// Refresh puts the newest message at the top: 18 + 1 = 19 rows.
		host.await(() -> rows(list) == 19 && list.isInteractionEnabled());
		assertEquals("Latest", ((TextView) row(list, 0).findViewById(R.id.emailDescription)).getText().toString());
	}

	/** Taps a row of the sent list and waits for the message's detail. */
	private View openMessage(ThruEmailActivity list, int position) throws Exception {
		listView(list).performItemClick(row(list, position), position, position);
		// The detail opens inside the list screen, so the expire button appearing there marks it
		// as loaded.
		host.await(() -> list.isInteractionEnabled() && list.findViewById(R.id.btnExpireNow) != null);
		return list.findViewById(R.id.subjectTitle).getRootView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks an entry of the detail's spinner (message / encrypted message / attachments / recipients). */
	private void showOption(View detail, int position) throws Exception {
		((Spinner) detail.findViewById(R.id.spinnerEmailOptions)).setSelection(position);
		// A condition that is always true makes await run exactly one idle, services, idle pass.
		host.await(() -> true);
	}

	/** J38: the detail shows the message's fields, its texts, its attachments and its recipients with their state. */
	@Test
	public void messageDetailShowsWhatTheServerHolds() throws Exception {
		Model.User alice = m.user(Host.USER);
		Model.Node file = m.addFile(alice.home.id, "plan.txt", "the plan".getBytes());
		Model.Message x = addMessage("Quarterly plan", "bob@example.com", "carol@example.com");
		x.created = x.sent = System.currentTimeMillis() - 3 * 86_400_000L;
		// Four days and one hour ahead; the extra hour keeps the remaining time at four whole days
		// while the test runs, so the label starts "Expires in 4 days".
		x.expires = System.currentTimeMillis() + 4 * 86_400_000L + 3_600_000L;
		// First recipient collected, second not, so their state icons differ below.
		x.to.get(0).collected = true;
		x.cc.add(m.newRecipient("dan@example.com"));
		x.publicMessage = "See the plan.";
		x.privateMessage = "Code 1234.";
		x.priority = 3;
		x.notify = true;
		x.requestLogin = false;
		x.fileIds.add(file.id);

		View detail = openMessage(openSentList(), 0);
		assertEquals("Quarterly plan", text(detail, R.id.subjectTitle));
		assertEquals("Tracking no. " + x.trackingNo, text(detail, R.id.trackingNo));
		assertTrue(text(detail, R.id.lblWillExpireIn), text(detail, R.id.lblWillExpireIn).startsWith("Expires in 4 days"));
		// Priority 3 shows as index 2 of the priority array, so the array is indexed from priority
		// 1.
		assertEquals(Host.app().getResources().getStringArray(R.array.priority)[2], text(detail, R.id.priorityContent));
		assertEquals("Yes", text(detail, R.id.notificationsContent));
		assertEquals("No", text(detail, R.id.requireLoginContent));
		assertTrue(detail.findViewById(R.id.btnExpireNow).isEnabled());
		assertEquals("See the plan.", text(detail, R.id.showingText));

		showOption(detail, 1);
		assertEquals("Code 1234.", text(detail, R.id.showingText));

		showOption(detail, 2);
		ListView attachments = (ListView) detail.findViewById(R.id.emailDescriptionExtraFragment).findViewById(android.R.id.list);
		assertEquals(1, attachments.getAdapter().getCount());
		assertEquals("plan.txt", ((FileInfo) attachments.getAdapter().getItem(0)).getName());

		showOption(detail, 3);
		LinearLayout to = (LinearLayout) detail.findViewById(R.id.toRecipientsContainer);
		assertEquals(2, to.getChildCount());
		assertEquals("bob@example.com", text(to.getChildAt(0), R.id.recipientEmail));
		assertEquals(R.drawable.ic_one_download, stateIcon(to.getChildAt(0)));
		assertEquals(R.drawable.ic_not_expired, stateIcon(to.getChildAt(1)));
		LinearLayout cc = (LinearLayout) detail.findViewById(R.id.ccRecipientsContainer);
		assertEquals("dan@example.com", text(cc.getChildAt(0), R.id.recipientEmail));
		assertEquals(0, ((LinearLayout) detail.findViewById(R.id.bccRecipientsContainer)).getChildCount());
	}

	/** J38: a message tapped while the list loads more opens with what its own request brought, not on the list's result. */
	@Test
	public void messageTappedWhileTheListLoadsMore() throws Exception {
		// Seventeen messages: one page of 16 plus one more to load.
		for (int i = 1; i <= 17; i++) {
			addMessage("Report " + i, "bob@example.com");
		}
		ThruEmailActivity list = openSentList();
		// Scrolling to the last row starts the load-more request; its service runs once here, but
		// its result is not waited for.
		listView(list).setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		host.runServices();
		// Changes the newest message on the server while the list's request is outstanding, so
		// only the detail's own request can return the new subject.
		m.messages(Host.USER).get(0).subject = "Report 17, revised";
		assertEquals("Report 17, revised", text(openMessage(list, 0), R.id.subjectTitle));
	}

	private static int stateIcon(View recipient) {
		return shadowOf(((ImageView) recipient.findViewById(R.id.emailReadedStatus)).getDrawable()).getCreatedFromResId();
	}

	/** J39: "expire now" expires the server's message; the list shows it expired and the button is off for it. */
	@Test
	public void expireNowExpiresTheMessage() throws Exception {
		Model.Message x = addMessage("Old news", "bob@example.com");
		ThruEmailActivity list = openSentList();
		View detail = openMessage(list, 0);
		detail.findViewById(R.id.btnExpireNow).performClick();

		// Waits for the server message to be expired, the detail to be closed and the list to be
		// usable again.
		host.await(() -> x.isExpired(m.now()) && list.findViewById(R.id.btnExpireNow) == null && list.isInteractionEnabled());
		// The row's icon changes to expired after that, hence a second wait.
		host.await(() -> icon(row(list, 0)) == R.drawable.ic_expired_not_downloaded);
		detail = openMessage(list, 0);
		assertFalse(detail.findViewById(R.id.btnExpireNow).isEnabled());
	}

	/** The device's contacts: one contact with one address. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A contacts query returns one contact with id "1"; projection, selection and order
			// are ignored.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { "1" });
				return c;
			}
			// Any other URI, such as the email data query, gets the one address.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			c.addRow(new Object[] { "bob@example.com" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations return null or 0, so inserts, deletes and updates change
			// nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The text the notice bar fades in with. */
	private static String notice(Activity a) {
		// Idles first, so a notice posted to the main looper is already set when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return text(a.getWindow().getDecorView(), R.id.notice_text);
	}

	/** Opens the compose screen from the sent list's "new" and waits for its contact suggestions. */
	private NewEmailActivity compose(ThruEmailActivity list) throws Exception {
		shadowOf(list).clickMenuItem(R.id.newEmail);
		// windowFocusChanged(true) gives the window focus, as a shown screen has, before any
		// typing.
		NewEmailActivity compose = Robolectric.buildActivity(NewEmailActivity.class, shadowOf(list).getNextStartedActivity()).setup().windowFocusChanged(true).get();
		// The To field's adapter is set once the contact suggestions are loaded.
		host.await(() -> ((AutoCompleteTextView) compose.findViewById(R.id.emailToEntry)).getAdapter() != null);
		return compose;
	}

	/** J33: compose (contacts, Cc, Bcc, texts, options, date), confirm; the mail goes out and the server holds the message. */
	@Test
	public void composeAndSendAMessage() throws Exception {
		m.messageSettings.put("MsgRequestLoginType", 3);
		ThruEmailActivity list = openSentList();
		NewEmailActivity compose = compose(list);
		compose.findViewById(R.id.btnConfirmAndSend).performClick();
		// An empty To is refused before the subject is checked.
		assertEquals(Host.app().getString(R.string.toError), notice(compose));

		// Robolectric leaves the window hidden, which shows no drop-down: shown here while a contact is picked
		AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.emailToEntry);
		ViewRootImpl window = to.getViewRootImpl();
		window.dispatchAppVisibility(true);
		to.requestFocus();
		// Inserting at the cursor fires the filtering, and "bo" matches the one contact address.
		to.getText().insert(to.getSelectionStart(), "bo");
		host.await(to::isPopupShowing);
		// Picks the first suggestion and completes it, as a tap on the drop-down would.
		to.setListSelection(0);
		to.performCompletion();
		window.dispatchAppVisibility(false);
		// A second address is appended after the completed one, so both end up in To.
		to.append("carol@example.com");
		compose.findViewById(R.id.btnConfirmAndSend).performClick();
		// With To filled, the next refusal is for the missing subject.
		assertEquals(Host.app().getString(R.string.subjectError), notice(compose));

		((EditText) compose.findViewById(R.id.emailCcEntry)).setText("dan@example.com");
		((EditText) compose.findViewById(R.id.emailBccEntry)).setText("erin@example.com");
		((EditText) compose.findViewById(R.id.emailSubjectEntry)).setText("Budget");
		((EditText) compose.findViewById(R.id.messageContent)).setText("The budget is attached.");
		((Spinner) compose.findViewById(R.id.compouseType)).setSelection(1);
		host.await(() -> compose.findViewById(R.id.privateContent).getVisibility() == View.VISIBLE);
		((EditText) compose.findViewById(R.id.privateContent)).setText("Ask me for the code.");
		((Spinner) compose.findViewById(R.id.emailPriority)).setSelection(4);
		// Each switch is toggled once; the server values below show notify ends off and required
		// login ends on.
		compose.findViewById(R.id.switchNotifyOnDownload).performClick();
		compose.findViewById(R.id.switchRequireLogin).performClick();
		compose.findViewById(R.id.expirationDateLbl).performClick();
		host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 20);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DateFormat.format(NewEmailActivity.DATE_FORMAT, day).toString(), text(compose.getWindow().getDecorView(), R.id.expirationDateLbl));

		compose.findViewById(R.id.btnConfirmAndSend).performClick();
		// The confirmation screen is started for result, and its result is handed back to compose
		// at the end.
		Intent confirmIntent = shadowOf(compose).getNextStartedActivityForResult().intent;
		SendMailTabActivity confirm = Robolectric.buildActivity(SendMailTabActivity.class, confirmIntent).setup().get();
		confirm.findViewById(R.id.btnConfirmAndSend).performClick();
		// The chooser starts only after the confirmation's work, and the server's message is
		// asserted right after without a further wait.
		host.await(() -> shadowOf(confirm).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(confirm).getNextStartedActivityForResult().intent;

		Model.Message x = m.messages(Host.USER).get(0);
		assertEquals("Budget", x.subject);
		assertEquals("The budget is attached.", x.publicMessage);
		assertEquals("Ask me for the code.", x.privateMessage);
		assertEquals(5, x.priority);
		assertFalse(x.notify);
		assertTrue(x.requestLogin);
		assertEquals("[bob@example.com, carol@example.com]", emails(x.to));
		assertEquals("[dan@example.com]", emails(x.cc));
		assertEquals("[erin@example.com]", emails(x.bcc));
		Calendar expires = Calendar.getInstance();
		expires.setTimeInMillis(x.expires);
		// Only the day of year is compared, so the time of day the app stores does not matter.
		assertEquals(day.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Addresses are trimmed before comparison, so whitespace around them in the extras does
		// not matter.
		assertEquals("[bob@example.com, carol@example.com]", Arrays.toString(trim(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));
		assertEquals("[dan@example.com]", Arrays.toString(trim(mail.getStringArrayExtra(Intent.EXTRA_CC))));
		assertEquals("[erin@example.com]", Arrays.toString(trim(mail.getStringArrayExtra(Intent.EXTRA_BCC))));
		assertEquals("Budget", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body must carry the public text and a pickup link with the first recipient's public
		// id.
		assertTrue(body, body.contains("The budget is attached.") && body.contains("/Pickup/" + x.to.get(0).publicId));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "temp/report.html").exists());

		// OK from the chooser finishes the confirmation screen; its result passed on to compose
		// completes the message and closes compose.
		shadowOf(confirm).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(confirm.isFinishing());
		shadowOf(compose).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		host.await(() -> x.state.equals("COMPLETE"));
		assertTrue(compose.isFinishing());
	}

	/**
	 * Collects the addresses in List.toString form, "[a, b]", for comparison.
	 */
	private static String emails(List<Model.Recipient> recipients) {
		List<String> l = new ArrayList<>();
		for (Model.Recipient r : recipients) {
			l.add(r.email);
		}
		return l.toString();
	}

	/**
	 * Trims in place, so the array passed in is changed and then returned.
	 */
	private static String[] trim(String[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] = a[i].trim();
		}
		return a;
	}

	/** Fills To and Subject, presses "confirm and send" and returns the screen that opens. */
	private static Intent send(NewEmailActivity compose, String to, String subject) {
		((EditText) compose.findViewById(R.id.emailToEntry)).setText(to);
		((EditText) compose.findViewById(R.id.emailSubjectEntry)).setText(subject);
		compose.findViewById(R.id.btnConfirmAndSend).performClick();
		return shadowOf(compose).getNextStartedActivityForResult().intent;
	}

	/** Confirms on the confirmation screen, ticking "do not show again" first if asked; returns the mail chooser. */
	private Intent confirm(Intent confirmIntent, boolean doNotShowAgain) throws Exception {
		SendMailTabActivity confirm = Robolectric.buildActivity(SendMailTabActivity.class, confirmIntent).setup().get();
		if (doNotShowAgain) {
			// Ticked before confirming, so the choice is in effect for the next message.
			confirm.findViewById(R.id.checkBoxShowWarning).performClick();
		}
		confirm.findViewById(R.id.btnConfirmAndSend).performClick();
		host.await(() -> shadowOf(confirm).peekNextStartedActivityForResult() != null);
		return shadowOf(confirm).getNextStartedActivityForResult().intent;
	}

	/** J35: with "do not show again" ticked, the next message goes to the mail app straight from the compose screen. */
	@Test
	public void confirmationNotShownAgain() throws Exception {
		ThruEmailActivity list = openSentList();
		Intent first = send(compose(list), "bob@example.com", "First");
		assertEquals(SendMailTabActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(Intent.ACTION_CHOOSER, confirm(first, true).getAction());

		NewEmailActivity compose = compose(list);
		((EditText) compose.findViewById(R.id.emailToEntry)).setText("carol@example.com");
		((EditText) compose.findViewById(R.id.emailSubjectEntry)).setText("Second");
		compose.findViewById(R.id.btnConfirmAndSend).performClick();
		// With the confirmation turned off, compose starts the chooser itself.
		host.await(() -> shadowOf(compose).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Second", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The second message is now the newest on the server.
		Model.Message x = m.messages(Host.USER).get(0);
		assertEquals("Second", x.subject);
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, null);
		host.await(() -> x.state.equals("COMPLETE"));
		assertTrue(compose.isFinishing());

		NewEmailActivity refused = compose(list);
		((EditText) refused.findViewById(R.id.emailToEntry)).setText("dan");
		((EditText) refused.findViewById(R.id.emailSubjectEntry)).setText("Third");
		refused.findViewById(R.id.btnConfirmAndSend).performClick();
		host.await(() -> "A message needs at least one recipient.".equals(notice(refused)));
		MessageSystemInteface local = ((ThruApplication) Host.app()).getCurrentUserMessageSystemInterface();
		// The refused message is kept in the local store's sent set, found by its subject.
		assertTrue(local.getSentEmailsSet(0).stream().anyMatch(unsent -> "Third".equals(unsent.getSubject())));
	}

	private static List<String> attachments(NewEmailActivity compose) {
		LinearLayout rows = (LinearLayout) compose.findViewById(R.id.attachmentsViewContet);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(text(rows.getChildAt(i), R.id.attachmentName));
		}
		return names;
	}

	/**
	 * Skips items that are not FileInfo, and fails the test if the name is not listed.
	 */
	private static int position(Activity explorer, String name) {
		ListView list = listView(explorer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof FileInfo && ((FileInfo) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The explorer's row for the entry of that name. */
	private static View rowOf(Activity explorer, String name) {
		ListView list = listView(explorer);
		// Scrolls the row into view and idles so its view is laid out, then maps position to child
		// index through the first visible position.
		list.setSelection(position(explorer, name));
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position(explorer, name) - list.getFirstVisiblePosition());
	}

	/**
	 * J34: a folder and a file checked in the explorer go into a message: listed as attachments, held by
	 * the server's message. A checked file the user may not send stops it and is unchecked.
	 */
	@Test
	public void sendSelectedFilesAsAMessage() throws Exception {
		Model.User alice = m.user(Host.USER);
		Model.Node docs = m.addFolder(alice.home.id, "Docs");
		Model.Node plan = m.addFile(alice.home.id, "plan.txt", "the plan".getBytes());
		// Every permission except DISTRIBUTE, so the file is listed and can be checked but not
		// sent.
		m.addFile(alice.home.id, "secret.txt", "kept".getBytes()).permission = Model.ALL & ~Model.DISTRIBUTE;
		FileExplorerFragmentActivity explorer = explorer();
		// The first list holds a row named after the account; tapping it opens the home folder.
		listView(explorer).performItemClick(rowOf(explorer, Host.USER), position(explorer, Host.USER), 0);
		// Waits until the explorer is in the home folder with its three entries listed.
		host.await(() -> alice.home.id.equals(explorer.getParentFolder()) && explorer.isInteractionEnabled() && listView(explorer).getAdapter().getCount() == 3);
		for (String name : new String[] { "Docs", "plan.txt", "secret.txt" }) {
			((CheckBox) rowOf(explorer, name).findViewById(R.id.fileCheck)).performClick();
		}
		explorer.findViewById(R.id.btnMessage).performClick();
		assertEquals("Is not authorized to send a file(s)", notice(explorer));
		// The refused file is unchecked, leaving Docs and plan.txt selected.
		assertFalse(((CheckBox) rowOf(explorer, "secret.txt").findViewById(R.id.fileCheck)).isChecked());
		assertNull(shadowOf(explorer).peekNextStartedActivity());

		// The second press, with only sendable entries checked, opens compose.
		explorer.findViewById(R.id.btnMessage).performClick();

		NewEmailActivity compose = Robolectric.buildActivity(NewEmailActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		assertEquals(List.of("Docs", "plan.txt"), attachments(compose));
		confirm(send(compose, "bob@example.com", "The plan"), false);
		Model.Message x = m.messages(Host.USER).get(0);
		// The file and the folder are stored in separate lists on the server message.
		assertEquals(List.of(plan.id), x.fileIds);
		assertEquals(List.of(docs.id), x.folderIds);
	}

	/** J36: device files chosen and a photo taken upload into the message's storage folder and are listed as attachments. */
	@Test
	public void attachDeviceFilesAndAPhoto() throws Exception {
		File sdcard = Environment.getExternalStorageDirectory();
		sdcard.mkdirs();
		Files.write(new File(sdcard, "notes.txt").toPath(), "notes".getBytes());
		Files.write(new File(sdcard, "map.bin").toPath(), new byte[300_000]);
		// Declares a camera so the take-photo action is offered.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// This provider resolves the photo's output URI to a file on disk.
		Robolectric.setupContentProvider(UploadJobsTest.MediaStoreOnDevice.class, MediaStore.AUTHORITY);
		NewEmailActivity compose = compose(openSentList());
		shadowOf(compose).clickMenuItem(R.id.newAttachment);
		// Attaching without a subject is refused, and no screen starts.
		assertEquals(Host.app().getString(R.string.subjectError), notice(compose));
		assertNull(shadowOf(compose).getNextStartedActivity());

		((EditText) compose.findViewById(R.id.emailSubjectEntry)).setText("Trip");
		shadowOf(compose).clickMenuItem(R.id.newAttachment);
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		ArrayList<LocalFile> chosen = new ArrayList<>(List.of(new LocalFile(new File(sdcard, "notes.txt")), new LocalFile(new File(sdcard, "map.bin"))));
		// Answers the file chooser as if the user had picked both files, through its _Results
		// extra.
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity._Results, chosen));
		upload(compose);
		assertEquals(Set.of("notes.txt", "map.bin"), new HashSet<>(attachments(compose)));

		shadowOf(compose).clickMenuItem(R.id.takePhoto);
		Intent confirmImage = shadowOf(compose).getNextStartedActivityForResult().intent;
		ConfirmImageActivity camera = Robolectric.buildActivity(ConfirmImageActivity.class, confirmImage).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent's output URI is mapped to the file the camera would write.
		File photo = new File(UploadJobsTest.MediaStoreOnDevice.path(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		Files.write(photo.toPath(), "jpeg".getBytes());
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		// The camera screen's result goes to compose, which starts another upload.
		shadowOf(compose).receiveResult(confirmImage, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		upload(compose);
		String photoName = photo.getName();
		assertEquals(Set.of("notes.txt", "map.bin", photoName), new HashSet<>(attachments(compose)));

		// Uploads land in the account's storage folder, each under its device name; map.bin's
		// 300,000 bytes are checked by length.
		String storage = m.user(Host.USER).storage.id;
		assertEquals("notes", new String(m.content(m.child(storage, "notes.txt").id)));
		assertEquals(300_000, m.content(m.child(storage, "map.bin").id).length);
		assertEquals("jpeg", new String(m.content(m.child(storage, photoName).id)));
	}

	/** The upload screen's intent for these new device files, as the compose screen starts it. */
	private static Intent attaching(String... names) throws Exception {
		ArrayList<LocalFile> files = new ArrayList<>();
		for (String name : names) {
			File f = new File(Environment.getExternalStorageDirectory(), name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes());
			files.add(new LocalFile(f));
		}
		// Mirrors what compose sends: the chosen files in _Results and the message subject under
		// "Subject".
		return new Intent(Host.app(), UploadingFileToAttachActivity.class).putExtra(FileChooserActivity._Results, files).putExtra("Subject", "Trip");
	}

	private static int uploadRows(Activity upload) {
		return ((LinearLayout) upload.findViewById(R.id.containerOfUploadAttachments)).getChildCount();
	}

	/** J36: the uploads of a screen gone before they ran are shown again by the next upload screen, though it has fewer files. */
	@Test
	public void unfinishedAttachUploadShownAgain() throws Exception {
		openSentList();
		// The first upload screen is given two files and left as it is.
		Activity first = Robolectric.buildActivity(UploadingFileToAttachActivity.class, attaching("a.txt", "b.txt")).setup().get();
		UploadJobsTest.idleUntil(() -> uploadRows(first) == 2);
		Activity next = Robolectric.buildActivity(UploadingFileToAttachActivity.class, attaching("c.txt")).setup().get();
		// The next screen is given one file yet shows two rows.
		UploadJobsTest.idleUntil(() -> uploadRows(next) == 2);
	}

	/** J36: with the server out of reach the upload screen closes, cancelled. */
	@Test
	public void attachUploadWithNoServerCloses() throws Exception {
		openSentList();
		// The server is stopped before the screen is built, so its upload cannot connect.
		host.server.stop();
		Activity upload = Robolectric.buildActivity(UploadingFileToAttachActivity.class, attaching("a.txt")).setup().get();
		UploadJobsTest.idleUntil(upload::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
	}

	/** Runs the upload screen the compose screen started until it closes, and hands its result back. */
	private void upload(NewEmailActivity compose) throws Exception {
		Intent uploading = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(UploadingFileToAttachActivity.class.getName(), uploading.getComponent().getClassName());
		UploadingFileToAttachActivity upload = Robolectric.buildActivity(UploadingFileToAttachActivity.class, uploading).setup().get();
		// The upload screen finishes itself once its uploads are done.
		host.await(upload::isFinishing);
		// Its result code and intent go back to compose as the framework would deliver them.
		shadowOf(compose).receiveResult(uploading, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
	}
}
