/*
 * Robolectric tests that sign a user in on a running server, upload posts and other users'
 * reactions through that server, then open the home feed and act on one post's row. The tests tap
 * the emotion, comment and person buttons, the picture and its tags, and check counts, started
 * activities, toasts and media players. Each test calls signIn first, because uploads and the
 * activities read the uid and ApplicationData it sets. The row helpers find a post's row by its
 * adapter item id, so results hold wherever the list has scrolled.
 */
package com.ralnotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.browse.CommentActivity;
import com.ralnotia.tab.browse.LinkPreViewActivity;
import com.ralnotia.tab.browse.PersonInfoPreViewActivity;
import com.ralnotia.tab.browse.SearchActivity;
import com.ralnotia.tab.browse.WebViewActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.tab.view.BrowseView;
import com.ralnotia.utils.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What a row of the home feed does when its buttons, picture and tags are tapped. */
public class RowActionsTest extends AppTest {

	/**
	 * Server id of the signed-in user; null until signIn runs, and used as the owner of uploaded
	 * posts.
	 */
	private String uid;

	/** Signs in on the server and leaves ApplicationData as LoginActivity does. */
	private void signIn() throws Exception {
		// ApplicationData is set before any activity is built, so the feed and comment screens
		// created later see Ann as the current user, for example as the sender of a new comment.
		uid = serverLogin("ann-1", "Ann");
		ApplicationData.user_id = uid;
		ApplicationData.nick_name = "Ann";
	}

	private static MainActivity openFeed() {
		// setup() runs create, start and resume, so findViewById works on the result at once.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Another client's form post to the server (someone else reacting or commenting). */
	private String post(String action, String... fields) throws Exception {
		// Fields come as name, value pairs: post("a.action", "x", "1", "y", "2") sends x=1 and
		// y=2; an odd count throws at fields[i + 1].
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		HttpPost post = new HttpPost(baseUrl + action);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// A separate DefaultHttpClient, so the request acts as another client; the response body
		// is returned as text, for example the login JSON read at the Cy login.
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	private static String tag(int type, float x, float y, String text, String url) {
		// text and url go in verbatim, so they must hold no quote or backslash; floats print as
		// Float.toString gives them, e.g. tag(3, 0.5f, 0.5f, "a", "u") yields
		// {"type":3,"x":0.5,"y":0.5,"tagText":"a","tagUrl":"u","side":1}.
		return "{\"type\":" + type + ",\"x\":" + x + ",\"y\":" + y + ",\"tagText\":\"" + text
				+ "\",\"tagUrl\":\"" + url + "\",\"side\":1}";
	}

	private static ListView list(Activity activity) {
		// The feed and the search screen both use this id for their list.
		return (ListView) activity.findViewById(R.id.list_msg);
	}

	/** The ids of the posts the list shows, in order (header and footer left out). */
	private static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getCount(); i++) {
			// Positions whose id is not positive are skipped; these are the header and footer
			// rows.
			if (list.getItemIdAtPosition(i) > 0) {
				ids.add(list.getItemIdAtPosition(i));
			}
		}
		return ids;
	}

	/** The row of post imgId as laid out now, or null. */
	private static View rowNow(ListView list, int imgId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i of the list sits at adapter position firstVisible + i, so only rows laid out
			// now can match; a post scrolled off gives null.
			if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == imgId) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Scrolls post imgId's row to the top and waits until its picture has replaced the placeholder. */
	private static View row(Activity activity, final int imgId) throws Exception {
		final ListView list = list(activity);
		// The feed loads asynchronously, so the post may not be in the adapter yet.
		waitFor(() -> ids(list).contains((long) imgId));
		// The +1 steps over the header row that ids leaves out: with ids [7, 5, 3] and imgId 5,
		// index 1 becomes position 2.
		list.setSelection(1 + ids(list).indexOf((long) imgId));
		// rowNow is asked again on each check because rows are laid out anew and recycled while
		// the picture downloads.
		waitFor(() -> rowNow(list, imgId) != null && showsPicture(rowNow(list, imgId).findViewById(R.id.browseView)));
		// Looked up once more after the wait rather than kept from inside it.
		return rowNow(list, imgId);
	}

	/** The view's background is a downloaded 64-pixel picture (the placeholder is 32). */
	private static boolean showsPicture(View view) {
		Drawable d = view.getBackground();
		// A colour, a null or the 32-pixel placeholder all give false.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String counts(View row) {
		// Happy, surprised and angry counts joined, e.g. "2", "1", "0" read "210"; only
		// single-digit counts stay unambiguous.
		return text(row, R.id.tv_happy_emotion_count) + text(row, R.id.tv_surprised_emotion_count)
				+ text(row, R.id.tv_angry_emotion_count);
	}

	/** A tap in the middle of the picture's tag child i. */
	private static void tapTag(ViewGroup picture, int i) {
		tapCentre(picture, picture.getChildAt(i));
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Fails on a wrong target before building, instead of building cls from an intent meant
		// for another screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void smileSurpriseAndAngerShowTheServersCounts() throws Exception {
		signIn();
		final int img = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		MainActivity main = openFeed();
		final ListView list = list(main);
		assertEquals("000", counts(row(main, img)));
		// someone else smiles meanwhile: the row shows the server's count, not one more than before
		post("insertApprise.action", "userId", serverLogin("bob-2", "Bob"), "imgId", "" + img, "appriseType", "1");
		rowNow(list, img).findViewById(R.id.happy_emotion).performClick();
		// "200" is Bob's smile plus Ann's; counting up from the shown 0 alone would give "100".
		waitFor(() -> "200".equals(counts(rowNow(list, img))));
		rowNow(list, img).findViewById(R.id.surprised_emotion).performClick();
		waitFor(() -> "210".equals(counts(rowNow(list, img))));
		rowNow(list, img).findViewById(R.id.angry_emotion).performClick();
		waitFor(() -> "211".equals(counts(rowNow(list, img))));
	}

	@Test
	public void commentsShowPictureTagsAndListTakeANewOneAndHandTheCountBack() throws Exception {
		signIn();
		final int img = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		// Bob comments before the feed opens, so the row starts with a count of 1.
		post("insertCommentAction.action", "commentDetail", "nice", "userId", serverLogin("bob-2", "Bob"), "imgId", "" + img);
		MainActivity main = openFeed();
		final ListView feed = list(main);
		assertEquals("1", text(row(main, img), R.id.tv_comment_count));

		rowNow(feed, img).findViewById(R.id.comment).performClick();
		// The comment screen is started for result; its intent is needed later to hand the result
		// back.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		CommentActivity comments = start(CommentActivity.class, started.intent);
		final BrowseView picture = (BrowseView) comments.findViewById(R.id.commentBrowseView);
		final ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		// Waits for both the picture download and Bob's comment row.
		waitFor(() -> showsPicture(picture) && list.getChildCount() == 1);
		assertEquals("cat", text(picture, R.id.tag_text));
		assertEquals("Bob", text(list.getChildAt(0), R.id.tv_nickname));
		assertEquals("nice", text(list.getChildAt(0), R.id.tv_comment));

		View send = comments.findViewById(R.id.btn_comment);
		// With the box empty only the toast appears and nothing is sent.
		send.performClick();
		assertEquals("请输入评论!", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.et_comment)).setText("lovely");
		send.performClick();
		// Read straight after the click, before the server answers: the pending comment is first,
		// with the sending text in place of a time.
		View sending = list.getAdapter().getView(0, null, list);
		assertEquals("Ann 发送中... lovely", text(sending, R.id.tv_nickname) + " "
				+ text(sending, R.id.tv_comment_time) + " " + text(sending, R.id.tv_comment));
		// Two rows means the new comment joined Bob's; the time changes once the server has stored
		// it.
		waitFor(() -> list.getChildCount() == 2 && !text(list.getChildAt(0), R.id.tv_comment_time).equals("发送中..."));
		assertEquals("Ann lovely", text(list.getChildAt(0), R.id.tv_nickname) + " " + text(list.getChildAt(0), R.id.tv_comment));
		// Time reads as yyyy-MM-dd HH:mm.
		assertTrue(text(list.getChildAt(0), R.id.tv_comment_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("Bob", text(list.getChildAt(1), R.id.tv_nickname));

		comments.findViewById(R.id.btn_back).performClick();
		assertTrue(comments.isFinishing());
		// Robolectric does not deliver results itself, so the comment screen's result code and
		// intent are fed to the feed here; its count then goes from 1 to 2.
		shadowOf(main).receiveResult(started.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		waitFor(() -> "2".equals(text(rowNow(feed, img), R.id.tv_comment_count)));

		// A count for a post the feed no longer lists changes nothing.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("imgId", img + 1).putExtra("commentCount", 5));
		// img + 1 is not in the feed, so the row keeps 2.
		assertEquals("2", text(rowNow(feed, img), R.id.tv_comment_count));
	}

	@Test
	public void aCommentRowReusedForAUserWithoutAFaceShowsTheDefaultOne() throws Exception {
		signIn();
		int img = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		// An empty faceUrl makes a user with no face picture; the login reply is JSON with the new
		// user's "id".
		String faceless = new org.json.JSONObject(post("excuteLogin.action", "otherPlatformId", "cy-3",
				"nickName", "Cy", "platfromType", "1", "faceUrl", "")).getString("id");
		post("insertCommentAction.action", "commentDetail", "hi", "userId", faceless, "imgId", "" + img);
		// Ann comments after Cy, so Ann's comment is first in the list and Cy's second.
		post("insertCommentAction.action", "commentDetail", "nice", "userId", uid, "imgId", "" + img);
		MainActivity main = openFeed();
		row(main, img).findViewById(R.id.comment).performClick();
		CommentActivity comments = start(CommentActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		final ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		waitFor(() -> list.getChildCount() == 2 && showsPicture(list.getChildAt(0).findViewById(R.id.iv_face)));
		// Passing row 0, whose face is Ann's downloaded picture, as the convertView makes the
		// adapter reuse it for Cy, who must not keep Ann's face.
		View reused = list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals("Cy", text(reused, R.id.tv_nickname));
		assertFalse(showsPicture(reused.findViewById(R.id.iv_face)));
	}

	@Test
	public void commentListThatFailsToLoadToasts() throws Exception {
		signIn();
		int img = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		MainActivity main = openFeed();
		View row = row(main, img);
		// Stopped after the row has loaded, so only the comment list request fails.
		server.stop();
		row.findViewById(R.id.comment).performClick();
		start(CommentActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		waitForToast("获取评论数据失败,网络连接失败或服务器故障");
	}

	@Test
	public void pictureTapTogglesPersonIconWhichPreviewsTheAuthor() throws Exception {
		signIn(); // the author's face is post 1's picture (serverLogin's faceUrl)
		int known = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		// Owner "999" is no signed-in user, so its author can't be resolved.
		int unknown = upload("999", "[" + textTag("dog", 0.5f, 0.25f) + "]", jpeg());
		MainActivity main = openFeed();
		View row = row(main, known);
		ImageView icon = (ImageView) row.findViewById(R.id.iv_person_info);
		BrowseView picture = (BrowseView) row.findViewById(R.id.browseView);
		// Near the bottom-left corner, clear of the tag at (0.5, 0.25); the first tap hides the
		// icon and the second shows it again.
		tap(picture, 5, picture.getHeight() - 5);
		assertEquals(View.GONE, icon.getVisibility());
		tap(picture, 5, picture.getHeight() - 5);
		assertEquals(View.VISIBLE, icon.getVisibility());

		icon.performClick();
		PersonInfoPreViewActivity author = start(PersonInfoPreViewActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Ann", text(author.getWindow().getDecorView(), R.id.tv_person_name));
		final ImageView face = (ImageView) author.findViewById(R.id.iv_person_face);
		// The author's face counts as loaded once it is the 64-pixel picture.
		waitFor(() -> face.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 64);

		row(main, unknown).findViewById(R.id.iv_person_info).performClick();
		author = start(PersonInfoPreViewActivity.class, shadowOf(main).getNextStartedActivity());
		// The author of an unresolved owner gets the fallback name.
		assertEquals("Sorry 未解析到主人昵称！", text(author.getWindow().getDecorView(), R.id.tv_person_name));
	}

	@Test
	public void tapOnTheLoadingSpinnerTogglesTheTags() throws Exception {
		signIn(); // a picture the app cannot decode: the spinner stays
		// The picture never decodes, so the row only appears; showsPicture would never become
		// true, so row() is not used.
		final int img = upload(uid, "[" + textTag("cat", 0.25f, 0.25f) + "]", "not a picture".getBytes("UTF-8"));
		MainActivity main = openFeed();
		final ListView list = list(main);
		waitFor(() -> rowNow(list, img) != null);
		BrowseView picture = (BrowseView) rowNow(list, img).findViewById(R.id.browseView);
		assertTrue(picture.findViewById(9999).isShown());
		// The centre misses the tag placed at (0.25, 0.25), so this counts as a picture tap.
		tap(picture, picture.getWidth() / 2f, picture.getHeight() / 2f);
		assertEquals(View.INVISIBLE, picture.getChildAt(0).getVisibility());
	}

	@Test
	public void textTagSearchesItsTextWithRefreshMoreAndBack() throws Exception {
		signIn();
		// The dog post must never appear among the search results.
		upload(uid, "[" + textTag("dog", 0.5f, 0.25f) + "]", jpeg());
		List<Long> cats = new ArrayList<Long>();
		for (int i = 0; i < 6; i++) {
			// Adding at the front keeps cats newest first, the list's order.
			cats.add(0, (long) upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg()));
		}
		MainActivity main = openFeed();
		BrowseView picture = (BrowseView) row(main, cats.get(0).intValue()).findViewById(R.id.browseView);
		tapTag(picture, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("cat", intent.getStringExtra("keyWords"));
		SearchActivity search = start(SearchActivity.class, intent);
		final ListView list = list(search);
		// The first page holds the five newest matches.
		waitFor(() -> ids(list).equals(cats.subList(0, 5)));

		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// A drag at the end of the list loads the next page, bringing in the sixth and oldest cat.
		drag(list, 100, 300, 100);
		waitFor(() -> ids(list).equals(cats));

		// "black cat" contains "cat", so the search finds it as the newest match.
		cats.add(0, (long) upload(uid, "[" + textTag("black cat", 0.5f, 0.25f) + "]", jpeg()));
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		// A pull at the top refreshes to the first page only: the five newest of the seven.
		drag(list, 100, 10, 400);
		waitFor(() -> ids(list).equals(cats.subList(0, 5)));

		search.findViewById(R.id.btn_back).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void pressOnATagThatTheListTakesOverSelectsNoTag() throws Exception {
		signIn();
		int img = upload(uid, "[" + textTag("cat", 0.5f, 0.25f) + "]", jpeg());
		MainActivity main = openFeed();
		BrowseView picture = (BrowseView) row(main, img).findViewById(R.id.browseView);
		View tag = picture.getChildAt(0);
		float x = (tag.getLeft() + tag.getRight()) / 2f, y = (tag.getTop() + tag.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		// Press lands on the tag's centre.
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// the list starts scrolling: it cancels the picture's gesture
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_CANCEL, x, y + 30, 0));
		// Away from the tag: if the cancelled press had left the tag selected, this tap would
		// start its search.
		tap(picture, 5, picture.getHeight() - 5);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void linkTagPreviewsTheLinkAndOpensItsAddress() throws Exception {
		signIn();
		String url = "http://localhost/tab/page.html";
		// Type 3 makes a link tag pointing at url.
		int img = upload(uid, "[" + tag(3, 0.5f, 0.5f, "空", url) + "]", jpeg());
		MainActivity main = openFeed();
		tapTag((BrowseView) row(main, img).findViewById(R.id.browseView), 0);
		LinkPreViewActivity preview = start(LinkPreViewActivity.class, shadowOf(main).getNextStartedActivity());
		// With no details parsed, the preview shows its fallback text.
		assertEquals("主人，呜呜\r\n暂时未解析到链接预览详情", text(preview.getWindow().getDecorView(), R.id.tv_link_detail));

		// The tap both finishes the preview and starts the web screen.
		preview.findViewById(R.id.tv_link_detail).performClick();
		assertTrue(preview.isFinishing());
		WebViewActivity web = start(WebViewActivity.class, shadowOf(preview).getNextStartedActivity());
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void voiceTagDownloadsOnceAndPlaysAndAnEmptyFileToasts() throws Exception {
		signIn();
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
		String voiceTag = "[{\"type\":2,\"x\":0.5,\"y\":0.5}]";
		int img = upload(uid, voiceTag, jpeg(), voice);
		// A second post whose voice file has zero bytes.
		int empty = upload(uid, voiceTag, jpeg(), new byte[0]);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer the app creates, in order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MainActivity main = openFeed();

		BrowseView picture = (BrowseView) row(main, img).findViewById(R.id.browseView);
		// The tag's voiceUrl view holds the file name used under Common.downPath.
		String name = text(picture.getChildAt(0), R.id.voiceUrl);
		File file = new File(Common.downPath, name);
		// Registering the path lets ShadowMediaPlayer accept it: 1000 ms long, no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
		tapTag(picture, 0);
		// The first tap downloads the file, then plays it in a new player.
		waitFor(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
		assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
		View icon = picture.getChildAt(0).findViewById(R.id.voice);
		assertTrue(((AnimationDrawable) icon.getBackground()).isRunning());

		// the kept file plays at once, with no download in between
		tapTag(picture, 0);
		// No wait here: the kept file plays within the tap.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(1)).getDataSource());

		picture = (BrowseView) row(main, empty).findViewById(R.id.browseView);
		name = text(picture.getChildAt(0), R.id.voiceUrl);
		tapTag(picture, 0);
		// The empty download is reported, removed, and no player is created.
		waitForToast("声音播放错误：文件为空");
		assertFalse(new File(Common.downPath, name).exists());
		assertEquals(2, players.size());
	}

	@Test
	public void voiceTagWithTheServerDownToastsAndKeepsNoFile() throws Exception {
		signIn();
		int img = upload(uid, "[{\"type\":2,\"x\":0.5,\"y\":0.5}]", jpeg(), "#!AMR\n voice".getBytes("UTF-8"));
		MainActivity main = openFeed();
		BrowseView picture = (BrowseView) row(main, img).findViewById(R.id.browseView);
		String name = text(picture.getChildAt(0), R.id.voiceUrl);
		// Removing any earlier copy forces the tap to download.
		new File(Common.downPath, name).delete(); // not fetched before
		server.stop();
		tapTag(picture, 0);
		waitForToast("声音播放出错：下载出错");
		// A failed download leaves no file behind.
		assertFalse(new File(Common.downPath, name).exists());
	}
}
