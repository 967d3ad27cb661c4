/*
 * Keeps a local cache of event choreography data in per-event SharedPreferences files, and gets
 * per-user ids for those events from the choreo service. updateEventCache runs EventListUpdateTask
 * in the background. That task deletes cached events dated more than 24 hours ago and downloads
 * the client's event list. For each recent event whose version changed, it downloads the choreo,
 * stores it Base64-encoded with its metadata, then posts for an offline id. requestOnlineId runs
 * OnlineIdTask, which waits a random delay, posts for an online id and stores a valid result in
 * the same event file. Status text goes to the caller through the shared StatusMessageInterface,
 * and clearEventCache deletes the cached event files directly.
 */
package com.Evmerel.EvmerelChoreo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches event choreography data in SharedPreferences files named "Evmerel_event_" plus the
 * event id, and fetches per-event online and offline ids from the choreo service.
 */
class EvmerelEvents {
	private Context context;
	private String clientId;
	/**
	 * Its profile fields are sent with every offline and online id request.
	 */
	private EvmerelChoreo.UserData userData;
	private EvmerelChoreo.StatusMessageInterface mi;
	
	EvmerelEvents(Context context, String clientId, EvmerelChoreo.UserData userData, EvmerelChoreo.StatusMessageInterface mi) {
		this.context = context;
		this.clientId = clientId;
		this.userData = userData;
		this.mi = mi;
	}
	
	/**
	 * Returns at once; the listener, if not null, is called on the main thread after the update
	 * ends, whether it succeeded or failed.
	 */
	void updateEventCache(EvmerelChoreo.OnCacheUpdateFinishedListener listener) {
		new EventListUpdateTask(mi, listener).execute(clientId);
	}
	
	/**
	 * Runs synchronously on the calling thread, doing file I/O there.
	 */
	void clearEventCache() {
		mi.postMessage("Clearing event cache...");
		
		// SharedPreferences live as XML files in dataDir/shared_prefs, and no index of events is
		// kept, so listing this folder is how cached events are found.
		File prefsdir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
	    if(prefsdir.exists() && prefsdir.isDirectory()){
	        String[] list = prefsdir.list();

	        for (int i = 0; i < list.length; i++) {
	        	// Strips the extension, e.g. "Evmerel_event_42.xml" becomes "Evmerel_event_42",
	        	// the name getSharedPreferences takes; every file name is expected to contain a
	        	// dot.
	        	String settingsName = list[i].substring(0, list[i].lastIndexOf('.'));
	        	
	        	if (settingsName.startsWith("Evmerel_event")) {
	        		SharedPreferences settings = context.getSharedPreferences(settingsName, 0);
	                SharedPreferences.Editor editor = settings.edit();

	                // Clearing through the editor before deleting the file also empties the copy
	                // Android keeps in memory for this name, so later reads in this process see no
	                // stale values.
	                editor.clear();
	                editor.commit();
	                
	                File deletePrefFile = new File(prefsdir, list[i]);
	                mi.postMessage("Deleting choreo data for: " + settingsName);
	                deletePrefFile.delete();
	        	}
	        }
	    }
	    
	    mi.postMessage("Finished clearing event cache.");
	}
	
	/**
	 * The listener gets the stored online id, or -1 on any failure, on the main thread.
	 */
	void requestOnlineId(OnlineIdRequestCompleted listener, final String eventId, final int offlineId) {
		new OnlineIdTask(listener, eventId, offlineId).execute();
	}
	
	private class OnlineIdTask  extends AsyncTask<Void, Void, Integer> {
		private OnlineIdRequestCompleted listener;
		private String eventId;
		private int offlineId;
		
		public OnlineIdTask(OnlineIdRequestCompleted listener, String eventId, int offlineId) {
			super();
			
			this.listener = listener;
			this.eventId = eventId;
			this.offlineId = offlineId;
		}

		/**
		 * The wait is uniform from 0 up to 10 seconds, e.g. nextFloat 0.25 gives 2.5 s, cast to
		 * 2500 ms.
		 */
		protected Integer doInBackground(Void... v) {
			Random r = new Random();
			float waitTimeSec = r.nextFloat() * 10f;
    		
			Log.v("Choreo Module", "waiting " + waitTimeSec + " seconds before requesting the onlineId.");
			long l = (long) (1000f * waitTimeSec);
			
			try {
				Thread.sleep(l);
			} catch (InterruptedException e) {
				Log.e("Choreo Module", e.getMessage());
				// An interrupted wait ends the task with the same -1 that a network failure gives.
				return -1;
			}
			
			return requestOnlineId(eventId, offlineId);
		}
		
		protected void onPostExecute(Integer onlineId) {
			// -1 is the failure value, and the listener receives it as well.
			if (onlineId != -1) {
        		mi.postMessage("Retrieved Online ID  " + onlineId);
			} else {
				mi.postMessage("Failed to retrieved Online ID.");
			}
			
			listener.onOnlineIdRequestCompleted(onlineId);
        }
		
		/**
		 * The offlineId parameter is sent as user_offline_id and then reused to hold the returned
		 * online id.
		 */
		private int requestOnlineId(String eventId, int offlineId) {
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost("https://mobileapp.choreo-service.example/onlineuser/id");

	        // initialize data fields
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("choreo_id", eventId));
	        nameValuePairs.add(new BasicNameValuePair("user_offline_id", String.valueOf(offlineId)));
	        nameValuePairs.add(new BasicNameValuePair("user_username", userData.username));
	        nameValuePairs.add(new BasicNameValuePair("user_coordinates", userData.coordinates));
	        nameValuePairs.add(new BasicNameValuePair("user_seat", userData.seat));
	        nameValuePairs.add(new BasicNameValuePair("user_row", userData.row));
	        nameValuePairs.add(new BasicNameValuePair("user_sector", userData.sector));
	        nameValuePairs.add(new BasicNameValuePair("user_device", userData.device));
	        
	        try {
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpClient.execute(httpPost);
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        // Only the first line of the body is read, so the JSON must arrive on one line,
		        // e.g. {"onlineWinnerId":"17"} yields 17.
		        String json = reader.readLine();
		        
				String winnerId = new JSONObject(json).getString("onlineWinnerId");
				offlineId = Integer.parseInt(winnerId);
			} catch (Exception e) {
				Log.e("Choreo Module", e.getMessage());
				
				return -1;
			} finally {
				// The finally block also runs on the early return, so the connection manager is
				// shut down on both success and failure.
				httpClient.getConnectionManager().shutdown();
			}

	        // save id in shared preferences
	        if (offlineId != -1) {
	        	// Writes into the same per-event file that EventListUpdateTask fills; a returned
	        	// -1 is not stored.
	        	SharedPreferences settings = context.getSharedPreferences("Evmerel_event_" + eventId, 0);
				SharedPreferences.Editor editor = settings.edit();
				
	       		editor.putInt("onlineId", offlineId);
				editor.commit();
	        }
	        
	        return offlineId;
		}
	}

	private class EventListUpdateTask extends AsyncTask<String, Void, Boolean> {
		private EvmerelChoreo.StatusMessageInterface mi;
		private EvmerelChoreo.OnCacheUpdateFinishedListener onCacheUpdateFinishedListener;
		
		/**
		 * Filled on the worker thread and posted all together from onPostExecute, not from the
		 * worker thread.
		 */
		private List<String> messageList;
		
        EventListUpdateTask(EvmerelChoreo.StatusMessageInterface mi, EvmerelChoreo.OnCacheUpdateFinishedListener onCacheUpdateFinishedListener) {
        	this.mi = mi;
			this.onCacheUpdateFinishedListener = onCacheUpdateFinishedListener;
			messageList = new ArrayList<String>();
			
        	// The constructor runs on the thread that creates the task, so this message is posted
        	// before any background work.
        	mi.postMessage("Starting update of event data...");
        }
		
        @Override
        protected Boolean doInBackground(String... clientId) {
        	// check if old choreo data should be removed
        	File prefsdir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
    	    if(prefsdir.exists() && prefsdir.isDirectory()){
    	        String[] list = prefsdir.list();

    	        for (int i = 0; i < list.length; i++) {
    	        	String settingsName = list[i].substring(0, list[i].lastIndexOf('.'));
    	        	
    	        	if (settingsName.startsWith("Evmerel_event")) {
    	        		SharedPreferences settings = context.getSharedPreferences(settingsName, 0);
    	        		SharedPreferences.Editor editor = settings.edit();
    	        		
    	        		// A file without eventDate reads as 0, the epoch, so it always counts as
    	        		// old and is deleted.
    	        		Date eventDate = new Date(settings.getLong("eventDate", 0));
    	        		// 86400000 ms is 24 hours, so an event dated 25 hours ago is removed and
    	        		// one dated 23 hours ago is kept.
    	        		Date nowMinus24h = new Date(new Date().getTime() - 86400000);
    	        		if (eventDate.compareTo(nowMinus24h) < 0) {
    	        			editor.clear();
    		                editor.commit();
    		                
    		                File deletePrefFile = new File(prefsdir, list[i]);
    		                messageList.add("Deleting old choreo data for: " + settingsName);
    		                deletePrefFile.delete();
    	        		}
    	        	}
    	        }
    	    }
    	    
            // Only the first vararg is used, and it is the clientId passed by updateEventCache.
            String url = "https://storage.choreo-service.example/mobileapp/" + clientId[0] + "/events.json";
            ByteArrayBuffer data = loadFromNetwork(url);
            // An empty buffer fails the whole update; the pruning above has already happened.
            if (data.isEmpty())
            	return false;
            else {
            	// Decoded with the platform default charset.
            	String eventList = new String(data.toByteArray());
            	return processEventList(eventList);
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	for (String message : messageList)
        		mi.postMessage(message);
        	
        	if (result)
        		mi.postMessage("Finished update of event data.");
        	else
        		mi.postMessage("Update of event data failed.");
        	
        	if (onCacheUpdateFinishedListener != null)
        		onCacheUpdateFinishedListener.onCacheUpdateFinished();
        }
        
        /**
         * Returns false on the first malformed entry, failed choreo download or offline id
         * IOException; entries handled before it stay cached.
         */
        boolean processEventList(String eventList) {
        	JSONArray events;
        	try {
        		events = new JSONArray(eventList);
        	}
            catch(Exception e) {
                Log.e("Choreo Module", e.getMessage());
                return false;
        	}
        	
        	for (int i = 0; i < events.length(); i++) {
        		Date versionDate = new Date(0);
        		Date eventDate = new Date(0);
        		String eventId;
        		String eventTitle;
        		String choreoUrl;
        		
        		// parse json data from event list
        		try {
        			JSONObject object = events.getJSONObject(i);

        			eventId = object.getString("choreo_id");
            		eventTitle = object.getString("title");
            		choreoUrl = object.getString("choreo_url");
            		String date = object.getString("version");
            		// version and date arrive as strings of Unix seconds and are multiplied into
            		// milliseconds, e.g. "1500000000" becomes 1500000000000.
            		versionDate = new Date(Long.parseLong(date) * 1000L);
            		date = object.getString("date");
            		eventDate = new Date(Long.parseLong(date) * 1000L);
        		}
        		catch(JSONException | NumberFormatException e) {
                    Log.e("Choreo Module", e.getMessage());
                    // One bad entry ends the whole loop, and later entries are not processed.
                    return false;
            	}
        		
        		// do not cache old events
        		Date nowMinus12h = new Date(new Date().getTime() - 43200000);
        		// 43200000 ms is 12 hours. An event that began 6 hours ago is cached, one from 13
        		// hours ago is skipped, and files from 12 to 24 hours old are neither refreshed
        		// nor pruned.
        		if (eventDate.compareTo(nowMinus12h) > 0) {
	        		// check if choreo is already in local cache and compare version
	        		SharedPreferences settings = context.getSharedPreferences("Evmerel_event_" + eventId, 0);
	        		Date currentVersionDate = new Date(settings.getLong("versionDate", 0));
	        		
	        		// Any difference, older or newer, triggers a download; a missing file reads as
	        		// the epoch, which differs from any non-zero version.
	        		if (!versionDate.equals(currentVersionDate)) {
	        			// load choreo data into memory
	        			ByteArrayBuffer data = loadFromNetwork(choreoUrl);
	        			// An empty buffer is a failed download: nothing is cached, so the next update
	        			// tries again.
	        			if (data.isEmpty())
	        				return false;
	        			// SharedPreferences cannot hold byte arrays, so the choreo is stored as a
	        			// Base64 string, and NO_WRAP keeps it free of line breaks.
	        			String choreoData = Base64.encodeToString(data.buffer(), Base64.NO_WRAP);
	        			
	        			// save choreo data in shared preferences
	        			settings = context.getSharedPreferences("Evmerel_event_" + eventId, 0);
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putString("eventId", eventId);
	        			editor.putString("eventTitle", eventTitle);
	        			editor.putLong("versionDate", versionDate.getTime());
	        			editor.putLong("eventDate", eventDate.getTime());
	        			editor.putInt("choreoDataSize", data.length());
	        			editor.putString("choreoData", choreoData);
	        			// commit writes synchronously, which is acceptable here because this runs
	        			// on the worker thread.
	        			editor.commit();
	        			
	        			messageList.add("Saved data for '" + eventId + "', '" + eventTitle + "'.");
	
	        			// query offline id and save it in shared preferences
	        			int offlineId = settings.getInt("offlineId", -1);

						try {
							// The passed id comes back unchanged when the response cannot be
							// parsed.
							offlineId = requestOfflineId(eventId, offlineId);
	
							messageList.add("Offline ID for event '" + eventId + "' is: " + offlineId + ".");
						} catch (IOException e) {
							Log.e("Choreo Module", e.getMessage());
							// The choreo is already committed at this point, so a later update
							// with an unchanged version skips this event and does not request the
							// id again.
							return false;
						}
						
						if (offlineId != -1) {
							editor.putInt("offlineId", offlineId);
	        				editor.commit();
						}
	        		} else {
	        			messageList.add("EventId '" + eventId + "' ignored. Data already cached.");
	        		}
        		} else {
        			messageList.add("EventId '" + eventId + "' ignored. Event lies in the past.");
        		}
        	}
        	
        	return true;
        }
        
        // load a remote file and return it as a ByteArrayBuffer
        private ByteArrayBuffer loadFromNetwork(String urlString) {
    		// Starts empty and grows as data is read; bytes read before an exception stay in it,
    		// so a failure partway through can still return non-empty data.
    		ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);
    		InputStream in = null;
    		
            try {
                URL url = new URL(urlString);
                in = url.openStream();
                		
                byte[] buffer = new byte[1024];
                int length = 0;
                while ( (length = in.read(buffer)) != -1 ) {
                	dataBuffer.append(buffer, 0, length);
                }
                in.close();
            }
            catch (Exception e) {
            	// The same message is added whether the event list or a choreo file failed.
            	messageList.add("Download of Event List failed.");
                Log.e("Choreo Module", e.getMessage());
                if (in != null)
                	try { in.close(); } catch (IOException ignored) { }
            }
            
            return dataBuffer;
        }
        
        /**
         * Unlike the online id request, network errors reach the caller as IOException, while
         * parse errors fall back to the passed offlineId.
         */
        private int requestOfflineId(String choreoId, int offlineId) throws IOException {
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost("https://mobileapp.choreo-service.example/offlineuser/id");

	        // initialize data fields
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("choreo_id", choreoId));
	        nameValuePairs.add(new BasicNameValuePair("user_offline_id", String.valueOf(offlineId)));
	        nameValuePairs.add(new BasicNameValuePair("user_username", userData.username));
	        nameValuePairs.add(new BasicNameValuePair("user_coordinates", userData.coordinates));
	        nameValuePairs.add(new BasicNameValuePair("user_seat", userData.seat));
	        nameValuePairs.add(new BasicNameValuePair("user_row", userData.row));
	        nameValuePairs.add(new BasicNameValuePair("user_sector", userData.sector));
	        nameValuePairs.add(new BasicNameValuePair("user_device", userData.device));
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = httpClient.execute(httpPost);
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String json = reader.readLine();
	        // The connection manager is shut down once the first line has been read and before the
	        // JSON is parsed.
	        httpClient.getConnectionManager().shutdown();
	        
	        try {
				String winnerId = new JSONObject(json).getString("offlineWinnerId");
				offlineId = Integer.parseInt(winnerId);
			} catch (Exception e) {
				Log.e("Choreo Module", e.getMessage());
				messageList.add("Failed to retrieve Offline ID.");
			}
			
			return offlineId;
        }
    }
}
