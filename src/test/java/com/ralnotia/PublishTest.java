/*
 * Drives publishing a tagged picture under Robolectric: the feed's add dialog, the gallery or
 * camera into ImageEditActivity, crop and rotation, the editor, tagging in AddTagActivity and the
 * upload, then the camera screen on its own. Two shadows act as the device: CameraDevice hands its
 * static picture to the JPEG callback and records which instance started a preview, and Microphone
 * writes its static sound into the recorder's output file. Activities are built one at a time:
 * started() reads the intent the previous one started for a result, and returned() hands the
 * finished one's result back, as the system would.
 */
package com.ralnotia;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.aviary.android.feather.FeatherActivity;
import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.entity.DataItem;
import com.ralnotia.tab.entity.Tag;
import com.ralnotia.tab.image.AddTagActivity;
import com.ralnotia.tab.image.CameraActivity;
import com.ralnotia.tab.image.ImageEditActivity;
import com.ralnotia.tab.login.MainActivity;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.tab.view.AddTagView;
import com.ralnotia.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Publishing a tagged picture from the feed, and the camera screen. */
@Config(shadows = { PublishTest.CameraDevice.class, PublishTest.Microphone.class })
public class PublishTest extends AppTest {

	/** The device's camera: the shutter hands over {@code picture}, as a JPEG camera does. */
	@Implements(Camera.class)
	public static class CameraDevice extends ShadowCamera {
		/**
		 * Set by each test before the shutter is pressed; the JPEG callback gets these bytes as
		 * they are.
		 */
		static byte[] picture;
		/**
		 * The last instance that started a preview, so a test reaches the camera the screen opened
		 * most recently, before and after a switch.
		 */
		static CameraDevice previewing;
		/**
		 * The Camera this shadow belongs to; it is handed to the picture callback and used to read
		 * the parameters the screen set.
		 */
		@RealObject Camera real;

		@Implementation
		protected void startPreview() {
			// super keeps ShadowCamera's preview state, which isPreviewing() and takePicture below
			// depend on.
			super.startPreview();
			previewing = this;
		}

		/** A flash mode the camera does not list is refused, as a device refuses it. */
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			List<String> modes = parameters.getSupportedFlashModes();
			// A null flash mode passes; any other mode must be listed, so after
			// setSupportedFlashModes() with no modes, every flash setting throws.
			if (parameters.getFlashMode() != null && (modes == null || !modes.contains(parameters.getFlashMode()))) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		/** As on a device, a picture needs a running preview and stops it. */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A second shutter press right after a picture finds the preview stopped and throws,
			// as a device does.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			// The preview stops before the callback runs, so the screen gets the picture with no
			// preview running.
			stopPreview();
			// Only the JPEG callback is called; the shutter and raw callbacks are never used.
			jpeg.onPictureTaken(picture, real);
		}
	}

	/** The device's microphone: once recording starts, what it hears is in the output file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static byte[] sound;

		@Implementation
		protected void start() {
			super.start();
			// The file at the recorder's output path holds the sound as soon as recording starts,
			// so the tag made on release has content to upload.
			write(getOutputPath(), sound);
		}
	}

	@Test
	public void publishFromTheFeedThroughPickerEditorAndTags() throws Exception {
		String nick = "Ann";
		ApplicationData.user_id = serverLogin("w1", nick);
		ApplicationData.nick_name = nick;
		// Kept so that the refreshed feed's first post can be told apart from this one.
		int older = upload(ApplicationData.user_id, "[" + textTag("old", 0.5f, 0.5f) + "]", jpeg());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feed = (ListView) main.findViewById(R.id.list_msg);
		// Waits for the first load, so the refresh after sending is the one that brings the new
		// post.
		waitFor(() -> first(feed) != null);

		// "+": the source dialog. Gallery: the picked picture opens the edit screen, whose cancel
		// goes back to the gallery.
		main.findViewById(R.id.btn_browse_info).performClick();
		Dialog sources = ShadowDialog.getLatestDialog();
		// The dialog stays showing through the gallery and camera rounds, whose buttons are
		// clicked on it again.
		assertTrue(sources.isShowing());
		// 160 x 80 with red on the left half, so a crop and a turn can be told apart by where the
		// red lands.
		String wide = write(Common.filePath + "/wide.jpg", halves());
		sources.findViewById(R.id.rl_lib).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// picked() registers the media provider that answers the activity's lookup of the Uri with
		// wide's path.
		shadowOf(main).receiveResult(pick, RESULT_OK, picked(wide));
		Intent editing = started(main, ImageEditActivity.class);
		assertEquals(wide, editing.getStringExtra("path"));
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editing).setup().get();
		edit.findViewById(R.id.ll_cancel).performClick();
		// The cancel finishes the edit screen; returning its result is expected to make main open
		// the gallery again.
		returned(main, editing, edit);
		pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Cancelling the reopened gallery leaves nothing pending before the camera rounds.
		shadowOf(main).receiveResult(pick, RESULT_CANCELED, null);

		// Camera: its picture opens the edit screen; its back key goes back to the camera.
		for (int shot = 0; shot < 2; shot++) {
			// Round 0 backs out of the edit screen and round 1 keeps it, so edit after the loop is
			// the second edit screen.
			sources.findViewById(R.id.rl_camera).performClick();
			Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// Writes the picture where the capture intent asked, as a camera app would.
			write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), halves());
			shadowOf(main).receiveResult(camera, RESULT_OK, null);
			editing = started(main, ImageEditActivity.class);
			// The edit screen gets Common.picFromCamera, so that is the file the capture intent's
			// output Uri is expected to name.
			assertEquals(Common.picFromCamera, editing.getStringExtra("path"));
			edit = Robolectric.buildActivity(ImageEditActivity.class, editing).setup().get();
			if (shot == 0) {
				// Back finishes the edit screen; its result is expected to make main start the
				// camera again.
				edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				returned(main, editing, edit);
				camera = shadowOf(main).getNextStartedActivityForResult().intent;
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
				shadowOf(main).receiveResult(camera, RESULT_CANCELED, null);
			}
		}

		// Rotate, confirm: the square crop, turned (red on top), in Cache.jpg; the editor, then
		// the tag screen on Tab.jpg.
		edit.findViewById(R.id.ll_rotation).performClick();
		// Confirm is expected to write the rotated square crop to Common.picToHandle.
		edit.findViewById(R.id.ll_confirm).performClick();
		Bitmap crop = BitmapFactory.decodeFile(Common.picToHandle);
		assertEquals(crop.getWidth(), crop.getHeight());
		int quarter = crop.getWidth() / 4;
		// The quarter points sample the top and bottom halves at the left: for an 80-px square,
		// (20, 20) must be red and (20, 60) not, so the red half of the source ends on top.
		assertTrue(isRed(crop.getPixel(quarter, quarter)) && !isRed(crop.getPixel(quarter, 3 * quarter)));
		Intent editor = started(edit, FeatherActivity.class);
		// The editor is built and its finished result handed back; only then does the edit screen
		// start the tag screen.
		returned(edit, editor, Robolectric.buildActivity(FeatherActivity.class, editor).setup().get());
		Intent tagging = started(edit, AddTagActivity.class);
		AddTagActivity tags = Robolectric.buildActivity(AddTagActivity.class, tagging).setup().get();
		AddTagView picture = (AddTagView) tags.findViewById(R.id.iv_add_tag);
		Bitmap shown = ((BitmapDrawable) picture.getBackground()).getBitmap();
		assertEquals(crop.getWidth(), shown.getWidth());
		// The tag screen shows the same crop: the same width, red on top.
		assertTrue(isRed(shown.getPixel(quarter, quarter)) && !isRed(shown.getPixel(quarter, 3 * quarter)));

		tags.findViewById(R.id.btn_next).performClick();
		// Sending with no tags is refused with a toast.
		assertEquals("至少添加一个标签！", ShadowToast.getTextOfLatestToast());

		// Five text tags, the first cut at 33 characters.
		EditText input = (EditText) tags.findViewById(R.id.et_tag);
		// Tap points in view pixels: five text tags, a link tag, a voice tag; (230, 240) is tried
		// later as an eighth.
		int[][] at = { { 20, 20 }, { 20, 90 }, { 20, 140 }, { 20, 190 }, { 20, 240 }, { 230, 40 }, { 230, 140 } };
		for (int i = 0; i < 5; i++) {
			tap(picture, at[i][0], at[i][1]);
			// Each tap shows the dot where the next tag will go.
			assertEquals(View.VISIBLE, picture.getDotView().getVisibility());
			// The first text has 36 characters; only 33 are kept, and a toast says so.
			input.setText(i == 0 ? "abcdefghijklmnopqrstuvwxyz0123456789" : "t" + i);
			tags.findViewById(R.id.btn_add_tag_text).performClick();
		}
		// showedToast checks every toast shown, since later toasts replace the latest one.
		assertTrue(ShadowToast.showedToast("您最多能输入33个字"));
		// A link tag.
		tap(picture, at[5][0], at[5][1]);
		// Add-more shows the type buttons, from which the link type is chosen.
		tags.findViewById(R.id.btn_add_more).performClick();
		tags.findViewById(R.id.btn_tag_type_link).performClick();
		input.setText("example.com");
		tags.findViewById(R.id.btn_add_tag_text).performClick();
		// A voice tag: hold the record button, speak, release.
		tap(picture, at[6][0], at[6][1]);
		tags.findViewById(R.id.btn_add_tag_voice).performClick();
		View record = tags.findViewById(R.id.btn_recorder);
		// Set before the press, since Microphone writes it when the recorder starts.
		Microphone.sound = "#!AMR\n voice".getBytes("UTF-8");
		// Down starts recording; the up, 900 ms later in event time, ends it and adds the voice
		// tag.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 10, 10, 0));
		// Five text tags, one link tag and one voice tag.
		assertEquals(7, picture.getTagCount());
		// An eighth is refused.
		tap(picture, 230, 240);
		assertEquals("您最多只能添加7个标签！", ShadowToast.getTextOfLatestToast());
		// The refused tap also hides the dot.
		assertEquals(View.GONE, picture.getDotView().getVisibility());

		// Send: the tag screen and the edit screen close, the feed refreshes with the new post first.
		tags.findViewById(R.id.btn_next).performClick();
		// The upload runs in the background; waitFor runs the main looper until the tag screen
		// finishes.
		waitFor(() -> tags.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The results pass back in turn: the tag screen's to the edit screen, then the edit
		// screen's to main.
		returned(edit, tagging, tags);
		returned(main, editing, edit);
		assertFalse(sources.isShowing());
		// The feed refreshes by itself; a first post other than the older one is the new post.
		waitFor(() -> first(feed).getImgId() != older);
		DataItem post = first(feed);
		assertEquals(nick, post.getUserName());
		List<Tag> sent = post.getTagList();
		assertEquals(7, sent.size());
		for (int i = 0; i < 7; i++) {
			// Positions are sent as fractions of the view: for a 320-px view, x 20 gives 0.0625.
			assertEquals(at[i][0] / picture.getViewWidth(), sent.get(i).getX(), 0.001);
			assertEquals(at[i][1] / picture.getViewHeight(), sent.get(i).getY(), 0.001);
			// i below 5 gives 1 (text), i = 5 gives 3 (link), i = 6 gives 2 (voice).
			assertEquals(i < 5 ? 1 : 8 - i, sent.get(i).getType()); // text, link (3), voice (2)
		}
		// The 33 kept characters, split into three lines of 11 as StrUtil.addLineToStr splits
		// them.
		assertEquals("abcdefghijk\nlmnopqrstuv\nwxyz0123456", sent.get(0).getTagText());
		assertEquals("http://example.com", sent.get(5).getPath());
		// The server serves the uploaded voice file under voice/ plus the tag's path; its bytes
		// must match what the microphone recorded.
		try (InputStream in = new URL(baseUrl + "voice/" + sent.get(6).getPath()).openStream()) {
			assertArrayEquals(Microphone.sound, in.readAllBytes());
		}
	}

	@Test
	public void editScreenWithAnUnreadablePictureToastsAndCloses() throws Exception {
		// Bytes that no image decoder reads, so loading the picture fails.
		String broken = write(Common.filePath + "/broken.jpg", "not a picture".getBytes("UTF-8"));
		Intent editing = new Intent(app(), ImageEditActivity.class).putExtra("path", broken);
		ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editing).setup().get();
		assertEquals("获取图片错误", ShadowToast.getTextOfLatestToast());
		// The edit screen closes itself after the toast.
		assertTrue(edit.isFinishing());
	}

	@Test
	public void sendingWithTheServerDownToastsAndHidesTheProgressBar() throws Exception {
		ApplicationData.user_id = serverLogin("w1", "Ann");
		// AddTagActivity built with no intent shows Common.picToAddTag, so the picture is written
		// there first.
		write(Common.picToAddTag, jpeg());
		AddTagActivity tags = Robolectric.buildActivity(AddTagActivity.class).setup().get();
		tap(tags.findViewById(R.id.iv_add_tag), 30, 30);
		((EditText) tags.findViewById(R.id.et_tag)).setText("sea");
		tags.findViewById(R.id.btn_add_tag_text).performClick();
		// Stopped after the sign-in, so only the upload fails.
		server.stop();
		tags.findViewById(R.id.btn_next).performClick();
		// The progress bar shows as soon as send is pressed, before the upload has an answer.
		assertEquals(View.VISIBLE, tags.findViewById(R.id.progressBar).getVisibility());
		waitForToast("发送失败，请稍后重试");
		assertEquals(View.GONE, tags.findViewById(R.id.progressBar).getVisibility());
		// The tag screen stays open after the failure.
		assertFalse(tags.isFinishing());
		// The failed upload's thread ends rather than wait on itself.
		waitForNoThreadIn(HttpService.class.getName());
	}

	@Test
	public void aGalleryAnswerWithoutAPathIsClosedAndLeavesTheFeedRunning() throws Exception {
		ApplicationData.user_id = serverLogin("w1", "Ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_browse_info).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_lib).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// picked(null) answers with no DATA column, so no path can be read from the gallery's
		// answer.
		shadowOf(main).receiveResult(pick, RESULT_OK, picked(null));
		// The cursor the provider returned is expected to be closed even though no path came from
		// it.
		assertTrue(gallery.isClosed());
		assertFalse(main.isFinishing());
	}

	@Test
	public void tagTapsWhileAVoiceTagPlaysAndALongPressCancelled() throws Exception {
		write(Common.picToAddTag, jpeg());
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer made from here on is collected, so the test can reach the one for each
		// playback.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every source reports 1000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		AddTagActivity tags = Robolectric.buildActivity(AddTagActivity.class).setup().get();
		AddTagView picture = (AddTagView) tags.findViewById(R.id.iv_add_tag);
		for (int i = 0; i < 2; i++) {
			// Two text tags at y 30 and y 90, clear of each other.
			tap(picture, 30, 30 + 60 * i);
			((EditText) tags.findViewById(R.id.et_tag)).setText("t" + i);
			tags.findViewById(R.id.btn_add_tag_text).performClick();
		}
		// Tags are the last children in the order they were added: the first text tag is second
		// from the end.
		View first = last(picture, 1), second = last(picture, 0);
		// 60% across and halfway down, clear of both text tags: the voice tag's place.
		tap(picture, picture.getWidth() * 0.6f, picture.getHeight() * 0.5f);
		tags.findViewById(R.id.btn_add_tag_voice).performClick();
		View record = tags.findViewById(R.id.btn_recorder);
		Microphone.sound = "#!AMR\n voice".getBytes("UTF-8");
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 10, 10, 0));
		View voice = last(picture, 0);

		// A voice tag plays; a text tag turns; the voice tag again: the first player is let go.
		tapCentre(picture, voice);
		// The newest player is the one the voice tag's tap made.
		MediaPlayer playing = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());
		tapCentre(picture, first);
		// A second tap on the voice tag is expected to let the first player go: its state becomes
		// END.
		tapCentre(picture, voice);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		// The other text tag turns (the voice tag moves up a place), then the voice ends.
		tapCentre(picture, second);
		// The newest player reports completion, after which the voice tag's icon is expected to
		// stop animating.
		shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
		assertFalse(voice.findViewById(R.id.voice).getBackground() instanceof AnimationDrawable);

		// A long press on a text tag, "取消": a tap beside the tags places the dot again.
		shadowOf(Looper.getMainLooper()).idle();
		// After the turns, the last child is the text tag turned most recently.
		View held = last(picture, 0);
		float x = (held.getLeft() + held.getRight()) / 2f, y = (held.getTop() + held.getBottom()) / 2f;
		// Held 600 ms of real time, then moved by 1 px and lifted, to be taken as a long press.
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(600);
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_MOVE, x + 1, y, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 650, MotionEvent.ACTION_UP, x + 1, y, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the main looper so the dialog's dismissal is handled before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		// A tap near the bottom-right corner, away from every tag, must place the dot again.
		tap(picture, picture.getWidth() - 15, picture.getHeight() - 15);
		assertEquals(View.VISIBLE, picture.getDotView().getVisibility());
	}

	@Test
	public void restoredTagTurnsWhenTappedAndTheDotStillShows() throws Exception {
		write(Common.picToAddTag, jpeg());
		AddTagActivity tags = Robolectric.buildActivity(AddTagActivity.class).setup().get();
		AddTagView picture = (AddTagView) tags.findViewById(R.id.iv_add_tag);
		Tag sea = new Tag();
		sea.setType(1);
		sea.setSide(1);
		sea.setX(0.25f);
		sea.setY(0.25f);
		sea.setTagText("sea");
		// Adds tags from a list as restoring them would, not by a tap and the text field.
		picture.addTagView(Arrays.asList(sea));
		tapCentre(picture, last(picture, 0));
		// Tapping the tag turns it: its side goes from 1 to 2.
		assertEquals(2, picture.getTagList().get(0).getSide());
		tap(picture, picture.getWidth() - 15, picture.getHeight() - 15);
		assertTrue(picture.getDotView().isShown());
	}

	@Test
	public void cameraScreenPreviewsFlashesSwitchesShootsAndOpensTheGallery() throws Exception {
		CameraActivity screen = cameraScreen();
		// Bringing the surface up is what starts the preview.
		ShadowSurfaceView.FakeSurfaceHolder surface = surfaceShown(screen);
		CameraDevice back = CameraDevice.previewing;
		// The screen opens the back camera, id 0, first.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(back.isPreviewing());
		assertEquals(surface, back.getPreviewDisplay());

		// Flash: auto, then on, off, auto again, icon and camera alike.
		View flash = screen.findViewById(R.id.camera_flashshot);
		// The screen starts the back camera's flash in auto.
		assertEquals("auto", back.real.getParameters().getFlashMode());
		int[] icons = { R.drawable.camer_flashon, R.drawable.camer_flashoff, R.drawable.camer_flashauto };
		String[] modes = { "on", "off", "auto" };
		// Each click steps auto, on, off, auto, and both the icon and the camera's flash mode must
		// follow.
		for (int i = 0; i < 3; i++) {
			flash.performClick();
			assertEquals(icons[i], shadowOf(flash.getBackground()).getCreatedFromResId());
			assertEquals(modes[i], back.real.getParameters().getFlashMode());
		}

		// Switch: the preview moves to the front camera.
		switchCamera(screen, surface);
		// The back camera is released before the front one opens.
		assertTrue(back.isReleased());
		// The switch takes the surface down, so it has to be brought up again for the front camera
		// to preview.
		surfaceShown(screen);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(CameraDevice.previewing != back && CameraDevice.previewing.isPreviewing());

		// Shutter: a square Cache.jpg, then the editor and the tag screen.
		CameraDevice.picture = jpeg(120, 80, Color.RED);
		// The 120 x 80 picture is expected to become an 80 x 80 Cache.jpg, a square of the shorter
		// side.
		screen.findViewById(R.id.camera_photo).performClick();
		Bitmap crop = BitmapFactory.decodeFile(Common.picToHandle);
		assertEquals(80, crop.getWidth());
		assertEquals(80, crop.getHeight());
		Intent editor = started(screen, FeatherActivity.class);
		returned(screen, editor, Robolectric.buildActivity(FeatherActivity.class, editor).setup().get());
		Intent tagging = started(screen, AddTagActivity.class);
		AddTagActivity tags = Robolectric.buildActivity(AddTagActivity.class, tagging).setup().get();
		Bitmap shown = ((BitmapDrawable) tags.findViewById(R.id.iv_add_tag).getBackground()).getBitmap();
		// The tag screen shows the 80-px crop.
		assertEquals(80, shown.getWidth());

		// Gallery button: the picked picture opens the edit screen.
		String wide = write(Common.filePath + "/wide.jpg", halves());
		screen.findViewById(R.id.camer_lib).performClick();
		// The gallery button shows a waiting dialog, which the gallery's answer closes.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, RESULT_OK, picked(wide));
		assertFalse(wait.isShowing());
		assertEquals(wide, started(screen, ImageEditActivity.class).getStringExtra("path"));
	}

	@Test
	public void flashOnTheFrontCameraWithoutFlashKeepsTheScreen() throws Exception {
		CameraActivity screen = cameraScreen();
		ShadowSurfaceView.FakeSurfaceHolder surface = surfaceShown(screen);
		switchCamera(screen, surface);
		surfaceShown(screen);
		// With no flash modes listed, CameraDevice refuses any flash setting on the front camera.
		shadowOf(CameraDevice.previewing.real.getParameters()).setSupportedFlashModes();
		View flash = screen.findViewById(R.id.camera_flashshot);
		flash.performClick();
		// The screen keeps running after the refusal, and its icon still moves to on.
		assertEquals(R.drawable.camer_flashon, shadowOf(flash.getBackground()).getCreatedFromResId());
	}

	@Test
	public void shutterWhileTheCameraReopensOrShootsIsIgnored() throws Exception {
		CameraActivity screen = cameraScreen();
		ShadowSurfaceView.FakeSurfaceHolder surface = surfaceShown(screen);
		View shutter = screen.findViewById(R.id.camera_photo);
		// Switching: the old camera is gone before the new one opens.
		switchCamera(screen, surface);
		// Between the switch and the surface coming up there is no open camera; neither shutter
		// nor flash may start anything.
		shutter.performClick();
		screen.findViewById(R.id.camera_flashshot).performClick();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		// Two quick taps: one picture, one editor.
		surfaceShown(screen);
		CameraDevice.picture = jpeg(120, 80, Color.RED);
		// The second press comes after the first picture stopped the preview; only one editor may
		// be started.
		shutter.performClick();
		shutter.performClick();
		started(screen, FeatherActivity.class);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	/** The camera screen on a device with a back camera (id 0) and a front one (id 1). */
	private static CameraActivity cameraScreen() {
		// Clears camera info left from earlier tests so the screen sees exactly these two cameras.
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		return Robolectric.buildActivity(CameraActivity.class, new Intent(app(), CameraActivity.class)).setup().get();
	}

	/** The switch button; the device then takes the preview's surface down. */
	private static void switchCamera(CameraActivity screen, ShadowSurfaceView.FakeSurfaceHolder surface) {
		screen.findViewById(R.id.camera_switch).performClick();
		// Only the device's surfaceDestroyed callbacks are called; the preview view itself stays
		// in place.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceDestroyed(surface);
		}
	}

	/** The device brings the preview's surface up: created, then sized. */
	private static ShadowSurfaceView.FakeSurfaceHolder surfaceShown(CameraActivity screen) {
		// The preview's SurfaceView is the first child of the preciew container.
		SurfaceView view = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.preciew)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// A 320 x 320 surface, after surfaceCreated, as a device reports them.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 320);
		return holder;
	}

	/** Child i from the end of the tag view. */
	private static View last(ViewGroup picture, int i) {
		// i = 0 is the last child, i = 1 the one before it.
		return picture.getChildAt(picture.getChildCount() - 1 - i);
	}

	/** The gallery's last answer. */
	private static Cursor gallery;

	/**
	 * The device's gallery: answers the picked picture's Uri, whose DATA column is its path; with
	 * no path, the answer has no DATA column, as some galleries' have not.
	 */
	private static Intent picked(final String path) {
		// Registered under the media authority, so the activity's lookup of the picked Uri reaches
		// this provider.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// With a path, one DATA column holding it; without, only a DISPLAY_NAME column
				// with 7.jpg.
				MatrixCursor cursor = new MatrixCursor(new String[] { path != null ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME });
				cursor.addRow(new Object[] { path != null ? path : "7.jpg" });
				// Kept in gallery so a test can check that the activity closed it.
				return gallery = cursor;
			}
			public String getType(Uri uri) { return "image/jpeg"; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// The picked item's content Uri: external images, item 7.
		return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
	}

	/** The intent the activity started for a result, checked to be for cls. */
	private static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// Also fails the test when the next started activity is of another class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Hands the finished activity's result back to the one that started it with that intent. */
	private static void returned(Activity to, Intent started, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished activity's code and data become the starter's onActivityResult for that
		// intent.
		shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static DataItem first(ListView feed) {
		int at = feed.getHeaderViewsCount();
		// The first post after the headers, or null while the list holds only headers and footers.
		return at < feed.getCount() - feed.getFooterViewsCount() ? (DataItem) feed.getItemAtPosition(at) : null;
	}

	/** A landscape picture, red on its left half and blue on its right. */
	private static byte[] halves() {
		Bitmap bitmap = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The left 80 x 80 square is red; the right one stays blue.
		canvas.drawRect(0, 0, 80, 80, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static boolean isRed(int pixel) {
		// A loose test, as JPEG shifts colours: red above 200 and blue below 60.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	private static String write(String path, byte[] bytes) {
		try {
			Files.write(new File(path).toPath(), bytes);
		} catch (IOException e) {
			// Wrapped as unchecked so callers can use the returned path inline.
			throw new RuntimeException(e);
		}
		// Returns the path so a call can write a file and pass on its name in one step.
		return path;
	}
}
