package com.sylerio.ar.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.sylerio.ar.ARObjectManager;
import com.sylerio.ar.OverlayView;
import com.sylerio.ar.dialog.ProgressHelper;
import com.sylerio.ar.hardware.CustomCameraView;
import com.sylerio.ar.hardware.OrientationSensor;

/**
 * Clase que determina la marca (gráfica y clickable)
 *
 */
public class MarkerView extends View implements Comparable<Object>{
	
	private int identifier; //Identificador del marcador
	private String name; //Nombre del POI
	/**
	 * The initializer runs before the constructor sets name, so this default never includes the
	 * name; setURL replaces it.
	 */
	private String url = "http://www.google.es/search?q="+name; //URL de búsqueda (debe configurarse al crear el objeto)
	
	//Marca (icono definido por resources)
	private Bitmap bitmap;
	private Bitmap selectedBitmap;
	
	private boolean active = false; //Indica si la marca está activa (dentro del campo de visión)
	private boolean selected; //Indica si la marca es la actualmente seleccionada
	private boolean clicked = false; //Nos indica si hemos clicked en la marca o no
	
	private float distance; //Distancia a la que se encuentra el objeto virtual
	private RadarView radarView; //Referencia al punto del radar 
	
	private RectF bounds; //Determina el rectángulo clickable
	private double deviation; //Determina la desviación al norte (en grados)
	
	/**
	 * Static paints are shared by all markers, and onDraw changes their style, alpha and color as
	 * it goes, so each draw must set every property it relies on.
	 */
	final private static Paint borderPaint = new Paint(); //Marco
	private static Paint fillPaint = new Paint();
	private static RectF labelRect = new RectF();
	private static Matrix unscaled = new Matrix(), scaling = new Matrix(); //Transformación del lienzo sin y con la escala de la distancia
	
	//Definición de dimensiones del marcador
	private static float markerSize = ProgressHelper.dpToPx(72, OverlayView.context);
	private static float labelHeight = ProgressHelper.dpToPx(20, OverlayView.context);	
	private static float labelTextSize = ProgressHelper.dpToPx(16, OverlayView.context);
	private static float labelSpacing = ProgressHelper.dpToPx(30, OverlayView.context);
	private static float labelHalfWidth = ProgressHelper.dpToPx(28, OverlayView.context);
	private static float labelOffsetY = ProgressHelper.dpToPx(40, OverlayView.context);
	private static float textOffsetX = ProgressHelper.dpToPx(3, OverlayView.context);
	
	private ScreenCoordinates coordinates;
	
	//Clase interna que define las coordenadas en pantalla del dibujado del marcador
	public class ScreenCoordinates {
	       private double screenX = 0, screenY=0;
						
	    @Override
	    public String toString()
	    {
	            return "Coordinates: (" + screenX + "/" + screenY + ")";
	    }
	   
	}
		
	public MarkerView(int identifier, String name) {
		super(ARObjectManager.getAppContext());
		this.identifier = identifier;
		borderPaint.setColor(Color.BLUE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setAntiAlias(true);
		this.name = name;
		coordinates = new ScreenCoordinates();
		bounds = new RectF();
		// Starts inactive so nothing is drawn until activate computes screen coordinates.
		deactivate();
	}

	/** Comparación de distancias */
	public int compareDistance(MarkerView other) {
		// Compares whole meters and puts the farther marker first, so near markers are painted
		// last, on top.
		if ( (int) this.distance > (int) other.distance ) {
			return -1;
		} else if ((int) this.distance < (int) other.distance) {
			return 1;
		} else {
			return 0;
		}
	}

	public void deactivate() {
		active = false;
	}
	
	public void activate() {		
		active = true;
		//Calcula la posición de la marca en pantalla a partir de la desviación y la inclinación
		coordinates.screenX = (int) (CustomCameraView.screenWidth/2 + Math.sin(Math.toRadians(deviation)) * (CustomCameraView.screenWidth / 2));
		// A pitch of 60 degrees moves the marker half a screen height up from center; positive
		// pitch moves it up.
		coordinates.screenY = (int) (CustomCameraView.screenHeight/2 - (OrientationSensor.pitch/60*CustomCameraView.screenHeight/2));
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int compareTo(Object another) {		
		return compareDistance((MarkerView) another);
	}

	public void clearBitmaps() {
		// Leaves bounds null, so a later onDraw or onTouchEvent on this marker throws
		// NullPointerException.
		bounds = null;
		bitmap = null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Bitmap getSelectedBitmap() {
		return selectedBitmap;
	}
	
	public ScreenCoordinates getCoordinates() {
		return coordinates;
	}

	public double getDesviacion() {
		return deviation;
	}
	
	public float getDistancia() {
		return distance;
	}

	public int getIdentifier() {
		return identifier;
	}
	
	public String getNombre() {		
		return name;
	}
	
	public RadarView getRadarObj() {
		return radarView;
	}

	public RectF getRectF() {
		return bounds;
	}
	
	public String getURL() {
		return url;
	}
			
	@Override
	public void onDraw(Canvas canvas) {	
		canvas.save();
		canvas.getMatrix(unscaled);
		// A distance of 0 means no fix yet or the same spot, and nothing is drawn.
		if (isActive()&&(distance > 0)) { // si el objeto se encuentra dentro del rango de nuestro campo de visión
			// reduce distant markers to 0.6x size.
			if (distance > 5000) { // graphic label for 5km+ away
				canvas.scale((float) 0.6, (float) 0.6, (float) coordinates.screenX, (float) coordinates.screenY*(float) 0.5);
				borderPaint.setAlpha(255);
			} else if (distance < 25) { // graphic label for 25m
				// Nearby markers are enlarged, up to 2x under 25 m, and the pivot's y factor
				// shrinks with distance to pull far markers up the screen.
				canvas.scale((float) 2, (float) 2, (float) coordinates.screenX, (float) coordinates.screenY*(float) 1);
				borderPaint.setAlpha(255);
			} else if (distance < 50) { // graphic label for 50m
				canvas.scale((float) 1.75, (float) 1.75, (float) coordinates.screenX, (float) coordinates.screenY*(float) 1);
				borderPaint.setAlpha(255);
			} else if (distance < 150) { // graphic label for 150m
				canvas.scale((float) 1.5, (float) 1.5, (float) coordinates.screenX, (float) coordinates.screenY*(float) (20f/23f));
				borderPaint.setAlpha(255);
			} else if (distance < 250) { // graphic label for 250m
				canvas.scale((float) 1.25, (float) 1.25, (float) coordinates.screenX, (float) coordinates.screenY*(float) 0.8);
				borderPaint.setAlpha(255);
			} else if (distance < 500) { // graphic label for 500m
				canvas.scale((float) 1.1, (float) 1.1, (float) coordinates.screenX, (float) coordinates.screenY*(float) (5f/7f));
				borderPaint.setAlpha(255);
			} else if (distance < 1000) { // graphic label for 1 km
				canvas.scale((float) 0.95, (float) 0.95, (float) coordinates.screenX, (float) coordinates.screenY*(float) (2f/3f));
				borderPaint.setAlpha(255);
			} else if (distance < 2000) { // graphic label for 2 km
				canvas.scale((float) 0.85, (float) 0.85, (float) coordinates.screenX, (float) coordinates.screenY*(float) (20f/33f));
				borderPaint.setAlpha(255);
			} else if (distance < 5000) { // graphic label for 5 km
				canvas.scale((float) 0.75, (float) 0.75, (float) coordinates.screenX, (float) coordinates.screenY*(float) (4f/7f));
				borderPaint.setAlpha(255);
			}
			
			// Bounds are set in unscaled coordinates for drawing, and mapped through the scaling
			// below, so the tap area matches the drawn icon.
			bounds.set((float) coordinates.screenX - markerSize/2,
					(float) coordinates.screenY - markerSize/2,
					(float) coordinates.screenX + markerSize/2,
					(float) coordinates.screenY + markerSize/2);
			
			if (!selected) { //Si no está seleccionado se pinta el icono normal
				canvas.drawBitmap(bitmap, null, bounds, borderPaint);
			} else { //Si está seleccionado se pinta el segundo icono
				canvas.drawBitmap(selectedBitmap, null, bounds, borderPaint);
			}
			
			borderPaint.setStyle(Paint.Style.FILL);

			labelRect.set(
					(float) coordinates.screenX - labelHalfWidth,
					(float) coordinates.screenY + labelOffsetY,
					(float) coordinates.screenX + labelHalfWidth,
					(float) coordinates.screenY + labelOffsetY + labelHeight
					);				
			borderPaint.setTextSize(labelTextSize);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB(255, 0, 0, 0);
			canvas.drawRect(labelRect, fillPaint);
			fillPaint.setStrokeWidth(4);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setARGB(255, 255, 255, 255);
			canvas.drawRect(labelRect, fillPaint);

			borderPaint.setARGB(255, 255, 255, 255);
			canvas.drawText("" + (int) distance + "m",
					(int) (coordinates.screenX - labelHalfWidth + textOffsetX),
					(int) coordinates.screenY + labelOffsetY + labelTextSize,
					borderPaint
					);
			
			borderPaint.setStyle(Paint.Style.STROKE);
			// The frame is drawn fully transparent and so stays invisible; alpha is restored just
			// after for the next user of the shared paint.
			borderPaint.setAlpha(0);
			canvas.drawRect(bounds, borderPaint);

			borderPaint.setStyle(Paint.Style.FILL);
			borderPaint.setAlpha(255);

			canvas.getMatrix(scaling);
			unscaled.invert(unscaled);
			scaling.postConcat(unscaled);
			scaling.mapRect(bounds);
		}	
		canvas.restore();
		// Runs even when inactive: a marker becomes the selected graphic if it was clicked and
		// nothing is selected, or if its name equals the selected one.
		if ((clicked && (OverlayView.getGraphicObj()==null))//Si hemos clicado y no hay objeto seleccionado
				||
				((OverlayView.getGraphicObj()!=null)
				&&(OverlayView.getGraphicObj().getNombre().compareTo(name)==0))) { // o el objeto seleccionado es igual al que se pinta
			OverlayView.selectedName = name; //Marcamos el nombre seleccionado
			OverlayView.selectedDistance = String.valueOf((int)this .getDistancia());
			OverlayView.selectedUrl = url;
			OverlayView.setGraphicObj(this);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getRawX();
		float y = ev.getRawY();
		// Raw screen coordinates are tested against bounds, which are also in screen terms since
		// the overlay fills the screen.
		boolean touched = bounds.contains(x, y);
		if (!touched) {
			clicked = false;
			selected = false;
			radarView.resetColor();
			// A tap outside only clears the global selection if this marker owned it; only then is
			// the event reported as handled.
			if (OverlayView.getGraphicObj()==this) {
				OverlayView.setGraphicObj(null);
				OverlayView.setRadarObj(null);
				OverlayView.setPhysicalObj(null);
				OverlayView.selectedName = "";
				OverlayView.selectedDistance = "";
				OverlayView.showDetails = false;
				return true;
			}
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Nothing yet
				break;
			case MotionEvent.ACTION_UP:
				clicked = true;
				selected = true;
				OverlayView.selectedUrl = url;
				Log.d("Link URL", "Link url: "+url);
				OverlayView.selectedName = this.getNombre();
				OverlayView.selectedDistance = String.valueOf((int)this .getDistancia());
				if (OverlayView.getRadarObj() != null) {
					// Clears the old radar highlight before highlighting this marker's dot, so one
					// dot is highlighted at a time.
					OverlayView.getRadarObj().resetColor();
				}
				radarView.highlight();
				OverlayView.setRadarObj(radarView);
				OverlayView.setGraphicObj(this);
				OverlayView.showDetails = true;				
				break;
			default:
				Log.d("MotionDef", "ACTION: "+ev.getAction());
			}
		
		}
		return touched;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setSelectedBitmap(Bitmap selectedBitmap) {
		this.selectedBitmap= selectedBitmap;
	}

	public void setDesviacion(double d) {
		deviation = d;		
	}
	
	public void setDistancia(float meters) {
		distance = meters;
	}
	
	public void setIdentifier(int index) {
		identifier = index;
	}
	
	public void setIsSelected(boolean bol) {
		selected = bol;
	}

	public void setNombre(String texto) {
		name = texto;		
	}
	
	public void setRadarObj(RadarView view) {
		radarView = view;
	}
	
	public void setRectF(RectF rect) {
		bounds = rect;
	}

	public void setURL(String texto) {
		url = new String(texto);
	}
	
}
