package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.ThruEmailActivity;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Method;

import server.Model;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageJobsTest {

	Host host;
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

	/** Signs in, waits for the explorer and opens the sent list from its drawer. */
	private ThruEmailActivity openSentList() throws Exception {
		FileExplorerFragmentActivity explorer = Robolectric.buildActivity(FileExplorerFragmentActivity.class, host.signIn()).setup().get();
		host.await(explorer::isInteractionEnabled);
		explorer.findViewById(R.id.sentEmailsView).performClick();
		Intent sent = shadowOf(explorer).getNextStartedActivity();
		ThruEmailActivity list = Robolectric.buildActivity(ThruEmailActivity.class, sent).setup().get();
		host.await(() -> list.isInteractionEnabled() && listView(list).getAdapter() != null);
		return list;
	}

	private static ListView listView(ThruEmailActivity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** A message alice has sent, put on the server directly (the model keeps its maker package-private). */
	private Model.Message addMessage(String subject, String... to) throws Exception {
		Method newMessage = Model.class.getDeclaredMethod("newMessage", Model.User.class);
		newMessage.setAccessible(true);
		Model.Message x = (Model.Message) newMessage.invoke(m, m.user(Host.USER));
		x.subject = subject;
		x.expires = x.created + 7 * 86_400_000L;
		x.state = "COMPLETE";
		for (String email : to) {
			x.to.add(recipient(email));
		}
		return x;
	}

	private Model.Recipient recipient(String email) throws Exception {
		Method newRecipient = Model.class.getDeclaredMethod("newRecipient", String.class);
		newRecipient.setAccessible(true);
		return (Model.Recipient) newRecipient.invoke(m, email);
	}

	private static int rows(ThruEmailActivity a) {
		return listView(a).getAdapter().getCount() - listView(a).getFooterViewsCount();
	}

	private static View row(ThruEmailActivity a, int position) {
		return listView(a).getAdapter().getView(position, null, listView(a));
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.sentEmailStatusImage)).getDrawable()).getCreatedFromResId();
	}

	/** J37: the list shows the server's messages (recipients, subject, date, state), loads more at its end and refreshes. */
	@Test
	public void sentListShowsLoadsMoreAndRefreshes() throws Exception {
		for (int i = 1; i <= 16; i++) {
			addMessage("Report " + i, "bob@example.com");
		}
		addMessage("Expired", "carol@example.com").expiredFlag = true;
		addMessage("Collected", "bob@example.com", "dan@example.com").to.get(1).collected = true;

		ThruEmailActivity list = openSentList();
		assertEquals(16, rows(list));
		View first = row(list, 0);
		assertEquals("bob@example.com, dan@example.com", ((TextView) first.findViewById(R.id.emailTitle)).getText().toString());
		assertEquals("Collected", ((TextView) first.findViewById(R.id.emailDescription)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.emailDateSent)).getText().length() > 0);
		assertEquals(R.drawable.ic_one_download, icon(first));
		assertEquals(R.drawable.ic_expired_not_downloaded, icon(row(list, 1)));
		assertEquals(R.drawable.ic_not_expired, icon(row(list, 2)));

		listView(list).setSelection(15);
		host.await(() -> rows(list) == 18);
		assertEquals("Report 1", ((TextView) row(list, 17).findViewById(R.id.emailDescription)).getText().toString());

		addMessage("Latest", "erin@example.com");
		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		host.await(() -> rows(list) == 19 && list.isInteractionEnabled());
		assertEquals("Latest", ((TextView) row(list, 0).findViewById(R.id.emailDescription)).getText().toString());
	}

	/** Taps a row of the sent list and waits for the message's detail. */
	private View openMessage(ThruEmailActivity list, int position) throws Exception {
		listView(list).performItemClick(row(list, position), position, position);
		host.await(() -> list.isInteractionEnabled() && list.findViewById(R.id.btnExpireNow) != null);
		return list.findViewById(R.id.subjectTitle).getRootView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks an entry of the detail's spinner (message / encrypted message / attachments / recipients). */
	private void showOption(View detail, int position) throws Exception {
		((Spinner) detail.findViewById(R.id.spinnerEmailOptions)).setSelection(position);
		host.await(() -> true);
	}

	/** J38: the detail shows the message's fields, its texts, its attachments and its recipients with their state. */
	@Test
	public void messageDetailShowsWhatTheServerHolds() throws Exception {
		Model.User alice = m.user(Host.USER);
		Model.Node file = m.addFile(alice.home.id, "plan.txt", "the plan".getBytes());
		Model.Message x = addMessage("Quarterly plan", "bob@example.com", "carol@example.com");
		x.created = x.sent = System.currentTimeMillis() - 3 * 86_400_000L;
		x.expires = System.currentTimeMillis() + 4 * 86_400_000L + 3_600_000L;
		x.to.get(0).collected = true;
		x.cc.add(recipient("dan@example.com"));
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

		host.await(() -> x.isExpired(m.now()) && list.findViewById(R.id.btnExpireNow) == null && list.isInteractionEnabled());
		host.await(() -> icon(row(list, 0)) == R.drawable.ic_expired_not_downloaded);
		detail = openMessage(list, 0);
		assertFalse(detail.findViewById(R.id.btnExpireNow).isEnabled());
	}
}
