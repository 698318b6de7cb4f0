/*
 * Waits out a load timeout on its own thread and then calls the map's handleLoadTimeout, unless
 * terminateThread was called first. terminateThread sets the terminated flag and interrupts the
 * sleep. The wait proceeds in steps of percent (40) percent of the timeout, and clearThread then
 * drops the map reference.
 */
package com.android.gsl_map_lib;

import android.util.Log;

public class TimeoutThread extends Thread{
	protected int remainingTime = 0;
	// Time step in milliseconds
	protected int sleepStep = 0;
	protected Map map = null;
	protected boolean terminated = false;
	protected int percent = 40;
	
	public TimeoutThread(Map map, int timeOut){
		this.setName("LoadLayerTimeOutThread_" + this.getId());
		this.map = map;
		this.remainingTime = timeOut;
		// A step equal to this.percent percentage is used as sleep time
		this.sleepStep = (int)Math.round(this.remainingTime * this.getFraction());
		this.terminated = false;
	}
	private double getFraction(){
		return this.percent / 100.0;
	}
	public void clearThread(){
		this.map = null;
		try {
			this.finalize();
		} 
		catch (Throwable t) {
			Log.e("[TimeoutThread]", "Error on clear Thread");
			t.printStackTrace();
		}
	}
	public boolean isTerminated(){
		return this.terminated;
	}
	public void run() {
		try {
			if (this.map  != null){
				while (this.remainingTime > 0 && ! this.terminated){
					sleep(this.sleepStep);
					this.remainingTime -= this.sleepStep;
				}
				if (!this.terminated){
					this.map.handleLoadTimeout();					
				}
			}
		} 
		catch (InterruptedException e) {
		}
		this.clearThread();
	}
	public void terminateThread(){
		this.terminated = true;
		this.interrupt();
	}
}
