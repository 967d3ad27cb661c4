/*
 * Runs the full-screen event screen. On creation it reads user and seat details from the intent,
 * builds an EvmerelChoreo, and either refreshes its event cache or, if the last refresh is under
 * 30 minutes old, starts audio at once. startAudioAndUpdateUI picks one of four views from the
 * state that startAudio returns. A one-second timer task then moves between the countdown,
 * lightshow and choreography views by polling the choreo object. Lifecycle callbacks pause and
 * resume audio and hold a bright-screen wake lock while the activity is visible.
 */
package com.Evmerel.EvmerelChoreo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EvmerelActivity extends Activity implements EvmerelChoreo.StatusMessageInterface {

	/**
	 * Codes for whichever content view is shown. currentView holds one of them, so repeated
	 * updates skip re-inflating a view that is already on screen.
	 */
	private static final int FP_View_Evmerel = 0;
	private static final int FP_View_Lightshow = 1;
	private static final int FP_View_Countdown = 2;
	private static final int FP_View_Updating = 3;
	private static final int FP_View_Update_Failure = 4;
	private static final int FP_View_Event_Failure = 5;

	private EvmerelChoreo evmerelChoreo = null;
	private EvmerelChoreo.UserData userData = null;
	
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	private String clientId;
	
	/**
	 * -1 means no view has been chosen yet. evmerelState stays at -2 until the first startAudio
	 * result is stored.
	 */
	private int currentView = -1;
	private int evmerelState = -2;
	/**
	 * audioIsRunning tracks whether audio is playing now. audioWasRunning carries that across
	 * onPause, so onResume knows whether to restart it.
	 */
	private boolean audioIsRunning = false;
	private boolean audioWasRunning = false;
	
	/**
	 * One task and one Timer live for the whole activity, and the timer is cancelled only in
	 * onDestroy.
	 */
	private EvmerelActivityTimerTask fpTimerTask;
	private Timer fpTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        userData = new EvmerelChoreo.UserData();

        fpTimerTask = new EvmerelActivityTimerTask(this);
				
		// get intent data
		Bundle extras = getIntent().getExtras(); 
		// Without extras, clientId stays null and the UserData fields keep whatever its
		// constructor sets.
		if(extras !=null) {
			//getting the data
			clientId = extras.getString("clientId", "empty");
			userData.username = extras.getString("username", "");
			userData.coordinates = extras.getString("coordinates", "");
			userData.seat = extras.getString("seat", "");
			userData.row = extras.getString("row", "");
			userData.sector = extras.getString("sector", "");
		}
		
		powerManager= (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen-bright wake lock is only created here. onResume acquires it and onPause
		// releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		
		// getIdentifier returns 0 for a missing name, so a renamed layout or id breaks at runtime
		// rather than at build time.
		setContentView(getResources().getIdentifier("evmerel_updating", "layout", getPackageName()));
		currentView = FP_View_Updating;
		
		// the event cache may not yet be up-to-date here; the UI is updated once a cache update has finished
		evmerelChoreo = new EvmerelChoreo(getApplicationContext(), clientId, userData, this);
		// The listener is set before the cache update below can start, so that update can reach
		// startAudioAndUpdateUI when it finishes.
		evmerelChoreo.setOnCacheUpdateFinishedListener( new EvmerelChoreo.OnCacheUpdateFinishedListener()
														  {
															  public void onCacheUpdateFinished()
															  {
																  startAudioAndUpdateUI();
															  }
														  }
														  );
		
		// here either a new update is triggered or the old data is still used (timed)
		SharedPreferences settings = getApplicationContext().getSharedPreferences("Evmerel_settings", MODE_PRIVATE);
		long lastEventCacheUpdate = settings.getLong("lastEventCacheUpdate", 0);   
		// Example: a last update 10 minutes ago gives 600000 ms, under the 1800000 ms (30 minute)
		// limit, so cached data is used. A negative difference means the clock moved back, and it
		// forces an update.
		long timeDiff = new Date().getTime() - lastEventCacheUpdate;
		if(timeDiff > 1800000 || timeDiff < 0)
		{
			
			evmerelChoreo.updateEventCache();
			SharedPreferences.Editor editor = settings.edit();
			// The timestamp is saved when the update starts, not when it finishes, so a launch
			// within the next 30 minutes uses the cache even if this update fails.
			editor.putLong("lastEventCacheUpdate", new Date().getTime());
			editor.commit();
		}
		else
		{
			startAudioAndUpdateUI();
		}
		
	}
	
	/**
	 * Called from onCreate, from the cache-update listener, and from the timer task while the
	 * countdown is shown. Because it calls setContentView, callers must be on the UI thread.
	 */
	private void startAudioAndUpdateUI()
	{
		// at this point the next event may have been found or not (eventFailure)
		evmerelState = evmerelChoreo.startAudio();
		
		// state 1: audio running
		if(evmerelState == EvmerelChoreo.EventDataLoaded)
		{
			audioIsRunning = true;
			
			// Guards like this one keep a repeated call from rebuilding, and resetting the title
			// of, a view that is already shown.
			if(currentView != FP_View_Lightshow)
			{
				setContentView(getResources().getIdentifier("evmerel_lightshow", "layout", getPackageName()));
				TextView tvEventTitle = (TextView)findViewById(getResources().getIdentifier("eventTitle", "id", getPackageName()));
				tvEventTitle.setText(evmerelChoreo.getNextEventName());
				currentView = FP_View_Lightshow;
			}
		}
		else
		{
			audioIsRunning = false;
			// state 0: show countdown
			if(evmerelState == EvmerelChoreo.EventDidNotStart)
			{
				if(currentView != FP_View_Countdown)
				{
					// The countdown view starts its own 200 ms refresh timer in its constructor
					// and stops it when detached.
					EvmerelCountdownView view = new EvmerelCountdownView(getApplicationContext());
					setContentView(view);
					currentView = FP_View_Countdown;
				}
			}
			// state -1: no event retrieved
			else if(evmerelState == EvmerelChoreo.NoUpcomingEvent)
			{
				if(currentView != FP_View_Event_Failure)
				{
					EvmerelEventFailureView view = new EvmerelEventFailureView(getApplicationContext(), this);
					setContentView(view);
					currentView = FP_View_Event_Failure;
				}	
			}
			else
			{
				// Any state other than the three named constants lands on the update-failure view.
				if(currentView != FP_View_Update_Failure)
				{
					EvmerelUpdateFailureView view = new EvmerelUpdateFailureView(getApplicationContext(), this);
					setContentView(view);
					currentView = FP_View_Update_Failure;
				}
			}
		}
		
		try 
		{
	        // Every call reuses the same timer and task. Timer throws if a task is already
	        // scheduled, so only the first schedule takes effect and later ones end in the empty
	        // catch.
	        fpTimer.scheduleAtFixedRate( fpTimerTask, 1000, 1000);
		} 
		catch (Exception e) 
		{
			
		}
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The isHeld checks keep acquire and release paired, so the lock is not taken twice or
		// released when it is not held.
		if(wakeLock != null)
		{
			if(wakeLock.isHeld() == false)
				wakeLock.acquire();
		}
		// Only restarts audio that onPause stopped; the current view is left as it was.
		if(audioWasRunning == true)
		{
			evmerelChoreo.startAudio();
			audioIsRunning = true;
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Audio is stopped while the activity is not in the foreground, and the flag records that
		// it should come back on resume.
		if(audioIsRunning)
		{
			evmerelChoreo.stopAudio();
			audioIsRunning = false;
			audioWasRunning = true;
		}
		else
		{
			audioWasRunning = false;
		}
		
		
		if(wakeLock != null)
		{
			if(wakeLock.isHeld() == true)
				wakeLock.release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling the timer stops further ticks that would call into evmerelChoreo after close.
		fpTimer.cancel();
		evmerelChoreo.close();
	}

	@Override
	public void postMessage(String message) {
		// Status messages from EvmerelChoreo only go to the verbose log; nothing is shown to the
		// user.
		Log.v("Fanpicor Activity", message);
	}
	
	
	
	/**
	 * Runs once per second on the Timer's background thread. Every UI change is posted with
	 * runOnUiThread, while currentView is switched here right away, so the next tick already sees
	 * the new state.
	 */
	private class EvmerelActivityTimerTask extends TimerTask 
	{

		private EvmerelActivity evmerelActivity;
		
		public EvmerelActivityTimerTask(EvmerelActivity a)
		{
			evmerelActivity = a;
		}

		@Override
		public void run() 
		{
			// look if event is ready to start
			if(currentView == FP_View_Countdown)
			{
				// While the current time is before the next event time, each tick re-runs
				// startAudioAndUpdateUI, which moves on to the lightshow view once startAudio
				// reports loaded data.
				if(new Date().getTime() < evmerelChoreo.getNextEventDateMs())
				{
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							evmerelActivity.startAudioAndUpdateUI();
						}
					}
					);
				}
			}
			// we got the audio, so check if evmerel is ready
			else if(currentView == FP_View_Lightshow)
			{
				// Both the lottery and choreo modes swap in the view supplied by evmerelChoreo;
				// any other mode keeps the lightshow layout.
				int mode = evmerelChoreo.getEvmerelMode();
			    
				// both mode shall lead to the evmerel
				if((mode == EvmerelChoreo.EVMEREL_LOTTERY) || (mode == EvmerelChoreo.EVMEREL_CHOREO))
				{
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							evmerelActivity.setContentView(evmerelChoreo.getView());
							// force full screen brightness
							WindowManager.LayoutParams layout = getWindow().getAttributes();
							// 1F is the maximum window screenBrightness, overriding the system
							// setting while this window is shown.
							layout.screenBrightness = 1F;
							getWindow().setAttributes(layout);
							
						}
					}
					);
					currentView = FP_View_Evmerel;
				}
			}
			// it was the evmerel (overview...), so make sure that we get back to the overview
			else if(currentView == FP_View_Evmerel)
			{
				int mode = evmerelChoreo.getEvmerelMode();
				// A return to waiting mode rebuilds the lightshow layout and its title, the same
				// way startAudioAndUpdateUI does.
				if(mode == EvmerelChoreo.EVMEREL_WAITING)
				{
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							setContentView(getResources().getIdentifier("evmerel_lightshow", "layout", getPackageName()));
							TextView tvEventTitle = (TextView)findViewById(getResources().getIdentifier("eventTitle", "id", getPackageName()));
							tvEventTitle.setText(evmerelChoreo.getNextEventName());
						}
					}
					);
					currentView = FP_View_Lightshow;
				}
			}
		}
	};
	
	/**
	 * Fills the countdown fields by looking them up in the activity's current content. Each field
	 * is null-checked, so ticks that arrive after another view replaced the countdown just skip
	 * the missing fields.
	 */
	private class EvmerelCountdownTimerTask extends TimerTask 
	{

	    public void run() 
	    {
	    	runOnUiThread( new Runnable()
                           	{
                    		    public void run()
                    		    {
		                       		TextView tvEventTitle = (TextView)findViewById(getResources().getIdentifier("eventTitleCountDown", "id", getPackageName()));
		                       		if(tvEventTitle != null)
		                       			tvEventTitle.setText(evmerelChoreo.getNextEventName());
		                       		
		                       		TextView tvDays = (TextView)findViewById(getResources().getIdentifier("daysValue", "id", getPackageName()));
		                       		TextView tvHours = (TextView)findViewById(getResources().getIdentifier("hoursValue", "id", getPackageName()));
		                       		TextView tvMinutes = (TextView)findViewById(getResources().getIdentifier("minutesValue", "id", getPackageName()));
		                       		TextView tvSeconds = (TextView)findViewById(getResources().getIdentifier("secondsValue", "id", getPackageName()));
		                       		
		                       		long currentDateMs = new Date().getTime();
		                       		long nextEventDateMs = evmerelChoreo.getNextEventDateMs();
		                       		
		                       		// Example: 90061 seconds left gives day 90061/86400 = 1, hour
		                       		// 3661/3600 = 1, minute 61/60 = 1 and second 1, shown as 01 01
		                       		// 01 01. After the event time passes, the values turn
		                       		// negative.
		                       		long countdown = (nextEventDateMs-currentDateMs)/1000;
		                       		long day = countdown/86400;
		                       		long hour = (countdown-day*86400)/3600;
		                       		long minute = (countdown-(day*86400)-(hour*3600))/60;
		                       		long second = (countdown-(day*86400)-(hour*3600)-(minute*60));
		                       		
		                       		if(tvDays != null)
		                       		{
		                       			// %02d pads to two digits, so 5 shows as 05, while days
		                       			// above 99 use more digits.
		                       			String daysStr = String.format("%02d",day);
		                       			tvDays.setText(daysStr);
		                       		}
		                       		if(tvHours != null)
		                       		{
		                       			String hoursStr = String.format("%02d",hour);
		                       			tvHours.setText(hoursStr);
		                       		}
		                       		if(tvMinutes != null)
		                       		{
		                       			String minutesStr = String.format("%02d",minute);
		                       			tvMinutes.setText(minutesStr);
		                       		}
		                       		if(tvSeconds != null)
		                       		{
		                       			String secondsStr = String.format("%02d",second);
		                       			tvSeconds.setText(secondsStr);
		                       		}
                           	    }
	    	});
	    }
	};

	
	private class EvmerelCountdownView extends FrameLayout
	{
	
		private Timer timer;
		
		public EvmerelCountdownView(Context context) 
		{
			super(context);
			initView();
		}
		
		private void initView()
		{
			//inflate layout
			View view = inflate(getContext(), getResources().getIdentifier("evmerel_countdown", "layout", getPackageName()), null);
			addView(view);
			// setWillNotDraw(false) lets this FrameLayout run its own onDraw, which a ViewGroup
			// skips by default.
			setWillNotDraw(false);
			
			try {
                timer = new Timer();
                EvmerelCountdownTimerTask task = new EvmerelCountdownTimerTask();
                // Each countdown view starts its own Timer with no initial delay, and stops it
                // when it leaves the screen.
                timer.scheduleAtFixedRate(task, 0, 200);
        	} catch (Exception e) {
        	}
		}
		
		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			// Cancels this view's timer once it leaves the window, such as when setContentView
			// replaces it.
			timer.cancel();
		}
	};
	
	/**
	 * Shown when no upcoming event was found. Its refresh button starts a new cache update and
	 * shows the updating layout, after which the cache-update listener calls startAudioAndUpdateUI
	 * again.
	 */
	private class EvmerelEventFailureView extends FrameLayout
	{
	
		 private EvmerelActivity evmerelActivity;
		
		public EvmerelEventFailureView(Context context, EvmerelActivity a) 
		{
			super(context);
			evmerelActivity = a;
			initView();
		}
		
		private void initView()
		{
			//inflate layout
			View view = inflate(getContext(), getResources().getIdentifier("evmerel_event_failure", "layout", getPackageName()), null);
			addView(view);
			
			ImageButton ibRefresh = (ImageButton)findViewById(getResources().getIdentifier("refresh_button", "id", getPackageName()));
			ibRefresh.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// force to download the event info
					evmerelChoreo.updateEventCache();
					// Setting currentView to updating makes the timer task do nothing until
					// startAudioAndUpdateUI sets a new view.
					evmerelActivity.setContentView( getResources().getIdentifier("evmerel_updating", "layout", getPackageName()) );
					evmerelActivity.currentView = FP_View_Updating;
				}			
			});
		}
	};
	
	/**
	 * Uses the same refresh flow as the event-failure view, and is shown for any other state from
	 * startAudio that is not loaded, countdown or no-event.
	 */
	private class EvmerelUpdateFailureView extends FrameLayout
	{
	
		private EvmerelActivity evmerelActivity;
		
		public EvmerelUpdateFailureView(Context context, EvmerelActivity a) 
		{
			super(context);
			evmerelActivity = a;
			initView();
		}
		
		private void initView()
		{
			//inflate layout
			View view = inflate(getContext(), getResources().getIdentifier("evmerel_update_failure", "layout", getPackageName()), null);
			addView(view);
			
			ImageButton ibRefresh = (ImageButton)findViewById(getResources().getIdentifier("refresh_button", "id", getPackageName()));
			ibRefresh.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// force to download the event info
					evmerelChoreo.updateEventCache();
					evmerelActivity.setContentView( getResources().getIdentifier("evmerel_updating", "layout", getPackageName()) );
					evmerelActivity.currentView = FP_View_Updating;
				}			
			});
		}
	};
}
