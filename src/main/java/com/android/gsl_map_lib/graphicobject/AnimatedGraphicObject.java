package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

/**
 * 
 * This class has the task of create a simple animation for the current graphic object of GraphicObject class.
 * 
 * Setting the frames of the animation and the delay between individual frames we can create a simple animation of markers.
 * 
 * @see GraphicObject
 * 
 *
 */
public class AnimatedGraphicObject extends GraphicObject {
	
	/**For each graphic object is created a vector that contains the frames of the animation **/
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	
	/**
	 * Current frame to draw on the canvas
	 * 
	 * @see frames
	 * 
	 */
	private int currentFrameIndex = -1;
	/**Delay between individual frames of the animation in milliseconds*/
	private int frameDelay = 100;
	/**Variable that is set to true when a stop is requested*/
	private volatile boolean stopRequested=false;
	/**Thread to be created for the animation of the graphic object*/
	private Thread thread;
	
	/**
	 * This is the constructor method of the AnimatedGraphicObject class
	 * 
	 * @param frames array of frames of the animation
	 */
	public AnimatedGraphicObject(ArrayList<Bitmap> frames) {
		// The graphic starts out null and is only set by selectNextFrame, so the first frame shows
		// only after one frameDelay has passed.
		super(null);		
		int i;
		int size = frames.size();
				
		// If the list is empty, currentFrameIndex stays -1 and selectNextFrame shows nothing.
		for( i=0; i<size; i++)
			addAnimationFrame( frames.get(i) );				
		
		// The thread must exist before start() is called, or start() dereferences a null thread.
		createThread();	
		start();
		
	}	
	/**
	 * This method adds a frame to the array frames containing the frames of the animation.
	 * 
	 * @see frames
	 * 
	 * @param frame The frame to add to the graphic object
	 */
	public void addAnimationFrame( Bitmap frame ) {
		
		frames.add(frame);
		
		// Only the first frame added moves the index from -1 to 0; later frames leave the current
		// index where it is.
		if(frames.size() == 1) {
			currentFrameIndex = 0;
		}	
	}
	
	/**
	 * This method allows you to create a new thread external to the main GUI and must be used to allow the operation of the animated graphic object
	 */
	public void createThread() {
		
		/**
		 * Thread to be created for the animation of the graphic object
		 * 
		 *
		 */
		class RunThread extends Thread {
			/**Method is executed when the thread is started*/
			@Override
			public void run() {
				
				while(!stopRequested) {
					try {
						sleep(frameDelay);
					
						// This runs on the animation thread and writes graphic while draw may be
						// reading it on the UI thread.
						selectNextFrame();
					}	catch (InterruptedException e) { }
				}
			}
		}
		thread = new RunThread();
	}
	
	/**
	 * This method selects the next frame of the animation
	 */
	public void selectNextFrame() {
	
		// The index wraps around, for example with 3 frames it runs 0, 1, 2, 0. An empty list
		// has no frame to show.
		if (frames.isEmpty())
			return;
		currentFrameIndex = (currentFrameIndex + 1) % frames.size();
		graphic = frames.get(currentFrameIndex);
	}
	
	/**
	 * Stops the animation thread, then clears the graphic
	 */
	@Override
	public void clear(boolean recycle) {
		stopRequested = true;
		super.clear(recycle);
	}

	/**
	 * This method starts the thread supporting the animation
	 */
	public void start() {
		// As a daemon thread the animation does not keep the process alive, and setDaemon must be
		// called before start().
		thread.setDaemon(true);
		
		thread.start();
		
	}
	

}
