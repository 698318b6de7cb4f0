/*
 * Accelerometer and magnetometer readings are turned into device azimuth, pitch and roll in
 * degrees, held in static fields for other code to read. Construction, and also start, registers
 * this listener for both sensors. Each event stores the accelerometer values or low-pass filters
 * the magnetic ones, then updateOrientation rebuilds the rotation from both shared arrays. Azimuth
 * is corrected by LocationProvider's declination when that field exists, and each angle changes
 * only when it moves by more than 2.2 degrees. getCompassDirection turns azimuth into an
 * eight-point label.
 */
package com.sylerio.ar.hardware;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import java.util.List;

public class OrientationSensor extends ContextWrapper implements SensorEventListener{

	public static float azimuth;
	public static float pitch;
	public static float roll;

	/**
	 * Replaced by a fresh copy on each accelerometer event. Like the buffers below it is static,
	 * so every instance shares it.
	 */
	private static float[] gravity = new float[3];

	private static final float[] geomagnetic=new float[3];
	private static final float [] rotationMatrix = new float[9];
	private static final float [] inclinationMatrix = new float[9];
	private static final float[] orientation = new float[3];

	private static final float [] remappedMatrix= new float[9];

	/**
	 * The manager is static, so stop on any instance clears it for all instances; getSensorManager
	 * fetches it again lazily.
	 */
	private static SensorManager mSensorManager;
	private SensorManager getSensorManager(){
		if(mSensorManager==null)
			mSensorManager=(SensorManager) getSystemService(Context.SENSOR_SERVICE);
		return mSensorManager;
	}

	public void stop(){
		getSensorManager().unregisterListener(this);
		mSensorManager=null;
	}
	/**
	 * Re-registers both sensors at SENSOR_DELAY_UI, so it pairs with stop for a restart.
	 */
	public void start(){
		mSensorManager=getSensorManager();
		mSensorList=mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    	if(mSensorList.size()>0){
    		mSensor=mSensorList.get(0);
    	}else{
    		Toast.makeText(getApplicationContext(), "No Sensor", 2).show();
    	}
    	mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
    	mSensorList=mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
    	if(mSensorList.size()>0){
    		mSensor=mSensorList.get(0);
    	}else{
    		Toast.makeText(getApplicationContext(), "No Sensor", 2).show();
    	}
    	mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Each element becomes 0.75·prev + 0.25·(value − prev), which is half of prev plus a quarter
	 * of value; prev 40 and value 40 give 30. prev is updated in place and returned.
	 */
	private static float[] lowPass( float[] values, float[] prev) {
		if ( values == null || prev == null)
			throw new NullPointerException ("input and prev float arrays must be non-NULL");
		if ( values.length != prev.length )
			throw new IllegalArgumentException ("input and prev must be the same length");
		for ( int i=0; i<values.length; i++) {
			prev[i]=(.75f)*prev[i]+(.25f)*(values[i]-prev[i]);
		}
		return prev;
	}

	private float [] filtered= new float[3];

	private List<Sensor> mSensorList;
	private Sensor mSensor;
	
	public static String getCompassDirection(){
		
		// Cuts the circle into 16 sectors of 22.5 degrees and pairs them into eight labels.
		// Azimuth 30 gives sector 1 (NE), 100 gives 4 (E) and 350 gives 15 (N).
		final int axis= (int) (azimuth/22.5f);
		String dir="";
		switch (axis) {
			case 0:
			case 15:
				dir="N";
				break;
			case 1:
			case 2:
				dir="NE";
				break;
			case 3:
			case 4:
				dir="E";
				break;
			case 5:
			case 6:
				dir="SE";
				break;
			case 7:
			case 8:
				dir="S";
				break;
			case 9:
			case 10:
				dir="SW";
				break;
			case 11:
			case 12:
				dir="W";
				break;
			case 13:
			case 14:
				dir="NW";
				break;
		}
		return dir;		

	}
	/**
	 * Registers this listener for the first accelerometer and the first magnetometer; both
	 * switch(1) statements pick SENSOR_DELAY_UI.
	 */
	public OrientationSensor(Context context) {
		super(context);
		mSensorManager=getSensorManager();

    	mSensorList=mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

    	if(mSensorList.size()>0){
    		mSensor=mSensorList.get(0);
    	}else{
    		Toast.makeText(getApplicationContext(), "No Sensor", 2).show();
    	}
    	switch(1){
        case 0: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_NORMAL);
        	break;
        case 1: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
        	break;
        case 2: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_GAME);
        	break;
        case 3: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_FASTEST);
        	break;
        default: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
    	}
    	
    	mSensorList=mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

    	if(mSensorList.size()>0){
    		mSensor=mSensorList.get(0);
    	}else{
    		Toast.makeText(getApplicationContext(), "No Sensor", 2).show();
    	}
    	switch(1){
        case 0: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_NORMAL);
        	break;
        case 1: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
        	break;
        case 2: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_GAME);
        	break;
        case 3: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_FASTEST);
        	break;
        default: mSensorManager.registerListener(this, mSensor, mSensorManager.SENSOR_DELAY_UI);
    	}
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==(Sensor.TYPE_ACCELEROMETER)){
			synchronized (this) {
				gravity=event.values.clone();
			}
		}else if(event.sensor.getType()==(Sensor.TYPE_MAGNETIC_FIELD)){
			synchronized (this) {
				// lowPass writes into geomagnetic and returns it, so filtered becomes that same
				// array and the three copies below leave the values as they are.
				filtered= lowPass(event.values.clone(),geomagnetic);
 				geomagnetic[0]=filtered[0];
 				geomagnetic[1]=filtered[1];
 				geomagnetic[2]=filtered[2];
			}	
		}
		// Recomputes after every event, whichever sensor sent it, using the latest values of both.
		updateOrientation();
	}
	private static synchronized void updateOrientation(){

		SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);

		// Remaps the axes so the angles describe a device held upright with the screen facing the
		// user, as for a camera view.
		SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
		SensorManager.getOrientation(remappedMatrix, orientation);
		float new_azimuth = (float) Math.toDegrees( orientation[0]);


		if(LocationProvider.getGeomagneticField()!=null){
			// Declination is in degrees east of true north. Adding it makes azimuth refer to true
			// north rather than magnetic north.
			new_azimuth+=LocationProvider.getGeomagneticField().getDeclination();
		}
		// getOrientation gives azimuth in −180 to 180, so negative values are shifted up; −90
		// becomes 270.
		if ( new_azimuth < 0.0f )new_azimuth+=360.0f;
		// A change counts only if it exceeds 2.2 degrees: with azimuth 100, a new value of 101.5
		// is ignored and 103 is taken. Pitch and roll use the same threshold.
		if( Math.abs(azimuth-new_azimuth)>2.2f){
			azimuth=new_azimuth;
		}
		float new_pitch=(float) (Math.toDegrees( orientation[1]));
		if( Math.abs(pitch-new_pitch)>2.2f){
			pitch=new_pitch;
		}
		float new_roll=(float) (Math.toDegrees( orientation[2]));
		if( Math.abs(roll-new_roll)>2.2f){
			roll=new_roll;
		}
	}
	
}
