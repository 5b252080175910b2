package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalledex.app.activity.FileExplorerFragmentActivity;
import com.jalledex.app.service.ValidationService;
import com.thruincandroid.application.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionJobsTest {

	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** J1, J3: sign-in after trusting the certificate opens the explorer and starts ValidationService. */
	@Test
	public void signInOpensTheExplorer() throws Exception {
		Intent next = host.signIn();
		assertEquals(FileExplorerFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(host.services.stream().anyMatch(s -> s instanceof ValidationService));
	}
}
