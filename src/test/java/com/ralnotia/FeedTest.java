/*
 * Checks the home feed, the side menu and the menu search of MainActivity against the server
 * AppTest starts, whose posts, appraisals and comments the tests create directly over HTTP. open()
 * signs in and builds the activity. The list helpers drive CustomListView with drags, where
 * pullDown refreshes and scrollToEnd loads the next page, and read the listed posts back as imgId
 * lists. For the failure cases, answerWith() sets a fixed body, and open() then swaps the
 * StubServer for a small HttpServer on the same port that answers every request with that body and
 * counts the requests.
 */
package com.ralnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.browse.BrowseFragment;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.tab.view.BrowseView;
import com.ralnotia.tab.view.CustomListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home feed, the side menu and the menu search, from MainActivity. */
public class FeedTest extends AppTest {

	private String user;
	private MainActivity main;
	private ActivityController<MainActivity> controller;
	/**
	 * Null unless the test called answerWith before open().
	 */
	private HttpServer tiny;
	/**
	 * Written by the test thread and read on the HttpServer's handler thread, hence volatile.
	 */
	private volatile String tinyAnswer;
	/**
	 * Counts requests served by tiny only; the sign-in in open() reaches the StubServer before
	 * tiny starts, so it is not counted.
	 */
	private final AtomicInteger tinyHits = new AtomicInteger();

	@After
	public void stopTiny() {
		// Runs alongside AppTest's stopServer, which has nothing left to stop once startTiny has
		// stopped the StubServer.
		if (tiny != null) {
			tiny.stop(0);
		}
	}

	@Test
	public void homeFeedShowsPostsNewestFirstWithPictureTagsAndCountsRefreshesAndPages() throws Exception {
		open();
		// The server has no posts yet, so the first load ends with the no-data toast and an empty
		// list.
		waitForToast("没有数据可供浏览了。");
		assertEquals("首页", text(main, R.id.tv_titletext));
		assertEquals(0, items());

		// Expects imgIds 1 to 6 in upload order, and only the sixth picture red, so a red pixel
		// identifies post 6's picture.
		for (int i = 1; i <= 6; i++) {
			upload(user, "[" + textTag("t" + i, 0.5f, 0.25f) + "]", jpeg(64, 64, i == 6 ? Color.RED : Color.BLUE));
		}
		// Gives post 6 one appraisal of type 1, two of type 2 and three of type 3, so the counts
		// read 1 2 3.
		for (int type = 1; type <= 3; type++) {
			for (int n = 0; n < type; n++) {
				post("insertApprise.action?userId=" + user + "&imgId=6&appriseType=" + type);
			}
		}
		post("insertCommentAction.action?userId=" + user + "&imgId=6&commentDetail=hi");

		pullDown();
		// Five rows show after the refresh because one page holds five posts; the sixth comes only
		// with the next page.
		waitForItems(5);
		assertEquals("[6, 5, 4, 3, 2]", ids());
		// getChildAt counts visible rows, so adapter position 1, the first post after the header,
		// is shifted by the first visible position.
		View row = list().getChildAt(1 - list().getFirstVisiblePosition());
		final BrowseView picture = (BrowseView) row.findViewById(R.id.browseView);
		// The picture loads in the background and only becomes a BitmapDrawable once it has
		// arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getBackground() instanceof BitmapDrawable;
			}
		});
		// (32, 32) is the centre of the 64 x 64 upload, and the picture is expected to show it at
		// that pixel.
		int pixel = ((BitmapDrawable) picture.getBackground()).getBitmap().getPixel(32, 32);
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
		View tag = picture.getChildAt(0);
		assertEquals("t6", text(tag, R.id.tag_text));
		// The tag's dot sits at its left edge and is centred on the tag's x: on a 300-px-wide
		// picture, left plus half the dot's width must be 150 within 1.5 px.
		assertEquals(0.5f * picture.getWidth(), tag.getLeft() + tag.findViewById(R.id.tag_dot).getWidth() / 2f, 1.5f);
		// Vertically the whole tag is centred on y: on a 300-px-high picture, top plus half the
		// height must be 75.
		assertEquals(0.25f * picture.getHeight(), tag.getTop() + tag.getHeight() / 2f, 1.5f);
		assertEquals("1 2 3 1", text(row, R.id.tv_happy_emotion_count) + " " + text(row, R.id.tv_surprised_emotion_count)
				+ " " + text(row, R.id.tv_angry_emotion_count) + " " + text(row, R.id.tv_comment_count));

		// Scrolling to the footer asks for the next page, which adds the single remaining post.
		scrollToEnd();
		waitForItems(6);
		assertEquals("[6, 5, 4, 3, 2, 1]", ids());

		upload(user, "[" + textTag("t7", 0.5f, 0.5f) + "]", jpeg());
		pullDown();
		// A refresh goes back to the first page of five, newest first, so post 7 leads and posts 2
		// and 1 drop off.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "[7, 6, 5, 4, 3]".equals(ids());
			}
		});
	}

	@Test
	public void sideMenuTogglesShowsNicknameAndOpensMyPostsHomeAndIJoined() throws Exception {
		// A second account, so the posts it makes are expected in the home feed but not under My
		// posts.
		String other = serverLogin("w2", "Other");
		open();
		for (int i = 1; i <= 8; i++) {
			// Posts 4 and 8 belong to the other user; the rest belong to the signed-in user.
			upload(i == 4 || i == 8 ? other : user, "[" + textTag("p" + i, 0.3f, 0.3f) + "]", jpeg());
		}
		final View nick = main.findViewById(R.id.nick_name);
		// The menu starts closed; each click on the menu button toggles it.
		assertFalse(nick.isShown());
		main.findViewById(R.id.btn_menu_guid).performClick();
		assertTrue(nick.isShown());
		assertEquals("Nick", ((TextView) nick).getText().toString());
		main.findViewById(R.id.btn_menu_guid).performClick();
		assertFalse(nick.isShown());

		menuItem(R.id.layout_my_browse);
		waitForTitle("我发表的");
		waitForItems(5);
		// Only the signed-in user's posts appear, five per page, skipping 4 and 8.
		assertEquals("[7, 6, 5, 3, 2]", ids());
		scrollToEnd();
		waitForItems(6);
		assertEquals("[7, 6, 5, 3, 2, 1]", ids());

		menuItem(R.id.layout_my_home);
		waitForTitle("首页");
		waitForItems(5);
		// Home lists everyone's posts again, so 8 and 4 return.
		assertEquals("[8, 7, 6, 5, 4]", ids());

		menuItem(R.id.layout_i_join);
		// The I-joined item is expected to clear the title and show no posts while the activity
		// keeps running.
		waitForTitle("");
		assertEquals(0, items());
		assertFalse(main.isFinishing());

		// Turned, the screen is made again with its menu, which still opens My posts.
		main = controller.recreate().get();
		menuItem(R.id.layout_my_browse);
		waitForTitle("我发表的");
		waitForItems(5);
	}

	@Test
	public void menuSearchListsPostsWhoseTagsHoldTheWordAndKeepsItOnRefreshAndMore() throws Exception {
		open();
		for (int i = 1; i <= 8; i++) {
			// Posts 1 to 6 have tags containing "sun" as part of "sunset"; posts 7 and 8 have
			// none.
			upload(user, "[" + textTag(i <= 6 ? "red sunset " + i : "city", 0.5f, 0.5f) + "]", jpeg());
		}
		main.findViewById(R.id.btn_menu_guid).performClick();
		EditText search = (EditText) main.findViewById(R.id.et_search);
		search.setText("sun");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForTitle("搜索结果");
		// Running the search is expected to close the menu, which hides the search field.
		assertFalse(search.isShown());
		waitForItems(5);
		assertEquals("[6, 5, 4, 3, 2]", ids());
		scrollToEnd();
		waitForItems(6);
		assertEquals("[6, 5, 4, 3, 2, 1]", ids());
		// The refresh keeps the search: it shows the first five matches again, not the home feed.
		pullDown();
		waitForItems(5);
		assertEquals("[6, 5, 4, 3, 2]", ids());
	}

	@Test
	public void loadMoreOnAnEmptyListToastsAndSendsNothing() throws Exception {
		// The body is set before open() so that the activity's very first load already reaches
		// tiny.
		answerWith("{\"flag\":\"none\"}");
		open();
		waitForToast("没有数据可供浏览了。");
		// A drag upward on the empty list asks for more posts.
		drag(list(), 100, 300, 50);
		waitForToast("没有更多数据了");
		// Waits 300 ms of real time and runs the main looper so any request made by the drag would
		// have arrived before the count is read.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// One hit: the first load; the load-more toast came without a request.
		assertEquals(1, tinyHits.get());
	}

	@Test
	public void anAnswerFlaggedOtherwiseOrBlankToastsNetworkFailure() throws Exception {
		answerWith("{\"flag\":\"false\"}");
		open();
		// An answer whose flag is neither a success nor "none" is expected to toast as a network
		// failure.
		waitForToast("网络连接失败！");
		ShadowToast.reset();
		// An empty body: startTiny then sends no content at all.
		answerWith("");
		pullDown();
		waitForToast("网络连接失败！");
		assertEquals(2, tinyHits.get());
		assertEquals(0, items());
		// The failed loads' threads end rather than wait on themselves.
		waitForNoThreadIn(BrowseFragment.class.getName());

		// A search answered with text that is not JSON toasts too.
		ShadowToast.reset();
		// A body that is not JSON, for the search path.
		answerWith("<html>");
		main.findViewById(R.id.btn_menu_guid).performClick();
		EditText search = (EditText) main.findViewById(R.id.et_search);
		search.setText("sun");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForToast("网络连接失败！");
	}

	/** Signs in as LoginActivity leaves the user, and opens MainActivity. */
	private void open() throws Exception {
		// Signs in on the StubServer before startTiny stops it.
		user = serverLogin("w1", "Nick");
		ApplicationData.user_id = user;
		ApplicationData.nick_name = "Nick";
		if (tinyAnswer != null) {
			startTiny();
		}
		// setup() takes the activity through create, start and resume, so its first load begins
		// here.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/** Once open() has signed in, requests get this body from a server in place of the stand-in. */
	private void answerWith(String body) {
		tinyAnswer = body;
	}

	/** In place of the stand-in: a server on BASE_URL's port giving every request tinyAnswer. */
	private void startTiny() throws Exception {
		// The StubServer is stopped first to free BASE_URL's port for tiny; backlog 5.
		server.stop();
		tiny = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), android.net.Uri.parse(baseUrl).getPort()), 5);
		tiny.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				tinyHits.incrementAndGet();
				byte[] bytes = tinyAnswer.getBytes("UTF-8");
				// For HttpServer, a length of -1 means no body; 0 would mean a chunked body of any
				// length, so an empty answer uses -1.
				ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		tiny.start();
	}

	private void menuItem(int id) {
		// Opens the menu first, since the items are only shown while it is open.
		main.findViewById(R.id.btn_menu_guid).performClick();
		View item = main.findViewById(id);
		assertTrue(item.isShown());
		item.performClick();
	}

	private CustomListView list() {
		return (CustomListView) main.findViewById(R.id.list_msg);
	}

	private int items() {
		CustomListView list = list();
		// Leaves only the posts: the pull-down header and the footer are list items too.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The imgIds of the listed posts, top to bottom. */
	private String ids() {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < items(); i++) {
			// Position i + 1 skips the one header row before the posts.
			s.append(i == 0 ? "" : ", ").append(((DataItem) list().getItemAtPosition(i + 1)).getImgId());
		}
		return s.append("]").toString();
	}

	private void waitForItems(final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return items() == n;
			}
		});
	}

	private void waitForTitle(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Also waits for the list view to be found, so the helpers that follow can use
				// list().
				return list() != null && title.equals(text(main, R.id.tv_titletext));
			}
		});
	}

	/** Drags down until the list is at its top, then pulls down past the header. */
	private void pullDown() {
		// Up to 20 downward drags, idling each time so the list settles, until the first row is
		// visible.
		for (int i = 0; i < 20 && list().getFirstVisiblePosition() > 0; i++) {
			drag(list(), 100, 50, 400);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Starting at y 10, near the top, this drag pulls the header out far enough to refresh.
		drag(list(), 100, 10, 400);
	}

	/** Drags up until the footer is in view. */
	private void scrollToEnd() {
		// getCount() - 1 is the footer's position; up to 20 upward drags until it is visible.
		for (int i = 0; i < 20 && list().getLastVisiblePosition() < list().getCount() - 1; i++) {
			drag(list(), 100, 400, 50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Object parent, int id) {
		// Takes either a View or the MainActivity; anything else fails the cast.
		View v = parent instanceof View ? ((View) parent).findViewById(id) : ((MainActivity) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private void post(String action) throws Exception {
		// Consuming the body releases the connection; the answer itself is not checked.
		new DefaultHttpClient().execute(new HttpPost(baseUrl + action)).getEntity().consumeContent();
	}
}
