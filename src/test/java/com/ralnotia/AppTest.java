package com.ralnotia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.utils.Common;
import com.sina.weibo.sdk.LocalAccount;
import com.tencent.tauth.LocalQQAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * What every test shares: the server stand-in on BASE_URL's port, a fresh signed-out start,
 * waiting for the app's background work, and posts made the way AddTagActivity sends them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected StubServer server;
	protected String baseUrl;

	@Before
	public void startServer() throws Exception {
		baseUrl = app().getString(R.string.BASE_URL);
		// StubServer listens on the port BASE_URL names, so the app's own requests reach it
		// unchanged.
		server = StubServer.start(Uri.parse(baseUrl).getPort());
		// Common's paths keep the first test's external storage folder, which Robolectric
		// deletes after each test: make them again.
		new File(Common.configFilePath).mkdirs();
		// Deleting the profile and clearing the static sign-in state make every test start signed
		// out, whatever the last test left.
		new File(Common.configFileName).delete();
		ApplicationData.user_id = null;
		ApplicationData.nick_name = null;
		ApplicationData.third_platform_id = null;
		LocalAccount.reset();
		LocalQQAccount.reset();
	}

	@After
	public void stopServer() {
		// Stopped after each test so the next one can bind the same port.
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock bound: each round idles the main looper so posted callbacks run, then
		// checks the condition.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The pause lets background threads move on between checks.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until no thread runs code of the named class, as none does once its requests ended. */
	protected static void waitForNoThreadIn(final String className) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Every live thread's stack is scanned; the name prefix also matches the class's
				// inner and anonymous classes (Name$1).
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().startsWith(className)) {
							return false;
						}
					}
				}
				return true;
			}
		});
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared; if it already has this text the wait ends at
				// once, so tests reset ShadowToast before waiting for the same text again.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Signs a user in on the server as LoginActivity does, and returns the server's id. */
	protected String serverLogin(String platformId, String nickName) throws Exception {
		// Posts straight to the server with a client of its own; the id field of the JSON answer
		// is the signed-in user's id.
		HttpPost post = new HttpPost(baseUrl + "excuteLogin.action");
		post.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(java.util.Arrays.asList(
				new org.apache.http.message.BasicNameValuePair("otherPlatformId", platformId),
				new org.apache.http.message.BasicNameValuePair("nickName", nickName),
				new org.apache.http.message.BasicNameValuePair("platfromType", "1"),
				new org.apache.http.message.BasicNameValuePair("faceUrl", baseUrl + "image/1.jpg")), "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("id");
	}

	/** Posts a picture with tags as AddTagActivity's upload does; voice files follow the picture. */
	protected int upload(String userId, String tagArrayList, byte[]... files) throws Exception {
		// Parts in the app's order: user_id, tagArrayList, then the picture and any voice files,
		// all under the name "file".
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("user_id", new StringBody(userId, Charset.forName("UTF-8")));
		entity.addPart("tagArrayList", new StringBody(tagArrayList, Charset.forName("UTF-8")));
		for (int i = 0; i < files.length; i++) {
			// The first file is named Tab.jpg, later ones voice1.amr, voice2.amr and so on.
			entity.addPart("file", new ByteArrayBody(files[i], i == 0 ? "Tab.jpg" : "voice" + i + ".amr"));
		}
		HttpPost post = new HttpPost(baseUrl + "ImageUpload_Release.action");
		post.setEntity(entity);
		// Answers the new post's imgId; the tests expect 1, 2, 3 and so on in upload order on a
		// fresh server.
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getInt("imgId");
	}

	/** A text tag as AddTagActivity sends it. */
	protected static String textTag(String text, float x, float y) {
		// x and y are fractions of the picture's size, 0.5 being the middle; text goes in
		// unescaped, so it must hold no quote or backslash.
		return "{\"type\":1,\"x\":" + x + ",\"y\":" + y + ",\"tagText\":\"" + text + "\",\"tagUrl\":\"空\",\"side\":1}";
	}

	protected static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 keeps solid colours within the tests' red and blue thresholds.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	protected static byte[] jpeg() {
		return jpeg(64, 64, Color.BLUE);
	}

	/** A tap as a finger makes it, at (x, y) in the view. */
	protected static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The up comes 50 ms after the down at the same point, short enough to count as a tap
		// rather than a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap in the middle of a tag, once the tag view is laid out. */
	protected static void tapCentre(ViewGroup picture, View tag) {
		// Idled first so the tag has its layout bounds; before layout they are all 0.
		shadowOf(Looper.getMainLooper()).idle();
		tap(picture, (tag.getLeft() + tag.getRight()) / 2f, (tag.getTop() + tag.getBottom()) / 2f);
	}

	/** A drag from y1 to y2 at x. */
	protected static void drag(View view, float x, float y1, float y2) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y1, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 10 ms apart: y1 = 300 and y2 = 50 give 250, 200, 150, 100 and 50, so the
			// view sees a scroll rather than a jump.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y2, 0));
	}
}
