package com.sylerio.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.sylerio.ar.config.DialogDefaults;
import com.sylerio.ar.config.LayoutConstants;
import com.sylerio.ar.dialog.ProgressHelper;
import com.sylerio.ar.hardware.OrientationSensor;
import com.sylerio.ar.model.MarkerView;
import com.sylerio.ar.model.PhysicalObject;
import com.sylerio.ar.model.RadarArrow;
import com.sylerio.ar.model.RadarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

/**
* Vista principal personalizada para mostrar todos los objetos sobre la cámara.
* 
* Incluye el compás, los marcadores, el radar y la información detallada
* del objeto seleccionado.
 */
public class OverlayView extends View {

	private static Bitmap compassBitmap;
	private static float centerY;
	private static float centerX;
	
	/**
	 * Desplazamiento angular aplicado a las líneas del campo de visión
	 * dibujadas sobre el compás.
	 */
	public static float headingOffset; 
	
	private static ArrayList<MarkerView> graphics;
	private static ArrayList<RadarView> radars;

	/**
	 * Marcador Seleccionado
	 */
	private static MarkerView selectedGraphic;
	static public Context context;
	/**
	 * Nombre del marcador seleccionado
	 */
	public static String selectedName;
	/**
	 * Distancia del objeto marcador seleccionado
	 */
	public static String selectedDistance;
	
	/**
	 * URL del marcador seleccionado
	 */
	public static String selectedUrl;
	
	static private float maxDistance;
	static private Handler handler = new Handler();
	private static final Paint paint = new Paint();
	private static RadarView radarObject;
	private static RadarArrow radarArrow;
	private static PhysicalObject physicalObject;
	private static Comparator<? super MarkerView> comparator;
	
	static boolean paused = false;
	
	/**
	 * Indica si el compás y los demás objetos deben 
	 * rotar con el movimiento del usuario/dispositivo
	 */
	public static boolean rotateWithHeading = true;
	public static int maxGraphics = 400;
	
	static {
		// The initial range comes from the activity when the class is loaded, before any view
		// exists.
		maxDistance = ARManager_Activity.getRangeBase();
	}
	
	/**
	 * Ejecuta el refresco de la vista cada 60ms mientras
	 * no esté en pausa.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// While paused, the task does not post itself again, which ends the refresh loop until
			// resume posts it once more.
			if(!paused)
			{
				postInvalidate();
				handler.postDelayed(this, 60);
			}
		}};
		
	
	/** Constructor principal.
	 * 
	 * @param context	Contexto de la vista
	 */
	public OverlayView(Context context)
	{
		super(context);	
		OverlayView.context = context;
		graphics = getGraphics();
		radars = getRadars();
        // The first refresh starts one second after creation, and each later one follows 60 ms
        // after the previous one.
        handler.postDelayed(refreshTask, 1000);
        
        setFocusable(true);
        // The static bitmaps are decoded only once and shared by every instance.
        if(compassBitmap == null)
        	compassBitmap = BitmapFactory.decodeResource(getResources(), R2.drawable.ic_compass);
        
        paint.setAntiAlias(true);
        
		if (arrowBitmap == null) {
			arrowBitmap = BitmapFactory.decodeResource(getResources(),
					DialogDefaults.iconResId);
		}
	}
	
	/**
	 * Libera todos los recursos.
	 */
	public void release()
	{
		handler.removeCallbacks(refreshTask);
		graphics.removeAll(graphics);
		graphics.clear();
		graphics = null;
		
		radars.removeAll(radars);
		radars.clear();
		radars = null;
		
		radarObject = null;
		selectedGraphic = null;
		radarArrow = null;
		physicalObject = null;
		selectedName = "";
		selectedDistance = "";
		showDetails = false;
				
		try {
			finalize();
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/** Agrega un nuevo radar a la vista de radares.
	 * 
	 * @param radar Objeto Radar
	 */
	public void addRadar(RadarView radar)
	{
		synchronized (getRadars()) {
			// Null and duplicate radars are ignored.
			if(radar!=null && !radars.contains(radar))
				radars.add(radar);
		}
	}
	
	private static synchronized void drawCompass(Canvas canvas)
	{
	   canvas.save();
		
	   float rotationAngle;
	   float compassSize = ProgressHelper.dpToPx(120.0F, context);
	   float textSize = ProgressHelper.dpToPx(20.0F, context);
	 
	   // These centres are stored in static fields because drawRadars rotates around the same
	   // point. That is why onDraw must call drawCompass before drawRadars.
	   centerX = 0.0F + (compassSize/2);
	   centerY = LayoutConstants.compassTop + compassSize/2;
	   
	   if(rotateWithHeading)
		   canvas.rotate(-OrientationSensor.azimuth, centerX, centerY);
	   
	   paint.setAntiAlias(true);
	   paint.setAlpha(255);
	   
	   RectF marginRect = new RectF();

	   marginRect.set(0.0F, 
				 LayoutConstants.compassTop,
				 0.0F + compassSize,
				 LayoutConstants.compassTop + compassSize);

	   canvas.drawBitmap(compassBitmap, null,marginRect,paint);
	   canvas.restore();
	   // The restore undoes the heading rotation, so the translucent disc, text and field-of-view
	   // lines are drawn in screen space. The second save is paired with the restore at the end.
	   canvas.save();
	   paint.setStrokeWidth(4.0f);
	   
	   paint.setStyle(Paint.Style.FILL);
	   paint.setColor(Color.argb(150, 192,192,192));
	   canvas.drawCircle(centerX, centerY, compassSize/2, paint);
	   paint.setColor(Color.argb(255, 255,255,0));
	   paint.setTextSize(textSize);
	   String compassDirection = OrientationSensor.getCompassDirection();
	   String headingText = (int)OrientationSensor.azimuth + compassDirection;
	   
	   canvas.drawText(headingText, centerX - compassDirection.length() * textSize, LayoutConstants.compassTop + compassSize + textSize, paint);
	

	   // When the compass rotates with the heading, the canvas is already turned and the
	   // field-of-view lines only need the offset. Otherwise the azimuth is added so the lines
	   // follow the device. The two lines sit at plus and minus 30 degrees.
	   if(rotateWithHeading)
		   rotationAngle = (float)((int)headingOffset + 30); //FOV viewer
	   else
		   rotationAngle = (float)((int)OrientationSensor.azimuth + 30 + headingOffset); //FOV viewer
	 
	   // This is the end point on the compass rim. With a 120 dp compass the radius is 60 dp, so
	   // an angle of 30 degrees puts the end point 52 dp right of the centre and 30 dp below it.
	   float cx = (float)(centerX + (compassSize/2)*Math.cos(Math.toRadians(rotationAngle)));
	   double dy = (compassSize/2)*Math.sin(Math.toRadians(rotationAngle));
	   paint.setStrokeWidth(2.0f);

	   canvas.drawLine(centerX, centerY, cx, (float)(centerY+dy), paint);
	   if(rotateWithHeading)
		   rotationAngle = (float)((int)headingOffset - 30); //FOV viewer
	   else
		   rotationAngle = (float)((int)OrientationSensor.azimuth - 30 + headingOffset); //FOV viewer
	   cx = (float)(centerX + (compassSize/2)*Math.cos(Math.toRadians(rotationAngle)));
	   dy = (compassSize/2)*Math.sin(Math.toRadians(rotationAngle));
	   canvas.drawLine(centerX, centerY, cx, (float)(centerY+dy), paint);
	   paint.setStyle(Paint.Style.FILL);
	   canvas.drawCircle(centerX, centerY, ProgressHelper.dpToPx(5.0f, context), paint);
	
	   canvas.restore();
	}
	
	public static synchronized float getMax_distancia() {
		return maxDistance;
	}

	public static synchronized void setMax_distancia(float max_distance) {
		OverlayView.maxDistance = max_distance;
	}

	
	public static void addGraphic (MarkerView marker){
		// Locking on the list itself, made anew when release has set it to null.
		synchronized (getGraphics()) {
			if(marker!=null && !graphics.contains(marker)){
				graphics.add(marker);
				// The list is kept sorted on every insert, because drawGraphics relies on its
				// order to choose which markers to draw when there are too many.
				Collections.sort(graphics, comparator);
			}
		}
	}
	
	private static synchronized void drawInfoPanel(Canvas canvas)
	{	
		canvas.save();
		
		float infoPanelWidth = Math.abs(LayoutConstants.offsetX - LayoutConstants.screenWidth);
		float infoPanelHeight = Math.abs(LayoutConstants.offsetY-LayoutConstants.itemSize);
		float textSize = ProgressHelper.dpToPx(20.0F, context);
		float margin = ProgressHelper.dpToPx(10.0F, context);
		float headerSize = ProgressHelper.dpToPx(21.0F, context);
		
		LayoutConstants.defaultTitle = selectedName;
		LayoutConstants.defaultMessage = selectedDistance;
		backgroundRect.set(LayoutConstants.offsetX, LayoutConstants.offsetY, LayoutConstants.screenWidth, LayoutConstants.itemSize);
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setARGB(200, 192, 192, 192);
		textPaint.setAntiAlias(true);
		canvas.drawRect(backgroundRect, textPaint);
		
		if(OverlayView.showDetails)
		{
		  textPaint.setARGB(255, 0, 0, 0);
		  textPaint.setTextSize(textSize);
		  String line = "Nombre: " + LayoutConstants.defaultTitle;
		  // This is a width estimate of 20 px per character. When the text would overflow the
		  // panel, it is cut to fit and three characters are left for the dots.
		  if(line.length()*20.0f/infoPanelWidth > 1.0f)
		     line = line.substring(0, (int)((infoPanelWidth/20.0f)-3))+"...";
		  canvas.drawText(line, LayoutConstants.offsetX + margin, LayoutConstants.offsetY + headerSize, textPaint);
		
		  textPaint.setTextSize(textSize);
		  line = "Distancia: " + LayoutConstants.defaultMessage+"m";
		  if(line.length()*20.0f/infoPanelWidth > 1.0f)
			  line = line.substring(0, (int)((infoPanelWidth/20.0f)-3))+"...";
		  canvas.drawText(line, LayoutConstants.offsetX + margin, LayoutConstants.offsetY + 2*headerSize, textPaint);
		  
		   textPaint.setTextSize(textSize);
	}
	
		if (showDetails) 
		{
			textPaint.setARGB(0, 180, 180, 180);
			textPaint.setStyle(Paint.Style.STROKE);
	
			// The arrow's touch area is computed here and read by onTouchEvent, so a touch only
			// works after the panel has been drawn once with details showing.
			arrowRect.set(LayoutConstants.screenWidth - arrowBitmap.getWidth(),
					LayoutConstants.offsetY + arrowBitmap.getHeight() / 4,
					LayoutConstants.screenWidth,
					LayoutConstants.offsetY + 5 * arrowBitmap.getWidth() / 4);
			canvas.drawRect(arrowRect, textPaint);
		
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAlpha(150);
	
			canvas.drawBitmap(arrowBitmap, null, arrowRect, textPaint);
		
			canvas.restore();
		}
	}

	public static void removeGraphic(MarkerView marker){
		synchronized (getGraphics()) {
			if(marker!=null && getGraphics().contains(marker)){
				getGraphics().remove(marker);
				marker.clearBitmaps();
			}
		}
	}
	
	private static synchronized void drawRadars(Canvas canvas){
		canvas.save();
		
		if(rotateWithHeading)
			canvas.rotate(-OrientationSensor.azimuth, centerX, centerY);
		
		// Locked as addRadar locks it, so no radar is added while they are drawn
		synchronized (getRadars()) {
			for(RadarView radar : getRadars()){
				radar.draw(canvas);
			}
		}
		
		canvas.restore();
	}
	
	private static synchronized void drawGraphics(Canvas canvas){
		synchronized (graphics) {
			// The count above maxGraphics is the start index, so only the last maxGraphics entries
			// of the sorted list are drawn. For example, 450 markers and a limit of 400 start the
			// iterator at 50 and draw entries 50 to 449.
			int firstDrawn = graphics.size()-maxGraphics;
			if(graphics.size()>maxGraphics){
				ListIterator<MarkerView> iter = graphics.listIterator(firstDrawn);
				while (iter.hasNext()) {
					MarkerView marker =  iter.next();
					// The selected marker is skipped here because onDraw draws it last, after the
					// radar arrow, so it lands on top of the others.
					if(marker.isActive() && marker!=selectedGraphic){
						marker.setIsSelected(false);
						marker.onDraw(canvas);
					}
				}
			}else{
				for(MarkerView marker : getGraphics()){
					if(marker.isActive() && marker!=selectedGraphic){
						marker.setIsSelected(false);
						marker.onDraw(canvas);
					}
				}
			}
		}
	}
	
	/**
	 * Asigna el objeto radar seleccionado, lo resalta
	 * y activa su {@link RadarArrow}.
	 * 
	 * @param radar	Objeto Radar seleccionado
	 */
	public static void setRadarObj(RadarView radar){
		radarObject = radar;
		if(radar!=null) radar.highlight();
		
		// A new arrow is created even when the radar is null, so the arrow is drawn from then on.
		radarArrow = new RadarArrow(context, radar);
		radarArrow.activate();
	}
	
	/** Obtiene el objeto marcador actualmente seleccionado. */
	public static MarkerView getGraphicObj(){
		return selectedGraphic;
	}
	
	/** Obtiene la lista con todos los marcadores encontrados. */
	public static ArrayList<MarkerView> getGraphics() {
		// The list is created lazily, so callers never get null, even after release has cleared
		// it.
		if(graphics==null)
			graphics = new ArrayList<MarkerView>();
		return graphics;
	}
	
	/** Obtiene el objeto radar seleccionado. */
	public static RadarView getRadarObj(){
		return radarObject;
	}
	
	/** Obtiene la lista con todos los objetos radar encontrados. */
	public static ArrayList<RadarView> getRadars() {
		// The list is created lazily, just like the marker list.
		if(radars==null)
			radars = new ArrayList<RadarView>();
		return radars;
	}
	
	/** Obtiene el objeto físico seleccionado. */
	public static PhysicalObject getPhysicalObj(){
		return physicalObject;
	}
	
	/**
	 * Asigna el marcador seleccionado actualmente por 
	 * el {@link OverlayView} como objeto de referencia.
	 * 
	 * @param graphic	Objeto seleccionado
	 */
	public static void setGraphicObj(MarkerView graphic) {
		selectedGraphic = graphic;
	}
	
	/** Asigna el objeto físico seleccionado. */
	public static void setPhysicalObj(PhysicalObject physical){
		physicalObject = physical;
	}
	
	/**
	 * Método principal de refresco de la vista, se
	 * encarga de dibujar todos los objetos recibidos.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{		
		canvas.drawColor(Color.TRANSPARENT);

		drawCompass(canvas);
		drawRadars(canvas);
		drawGraphics(canvas);
		drawInfoPanel(canvas);
		
		// The selected marker is drawn only while a radar arrow exists, and that arrow is created
		// by setRadarObj.
		if(radarArrow!=null){
			RadarArrow.draw(canvas);
			
			if (selectedGraphic != null && selectedGraphic.isActive()) {
				selectedGraphic.setIsSelected(true);
				selectedUrl = selectedGraphic.getURL();
				selectedGraphic.onDraw(canvas);
			}
		}
	}

	private final static RectF backgroundRect = new RectF();
	private final static Paint textPaint = new Paint();
	private static Bitmap arrowBitmap = null;
	public static final RectF arrowRect = new RectF();
	public static boolean showDetails = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		////////EVENTO DE PAD////////
		if (arrowRect.contains(event.getX(), event.getY()) && showDetails) {
			if (ARObjectManager.callback != null
					&& selectedGraphic != null) {
				ARObjectManager.callback.onChange(selectedGraphic.getIdentifier());
				return true;
			} else if (selectedUrl != null) {
				Uri call = Uri.parse(selectedUrl);
				Intent surf = new Intent(Intent.ACTION_VIEW, call);
				getContext().startActivity(surf);
				return true;
			} 
		}
		
		// The list is cloned and reversed so the marker drawn last, and so shown on top, gets the
		// first chance to take the touch.
		ArrayList<MarkerView> list = (ArrayList<MarkerView>) graphics
				.clone();
		Collections.reverse(list);

		/////////////EVENTO DE MARCADOR/////////

		for (MarkerView m : list) {
			if (m.isActive() && m.onTouchEvent(event)) {
				return true;
			}
		}

		// Ningún marcador atendió el toque: se deselecciona el radar actual
		if (radarObject != null) {
			radarObject.resetColor();
			selectedGraphic = null;
			radarObject = null;
			selectedUrl = null;
			selectedName = null;
		}

		list.removeAll(list);
		list.clear();

		return super.onTouchEvent(event);
	}
	
	/**
	 * Pausa el {@link OverlayView#refreshTask} y libera todos los objetos seleccionados 
	 * previamente.
	 * 
	 */
	public void pause(){
		// The flag stops the refresh loop on its next run, and removing the callback cancels any
		// run that is already pending.
		paused = true;
		radarObject = null;
		selectedGraphic = null;
		radarArrow = null;
		physicalObject = null;
		selectedName = "";
		selectedDistance = "";
		showDetails = false;
		handler.removeCallbacks(refreshTask);
	}
	
	/**
	 * Resume el {@link OverlayView#refreshTask} después de un 
	 * pausa previa.
	 * 
	 */
	public void resume(){
		paused = false;
		// Removing the task before posting it keeps a single refresh loop running, even if resume
		// is called twice.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 1000);
	}
}
