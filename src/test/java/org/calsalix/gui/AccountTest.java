/*
 * UI tests that drive BQFrame against a StandInServer that serves the data directory. Each test
 * gets a frame from frame(). Calls that open modal dialogs start through later, and the test then
 * acts on those dialogs by their text or field index. waitFor polls for results that arrive
 * asynchronously, and edt runs a call on the event thread. tearDown closes every window so that
 * tests do not affect one another.
 */
package org.calsalix.gui;

import static org.calsalix.gui.Support.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.calsalix.bqutils.BQProtocol;
import org.calsalix.bqutils.UrlUtils;
import org.calsalix.stubs.StandInServer;
import org.junit.After;
import org.junit.Test;

/** Start, log in, new account, demo, log out, proxy settings. */
public class AccountTest {

	@After
	public void tearDown() throws Exception {
		closeAll();
	}

	/**
	 * A condition for waitFor; the login result can arrive after the form's button is clicked.
	 */
	private static Callable loggedIn(BQFrame frame) {
		return () -> frame.getBQFileManager().isLoggedIn();
	}

	@Test
	public void startReadsSettingsAndAsksToLogIn() throws Exception {
		BQFrame frame = frame();
		// The settings file that the frame reads applies a loopback proxy host, and its non-empty
		// query address selects ServerQueryManager.
		assertEquals("127.0.0.1", System.getProperty("proxyHost"));
		assertTrue(frame.getQueryManager() instanceof ServerQueryManager);
		later(() -> frame.initializeNetworkSettings());
		answer("Please enter your username and password", "Cancel");
		assertFalse(frame.getBQFileManager().isLoggedIn());
	}

	@Test
	public void withoutServerTheProxyDialogIsOffered() throws Exception {
		BQFrame frame = frame();
		// With the server stopped, the reachability check fails. The finally block starts a new
		// server on the same data for the other tests.
		server.stop();
		try {
			later(() -> frame.initializeNetworkSettings());
			answer("cannot reach its server", "Yes");
			answer("Enter settings for your HTTP proxy server", "Cancel");
			answer("still cannot be reached", "OK");
		} finally {
			server = new StandInServer(data);
			server.start();
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndLoginComesBack() throws Exception {
		BQFrame frame = frame();
		later(() -> frame.login());
		java.awt.Window login = dialog("Please enter your username and password");
		// An empty username is refused before anything is sent.
		click(login, "Login");
		answer("Please enter a username.", "OK");
		type(login, 0, BQFrame.DEMO_USERNAME);
		type(login, 1, "wrong");
		click(login, "Login");
		answer("Authentication failed", "OK");
		// After the refusal, loginFailed opens a new login dialog, so it is looked up again.
		login = dialog("Please enter your username and password");
		type(login, 0, BQFrame.DEMO_USERNAME);
		type(login, 1, BQFrame.DEMO_PASSWORD);
		click(login, "Login");
		waitFor(loggedIn(frame));
		assertEquals("demo", frame.getFileManagerView().getRootNode().toString());
		assertEquals(2, frame.getFileManagerView().getRootNode().getChildCount());
	}

	@Test
	public void newAccountChecksPasswordAndLogsIn() throws Exception {
		BQFrame frame = frame();
		later(() -> frame.createNewAccount());
		java.awt.Window form = dialog("Please enter a username and password.");
		// The name is varied per run, so that an account left in the data directory by an earlier
		// run does not clash.
		String name = "newbie" + System.nanoTime() % 100000;
		type(form, 0, name);
		type(form, 1, "abcd");
		click(form, "Create New Account");
		// A 4 character password is refused, and so is a confirmation that differs from it.
		answer("at least 5 characters", "OK");
		type(form, 1, "abcde");
		type(form, 2, "abcdf");
		click(form, "Create New Account");
		answer("are not identical", "OK");
		type(form, 2, "abcde");
		click(form, "Create New Account");
		waitFor(loggedIn(frame));
		assertEquals(name, frame.getFileManagerView().getRootNode().toString());
		assertEquals(0, frame.getFileManagerView().getRootNode().getChildCount());
	}

	@Test
	public void demoIsRestricted() throws Exception {
		BQFrame frame = frame();
		later(() -> frame.guestDemo());
		dialog("Welcome to the CalsaLix Demo");
		assertTrue(frame.getBQFileManager().isLoggedIn());
		// The demo login is restricted, so the server refuses the delete and the file stays on
		// disk.
		later(() -> frame.getBQFileManager().deleteFile("/p53 in cancer.qry"));
		answer("Account Restricted", "OK");
		assertTrue(new File(data, "users/demo/p53 in cancer.qry").exists());
	}

	@Test
	public void logOutAndLogInAgain() throws Exception {
		BQFrame frame = frame();
		newUser(frame);
		// Reads the private session id so that it can be replayed after logout.
		Field id = ServerFileManager.class.getDeclaredField("sessionId");
		id.setAccessible(true);
		String session = (String) id.get(frame.getBQFileManager());
		edt(() -> frame.logout());
		assertFalse(frame.getBQFileManager().isLoggedIn());
		// the server has ended the session
		String address = frame.getProgramManager().getFileManagerServletAddress();
		HttpURLConnection old = (HttpURLConnection) new URL(UrlUtils.addParameter(UrlUtils.setSession(address, session),
				"filemethod", "updatefilelist")).openConnection();
		old.setRequestMethod("POST");
		old.setDoOutput(true);
		old.getOutputStream().close();
		// A request with the old session id gets the error header, which shows that the session is
		// gone.
		assertEquals(BQProtocol.ERROR_MESSAGE_HEADER, new BufferedReader(new InputStreamReader(old.getInputStream())).readLine());
		assertEquals("", frame.getFileManagerView().getRootNode().toString());
		edt(() -> frame.getBQFileManager().login(BQFrame.DEMO_USERNAME, BQFrame.DEMO_PASSWORD.toCharArray(), false));
		assertEquals("demo", frame.getFileManagerView().getRootNode().toString());
	}

	@Test
	public void proxySettingsAreSavedToTheSettingsFile() throws Exception {
		BQFrame frame = frame();
		File settings = new File(ProgramManager.PropertiesFile);
		// The original bytes are restored in finally, because the test rewrites the shared
		// settings file.
		byte[] original = Files.readAllBytes(settings.toPath());
		try {
			later(() -> frame.configureProxy());
			java.awt.Window proxy = dialog("Enter settings for your HTTP proxy server");
			type(proxy, 1, "18766");
			click(proxy, "OK");
			waitFor(() -> new String(Files.readAllBytes(settings.toPath())).indexOf("18766") > 0);
			assertEquals("18766", System.getProperty("proxyPort"));
			// The previous settings are expected in bq.bak next to the settings file.
			assertArrayEquals(original, Files.readAllBytes(new File(settings.getParent(), "bq.bak").toPath()));
			// closing the window is no OK
			ConfigureProxyDialog[] closed = new ConfigureProxyDialog[1];
			later(() -> closed[0] = new ConfigureProxyDialog(frame));
			java.awt.Window again = dialog("Enter settings for your HTTP proxy server");
			// Sends a window closing event, which the dialog must treat as a cancel.
			edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
			waitFor(() -> closed[0] != null);
			assertTrue(closed[0].wasCancelled());
		} finally {
			Files.write(settings.toPath(), original);
			System.setProperty("proxyPort", "18765");
		}
	}
}
