/*
 * Runs a request for one URL on its own thread, and run calls the load hook only when a URL is
 * set. The load hook does nothing here. Flags for cancelling and for ignoring the response are
 * only recorded. clearThread drops the URL, connection, image and events and marks the thread
 * done.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.HttpURLConnection;

public class RequesterThread extends Thread{
	protected HttpURLConnection connection;
	protected boolean responseIgnored = false;
	protected boolean cancelled = false;
	protected String url = null;
	protected EventsManager events = new EventsManager();
	protected Bitmap img = null;
	protected Integer responseCode = null;
	protected boolean done = false;
	protected boolean debugModeOn = false;
	
	public RequesterThread(String sUrl, boolean debugModeOn){
		this.url = sUrl;
		this.debugModeOn = debugModeOn;
	}
	
	protected void load(String sUrl){
		
	}
	public void cancelExecution(){
		this.cancelled = true;
	}
	
	/**
	 * After this, getEvents returns null and a later run does nothing, since the URL is null.
	 */
	public void clearThread(){
		this.connection = null;
		this.url = null;
		if (this.events != null ){
			this.events.unregisterAll();			
		}
		this.events = null;
		this.img = null;
		this.done = true;
		try {
			this.finalize();
		} 
		catch (Throwable t) {
			Log.e("[RequesterThread]", "Error on clear Thread");
			t.printStackTrace();
		}	
	}
	
	public EventsManager getEvents(){
		return this.events;
	}
	public Bitmap getImg(){
		return this.img;
	}
	public void ignoreResponse(){
		this.responseIgnored = true;
	}
	public boolean isDebugModeOn(){
		return this.debugModeOn;
	}
	public boolean isDone(){
		return this.done;
	}
	public void registerEvent(ActionListener al, String event){
		this.getEvents().register(al, event);
	}
	public void run(){
		if (url != null){
			// done is reset before loading; clearThread sets it back to true.
			this.done = false;
			this.load(url);
		}
	}
}
