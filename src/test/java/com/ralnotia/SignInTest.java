/*
 * Checks how LoginActivity, MainActivity and AboutActivity handle the saved profile. Signing in
 * through the Weibo or QQ button gets a user id from the server, writes the profile to
 * Common.configFileName and starts MainActivity. An error, a cancel or a stopped server leaves
 * neither the file nor MainActivity. A profile file written beforehand makes LoginActivity go
 * straight to MainActivity, which is how signedInMain prepares the About, log-out and back-key
 * tests. About's result is passed back with ShadowActivity.receiveResult, because the two
 * activities are built separately.
 */
package com.ralnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotia.main.AboutActivity;
import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.login.LoginActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.utils.Common;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with Weibo or QQ, signed-in start, About and log out, exit. */
public class SignInTest extends AppTest {

	@Test
	public void weiboSignInSavesProfileAndOpensFeedWithNickname() throws Exception {
		// An upload by another account gives the feed exactly one row to wait for.
		upload(serverLogin("someone", "author"), "[" + textTag("sea", 0.5f, 0.5f) + "]", jpeg());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_weibo_login).performClick();
		MainActivity main = mainStartedBy(login);

		// Asking the server again for account 1001 gives the id it handed the app, and that id is
		// compared with ApplicationData.user_id.
		String id = serverLogin("1001", "weibo_user");
		assertEquals(id, ApplicationData.user_id);
		// Platform type "1" is stored for Weibo, and "2" for QQ in the next test.
		assertProfile(id, "1001", "weibo_user", "1");
		assertEquals("weibo_user", ((TextView) main.findViewById(R.id.nick_name)).getText().toString());
		final ListView feed = (ListView) main.findViewById(R.id.list_msg);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The ListView wraps its adapter in a HeaderViewListAdapter, so the row count
				// comes from the wrapped adapter. A count of 1 means the uploaded picture has
				// arrived.
				return ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter().getCount() == 1;
			}
		});
	}

	@Test
	public void qqSignInSavesProfileAndOpensMain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_qq_login).performClick();
		MainActivity main = mainStartedBy(login);

		assertEquals("qq_user", ((TextView) main.findViewById(R.id.nick_name)).getText().toString());
		// The expected id comes from repeating the app's QQ login request with the same open id
		// (see qqServerId).
		String id = qqServerId("QQ0000000000000000000000000001");
		assertEquals(id, ApplicationData.user_id);
		assertProfile(id, "QQ0000000000000000000000000001", "qq_user", "2");
	}

	@Test
	public void qqErrorAndCancelToastAndStaySignedOut() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Tencent.nextAnswer is set before each click, and each answer is checked by its own
		// toast.
		Tencent.nextAnswer = Tencent.Answer.ERROR;
		login.findViewById(R.id.btn_qq_login).performClick();
		waitForToast("登陆失败，失败原因：login failed");
		Tencent.nextAnswer = Tencent.Answer.CANCEL;
		login.findViewById(R.id.btn_qq_login).performClick();
		waitForToast("取消登陆");
		// Neither answer starts an activity or writes the profile.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(new File(Common.configFileName).exists());
	}

	@Test
	public void serverDownGivesServerFaultAndNoMain() throws Exception {
		// With the server stopped, the login request fails and the server-fault toast is shown.
		server.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_weibo_login).performClick();
		waitForToast("服务器故障");
		assertNull(shadowOf(login).getNextStartedActivity());
		// LoginActivity stays open so the user can try again.
		assertFalse(login.isFinishing());
		assertFalse(new File(Common.configFileName).exists());
		// The failed request's thread ends rather than wait on itself.
		waitForNoThreadIn(HttpService.class.getName());
	}

	@Test
	public void savedProfileGoesStraightToMain() throws Exception {
		saveProfile();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a saved profile, LoginActivity finishes during setup with no click and loads the
		// saved values (7, saved_nick, 1001) into ApplicationData.
		assertTrue(login.isFinishing());
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", ApplicationData.user_id);
		assertEquals("saved_nick", ApplicationData.nick_name);
		assertEquals("1001", ApplicationData.third_platform_id);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("saved_nick", ((TextView) main.findViewById(R.id.nick_name)).getText().toString());
	}

	@Test
	public void aboutBackKeepsProfileAndLogOutDeletesItAndShowsLogin() throws Exception {
		MainActivity main = signedInMain();
		AboutActivity about = openAbout(main);
		// Back from About returns without logging out. The profile file is kept, main stays open
		// and nothing is started.
		pressBack(about);
		returnResult(main, about);
		assertTrue(new File(Common.configFileName).exists());
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		about = openAbout(main);
		// Logging out deletes the profile, finishes main and starts LoginActivity. That
		// LoginActivity finds no profile, so it stays open and shows the sign-in buttons.
		about.findViewById(R.id.btn_logout).performClick();
		returnResult(main, about);
		assertFalse(new File(Common.configFileName).exists());
		assertTrue(main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertFalse(loginActivity.isFinishing());
		assertTrue(loginActivity.findViewById(R.id.btn_weibo_login).isShown());
	}

	@Test
	public void backTwiceWithinTwoSecondsFinishesTheApp() throws Exception {
		MainActivity main = signedInMain();
		// The two presses come back to back, well inside the two-second window. The first press
		// only shows the warning toast.
		pressBack(main);
		assertEquals(app().getString(R.string.warn_wether_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	/** Opens About from the side menu as the user does. */
	private static AboutActivity openAbout(MainActivity main) {
		main.findViewById(R.id.btn_menu_guid).performClick();
		// The About entry sits in the side menu, which is shown only after the menu button toggles
		// it.
		assertTrue(main.findViewById(R.id.layout_about).isShown());
		main.findViewById(R.id.layout_about).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		return Robolectric.buildActivity(AboutActivity.class, about).setup().get();
	}

	/** Hands AboutActivity's result back to MainActivity, which routes it to the menu fragment. */
	private static void returnResult(MainActivity main, AboutActivity about) {
		assertTrue(about.isFinishing());
		ShadowActivity shadow = shadowOf(about);
		// Robolectric finds the request code that main used by looking up the intent that started
		// About, so about.getIntent() must be passed here.
		shadowOf(main).receiveResult(about.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	private static void pressBack(Activity activity) {
		// Both DOWN and UP are sent, so the press works whether the activity reacts on key down
		// or, as Activity does by default, on key up.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A saved profile, then LoginActivity, then the MainActivity it starts. */
	private MainActivity signedInMain() throws Exception {
		saveProfile();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This works only because the saved profile makes LoginActivity start MainActivity during
		// setup.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Waits for the activity to start MainActivity and builds it. */
	private static MainActivity mainStartedBy(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		// A successful sign-in also finishes the activity that started MainActivity.
		assertTrue(activity.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
	}

	/** The server's id for a QQ account, asked as LoginActivity asks it. */
	private String qqServerId(String openId) throws Exception {
		// The request posts the same four fields a QQ sign-in sends, and the reply's id field is
		// the id the app should have stored for this open id.
		HttpPost post = new HttpPost(baseUrl + "excuteLogin.action");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("otherPlatformId", openId),
				new BasicNameValuePair("nickName", "qq_user"), new BasicNameValuePair("platfromType", "2"),
				new BasicNameValuePair("faceUrl", "http://localhost/qq_face.png")), "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("id");
	}

	private static void saveProfile() throws Exception {
		// These five keys make up the profile that LoginActivity reads back. Type "1" marks it as
		// a Weibo account, as in the first test.
		Properties p = new Properties();
		p.setProperty(Common.uidKey, "7");
		p.setProperty(Common.thirdPlatformIdKey, "1001");
		p.setProperty(Common.userNickNameKey, "saved_nick");
		p.setProperty(Common.userFaceUrlKey, "http://localhost/face.png");
		p.setProperty(Common.thirdPlatformTypeKey, "1");
		FileOutputStream out = new FileOutputStream(Common.configFileName);
		p.store(out, null);
		out.close();
	}

	/**
	 * Only four keys are checked; the face address is not.
	 */
	private static void assertProfile(String uid, String platformId, String nick, String type) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(Common.configFileName);
		p.load(in);
		in.close();
		assertEquals(uid, p.getProperty(Common.uidKey));
		assertEquals(platformId, p.getProperty(Common.thirdPlatformIdKey));
		assertEquals(nick, p.getProperty(Common.userNickNameKey));
		assertEquals(type, p.getProperty(Common.thirdPlatformTypeKey));
	}
}
