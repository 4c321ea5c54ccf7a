package ro.garnerio.android.tvrplus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.tvrplus.lib.screens.HomeFragment;
import ro.garnerio.android.tvrplus.lib.screens.LoginFragment;
import ro.garnerio.android.tvrplus.lib.screens.RecoverFragment;
import ro.garnerio.android.tvrplus.lib.screens.RegisterFragment;

/** Issue 10, jobs 12-16: login, register, recover, change password, Facebook; issue 9's form seams. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After // no login left for the next test class
	public void newProcess() throws Exception {
		AppHost.newProcess();
	}

	/** The app started as a new process (the saved preferences stay). */
	static MainActivity start() throws Exception {
		AppHost.newProcess();
		return AppHost.launch(AppHost.launcherIntent()).get();
	}

	static void fill(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	/** Issue 19: a form's request leaves the click at once; its answer's alert shows once the looper runs. */
	static void submit(MainActivity activity, int id) {
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(id).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 5000);
	}

	/** The latest alert's title and message. */
	static String alert() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	static boolean loggedIn(MainActivity activity, String email) {
		TextView label = (TextView) activity.findViewById(R.id.email_label);
		return AppHost.idleUntil(() -> AppHost.menu(activity).contains("Iesire din cont")
				&& label.getVisibility() == View.VISIBLE && label.getText().toString().equals(email), 5000);
	}

	static MainActivity loginForm() throws Exception {
		MainActivity activity = start();
		AppHost.tapMenu(activity, "Autentificare");
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
		return activity;
	}

	/** Job 12: login with remember me, the automatic login at the next start, logout; issue 9's GA key. */
	@Test
	public void rememberedLoginAndLogout() throws Exception {
		MainActivity activity = loginForm();
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.contains("&cd=tvrplus-android/LoginScreen,")));
		fill(activity, R.id.email_input, "ana@example.com");
		fill(activity, R.id.password_input, "parola123");
		((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(true);
		click(activity, R.id.login_button);
		assertTrue(loggedIn(activity, "ana@example.com"));
		assertTrue(AppHost.screen(activity) instanceof HomeFragment);

		MainActivity next = start();
		assertTrue(loggedIn(next, "ana@example.com"));
		// the logout request leaves the tap at once, against a server that answers after 3 s
		try (ServerSocket slow = new ServerSocket(0)) {
			Thread answer = new Thread(() -> {
				try (Socket s = slow.accept()) {
					Thread.sleep(3000);
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			});
			answer.start();
			String url = TVRPlusGlobal.s_userLogoutUrl;
			TVRPlusGlobal.s_userLogoutUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/";
			long tap = System.currentTimeMillis();
			AppHost.tapMenu(next, "Iesire din cont");
			assertTrue(System.currentTimeMillis() - tap < 2500);
			TVRPlusGlobal.s_userLogoutUrl = url;
			answer.join();
		}
		AppHost.idle();
		AppHost.tapMenu(next, "Iesire din cont");
		assertTrue(AppHost.idleUntil(() -> AppHost.menu(next).contains("Autentificare"), 5000));
		assertEquals(View.GONE, next.findViewById(R.id.email_label).getVisibility());
		assertFalse(AppHost.menu(start()).contains("Iesire din cont"));
	}

	/** Rules: a refused login shows the failure alert; a login without remember me is not kept. */
	@Test
	public void refusedLoginAndLoginNotRemembered() throws Exception {
		MainActivity activity = loginForm();
		fill(activity, R.id.email_input, "ana@example.com");
		fill(activity, R.id.password_input, "gresita");
		submit(activity, R.id.login_button);
		assertEquals("Autentificare esuata: Adresa de e-mail sau parola gresita.", alert());
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
		fill(activity, R.id.password_input, "parola123");
		click(activity, R.id.login_button);
		assertTrue(loggedIn(activity, "ana@example.com"));
		MainActivity next = start();
		assertTrue(AppHost.menu(next).contains("Autentificare"));
	}

	/** Job 13 (issue 9 seam): a refused register stays on the form, a successful one leaves it. */
	@Test
	public void registerLeavesFormOnSuccess() throws Exception {
		MainActivity activity = loginForm();
		click(activity, R.id.register_button);
		assertTrue(AppHost.screen(activity) instanceof RegisterFragment);
		String email = "nou" + System.nanoTime() + "@example.com";
		fill(activity, R.id.email_input, email);
		fill(activity, R.id.password_input, "parola1");
		fill(activity, R.id.password_confirm_input, "parola2");
		((CheckBox) activity.findViewById(R.id.accept_terms)).setChecked(true);
		submit(activity, R.id.register_button);
		assertEquals("Inregistrare esuata: Parolele nu coincid.", alert());
		assertTrue(AppHost.screen(activity) instanceof RegisterFragment);
		fill(activity, R.id.password_confirm_input, "parola1");
		submit(activity, R.id.register_button);
		assertEquals("Inregistrare: Contul " + email + " a fost creat. Va puteti autentifica.", alert());
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
		// the account exists on the server
		fill(activity, R.id.email_input, email);
		fill(activity, R.id.password_input, "parola1");
		click(activity, R.id.login_button);
		assertTrue(loggedIn(activity, email));
	}

	/** Job 14 (issue 9 seam): an unknown address stays on the form, a known one leaves it. */
	@Test
	public void recoverLeavesFormOnSuccess() throws Exception {
		MainActivity activity = loginForm();
		click(activity, R.id.recover_button);
		assertTrue(AppHost.screen(activity) instanceof RecoverFragment);
		fill(activity, R.id.email_input, "nimeni@example.com");
		submit(activity, R.id.send_button);
		assertEquals("Recuperare esuata: Nu exista niciun cont cu adresa nimeni@example.com.", alert());
		assertTrue(AppHost.screen(activity) instanceof RecoverFragment);
		fill(activity, R.id.email_input, "ana@example.com");
		submit(activity, R.id.send_button);
		assertEquals("Recuperare parola: Instructiunile au fost trimise pe adresa ana@example.com.", alert());
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
	}

	/** Job 15 (issue 9 seam): a wrong current password is refused; the new one serves the next start. */
	@Test
	public void changedPasswordServesNextStart() throws Exception {
		AppHost.startServer();
		String email = "schimb" + System.nanoTime() + "@example.com";
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("password", "vechi123"));
		form.add(new BasicNameValuePair("repeatPass", "vechi123"));
		form.add(new BasicNameValuePair("terms", "1"));
		assertTrue(Common.jsonDictWithContentsOfURL("http://127.0.0.1:" + AppHost.PORT + "/account/register", form).optBoolean("success"));
		// the saved login that remember me leaves
		RuntimeEnvironment.getApplication().getSharedPreferences("TVRPlusPreferences", 0).edit()
				.putString("email", email).putString("pass", "vechi123").commit();

		MainActivity activity = start();
		assertTrue(loggedIn(activity, email));
		AppHost.tapMenu(activity, "Schimbare parola");
		fill(activity, R.id.old_password_input, "gresita");
		fill(activity, R.id.new_password_input, "nou12345");
		fill(activity, R.id.confirm_password_input, "nou12345");
		submit(activity, R.id.change_password_button);
		assertEquals("Schimbare de parola esuata: Parola curenta este gresita.", alert());
		fill(activity, R.id.old_password_input, "vechi123");
		submit(activity, R.id.change_password_button);
		assertEquals("Schimbare de parola: Parola a fost schimbata.", alert());
		assertTrue(AppHost.screen(activity) instanceof HomeFragment);

		assertTrue(loggedIn(start(), email));
	}

	/** Job 16: Facebook login from the form's button, then the share from a show's details. */
	@Test
	public void facebookLoginAndShare() throws Exception {
		MainActivity activity = loginForm();
		View button = activity.findViewById(R.id.facebook_login_button);
		button.performClick();
		assertFalse(button.isEnabled());
		assertTrue(AppHost.idleUntil(() -> AppHost.menu(activity).contains("Iesire din cont"), 5000));
		String email = ((TextView) activity.findViewById(R.id.email_label)).getText().toString();
		assertTrue(email.endsWith("@facebook.example"));
		assertTrue(button.isEnabled());

		AppHost.tapMenu(activity, "Recomandarea zilei");
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.main_content)).contains("Istoria in culori"), 5000));
		activity.findViewById(R.id.facebook_share_button).performClick();
		AppHost.idle();
		assertEquals("Facebook: http://127.0.0.1:" + AppHost.PORT + "/share/istoria-in-culori", alert());

		// the next start logs in through the Facebook session kept on the device; after logout, none does
		MainActivity next = start();
		assertTrue(loggedIn(next, email));
		AppHost.tapMenu(next, "Iesire din cont");
		assertTrue(AppHost.idleUntil(() -> AppHost.menu(next).contains("Autentificare"), 5000));
		assertFalse(AppHost.menu(start()).contains("Iesire din cont"));
	}
}
