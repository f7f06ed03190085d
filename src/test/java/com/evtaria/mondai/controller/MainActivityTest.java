/*
 * Drives the app through Robolectric: each test opens the lesson list, taps a lesson and then
 * works the session screen's buttons, seek bar, checkbox and script image. It reads the player and
 * current track straight from the fragment's private fields by name. Robolectric's shadow media
 * player stands in for audio, so time moves only when the main looper is idled.
 */
package com.evtaria.mondai.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtaria.mondai.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void openLessonTwo() {
		// Every track reports a 3000 ms length and no preparation delay, so idling 3100 ms always
		// runs past a track's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = open(1);
	}

	private MainActivity open(int lesson) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity started = controller.get();
		// The position is 0-based, so open(1) opens "Lesson 2"; the click also titles session 1.
		started.getListView().performItemClick(null, lesson, lesson);
		// The fragment transaction is committed asynchronously, so the looper must run before its
		// views exist.
		idle(0);
		return started;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The field's type is inferred from the caller and cast unchecked, so a wrong name or type
	 * fails only at run time.
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(android.R.id.content), name);
	}

	private MediaPlayer player() {
		return field("mp");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Identifies a button's icon by the resource it was inflated from.
	 */
	private int art(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void assertSession(int session) {
		assertEquals("Lesson 2 - Session " + session, activity.getTitle().toString());
		assertEquals("Audio/2_" + session + ".wav", field("currTrack"));
		ImageView script = activity.findViewById(R.id.imgScript);
		// Expected script colours by 1-based session; index 0 is unused.
		int[] colours = { 0, 0xFF64B5F6, 0xFFFFD54F, 0xFFBA68C8 };
		int pixel = ((BitmapDrawable) script.getDrawable()).getBitmap().getPixel(0, 0);
		// Compares the three low bytes of the first pixel, skipping alpha, allowing each to be off
		// by up to 8.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(colours[session] >> shift & 255, pixel >> shift & 255, 8.0);
		}
	}

	@Test
	public void startListsLessonsAndPlaysTheChosenOne() {
		// The test assets hold two lessons.
		assertEquals(2, activity.getListAdapter().getCount());
		assertEquals("Lesson 2", activity.getListAdapter().getItem(1));
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.ic_action_pause, art(R.id.btPlay));
		assertSession(1);

		activity.onBackPressed();
		idle(0);
		// Back pops the session fragment, leaving the list with nothing in the content frame.
		assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
	}

	@Test
	public void playPausesAndResumes() {
		idle(1000);
		click(R.id.btPlay);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.ic_action_play, art(R.id.btPlay));
		idle(1000);
		click(R.id.btPlay);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.ic_action_pause, art(R.id.btPlay));
		// One second played and one paused: the position is at least 900 ms only if pausing held
		// it and resuming went on from it.
		assertTrue(player().getCurrentPosition() >= 900);
	}

	@Test
	public void nextAndPrevWrapAndPlay() {
		// Prev from session 1 wraps to the last, so lesson 2 has three sessions.
		click(R.id.btPrev);
		assertSession(3);
		// Pauses first, to show that Next starts playback anyway.
		click(R.id.btPlay);
		click(R.id.btNext);
		assertSession(1);
		assertTrue(player().isPlaying());
		click(R.id.btNext);
		assertSession(2);
	}

	@Test
	public void repeatModesOnTrackEnd() {
		// With no repeat mode, the track stops at its end and Play restarts it near 0.
		idle(3100);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.ic_action_play, art(R.id.btPlay));
		click(R.id.btPlay);
		assertTrue(player().isPlaying());
		assertTrue(player().getCurrentPosition() < 500);

		// Each press moves the mode on: repeat one, repeat all, then back to off.
		click(R.id.btRepeat);
		assertEquals(R.drawable.ic_action_repeat_one, art(R.id.btRepeat));
		idle(3100);
		assertTrue(player().isPlaying());
		assertSession(1);

		click(R.id.btRepeat);
		assertEquals(R.drawable.ic_action_repeat_all, art(R.id.btRepeat));
		idle(3100);
		assertTrue(player().isPlaying());
		assertSession(2);

		click(R.id.btRepeat);
		assertEquals(R.drawable.ic_action_repeat, art(R.id.btRepeat));
	}

	@Test
	public void timeTextsAndSeeking() {
		idle(1500);
		assertEquals("0:01", ((TextView) activity.findViewById(R.id.tvCurrTime)).getText().toString());
		assertEquals("0:03", ((TextView) activity.findViewById(R.id.tvTotalTime)).getText().toString());
		SeekBar bar = activity.findViewById(R.id.sbProgress);
		// 1500 of 3000 ms is 50%, allowed 2 either way.
		assertEquals(50, bar.getProgress(), 2);

		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(20);
		drag.onStopTrackingTouch(bar);
		idle(0);
		// 20% of the 3000 ms track is 600 ms.
		assertEquals(600, player().getCurrentPosition(), 50);

		idle(3100);
		assertFalse(player().isPlaying());
		// After the track ends, merely touching the bar starts playback again.
		drag.onStartTrackingTouch(bar);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.ic_action_pause, art(R.id.btPlay));
	}

	@Test
	public void scriptCheckboxHidesAndShowsImage() {
		CheckBox script = activity.findViewById(R.id.cbScript);
		script.setChecked(false);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgScript).getVisibility());
		script.setChecked(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgScript).getVisibility());
	}

	@Test
	public void repeatModeAndScriptChoiceKept() {
		click(R.id.btRepeat);
		click(R.id.btRepeat);
		((CheckBox) activity.findViewById(R.id.cbScript)).setChecked(false);
		// Destroying the activity and opening another lesson checks that both choices outlive the
		// instance.
		controller.pause().stop().destroy();

		activity = open(0);
		assertEquals(R.drawable.ic_action_repeat_all, art(R.id.btRepeat));
		assertFalse(((CheckBox) activity.findViewById(R.id.cbScript)).isChecked());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgScript).getVisibility());
	}

	/**
	 * Builds a touch event with one pointer per x, all at y = 100, each with an id equal to its
	 * index.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchOutwardsEnlargesScript() {
		View script = activity.findViewById(R.id.imgScript);
		script.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
		// The pointer index shifted into the action marks the second finger as the one going down.
		script.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 600));
		// The fingers spread from 400 to 800 apart, which the scale detector reads as zooming in.
		script.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 700));
		script.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 800));
		float[] values = new float[9];
		((ImageView) script).getImageMatrix().getValues(values);
		assertTrue(values[Matrix.MSCALE_X] > 1);
	}
}
