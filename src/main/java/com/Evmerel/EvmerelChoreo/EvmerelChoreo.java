package com.Evmerel.EvmerelChoreo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnlineIdRequestCompleted so the lottery's online id lookup can report back into the
 * view. Callers drive it with startAudio, stopAudio and close, and show getView.
 */
public class EvmerelChoreo implements
		OnlineIdRequestCompleted {

	// return values from loadCurrentChoreo
	public static final int EventDataLoaded = 1;
	public static final int EventDidNotStart = 0;
	public static final int NoUpcomingEvent = -1;
	public static final int EventDataMissing = -2;
	public static final int EventDataCorrupted = -3;
	// return values from startAudio
	public static final int MicrophoneNotAvailable = -4;

	// evmerel modes
	public static final int EVMEREL_CHOREO = 1;
	public static final int EVMEREL_LOTTERY = 2;
	public static final int EVMEREL_NO_CHOREO = -2;
	public static final int EVMEREL_PTR_ZERO = -1;
	public static final int EVMEREL_WAITING = 0;

	public interface StatusMessageInterface {
		void postMessage(String message);
	}

	public interface OnCacheUpdateFinishedListener {
		void onCacheUpdateFinished();
	}

	/*
	 * data class to pass additional user data
	 */
	public static class UserData {
		public String username = "";
		public String coordinates = "";
		public String seat = "";
		public String row = "";
		public String sector = "";
		public String device = Build.MANUFACTURER + " " + Build.MODEL + " "
				+ Build.PRODUCT;

		public UserData() {

		}
	}

	// private members
	private Context context;
	private String clientId;
	private String eventId = "";
	private UserData userData;
	private StatusMessageInterface mi;
	private EvmerelView evmerelView;
	private boolean audioRunning = false;
	private EvmerelEvents evmerelEvents;
	private int evmerelMode = -1;
	private boolean startGaSession = true;
	private boolean gaTaskIsRunning;
	private long nextEventDateMs;
	private boolean ignoreEventDate = false;
	private String nextEventName = "";
	private OnCacheUpdateFinishedListener onCacheUpdateFinishedListener;

	// constructor

	/**
	 * Creates a EvmerelChoreo
	 */
	public EvmerelChoreo(Context initContext, String callingId,
			UserData initUserData, StatusMessageInterface messageInterface) {
		context = initContext;
		clientId = callingId;
		userData = initUserData;
		mi = messageInterface;
		evmerelView = new EvmerelView(context, clientId, this);
		evmerelEvents = new EvmerelEvents(context, clientId, userData,
				messageInterface);

		/* get or create UUID to uniquely identify the app */
		SharedPreferences settings = context.getSharedPreferences(
				"Evmerel_settings", Context.MODE_PRIVATE);
		// The id is created once and then reused across launches. GoogleAnalyticsTask reads it
		// back from the same file as its cid value.
		String uuid = settings.getString("uuid", "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putString("uuid", uuid);
			// commit writes synchronously, so the id is stored before any analytics task can read
			// it.
			settingsEditor.commit();
		}

		mi.postMessage("Initialized EvmerelChoreo Module.");
	}

	// other public methods and members

	/**
	 * Return a view object which can be drawn on and its size be set.
	 */
	public View getView() {
		return evmerelView;
	}

	/**
	 * Update the Choreo Data
	 */
	public void updateEventCache() {
		evmerelEvents.updateEventCache(onCacheUpdateFinishedListener);
	}

	/**
	 * Clear Choreo Data
	 */
	public void clearEventCache() {
		evmerelEvents.clearEventCache();
		// With both ids at -1, lottery mode in onDraw asks for a new online id on its next frame.
		evmerelView.onlineId = -1;
		evmerelView.offlineId = -1;
	}

	/**
	 * Return a player id string made of the offline and the online id.
	 */
	public String getPlayerId() {
		// Zero-padded to four places, so offline 12 and online 7 give "0012:0007". An unset -1
		// gives "-001".
		String offlineIdString = String.format("%04d", evmerelView.offlineId);
		String onlineIdString = String.format("%04d", evmerelView.onlineId);
		return offlineIdString + ":" + onlineIdString;
	}

	/**
	 * Can be called to load choreo data even if not during an event
	 * 
	 * @param onOff
	 */
	public void ignoreEventDate(boolean onOff) {
		ignoreEventDate = onOff;
	}

	public long getNextEventDateMs() {
		return nextEventDateMs;
	}

	public String getNextEventName() {
		return nextEventName;
	}

	/**
	 * Load the current choreo data and start audio processing
	 */
	public int startAudio() {
		// The choreo is reloaded on every call, even when audio is already running. Only the
		// native audio start is guarded.
		int eventDataLoaded = loadCurrentChoreo();
		if (eventDataLoaded == EventDataLoaded) {
			mi.postMessage("Loading Choreo finished successfully.");
			if (!audioRunning) {
				if (startAudio1()) {
					audioRunning = true;
					mi.postMessage("Audio processing started, Evmerel is listening.");
				} else {
					eventDataLoaded = MicrophoneNotAvailable;
					mi.postMessage("Failed to start audio processing. Please make sure the microphone is not blocked by another app.");
				}
			} else {
				mi.postMessage("Audio processing was already started, Evmerel is listening.");
			}
		} else {
			mi.postMessage("Failed to load Choreo Data.");
			if (eventDataLoaded == EventDidNotStart) {
				mi.postMessage("Event did not start yet. Please come back later.");
			} else if (eventDataLoaded == NoUpcomingEvent) {
				mi.postMessage("Could not find data for an upcoming event.");
			} else if (eventDataLoaded == EventDataMissing) {
				mi.postMessage("There is no data available. Please update Choreo Data and restart audio processing.");
			} else if (eventDataLoaded == EventDataCorrupted) {
				mi.postMessage("Event data is corrupted. Please update Choreo Data and restart audio processing.");
			}
		}
		return eventDataLoaded;

	}

	/**
	 * Ends audio thread
	 */
	public void stopAudio() {
		if (audioRunning) {
			stopAudio1();
			audioRunning = false;
			mi.postMessage("Audio processing stopped.");
		} else {
			mi.postMessage("Audio processing was not running.");
		}
	}

	/**
	 * Call when leaving the view that uses the Evmerel
	 */
	public void close() {
		if (audioRunning) {
			// stopAudio posts a status message and calls the native stop only when audio was
			// running.
			stopAudio();
			audioRunning = false;
		}
		exitEvmerel();
	}

	// private members
	/**
	 * Locate shared_prefs folder, iterate all files and find the most recent
	 * event, load event data
	 * 
	 * @return 1 if choreo data was loaded correctly, 0 if the event did not
	 *         start yet, -1 if there is no upcoming event, -2 if no files
	 *         exist, -3 if the event data is corrupted
	 */
	int loadCurrentChoreo() {
		// If the shared_prefs folder is missing, the result stays NoUpcomingEvent. An empty folder
		// gives EventDataMissing. A folder with no event files keeps NoUpcomingEvent.
		int choreoDataPresent = NoUpcomingEvent;
		File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");

		if (prefsDir.exists() && prefsDir.isDirectory()) {

			// create a list of files contained in the folder
			List<String> fileList = new ArrayList<String>(Arrays.asList(prefsDir
					.list()));

			if (!fileList.isEmpty()) {
				SharedPreferences p;
				// Events more than a year ahead are never remembered as the next event.
				long nextEventDiffMs = 31536000000l; // 1 year in ms
				long msUntilEvent;
				long nextEventDateMsLocal = 0;
				String nextEventNameLocal = "";
				long currentDateMs;
				// 30 minutes, i.e. 1,800,000 ms.
				long startEvmerelAudioBeforeEventMs = 1000 * 60 * 30;
				// loop through all files
				for (int i = 0; i < fileList.size(); i++) {
					// create filename string and trim to substring to remove
					// the xml extension
					String fileName = fileList.get(i);
					// Strips the extension, so "Evmerel_event_x.xml" becomes the preference name
					// "Evmerel_event_x".
					String prefName = fileName.substring(0,
							fileName.lastIndexOf('.'));
					// if the file is named "Evmerel_event...", open and load
					// it
					if (prefName.startsWith("Evmerel_event")) {
						p = context.getSharedPreferences(prefName,
								Context.MODE_PRIVATE);

						long msEventStart = p.getLong("eventDate", 0);
						currentDateMs = new Date().getTime();
						msUntilEvent = msEventStart - currentDateMs;
						// remember the nearest upcoming event

						if ((msUntilEvent < nextEventDiffMs)
								&& (msUntilEvent > -5 * 1000 * 60 * 60)) {
							nextEventDiffMs = msUntilEvent;
							nextEventDateMsLocal = msEventStart;
							nextEventNameLocal = p.getString("eventTitle", "");
						}
						// load data if event starts within 30 minutes or
						// started less than five hours ago
						if (((msUntilEvent < startEvmerelAudioBeforeEventMs) && (msUntilEvent > -5 * 1000 * 60 * 60))
								|| ignoreEventDate) {
							// update variables, load images
							int choreoDataSize = p.getInt("choreoDataSize", 0);
							String choreoDataBase64String = p.getString(
									"choreoData", "");
							byte[] choreoData = Base64
									.decode(choreoDataBase64String,
											Base64.NO_WRAP);
							// A missing or empty choreoData entry stops the scan at once with
							// EventDataCorrupted and clears the next-event info.
							if (!choreoDataBase64String.equals("")) {
								choreoDataPresent = EventDataLoaded;
								// The native side must be initialised before getImages, which asks
								// it for the image count and image data.
								initEvmerel(choreoData, choreoDataSize);

								// load images into sponsor images vector
								getImages(evmerelView.sponsorImages);
								// One source rect per bitmap, kept at the same index as
								// sponsorImages, so drawSponsorImage can compute the aspect ratio.
								evmerelView.sponsorImageRects.clear();
								for (int j = 0; j < evmerelView.sponsorImages
										.size(); j++) {
									Rect sir = new Rect(0, 0,
											evmerelView.sponsorImages.get(j)
													.getWidth(),
											evmerelView.sponsorImages.get(j)
													.getHeight());
									evmerelView.sponsorImageRects.add(sir);
								}

								evmerelView.offlineId = p.getInt("offlineId",
										-1);
								evmerelView.onlineId = p
										.getInt("onlineId", -1);
								eventId = p.getString("eventId", "");
								String eventTitle = p.getString("eventTitle",
										"");
								mi.postMessage("Loaded choreo date for event: "
										+ eventTitle);

								nextEventDateMs = nextEventDateMsLocal;
								nextEventName = nextEventNameLocal;

								// Returns on the first file in the window, in directory-listing
								// order. Later files are never examined.
								return EventDataLoaded;
							} else {
								nextEventDateMs = 0;
								nextEventName = "";
								return EventDataCorrupted;
							}
						} else if ((msUntilEvent >= startEvmerelAudioBeforeEventMs)) {
							choreoDataPresent = EventDidNotStart;
						} else if (choreoDataPresent != EventDidNotStart) {
							// A past event does not hide an upcoming one read before it.
							choreoDataPresent = NoUpcomingEvent;
						}
						// Updated after every event file, so the values reflect the nearest event
						// among the files read so far.
						nextEventDateMs = nextEventDateMsLocal;
						nextEventName = nextEventNameLocal;
					}
				}
			} else {
				choreoDataPresent = EventDataMissing;
			}
		}
		return choreoDataPresent;
	}

	public void setOnCacheUpdateFinishedListener(
			OnCacheUpdateFinishedListener l) {
		onCacheUpdateFinishedListener = l;
	}

	@Override
	public void onOnlineIdRequestCompleted(int onlineIdResult) {
		evmerelView.onlineId = onlineIdResult;
		// Clearing the flag lets onDraw send another request if the result is still negative.
		evmerelView.onlineIdRequestActive = false;
	}

	/**
	 * Load sponsor images from dsp to sponsorImages array
	 * 
	 * @param sponsorImages
	 */
	void getImages(ArrayList<Bitmap> sponsorImages) {
		// The list is rebuilt from scratch, so images from a previous load are dropped.
		sponsorImages.clear();
		int imageCount = getImageCount();

		for (int i = 0; i < imageCount; i++) {
			String imageDataBase64String = getImage(i);
			byte[] imageData = Base64.decode(imageDataBase64String,
					Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length);
			sponsorImages.add(bmp);
		}
	}

	class EvmerelView extends View {

		public ArrayList<Bitmap> sponsorImages;
		public ArrayList<Rect> sponsorImageRects;
		public int offlineId = -1;
		public int onlineId = -1;
		public boolean onlineIdRequestActive = false;

		private Paint textPaint;
		private Paint rectPaint;
		private Paint statusPaint;
		private int widthPixels;
		private int heightPixels;
		private EvmerelChoreo fpChoreo;
		private Rect myCanvasRect;

		/**
		 * constructor
		 * 
		 * @param context
		 * @param callingId
		 */
		public EvmerelView(Context context, String callingId,
				EvmerelChoreo fpc) {
			super(context);
			fpChoreo = fpc;
			textPaint = new Paint();
			textPaint.setColor(Color.CYAN);
			rectPaint = new Paint();
			rectPaint.setColor(Color.BLACK);
			statusPaint = new Paint();
			statusPaint.setColor(Color.WHITE);
			sponsorImages = new ArrayList<Bitmap>();
			sponsorImageRects = new ArrayList<Rect>();
			myCanvasRect = new Rect();
		}

		/*
		 * called when screen rotates or resolution changes etc.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			heightPixels = h;
			widthPixels = w;
			String maxText = "No Winner: 1234";
			setTextSizeForWidth(textPaint, 0.8f * widthPixels, maxText);
			// Integer division: a width of 1080 gives a text size of 36.
			statusPaint.setTextSize(widthPixels / 30);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each mode change is reported once. Staying in the same mode sends nothing further.
			if (evmerelMode != getEvmerelMode()) {
				evmerelMode = getEvmerelMode();
				if (evmerelMode == EVMEREL_CHOREO) {
					fpChoreo.reportToGoogle("choreo_started");
				} else if (evmerelMode == EVMEREL_LOTTERY) {
					fpChoreo.reportToGoogle("lottery_started");
				}
			}

			if ((getEvmerelMode() == EVMEREL_LOTTERY) && (audioRunning)) {
				/* initialize parameter for dspResult */
				int didWeWin = 0;

				/* check if we have an online id for lottery mode */
				if (onlineId < 0 && !onlineIdRequestActive) {
					onlineIdRequestActive = true;
					evmerelEvents.requestOnlineId(fpChoreo, eventId, offlineId);
					fpChoreo.mi.postMessage("Lottery mode: requesting online ID.");
				}

				/*
				 * get winnerId, if online id, check if ours, same with offline
				 * id
				 */
				int winnerId = getWinnerId();
				// Zero means no winner. Values above 255 encode an offline id as offlineId + 255,
				// so offline id 12 wins on 267. Values 1 to 255 are compared with the online id.
				if (winnerId > 0) {
					if (winnerId > 255) {
						if (winnerId == offlineId + 255) {
							didWeWin = 1;
						}
					} else {
						if (winnerId == onlineId) {
							didWeWin = 1;
						}
					}
				}

				int dspResult = evaluateDspResult(didWeWin);

				int color = getColor();

				// A result of 1 shows the sponsor image on the current color. Anything else fills
				// the screen with that color.
				if (dspResult != 1) {
					rectPaint.setColor(color);
					canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
				} else {
					int imageIndex = getImageId();
					drawSponsorImage(canvas, imageIndex, color);
				}
			} else if ((getEvmerelMode() == EVMEREL_CHOREO)
					&& (audioRunning)) {
				int dspResult = evaluateDspResult(0);

				int color = getColor();
				if (dspResult != 1) {
					rectPaint.setColor(color);
					canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
				} else {
					int imageIndex = getImageId();

					drawSponsorImage(canvas, imageIndex, color);
				}
			} else if (getEvmerelMode() == EVMEREL_WAITING) {
				rectPaint.setColor(Color.BLACK);
				canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
			} else if (getEvmerelMode() == EVMEREL_NO_CHOREO) {
				rectPaint.setColor(Color.BLACK);
				canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
			} else if (!audioRunning) {
				rectPaint.setColor(Color.BLACK);
				canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
			}

			// Schedules the next frame, so the view repaints continuously and follows the native
			// color and mode.
			invalidate();
		}

		/**
		 * helper function to set the text size of the paint for given width
		 * this is useful in combination with onSizeChanged to create your paint
		 * at the right size.
		 * 
		 * @param paint
		 * @param desiredWidth
		 * @param text
		 */
		private void setTextSizeForWidth(Paint paint, float desiredWidth,
				String text) {
			// Pick a reasonably large value for the text
			final float testTextSize = 48f;
			// Get the bounds of the text, using our testTextSize
			paint.setTextSize(testTextSize);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// Calculate the desired size as a proportion of our
			// testTextSize
			float desiredTextSize = testTextSize * desiredWidth
					/ bounds.width();
			// Set the paint for that size
			paint.setTextSize(desiredTextSize);
		}

		private void drawSponsorImage(Canvas canvas, int imageIndex,
				int currentColor) {
			/* sponsor logo image */
			if (imageIndex >= 0 && imageIndex < sponsorImages.size()) {
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				float imageRatio = ((float) sponsorImageRects.get(imageIndex)
						.width())
						/ ((float) sponsorImageRects.get(imageIndex).height());

				// Portrait fills the width and centres vertically. For 1080x1920 and a 400x200
				// image (ratio 2), hNew = 540, giving a band from 690 to 1230. Landscape fills the
				// height and centres horizontally.
				if (h >= w) {
					int hNew = (int) (canvas.getWidth() / imageRatio);
					int topPos = (h - hNew) / 2;
					int bottomPos = (h - hNew) / 2 + hNew;
					myCanvasRect.set(0, topPos, w, bottomPos);
				} else {
					int wNew = (int) (canvas.getHeight() * imageRatio);
					int leftPos = (w - wNew) / 2;
					int rightPos = (w - wNew) / 2 + wNew;
					myCanvasRect.set(leftPos, 0, rightPos, h);
				}
				/* set background to color, draw picture */
				canvas.drawColor(currentColor);
				canvas.drawBitmap(sponsorImages.get(imageIndex),
						sponsorImageRects.get(imageIndex), myCanvasRect,
						rectPaint);
			}
		}
	}

	/**
	 * Sends one analytics event per execution, off the UI thread, as a form-encoded POST. The
	 * result code is ignored apart from clearing gaTaskIsRunning.
	 */
	private class GoogleAnalyticsTask extends AsyncTask<String, Void, Integer> {

		private Context context;
		private String clientId;
		private String eventId;
		private boolean startGaSession;

		public GoogleAnalyticsTask(Context c, String cid, String evid,
				boolean startSession) {
			context = c;
			clientId = cid;
			eventId = evid;
			startGaSession = startSession;
		}

		@Override
		protected Integer doInBackground(String... message) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://google-analytics.com/collect");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The session-start flag is set only on the first report this instance sends.
			if (startGaSession)
				nameValuePairs.add(new BasicNameValuePair("sc", "start"));
			nameValuePairs.add(new BasicNameValuePair("v", "1"));
			nameValuePairs.add(new BasicNameValuePair("tid", "UA-XXXXXXXX-X"));
			nameValuePairs.add(new BasicNameValuePair("cid", context
					.getSharedPreferences("Evmerel_settings",
							Context.MODE_PRIVATE).getString("uuid", "")));
			nameValuePairs.add(new BasicNameValuePair("t", "event"));
			nameValuePairs.add(new BasicNameValuePair("ec", eventId));
			nameValuePairs.add(new BasicNameValuePair("ea", message[0]));

			/* app name and version */
			PackageManager manager = context.getPackageManager();
			String packageName = context.getPackageName();
			// Kept as "0.0" if the package lookup fails.
			String myVersionName = "0.0";
			try {
				myVersionName = manager.getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			nameValuePairs.add(new BasicNameValuePair("aid", packageName));
			nameValuePairs.add(new BasicNameValuePair("av", myVersionName));
			nameValuePairs.add(new BasicNameValuePair("an", clientId));

			/* screen size */
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			nameValuePairs
					.add(new BasicNameValuePair("sr", String
							.valueOf(displayMetrics.widthPixels)
							+ "x"
							+ String.valueOf(displayMetrics.heightPixels)));

			/* language */
			nameValuePairs.add(new BasicNameValuePair("ul", Locale.getDefault()
					.getLanguage()));

			/* device and OS */
			nameValuePairs.add(new BasicNameValuePair("cd1", "Android_"
					+ android.os.Build.MANUFACTURER + "_"
					+ android.os.Build.MODEL + "_" + android.os.Build.PRODUCT));
			nameValuePairs.add(new BasicNameValuePair("cd2",
					android.os.Build.VERSION.RELEASE));

			/* create random number for hit tracking */
			Random rand = new Random();
			nameValuePairs.add(new BasicNameValuePair("z", String.valueOf(Math
					.abs(rand.nextLong()))));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpClient.execute(httpPost);
			} catch (Exception e) {
				// Network or encoding failures are swallowed, so reporting never affects the
				// choreo.
				return -1;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Runs on the UI thread, which lets reportToGoogle start another report.
			gaTaskIsRunning = false;
		}
	}

	private void reportToGoogle(String message) {
		// Reports that arrive while a task is still running are dropped, not queued.
		if (!gaTaskIsRunning) {
			gaTaskIsRunning = true;
			GoogleAnalyticsTask googleAnalyticsTask = new GoogleAnalyticsTask(
					context, clientId, eventId, startGaSession);
			googleAnalyticsTask.execute(message);
			// Cleared only when a task was actually started, so the start flag goes with the first
			// report that is sent.
			startGaSession = false;

		}
	}

	/**
	 * These are the native methods
	 * 
	 */

	/* private methods */
	private native boolean startAudio1();

	private native void stopAudio1();

	private native int getColor();

	private native float getTimecode();

	private native int evaluateDspResult(int doesTimecodeApply);

	private native int getImageCount();

	private native String getImage(int pos);

	private native float getPeakLevel();

	private native int getImageId();

	private native void initEvmerel(byte[] data, int dataLength);

	private native float getTimecodeQuality();

	private native int getWinnerId();

	private native void exitEvmerel();

	/* public methods */
	public native int getEvmerelMode();

	static {
		// Runs when the class is initialised, so every native method below is bound before any
		// instance exists.
		System.loadLibrary("EvmerelChoreo");
	}

}
