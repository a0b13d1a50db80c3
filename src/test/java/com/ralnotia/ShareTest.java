/*
 * Drives sharing end to end in Robolectric. Each test uploads a tagged picture through the AppTest
 * helpers and signs in through LoginActivity. It then waits for a list row to finish loading its
 * picture, taps the row's share button and picks Weibo or Qzone in the popup that opens. A Weibo
 * share is checked through the WeiboShareActivity it starts and the texts kept in
 * LocalAccount.statuses. A Qzone share is checked through the Bundle in Tencent.lastShare and the
 * toast shown for each Tencent.nextAnswer.
 */
package com.ralnotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnotia.tab.R;
import com.ralnotia.tab.adapter.WeiboShareActivity;
import com.ralnotia.tab.browse.SearchActivity;
import com.ralnotia.tab.login.LoginActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.utils.Common;
import com.sina.weibo.sdk.LocalAccount;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A row's share button, its popup, and sharing to Weibo or Qzone. */
public class ShareTest extends AppTest {

	@Test
	public void feedRowSavesItsPictureAndPostsItToWeiboWithTheKeptToken() throws Exception {
		// The blue 64×64 picture is what isBlue looks for later, both in the saved file and on the
		// share screen.
		upload(serverLogin("w1", "author"), "[" + textTag("sea", 0.2f, 0.2f) + "]", jpeg(64, 64, Color.BLUE));
		Activity main = signIn(R.id.btn_weibo_login);

		PopupWindow popup = tapShare((ListView) main.findViewById(R.id.list_msg));
		// Tapping share writes the row's picture to Common.filePath before any platform is chosen,
		// so the file can be read back here.
		byte[] saved = Files.readAllBytes(new File(Common.filePath, Common.pictToShareName).toPath());
		assertTrue(isBlue(BitmapFactory.decodeByteArray(saved, 0, saved.length)));
		popup.getContentView().findViewById(R.id.btn_share_by_weibo).performClick();
		// Choosing a platform dismisses the popup.
		assertFalse(popup.isShowing());

		// The Weibo button starts WeiboShareActivity from the main activity, not from the popup,
		// so the next started activity is read from main.
		Activity weibo = openWeiboShare(main);
		ImageView shown = (ImageView) weibo.findViewById(R.id.iv_share_pic);
		assertTrue(isBlue(((BitmapDrawable) shown.getDrawable()).getBitmap()));
		((EditText) weibo.findViewById(R.id.et_share_text)).setText("look at this");
		weibo.findViewById(R.id.btn_share).performClick();
		waitForToast("分享成功");
		// Exactly one status was posted, with the typed text: the list's toString gives [look at
		// this].
		assertEquals("[look at this]", LocalAccount.statuses.toString());
		// A successful post finishes the share screen, while the failing post in the third test
		// leaves it open.
		assertTrue(weibo.isFinishing());
	}

	@Test
	public void searchRowSharesToQzoneWithThePicturesServerAddressAndToastsEachAnswer() throws Exception {
		byte[] picture = jpeg(64, 64, Color.BLUE);
		upload(serverLogin("w1", "author"), "[" + textTag("sea", 0.2f, 0.2f) + "]", picture);
		// Qzone needs a QQ sign-in. The returned MainActivity goes unused because the search
		// screen is built on its own with keyWords "sea", which matches the uploaded tag.
		signIn(R.id.btn_qq_login);
		Activity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(app(), SearchActivity.class).putExtra("keyWords", "sea")).setup().get();
		ListView list = (ListView) search.findViewById(R.id.list_msg);

		tapShare(list).getContentView().findViewById(R.id.btn_share_by_qzone).performClick();
		waitForToast("分享成功");
		Bundle shared = Tencent.lastShare;
		assertEquals("图记App", shared.getString("title"));
		assertEquals(app().getString(R.string.tuji_app_link), shared.getString("targetUrl"));
		String address = shared.getString("imageUrl");
		assertTrue(address.startsWith(baseUrl + "image/"));
		// Fetching imageUrl over HTTP must return exactly the uploaded bytes, so Qzone is given
		// the server's copy of the picture.
		assertArrayEquals(picture, EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(address)).getEntity()));

		// Each answer is set before its tap, and the popup is reopened each time because the
		// previous click dismissed it.
		Tencent.nextAnswer = Tencent.Answer.ERROR;
		tapShare(list).getContentView().findViewById(R.id.btn_share_by_qzone).performClick();
		waitForToast("分享失败，失败原因：share failed");
		Tencent.nextAnswer = Tencent.Answer.CANCEL;
		tapShare(list).getContentView().findViewById(R.id.btn_share_by_qzone).performClick();
		waitForToast("取消分享");
	}

	@Test
	public void weiboShareWithoutAWeiboSignInToastsTheFailure() throws Exception {
		upload(serverLogin("w1", "author"), "[" + textTag("sea", 0.2f, 0.2f) + "]", jpeg());
		// A QQ sign-in leaves no Weibo account to post with.
		Activity main = signIn(R.id.btn_qq_login);
		tapShare((ListView) main.findViewById(R.id.list_msg)).getContentView()
				.findViewById(R.id.btn_share_by_weibo).performClick();

		Activity weibo = openWeiboShare(main);
		weibo.findViewById(R.id.btn_share).performClick();
		// Only the prefix is checked, since this test does not fix the failure reason that follows
		// it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.startsWith("分享失败");
			}
		});
		assertTrue(LocalAccount.statuses.isEmpty());
		assertFalse(weibo.isFinishing());
	}

	/** Signs in through LoginActivity's Weibo or QQ button and opens the MainActivity it starts. */
	private static Activity signIn(int button) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// A one-element array lets the anonymous Callable hand the Intent out, because it can only
		// capture final locals.
		final Intent[] started = new Intent[1];
		// The sign-in finishes asynchronously, so the started intent is polled for rather than
		// read once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(login).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
	}

	/** Waits for the list's first row with its picture loaded, taps its share button, returns the popup. */
	private static PopupWindow tapShare(final ListView list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// BrowseView shows its progress bar (id 9999) until the picture is loaded.
				View picture = list.findViewById(R.id.browseView);
				return picture != null && picture.findViewById(9999) == null;
			}
		});
		// findViewById returns the first match in view order, which is the share button of the
		// first row shown.
		list.findViewById(R.id.share).performClick();
		// The popup is the application's most recent PopupWindow, so any popup shown after the tap
		// would be returned instead.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static Activity openWeiboShare(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(WeiboShareActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WeiboShareActivity.class, next).setup().get();
	}

	/** The middle of the picture is the blue of the uploaded picture (the tag sits top left). */
	private static boolean isBlue(Bitmap bitmap) {
		int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Pure blue (0, 0, 255) passes. The 200 and 50 limits leave room for the small shifts JPEG
		// compression makes to colours.
		return Color.blue(middle) > 200 && Color.red(middle) < 50 && Color.green(middle) < 50;
	}
}
