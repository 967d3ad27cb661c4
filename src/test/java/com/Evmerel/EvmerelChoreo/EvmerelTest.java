/*
 * Runs Robolectric tests of the Evmerel light show, both through EvmerelActivity with the
 * launcher's extras and through an EvmerelChoreo driven directly. ChoreoService supplies events,
 * choreo files and ids, while ShadowEvmerelChoreo feeds the decoded audio input: mode, colour and
 * three numbers. Each event is cached in its own shared-preferences file named
 * "Evmerel_event_<id>", so caching is checked on disk. Frame is a Canvas that records the last
 * colour and bitmap a view draws, and the messages list collects what the choreo reports.
 */
package com.Evmerel.EvmerelChoreo;

import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.evmerel.ChoreoService;
import standin.evmerel.ShadowEvmerelChoreo;

@RunWith(ChoreoServiceTestRunner.class)
public class EvmerelTest {
	private static final String CLIENT = "venue";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * JUnit creates a new test instance per test, so each test starts with an empty list;
	 * updated() passes messages::add as the choreo's message callback.
	 */
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() {
		ChoreoService.clear();
		ShadowEvmerelChoreo.setMicrophoneAvailable(true);
		// Before each test the input is the waiting mode with black and zeros, so no screen
		// changes until a test sets another input.
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_WAITING, Color.BLACK, 0, 0, 0);
	}

	@Test
	public void firstStartCachesEventsShowsLightshowThenChoreo() throws Exception {
		long now = System.currentTimeMillis();
		// Three events two days apart, last week, tonight and next show, so the cache can be
		// checked for what is kept.
		ChoreoService.addEvent(CLIENT, "past", "Last week", now - 2 * DAY, png());
		ChoreoService.addEvent(CLIENT, "now", "Tonight", now, png());
		ChoreoService.addEvent(CLIENT, "later", "Next show", now + 2 * DAY, png());
		Activity activity = start();
		waitFor(() -> text(activity, "eventTitle") != null);
		assertEquals("Tonight", text(activity, "eventTitle"));
		// The event happening now is shown and stores offline id 1 in its own preferences file.
		assertEquals(1, activity.getSharedPreferences("Evmerel_event_now", 0).getInt("offlineId", -1));
		File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
		// The upcoming event gets a preferences file on disk and the past one does not.
		assertTrue(new File(prefs, "Evmerel_event_later.xml").exists());
		assertFalse(new File(prefs, "Evmerel_event_past.xml").exists());

		// Switching the decoded mode to CHOREO swaps the screen for an EvmerelView whose drawn
		// colour follows the input colour.
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_CHOREO, Color.RED, 0, 0, 0);
		waitFor(() -> content(activity) instanceof EvmerelChoreo.EvmerelView);
		assertEquals(Color.RED, draw(content(activity)).color);
		// With the fourth input value set to 1, the view draws a bitmap; its width of 4 matches
		// the 4×2 image from png().
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_CHOREO, Color.RED, 0, 1, 0);
		assertEquals(4, draw(content(activity)).image.getWidth());
	}

	@Test
	public void countdownForAnEventLaterThanHalfAnHourWhateverPastEventsAreCachedAndItsTimersEndWithTheScreen() throws Exception {
		// The start is ((2·24 + 3)·60 + 4) minutes plus 55 s ahead: 3064 min × 60 000 = 183 840
		// 000 ms, plus 55 000. That shows 02 days, 03 hours, 04 minutes, and the 55 s margin keeps
		// the minutes at 04 while seconds tick.
		long start = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 4) * 60000L + 55000;
		ChoreoService.addEvent(CLIENT, "later", "Next show", start, png());
		// events of this morning, still cached; the folder lists some of them after the next one
		for (int i = 0; i < 30; i++) {
			// The files are written with commit, which is synchronous, so all thirty exist before
			// the activity launches; each is dated ten hours ago.
			RuntimeEnvironment.getApplication().getSharedPreferences("Evmerel_event_past" + i, 0).edit()
					.putLong("eventDate", System.currentTimeMillis() - 10 * 3600000L).commit();
		}
		// A snapshot of live threads, so newTimers counts only timers started after it.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		ActivityController<EvmerelActivity> controller = launch();
		Activity activity = controller.get();
		// The countdown fields fill in once the event data has loaded, so the test waits on the
		// minutes before reading the others.
		waitFor(() -> "04".equals(text(activity, "minutesValue")));
		assertEquals("Next show", text(activity, "eventTitleCountDown"));
		assertEquals("02", text(activity, "daysValue"));
		assertEquals("03", text(activity, "hoursValue"));
		assertTrue(text(activity, "secondsValue").matches("[0-5][0-9]"));

		// a few seconds of countdown run on the screen's timer and the countdown's own
		long later = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > later);
		// Two new timer threads are alive while the countdown screen runs.
		assertEquals(2, newTimers(threadsBefore));
		// Driving the activity through pause, stop and destroy must end both timers; waitFor
		// allows up to 20 s for the threads to finish.
		controller.pause().stop().destroy();
		waitFor(() -> newTimers(threadsBefore) == 0);
	}

	@Test
	public void anUpdateThatCannotReadAnEntryOrDownloadItsChoreoFailsAndCachesNothing() throws Exception {
		// This entry has an empty choreo_url and a date of "tonight" instead of a timestamp.
		ChoreoService.addEntry(CLIENT, "now", "{\"choreo_id\":\"now\",\"title\":\"Tonight\",\"choreo_url\":\"\","
				+ "\"version\":\"v2\",\"date\":\"tonight\"}");
		updated();
		// Only the last message is checked, so earlier progress messages do not matter.
		assertEquals("Update of event data failed.", messages.get(messages.size() - 1));

		ChoreoService.addEvent(CLIENT, "now", "Tonight", System.currentTimeMillis(), png());
		// While choreo files are withheld the update caches nothing, so startAudio finds no
		// upcoming event. Once they are released, the same event loads.
		ChoreoService.withholdChoreoFiles(true);
		assertEquals(EvmerelChoreo.NoUpcomingEvent, updated().startAudio());
		ChoreoService.withholdChoreoFiles(false);
		assertEquals(EvmerelChoreo.EventDataLoaded, updated().startAudio());
	}

	@Test
	public void failureScreensRefreshToTheRightScreen() throws Exception {
		Activity activity = start();
		// No event exists yet, so the activity lands on the event failure screen.
		waitFor(() -> screen(activity).equals("EvmerelEventFailureView"));
		long now = System.currentTimeMillis();
		ChoreoService.addEvent(CLIENT, "now", "Tonight", now, png());
		// The refresh button retries the load, and the event added just before it is then shown.
		activity.findViewById(id(activity, "refresh_button")).performClick();
		waitFor(() -> "Tonight".equals(text(activity, "eventTitle")));

		// the stored choreo data is lost; the service has a new version of it
		activity.getSharedPreferences("Evmerel_event_now", 0).edit().putString("choreoData", "").commit();
		ChoreoService.addEvent(CLIENT, "now", "Tonight", now, png());
		Activity again = start();
		waitFor(() -> screen(again).equals("EvmerelUpdateFailureView"));
		again.findViewById(id(again, "refresh_button")).performClick();
		waitFor(() -> "Tonight".equals(text(again, "eventTitle")));
	}

	@Test
	public void lotteryAsksForTheOnlineIdOnceAndWinsOnOurIds() throws Exception {
		// The next ids the service hands out are 12 and 7. The player id shows them zero-padded to
		// four places as "0012:0007".
		ChoreoService.setNextIds(12, 7);
		ChoreoService.addEvent(CLIENT, "now", "Tonight", System.currentTimeMillis(), png());
		EvmerelChoreo choreo = updated();
		assertEquals(EvmerelChoreo.EventDataLoaded, choreo.startAudio());
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_LOTTERY, Color.BLUE, 0, 0, 0);
		assertEquals(Color.BLUE, draw(choreo.getView()).color);
		// A second draw; the online id request is expected to have started by now, since waitFor
		// follows directly.
		draw(choreo.getView());
		waitFor(() -> choreo.getPlayerId().equals("0012:0007"));
		// Winner 7 matches the second id. 267 is 12 + 255 and wins as 12 would. Both draw an
		// image, while winner 8 draws none.
		for (int winnerId : new int[] {7, 12 + 255}) {
			ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_LOTTERY, Color.BLUE, winnerId, 0, 0);
			assertNotNull(draw(choreo.getView()).image);
		}
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_LOTTERY, Color.BLUE, 8, 0, 0);
		assertNull(draw(choreo.getView()).image);
		// The view is drawn several times in lottery mode, but the online id is asked for exactly
		// once.
		assertEquals(1, Collections.frequency(messages, "Lottery mode: requesting online ID."));
	}

	@Test
	public void publicCallsLoadStopCloseAndClear() throws Exception {
		ChoreoService.addEvent(CLIENT, "later", "Next show", System.currentTimeMillis() + 2 * DAY, png());
		EvmerelChoreo choreo = updated();
		// The event is two days ahead, so startAudio refuses until ignoreEventDate(true) lifts the
		// date check.
		assertEquals(EvmerelChoreo.EventDidNotStart, choreo.startAudio());
		choreo.ignoreEventDate(true);
		ShadowEvmerelChoreo.setMicrophoneAvailable(false);
		assertEquals(EvmerelChoreo.MicrophoneNotAvailable, choreo.startAudio());
		ShadowEvmerelChoreo.setMicrophoneAvailable(true);
		ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_CHOREO, Color.RED, 0, 0, 0);
		assertEquals(EvmerelChoreo.EventDataLoaded, choreo.startAudio());
		// The first part is the offline id 1. The second is -1, shown as "-001", when no online id
		// was assigned.
		assertEquals("0001:-001", choreo.getPlayerId());
		assertEquals(EvmerelChoreo.EVMEREL_CHOREO, choreo.getEvmerelMode());
		choreo.stopAudio();
		assertEquals(EvmerelChoreo.EVMEREL_WAITING, choreo.getEvmerelMode());
		choreo.startAudio();
		choreo.close();
		// stopAudio returns the mode to WAITING, while close sets it to PTR_ZERO.
		assertEquals(EvmerelChoreo.EVMEREL_PTR_ZERO, choreo.getEvmerelMode());
		choreo.clearEventCache();
		assertEquals(EvmerelChoreo.NoUpcomingEvent, choreo.startAudio());
		// After clearEventCache, both parts of the player id are back to -1.
		assertEquals("-001:-001", choreo.getPlayerId());
	}

	private Activity start() {
		// Used when the test needs only the activity, not its lifecycle controller.
		return launch().get();
	}

	private ActivityController<EvmerelActivity> launch() {
		// the extras EvmerelActivityLauncher gives
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvmerelActivity.class)
				.putExtra("clientId", CLIENT).putExtra("username", "fan").putExtra("seat", "");
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible.
		return Robolectric.buildActivity(EvmerelActivity.class, intent).setup();
	}

	/** The timer threads started since then that still run. */
	private static int newTimers(Set<Thread> threadsBefore) {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads started by java.util.Timer are named "Timer-" plus a serial number by
			// default. A thread counts only if it is new since the snapshot and still alive.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("Timer-") && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}

	private EvmerelChoreo updated() throws Exception {
		EvmerelChoreo choreo = new EvmerelChoreo(RuntimeEnvironment.getApplication(), CLIENT,
				new EvmerelChoreo.UserData(), messages::add);
		boolean[] finished = {false};
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		choreo.setOnCacheUpdateFinishedListener(() -> finished[0] = true);
		choreo.updateEventCache();
		// updateEventCache completes asynchronously, so the choreo is returned only after its
		// finished listener has fired.
		waitFor(() -> finished[0]);
		return choreo;
	}

	private static int id(Activity activity, String name) {
		// The id is resolved by name in the activity's package; getIdentifier returns 0 when there
		// is no such id.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Activity activity, String name) {
		TextView view = activity.findViewById(id(activity, name));
		// Returns null while the view does not exist, so waitFor can poll before the screen is
		// built.
		return view == null ? null : view.getText().toString();
	}

	private static View content(Activity activity) {
		// The first child of the content frame is the root view the activity set, which identifies
		// the current screen.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String screen(Activity activity) {
		return content(activity).getClass().getSimpleName();
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black 4×2 RGB image encoded as PNG. The width 4 is what the choreo test checks on
		// the drawn bitmap.
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static Frame draw(View view) {
		Frame frame = new Frame();
		// view.draw issues its drawing calls against the recording canvas instead of the screen.
		view.draw(frame);
		return frame;
	}

	/** Records what the choreo view draws. */
	private static class Frame extends Canvas {
		int color;
		Bitmap image;

		Frame() {
			// The 40×80 backing bitmap gives the canvas a size. The overrides below record instead
			// of painting, so only the last call of each kind is kept.
			super(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			// A rectangle's colour comes from its Paint and overwrites any colour recorded
			// earlier.
			color = paint.getColor();
		}

		@Override
		public void drawColor(int c) {
			color = c;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			image = bitmap;
		}
	}
}
