package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;

import java.util.Date;

/**
 * Overlay panel that draws every visible layer and then every graphic object, turns raw touch
 * sequences into "mapclicked" events, and reacts to map events registered in setMap.
 */
public class MapOverlayPanel extends OverlayPanel {
	
	/**
	 * This flag is used to indicate if action processing is taking place
	 */
	private boolean processingAction = false;
	
	// Constructors
	/**
	 * Constructor for MapOverlayPanel instances.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public MapOverlayPanel(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for MapOverlayPanel instances. It cannot be called from the application.
	 * It is used by Android to instantiate views.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public MapOverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// Getters and Setters
    private boolean getProcessingAction() {
    	return this.processingAction;
    }

    /**
     * Clearing the flag is the only place "actionprocessed" is fired, so a false-to-false call
     * with a map also fires it; onDraw guards its call with getProcessingAction() to fire it once
     * per action.
     */
    private void setProcessingAction(boolean processingAction) {
    	this.processingAction = processingAction;
    	
    	if ( !processingAction && map != null ) {
    		// Notify the Map that we have finished processing all actions
    		map.getEvents().trigger(new Event("actionprocessed"));
    	}
    }
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// While the screen capture view has asynchronous tasks running, the whole frame is
		// skipped, including graphic objects and the processing-action reset.
		if( map.getScreenCaptureView().getAsyncTaskCount() != 0 ){ return; }
		if (drawingDisabled){ return; }
		
		// map is dereferenced without a null check here, so onDraw assumes setMap has already been
		// called.
		int nLayers = map.getNumLayers();
		
		//iteramos sobre las layers
		for(int h = 0; h < nLayers; h++) {
			// A failing layer is logged and skipped so the remaining layers and graphic objects
			// are still drawn.
			try {
				if ( ((Layer) map.getLayers().get(h)).getVisibility() ) {
					// Restore the current matrix we will use on this layer
					updateMatrix.reset();
					
					// Delegate the __Android__ map object on this layer for drawing itself on Android's canvas
					((Layer) map.getLayers().get(h)).draw(canvas, displacementX, displacementY, updateMatrix);
				}
			} catch(Exception ex) {
				Log.e("[MapOverlayPanel]", "Excepcion (onDraw): " + ex.getMessage());
			}
		}
		
		// Graphic objects are drawn after all layers so they stay on top; unlike layers, an
		// exception here aborts the rest of the frame.
		int nObjects = map.getNumGraphicObjects();
		
		for(int h = 0; h < nObjects; h++) {
			// Delegate the __Android__ map object on this layer for drawing itself on Android's canvas
			map.getGraphicObject(h).draw(canvas);
		}
		
		// An action counts as processed once a frame has been drawn after it started, which is
		// what lets the map learn the result is on screen.
		if ( getProcessingAction() ) {
			setProcessingAction(false);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h,  oldw,  oldh);

		// A resize while the map is still loading does not redraw, since loading is expected to
		// draw on its own.
		if ( getMap()!=null && !getMap().isMapLoading() ) {
			//si se hace resize y hay mapa y este no está cargando:
			getMap().redraw();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap is an ACTION_DOWN followed by ACTION_UP with no ACTION_MOVE arriving later than
		// the map's move-delay threshold; short jitter within that time still counts as a tap.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			tapCandidate = true;
			touchDownTime = new Date();			
		} else if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
			Date auxDate = new Date();
			// A move with no recorded down time also cancels the tap, so a gesture that began
			// before the reset at ACTION_UP cannot become a click.
			if ( (touchDownTime != null && ((auxDate.getTime() - touchDownTime.getTime()) > getMap().getTouchMoveDelayMinTime()))
					|| (touchDownTime == null) ) {
				tapCandidate = false;
			}
		} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
			// The condition for considering the click-on-map event as a valid event must verify that :
			//   * The tapCandidate flag has been set to true.
			if ( tapCandidate ) {
				// When touch is disabled, the first tap only re-enables it and is not reported as
				// a map click.
				if ( !touchDisabled ) {
					// If the target of the click-on-map event is not controls (buttons, popup, etc.), 
					//    notify the library that the map has been clicked
					if ( getPanelClicked() ) {
						//notificamos al mapa que se ha clicado
						map.getEvents().trigger(new Event("mapclicked"));
					} // Else ... The click-on-map event is not a valid one for the Library, for example,
					//     the event is received when clicking the controls and the need for notifying the
					//     library will not occur since no other object will be involved (graph objects,
					//     widget objects, etc.)
					
					//Cuando hacemos click el panel puede cambiar su comportamiento.
					//Si habia un objeto geográfico marcado y hacemos click en el fondo del mapa,
					//dicho objeto queda desmarcado y no habrá ninguna acción de selección de feature,
					//por tanto el panel se queda en estado deshabilitado, y no se muestra.
					setFeatureClicked(false);
					
				} else {
					//Si las touches estan deshabilitadas las habilitamos de nuevo.
					enableTouch(true);
				}
			}
			
			// Clearing the down time makes later moves without a fresh ACTION_DOWN cancel any tap.
			touchDownTime = null;
		}
		
		// Always consuming the event keeps the MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}
	
	/**
	 * Refreshes this panel by delegating to the parent implementation.
	 */
	@Override
	public void refreshPanel() {
		super.refreshPanel();
	}
	
	/**
	 * Coloca el mapa asociado a este panel 'map', y ademas suscribe un listener
	 * al objeto Events del mapa para los eventos:
	 * - "mapviewresized": al hacer resize del map view los controladores del mapa (ejemplo botones, manito barra scrool, etc)
	 * 		tambien deberan hacer resize. Las coordenadas se proporcionan mediante un objeto RelativeLayout.LayoutParams " layoutParams"
	 * 		que se captura cuando ocurre el evento y se actualiza las coordenadas X,Y del panel en funcion de dichos parametros.
	 * - "tileloaded", "alltilesloaded", "tileloadingerror", "refreshlayer": usados para indicar que se deberá redibujar el panel.
	 * - "timeout": se redibuja el panel si el valor asociado al evento es mayor que cero.
	 * - "processaction", "movedfrommaptip", "featuretouched": indican que se está procesando una acción; el panel se hace
	 * 		visible si la vista de Google Maps no lo está.
	 * - "featureclicked": cuando se clica un feature, se captura el evento para desplegar el cuadro con la informacion del feature
	 * @param map Mapa asociado a este panel.
	 * @see com.android.gsl_map_lib.OverlayPanel#setMap(com.android.gsl_map_lib.Map)
	 */
	@Override
	public void setMap(Map map) {
		// The listener is built and registered on every call, so setting a map twice registers a
		// second listener on the same events.
		super.setMap(map);
		
		// Listener for the map events handled by this panel
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// The return value tells the event source whether this event started action
				// processing; only the three action events set it to true.
				boolean processingStarted = false;  // Indica si el evento inicia el procesado de una accion

				// For this event the object must be a RelativeLayout.LayoutParams; its margins
				// become the panel offsets.
				if ( event.getType().compareTo( "mapviewresized" )==0 ) {
					//capturar coordenadas X,Y nuevas del panel
					MapOverlayPanel.this.offsetX = ((RelativeLayout.LayoutParams)event.getObject()).leftMargin;
					MapOverlayPanel.this.offsetY = ((RelativeLayout.LayoutParams)event.getObject()).topMargin;
					MapOverlayPanel.this.setLayoutParams( (RelativeLayout.LayoutParams)event.getObject() );
					
					// postInvalidate is used because these events may arrive off the UI thread.
					postInvalidate();
				} else if ( event.getType().compareTo("tileloaded")==0 || 
						 event.getType().compareTo("alltilesloaded")==0 ||
						 event.getType().compareTo("tileloadingerror")==0 ||
						 event.getType().compareTo( "refreshlayer" )==0 ) {
					
					//event.getObject(): El objeto que provoca la notificacion
					postInvalidate();
					
				} else if ( event.getType().compareTo("timeout")==0 ) { 
					// Only repaint the canvas when the event carries a positive value
					if ( (Integer)event.getObject() > 0 ) {
						// The timeout object must be an Integer; zero or negative values leave the
						// panel untouched.
						postInvalidate();
					}
					
				} else if (    event.getType().compareTo( "processaction" )==0
							|| event.getType().compareTo( "movedfrommaptip" )==0
							|| event.getType().compareTo( "featuretouched" )==0 ) {
					
					// The panel is shown unless the Google Maps view is visible, so the onDraw
					// that clears the processing flag can run.
					processingStarted = true;
					
					// The panel must be visible for being able to process the event
					if ( !MapOverlayPanel.this.map.googleMapsViewVisible() ) {
						MapOverlayPanel.this.setVisibility(View.VISIBLE);
					}
					
					// This set indicates that there is action processing taking place
					setProcessingAction(true);
					
				} else if ( ( MapOverlayPanel.this.getVisibility() == View.VISIBLE ) && event.getType().compareTo( "featureclicked" )==0 ) {
					//evento cuando se clica un feature
					//Solo se marca si está visible, esto es para que no de errores si lo tocan y tiene el panel invisible
					setFeatureClicked(true);
				}
				
				return processingStarted;
			}
		};
		
		// Register map events to the containing map
		this.map.getEvents().register(listener, "mapviewresized");
		this.map.getEvents().register(listener, "tileloaded");
		this.map.getEvents().register(listener, "alltilesloaded");
		this.map.getEvents().register(listener, "tileloadingerror");
		this.map.getEvents().register(listener, "refreshlayer");
		this.map.getEvents().register(listener, "timeout");
		this.map.getEvents().register(listener, "processaction");
		this.map.getEvents().register(listener, "movedfrommaptip");
		this.map.getEvents().register(listener, "featuretouched");
		this.map.getEvents().register(listener, "featureclicked");
	}

}
