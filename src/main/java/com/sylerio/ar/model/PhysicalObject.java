package com.sylerio.ar.model;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;

import com.sylerio.ar.ARObjectManager;
import com.sylerio.ar.OverlayView;
import com.sylerio.ar.hardware.LocationProvider;
import com.sylerio.ar.hardware.OrientationSensor;

/**
 * Clase que representa un objeto virtual con coordenadas (GPS y altitud)
 */
public class PhysicalObject extends Location implements Comparable<Object>{

	private MarkerView marker; //Objeto gráfico que se pintará en la vista (marca sobre la cámara)
	private RadarView radarView; //Punto que se pintará en el radar

	private String name = ""; //Nombre del objeto virtual (será el que se pinte en las marcas)
	private String placeName = "";
	private float distance; //Distancia a la que se encuentra este objeto de nosotros
	private float bearing;
	private double deviation;
	/**
	 * The initializer runs while name is still empty, so this default never holds the object's
	 * name; setUrl replaces it.
	 */
	private String url = "http://www.google.es/search?q="+name; //URL a cargar (búsqueda de google por defecto)
	private int iconRes; //icono que se pintará
	private int selectedIconRes;
	private int identifier;
	private boolean paused = false;

	//Cada objeto tendrá su propia tarea de actualización de posición
	private Handler handler;
	/**
	 * Runs on the handler's thread every 25 ms after the first post; it reposts itself even while
	 * paused, so only stopUpdates ends the loop.
	 */
	private Runnable updateTask = new Runnable() {

		public void run() {
			if (!paused){
				// The marker is built lazily the first time the object enters the field of view
				// and dropped again when it leaves, so at most one MarkerView is registered per
				// object.
				if (updateBearing()) {
					if (marker==null) {
						marker = new MarkerView(identifier, name);
						marker.setRadarObj(radarView);
						marker.setURL(url);
						marker.setBitmap(BitmapFactory.decodeResource(ARObjectManager.getAppContext().getResources(), getIconRes()));
						marker.setSelectedBitmap(BitmapFactory.decodeResource(ARObjectManager.getAppContext().getResources(), getSelectedIconRes()));
						ARObjectManager.getDataStore(ARObjectManager.getAppContext());
						OverlayView.addGraphic(marker);
					}
					marker.activate();
				} else {
					if (marker!=null) {
						marker.deactivate();
						ARObjectManager.getDataStore(ARObjectManager.getAppContext());
						OverlayView.removeGraphic(marker);
						marker = null;
					}
				}				
				// Leaving the radar range or being paused hides the dot and also removes the
				// marker, even if it was just activated above.
				if (radarView!=null && (radarView.getDistance()<OverlayView.getMax_distancia()) && !isPaused()) {
					radarView.updateDotPosition();
				} else {
					radarView.hide();
					if (marker!=null) {
						marker.deactivate();
					}
					ARObjectManager.getDataStore(ARObjectManager.getAppContext());
					OverlayView.removeGraphic(marker);
					marker = null;
				}
			}
			// A fixed 25 ms period gives roughly 40 updates per second per object.
			handler.postDelayed(this, 25);
		}

	};
	
	public PhysicalObject(String name) { //Constructor 
		super(name);
		this.name = name;
        setLatitude(0);
        setLongitude(0);
        setAltitude(0);
		handler = new Handler();
		// Distance is taken before setLatitude/setLongitude are called by the owner, so at this
		// point it is measured from (0,0) and is refreshed on the first update.
		distance = this.distanceTo(LocationProvider.getLastLocation()); //Distancia a mi ubicación actual
		radarView = new RadarView(); //Crea el PUNTO en el radar
		radarView.setDistance(distance); //Coloca la distancia
		//El punto será visible si la distancia del objeto es menor que el máximo definido
		if (distance<OverlayView.getMax_distancia() && !isPaused()) {
			radarView.setVisible(true);
		} else {
			radarView.setVisible(false);
		}
		ARObjectManager.getDataStore(ARObjectManager.getAppContext()).addRadar(radarView); //Añade el punto al radar
		// Clearing first keeps a single pending task per handler, so the task is never scheduled
		// twice.
		handler.removeCallbacks(updateTask); //Elimina la tarea de actualización pendiente
		handler.postDelayed(updateTask, 1000); //Programa la actualización tras un segundo
	}

	public int compareDistance(PhysicalObject other) {
		// Nearer objects sort first (ascending distance), the opposite of
		// MarkerView.compareDistance.
		if ( this.distance < other.distance ) {
			return -1;
		} else if ( this.distance > other.distance ) {
			return 1;
		} else {
			return 0;
		}
	}

	public void setIconRes(int res) {
		iconRes = res;
	}
	
	public void setPlaceName(String place) {
		placeName = place;
	}

	/**
	 * Comprueba si un objeto virtual (en función de sus coordenadas) se puede encontrar
	 * en el rango de nuestro campo visual
	 * @return true si el objeto está dentro del campo visual
	 */
	public boolean updateBearing() {
		Location currentLocation = LocationProvider.getLastLocation();
        // bearingTo returns -180..180; adding 360 to negatives maps it to 0..360, e.g. -90 becomes
        // 270.
        bearing = currentLocation.bearingTo(this);
        if (bearing < 0) {
        	bearing = bearing + 360;
        }
        distance = currentLocation.distanceTo(this);
        // Deviations past 330 either way are wrapped so a target just across north counts as in
        // view: bearing 355 with azimuth 10 gives 345, then -15; bearing 5 with azimuth 355 gives
        // -350, then 10.
        double deviationFromNorth = bearing - OrientationSensor.azimuth;
        if(deviationFromNorth > 330){
        	deviationFromNorth = deviationFromNorth - 360;
        } else if (deviationFromNorth < -330) {
        	deviationFromNorth = deviationFromNorth + 360;
        }
        deviation = deviationFromNorth;
        if (marker!=null) {
        	marker.setDesviacion(deviationFromNorth);
        	marker.setDistancia(distance);
        }
        if (radarView!=null) {
        	// The -90 turns a compass bearing (0 = up) into a canvas angle where 0 points right,
        	// for cos/sin in RadarView.updateDotPosition.
        	radarView.setAngle(bearing + LocationProvider.bearing - 90);
        	radarView.setHeading(deviationFromNorth);
        	radarView.setDistance(distance);
        }
		// The field of view is 60 degrees wide, ±30 around the device heading; both ends are
		// excluded.
		return (deviationFromNorth < 30 && deviationFromNorth > -30);
	}
	
	public MarkerView getMarker() {
		return marker;
	}

	public void setSelectedIconRes(int res) {
		selectedIconRes = res;
	}
	
	public void setUrl(String web) {
		url = web;
	}
	
	public RadarView getRadarView() {
		return radarView;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}
	
	@Override
	public int compareTo(Object another) {		
		// Throws ClassCastException if given anything other than a PhysicalObject.
		return compareDistance((PhysicalObject) another);
	}

	public float getDistance() {
		return distance;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIconRes() {
		return iconRes;
	}

	public int getSelectedIconRes() {
		return selectedIconRes;
	}

	public void stopUpdates() {
		handler.removeCallbacks(updateTask);
	}
	
	public void startUpdates() {
		// Removing before posting makes repeated calls restart the one-second delay instead of
		// stacking tasks.
		handler.removeCallbacks(updateTask);
		handler.postDelayed(updateTask, 1000);
	}

	public void pause() {
		paused = true;
		if (marker!=null) {
			marker.deactivate();
		};
		radarView.hide();
	}
	
	public void resume() {
		paused = false;
		if (marker!=null) {
			marker.activate();
		};
		radarView.updateDotPosition();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	@Override
	public String toString() {
		return "(lat=" + getLatitude() + ", lng=" + getLongitude() + ", alt=" + getAltitude() + "Lugar: "+placeName+")";
	}	

	
}
