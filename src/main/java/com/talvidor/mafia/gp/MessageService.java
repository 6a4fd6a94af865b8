/*
 * Runs a started-only service whose single background thread wakes every 30 minutes, asks a server
 * for this device's spin count, and posts a notification when getServerMessage returns text.
 * onStartCommand stores the device's Android ID and the notification manager before the thread's
 * first poll reads them. onDestroy stops the loop by clearing the thread's flag and interrupting
 * its sleep.
 */
package com.talvidor.mafia.gp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	private int messageNotificationID = 0;
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;
	private String udid;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means nothing can bind; the service is driven only through start
		// requests.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		udid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	
		messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Every start request reaches this point and refreshes udid and the manager, but the null
		// check keeps a single polling thread.
		if (messageThread == null) {
			messageThread = new MessageThread();
			messageThread.isRunning = true;
			messageThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (messageThread != null) {
			// The flag is cleared before the interrupt. The interrupt wakes the sleep, the
			// exception is caught inside the loop, and the loop then sees false and ends. If the
			// flag were still true, the thread would simply sleep again.
			messageThread.isRunning = false;
			messageThread.interrupt();
		}
		super.onDestroy();
	}

	// Asks the server for the user's spin count and builds the notification text; empty if nothing to show
	public String getServerMessage() {
		String result = "";
		HttpURLConnection conn_ = null;
		try {
			// The push.url system property, when set, replaces the default endpoint.
			String url = System.getProperty("push.url", "https://push.example:8443/user/pushinfo");
			JSONObject param = new JSONObject();
			param.put("udid", udid);
			param.put("fbuid", "");
			URL url_=new URL(url);
			conn_=(HttpURLConnection)url_.openConnection();
			conn_.setDoOutput(true);
			conn_.setDoInput(true);
			conn_.setUseCaches(false);
			conn_.setRequestMethod("POST");
			conn_.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn_.setRequestProperty("Charset", "UTF-8");
			conn_.connect();
			DataOutputStream dos = new DataOutputStream(conn_.getOutputStream());
			// The body is the JSON object's text, for example {"udid":"…","fbuid":""}.
			dos.writeBytes(param.toString());
			dos.flush();
			dos.close();
			int resCode =conn_.getResponseCode();			

			if(HttpURLConnection.HTTP_OK == resCode)
			{
				StringBuffer strBuffer = new StringBuffer();
				String line;

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn_.getInputStream(), "UTF-8"));
				while ((line = reader.readLine()) != null)
				{
					strBuffer.append(line).append("\n");
				}
				reader.close();
				Log.i("push push result ", strBuffer.toString());
				JSONObject json= new JSONObject(strBuffer.toString());
				// Only a reply with success equal to 1 is read. A spins value of 50 or more gives
				// the full message, 12 gives "restored to 12", and 0 or less leaves the result
				// empty, so nothing is posted.
				if(json.optInt("success")==1){
					int spins = json.optJSONObject("data").optJSONObject("userinfo").optInt("spins");
					
					if(spins>=50){
						result = "Boss, your spins has already full!";
					}else if(spins>0){
						result = "Boss, your spins has restored to " + spins;
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn_ != null) {
				conn_.disconnect();
			}
		}

		return result;

	}

	// Polls the server every 30 minutes and posts a notification when there is a message
	class MessageThread extends Thread {
		public boolean isRunning = true;

		public void run() {
			while (isRunning) {
				try {
					// The sleep comes first, so the first check runs 1,800,000 ms after the thread
					// starts.
					Thread.sleep(30 * 60 * 1000);
					String result = getServerMessage();
					if (result != null && !"".equals(result)) {
						Notification.Builder mBuilder = new Notification.Builder(
								MessageService.this);
						PendingIntent pendingIntent = PendingIntent.getActivity(
								MessageService.this, 0, new Intent(
										MessageService.this, MyAPP.class), PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pendingIntent);
						mBuilder.setWhen(System.currentTimeMillis());
						mBuilder.setContentTitle("Mafia News");
						mBuilder.setContentText(result);
						mBuilder.setSmallIcon(R.mipmap.ic_launcher);
						Notification notification = mBuilder.build();
						// Auto-cancel removes the notification once it is tapped, and the tap
						// opens MyAPP.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						// Using the fixed ID 0 makes each new message replace the previous
						// notification instead of stacking.
						messageNotificationManager.notify(0, notification);
						messageNotificationID++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
