package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.activity.ThruEmailActivity;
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
		Method newRecipient = Model.class.getDeclaredMethod("newRecipient", String.class);
		newMessage.setAccessible(true);
		newRecipient.setAccessible(true);
		Model.Message x = (Model.Message) newMessage.invoke(m, m.user(Host.USER));
		x.subject = subject;
		x.expires = x.created + 7 * 86_400_000L;
		x.state = "COMPLETE";
		for (String email : to) {
			x.to.add((Model.Recipient) newRecipient.invoke(m, email));
		}
		return x;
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
}
