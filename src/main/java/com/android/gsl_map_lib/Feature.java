/*
 * A map feature that ties a geometry to attributes, drawing styles, optional markers, a text label
 * and a pop-up map tip, and reacts to touches on the map panels. Drawing goes through draw and
 * drawLabel, which skip the feature when it misses the visible extent and pick a Paint by a fixed
 * precedence: per-zoom lists, then per-scale lists, then the indexed style lists, then a default
 * Paint. Touch handling runs in two steps: onTouch records the pixel and sets singleTapPending on
 * a single-tap ACTION_UP that hits the geometry or marker, and a later "singletapconfirmed" event
 * checks that pixel again, fires "featuretouched" and toggles the map tip. setLayer must come
 * before drawing, touching, selecting or map-tip calls, since those dereference the layer. It
 * reprojects the geometry and registers the listeners, and removeFromMap unregisters them and
 * releases the feature's state.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

public class Feature implements View.OnTouchListener
{
	/**
	 * How the map tip anchor is chosen: ONTOUCH lets a touch on a feature without an unselected
	 * marker replace the anchor with the touched (or projected) coordinates, and CENTER keeps the
	 * anchor computed from bounds, middle point, centroid or first vertex; line geometries use the
	 * touched coordinates in either mode.
	 */
	public enum MaptipPositioning
	{
		ONTOUCH,
		CENTER
	}

	/**
	 * Chooses how assignToMap registers the feature with the touch panels: LOW passes an explicit
	 * 0 to addTouchListener, while HIGH, NONE or null use the plain overload.
	 */
	public enum TouchPriority {
		HIGH,
		LOW,
		NONE
	}
	
	/**
	 * Random id "feature_" plus the integer part of Math.random()*10000000, so from 0 to 9999999;
	 * setId replaces it.
	 */
	protected String id;
	protected Geometry geometry;
	protected Marker unselectedMarker = null;
	protected Marker selectedMarker = null;
	protected boolean selected = false;
	protected boolean selectable = true;
	protected NameValueList attributes = new NameValueList();
	/**
	 * Fill/stroke paints kept by reference; styleIndex and selectedStyleIndex point into this
	 * list, and -1 means no choice, which makes getSelectedStyle fall back to defaultStyle.
	 */
	protected ArrayList<Paint> styles = new ArrayList<Paint>();
	protected int styleIndex = -1;
	protected int selectedStyleIndex = -1;
	protected Paint defaultStyle = new Paint();
	protected Vector layer;
	/**
	 * When set, the centre of these bounds anchors a new map tip instead of any point taken from
	 * the geometry.
	 */
	protected Extent bounds = null;
	protected boolean visible = true;
	protected boolean navigable = true;
	protected boolean touchable = false;
	protected View mapTipContent = null;
	protected MapTip mapTip = null;
	protected Integer [] mapTipOffsets = null;
	protected Boolean [] mapTipOptions = null;
	
	protected boolean unusedFlag = false;
	protected boolean unusedEnabled = true;
	/**
	 * Set by onTouch when an ACTION_UP single tap hits the feature and cleared at the start of
	 * every onTouch call, so it only survives until the next touch event reaches this feature; the
	 * listeners consume it.
	 */
	protected boolean singleTapPending = false;
	/**
	 * Hit tolerance in pixels; a value above 0 overrides the layer's tolerance, and 0 or less
	 * defers to it.
	 */
	protected int touchingTolerance = 0;
	protected boolean centerMaptipOnMiddlePoint = false;
	/**
	 * Pixel of the last hitting tap, kept until the confirmed single tap is handled or a later
	 * miss clears it.
	 */
	protected Pixel touchPixel = null;
	protected boolean projectTouchedPoint = false;
	protected boolean useMarkerTolerance = false;
	protected TouchPriority touchPriority = null;
	
	protected String labelText = null;
	protected boolean labelVisible = false;
	protected Paint defaultLabelStyle = new Paint();
	protected Paint labelStyle = null;
	protected Paint labelSelectedStyle = null;
	/**
	 * Label anchor in map coordinates, computed on the first drawLabel and reset by setGeometry so
	 * the label follows a new geometry.
	 */
	protected Coordinates labelCoordinates = null;
	/**
	 * Cached label angle in degrees; null makes the next drawLabel recompute it through
	 * updateLabelRotation, so anything that changes pixel layout or style resets it.
	 */
	protected Float labelRotation = null;
	/**
	 * Pixels added on every side of the text box when testing whether the label fits inside the
	 * geometry.
	 */
	protected int labelSafeMargin = 0;
	
	protected boolean drawBorder = false;
	protected ArrayList<Paint> borderStyles = new ArrayList<Paint>();
	protected Paint defaultBorderStyle = new Paint();
	protected int borderStyleIndex = -1;
	protected int selectedBorderStyleIndex = -1;
	
	/**
	 * Per-scale style lists: element names are numeric thresholds parsed as double and meant in
	 * ascending order, and values are Paints or null, where a null entry makes the getter return
	 * null and suppresses that drawing.
	 */
	protected NameValueList stylesPerScale = null;
	protected NameValueList selectedStylesPerScale = null;
	protected NameValueList borderStylesPerScale = null;
	protected NameValueList selectedBorderStylesPerScale = null;
	protected NameValueList labelStylesPerScale = null;
	protected NameValueList selectedLabelStylesPerScale = null;
	/**
	 * Active positions in the per-scale lists, null while the matching list is null.
	 */
	protected Integer styleScaleIndex = null;
	protected Integer selectedStyleScaleIndex = null;
	protected Integer borderScaleIndex = null;
	protected Integer selectedBorderScaleIndex = null;
	protected Integer labelScaleIndex = null;
	protected Integer selectedLabelScaleIndex = null;
	/**
	 * Per-zoom style lists: element names are parsed as int and meant in descending order; values
	 * follow the same null rule as the per-scale lists.
	 */
	protected NameValueList stylesPerZoom = null;
	protected NameValueList selectedStylesPerZoom = null;
	protected NameValueList borderStylesPerZoom = null;
	protected NameValueList selectedBorderStylesPerZoom = null;
	protected NameValueList labelStylesPerZoom = null;
	protected NameValueList selectedLabelStylesPerZoom = null;
	protected Integer styleZoomIndex = null;
	protected Integer selectedStyleZoomIndex = null;
	protected Integer borderZoomIndex = null;
	protected Integer selectedBorderZoomIndex = null;
	protected Integer labelZoomIndex = null;
	protected Integer selectedLabelZoomIndex = null;
	
	protected Coordinates maptipCoordinates = null;
	protected MaptipPositioning maptipPositioning = MaptipPositioning.CENTER;
	/**
	 * Copied from the map in assignToMap; when true, touch and draw culling test the exact
	 * geometry against the extent instead of only its bounds.
	 */
	protected boolean touchUsesGeometry = false;
    protected boolean drawUsesGeometry = false;
    /**
     * Set by each draw call to say whether the feature was painted in the last pass; onTouch
     * ignores touches while it is false, so hidden or off-screen features cannot be hit.
     */
    protected boolean drawn = false;
	
	/**
	 * Geometry is stored as given; no layer is attached yet, so setLayer is needed before drawing
	 * or touch handling.
	 */
	public Feature(Geometry geometry) 
	{
		id = "feature_" + String.valueOf((int)(Math.random()*10000000));
		this.geometry = geometry;
		initialize();
	}

	/**
	 * The given attribute list replaces the empty default one and is kept as the same object.
	 */
	public Feature(Geometry geometry, NameValueList attributes) 
	{
		id = "feature_" + String.valueOf((int)(Math.random()*10000000));
		this.geometry = geometry;
		this.attributes = attributes;
		initialize();
	}
	
	protected void initialize()
	{
		initPaints();
	}
	
	protected void setTouchPixel(int x, int y)
	{
		touchPixel = new Pixel(x,y);
	}
	
	protected void setTouchUsesGeometry(boolean usegeom)
	{
		touchUsesGeometry = usegeom;
	}
	
	/**
	 * Hit test in screen pixels against marker images: a Point maps to the pixel box of the
	 * unselected marker graphic, shifted by its gravity point, and a Collection hits when any of
	 * its components hits, checked recursively. Example: point at pixel (100,200), gravity point
	 * (16,32), 32x32 graphic gives x 84..116 and y 168..200; with a tolerance of 5 it grows to x
	 * 79..121 and y 163..205. Other geometry classes return false, and point handling needs
	 * unselectedMarker and layer to be set.
	 */
	protected boolean isPixelOnGeometry(Geometry geom, Pixel p)
	{
		double x = p.getX();
		double y = p.getY();
		boolean ret = false;
		int tolerance = 0;
		
		// Matches on the exact simple class name, so a subclass with another name takes the no-hit
		// path.
		if (geom.getClass().getSimpleName().compareTo("Point") == 0)
		{
			Pixel pixel = layer.getMap().getPixelFromCoord(new Coordinates(((Point)geom).getX(),((Point)geom).getY(),geom.getProjection()));
			double x0 = pixel.getX();
			double y0 = pixel.getY();
			double x1,y1,x2,y2;			
			x1 = x0 - unselectedMarker.getGravityPoint().getX();
			y1 = y0 - unselectedMarker.getGravityPoint().getY();
			x2 = x1 + unselectedMarker.getGraphic().getWidth();
			y2 = y1 + unselectedMarker.getGraphic().getHeight();

			// Process the useMarkerTolerance flag, which is considered as a global
			// estimation of the marker tolerance; processing this value means to use
			// the same value in the four corners of the marker to enlarge this one
			if (getUseMarkerTouchingTolerance() == true)
			{
				// Determine the tolerance based on the feature settings
				if ( getTouchingTolerance() > 0 )
					tolerance = getTouchingTolerance();
				else
				{
					// No feature-specific touching tolerance is set; use the layer
					// touching tolerance
					if ( layer.getTouchingTolerance() > 0 )
						tolerance = layer.getTouchingTolerance();
				}
				
				// Apply the tolerance
				if ( tolerance > 0 )
				{
					x1 = x1 - tolerance;
					y1 = y1 - tolerance;
					x2 = x2 + tolerance;
					y2 = y2 + tolerance;
				}
			}
			
			// Edges count as inside.
			if (x1<=x && x2>=x && y1<=y && y2>=y)
			{
				ret = true;
			}
		}
		else 
			if (geom.getClass().getSimpleName().compareTo("Collection")==0)
			{
				int components = ((Collection)geom).getNumComponents();
				for (int i=0;i<components;++i)
				{
					if (isPixelOnGeometry(((Collection)geom).getComponent(i),p))
					{
						ret = true;
						break;						
					}
				}
			}
		return ret;
	}

	/**
	 * Stores a copy forced to STROKE, so later changes to the caller's Paint don't reach the
	 * border; the first border style added becomes the active one.
	 */
	public void addBorderStyle(Paint style) 
	{
		Paint newStyle = new Paint(style);
		newStyle.setStyle(Paint.Style.STROKE);
		borderStyles.add(newStyle);
		if (borderStyles.size() == 1)
			borderStyleIndex = 0;
	}
	
	/**
	 * Keeps the caller's Paint itself, so later changes to it show on the next draw; the first
	 * style added becomes the active one.
	 */
	public void addStyle(Paint style) 
	{		
		styles.add(style);
		if (styles.size() == 1)
			styleIndex = 0;
	}
	
	/**
	 * Registers this feature as touch listener on the main panel and, when one exists, on the
	 * overlay panel, subscribes singleTapListener to "singletapconfirmed" and copies the map's
	 * geometry culling flags. It reads the map through getLayer(), so the layer must already be
	 * set, as setLayer does.
	 */
	public void assignToMap(Map m) {
		if ( touchPriority != null && touchPriority == TouchPriority.LOW )
			m.getPanel().addTouchListener(this, 0);
		else
			m.getPanel().addTouchListener(this);
		
		if (m.getGoogleView()!=null && m.getGoogleView().getOverlayPanel()!=null) 
		{
			if ( touchPriority != null && touchPriority == TouchPriority.LOW )
				m.getGoogleView().getOverlayPanel().addTouchListener(this, 0);
			else
				m.getGoogleView().getOverlayPanel().addTouchListener(this);
		}
		getLayer().getMap().getEvents().register(singleTapListener,"singletapconfirmed");
		setDrawUsesGeometry(m.getDiscriminateFeaturesByGeometryOnDraw());
		setTouchUsesGeometry(m.getDiscriminateFeaturesByGeometryOnTouch());
	}

	/**
	 * Opaque dark grey with antialiasing for all three defaults; the label default draws filled
	 * text at size 20.
	 */
	protected void initPaints()
	{
		defaultStyle.setAntiAlias(true);
		defaultStyle.setColor(0xff424242);

		defaultBorderStyle.setAntiAlias(true);
		defaultBorderStyle.setColor(0xff424242);
		
		defaultLabelStyle.setAntiAlias(true);
		defaultLabelStyle.setColor(0xff424242);
		defaultLabelStyle.setStyle(Paint.Style.FILL);
		defaultLabelStyle.setTextSize(20.0f);
	}
	
    protected void setDrawUsesGeometry(boolean usegeom) {
        drawUsesGeometry = usegeom;
    }
	
	/**
	 * Appends a green, 5-pixel-wide selection paint to both lists and marks it as the selected
	 * choice. addStyle and addBorderStyle set the active index to 0 when the list was empty, so
	 * the earlier index is saved and restored: with no styles, styleIndex stays -1 and the
	 * unselected feature keeps using defaultStyle instead of turning green.
	 */
	protected void addSelectionStyles()
	{
		int index = styleIndex;
		
		Paint style = new Paint();
		style.setAntiAlias(true);
		style.setColor(Color.GREEN);
		style.setStrokeWidth(5.0f);
		addStyle(style);
		selectedStyleIndex = styles.size() - 1;
		this.styleIndex = index;
		
		index = borderStyleIndex;
		// The border variant is a copy of the fill paint; addBorderStyle copies it again and
		// switches it to STROKE.
		style = new Paint(style);
		addBorderStyle(style);		
		selectedBorderStyleIndex = borderStyles.size() - 1;
		borderStyleIndex = index;
	}
	
	/**
	 * Reprojects the geometry and, when already computed, the label anchor, so both stay in one
	 * projection.
	 */
	public void changeProjection(String newProjection) 
	{
		geometry.changeProjection(newProjection);
		if (labelCoordinates!=null)
			labelCoordinates.changeProjection(newProjection);
	}

	protected void clearTouchPixel()
	{
		touchPixel = null;
	}
	
	/**
	 * Undoes the registrations made when the tip was created; "mapclicked" is only unregistered
	 * under the same condition under which showMaptip and toggleMapTip registered it, so the
	 * layer-driven registration from setLayer is left in place.
	 */
	public void destroyMapTip()
	{
		if (mapTip!=null)
		{
			mapTip.destroy();
			getLayer().getMap().getEvents().unregister(mapTipListener,"forceclosemaptip");
			if (mapTip.getCloseOnMapClick()==true && getLayer().getUnselectFeaturesOnMapClick()==false) 
				getLayer().getMap().getEvents().unregister(mapTipListener,"mapclicked");
			layer.removeMapTip(mapTip);
			mapTip = null;
		}		
	}
	
	/**
	 * Draws with a pixel offset: culls against extent e, then either draws the geometry with the
	 * current marker or paints it with the style chain. Non-line geometries are filled first, then
	 * the border is stroked over them, while line geometries get the border first and the line on
	 * top, so the line sits above its border. A null style, from a null per-zoom or per-scale
	 * entry, skips the feature and marks it undrawn.
	 */
	public void draw(Canvas canvas, int offsetX, int offsetY, Extent e) 
	{
		if (visible==true)
		{
            // Check if we are interested in discriminating features by their geometry
            if ( drawUsesGeometry )
            {
                // Yes we do; if the features do not intersect the geometry, exit
                if ( ! e.intersects(geometry) )
                {
                    drawn = false;
                    return;
                }
            }
            else
            {
                // No we do not; discriminate features based on their bounds only
                if (!e.intersects(geometry.getBounds()))
			    {
                    drawn = false;
				    return;
                }
			}

			// getCurrentMarker returns null when the feature is selected but has no selected
			// marker, so such a feature falls back to the style path below.
			Marker m = getCurrentMarker();
			
			if (m == null)
			{ 
				Paint style = getSelectedStyle();
				if (style==null) 
                {
                    drawn = false;
					return;
                }
				
				if (geometry.isLineType()==false)
					geometry.draw(canvas,getLayer().getMap(),style,offsetX,offsetY);
				
				if (drawBorder==true)
				{
					Paint borderStyle = getBorderSelectedStyle();
					if (borderStyle==null)
						return;
					geometry.draw(canvas,layer.getMap(),borderStyle,offsetX,offsetY);
				}
				
				if (geometry.isLineType()==true)
					geometry.draw(canvas,getLayer().getMap(),style,offsetX,offsetY);
			}
			else
				geometry.draw(canvas,getLayer().getMap(),getSelectedStyle(),m,offsetX,offsetY);

            drawn = true;
		}
        else
            drawn = false;
	}
	
	/**
	 * Same culling, style and marker steps as the offset version, with a transformation Matrix in
	 * place of the offsets.
	 */
	public void draw(Canvas canvas, Matrix m, Extent e) 
	{
		if (visible==true)
		{
            // Check if we are interested in discriminating features by their geometry
            if ( drawUsesGeometry )
            {
                // Yes we do; if the features do not intersect the geometry, exit
                if ( ! e.intersects(geometry) )
                {
                    drawn = false;
                    return;
                }
            }
            else
            {
			    // No we do not; determine if the features do not intersect the extent
			    if (!e.intersects(geometry.getBounds()))
			    {
                    drawn = false;
				    return;
                }
            }

			Marker marker = getCurrentMarker();
			if (marker == null)
			{ 
				Paint style = getSelectedStyle();
				if (style==null) 
                {
                    drawn = false;
					return;
                }
				
				if (geometry.isLineType()==false)
					geometry.draw(canvas,getLayer().getMap(),style,m);

				if (drawBorder==true)
				{
					Paint borderStyle = getBorderSelectedStyle();
					if (borderStyle==null)
						return;
					geometry.draw(canvas,layer.getMap(),borderStyle,m);
				}

				if (geometry.isLineType()==true)
					geometry.draw(canvas,getLayer().getMap(),style,m);
			}
			else
				geometry.draw(canvas,getLayer().getMap(),getSelectedStyle(),marker,m);

            drawn = true;
		}
        else
            drawn = false;
	} 	
	
	/**
	 * Turns the offsets into a translate matrix so both label entry points share one
	 * implementation.
	 */
	public void drawLabel(Canvas c, int offsetX, int offsetY, Extent e) 
	{
		Matrix m = new Matrix();
		m.reset();
		
		m.setTranslate(offsetX,offsetY);
		drawLabel(c,m,e);
	}

	/**
	 * Draws labelText centred on an anchor point, turned by an angle that tries to keep the text
	 * box inside the geometry. It needs a layer with a map and a visible label, culls against the
	 * extent like draw, computes the anchor on first use, and rotates the canvas around the
	 * transformed anchor for the drawText call only.
	 */
	public void drawLabel(Canvas c, Matrix tMatrix, Extent e) 
	{	
		if (visible==true && layer!=null && layer.getMap()!=null && labelVisible==true)
		{
            // Check if we are interested in discriminating features by their geometry
            if ( drawUsesGeometry )
            {
                // Yes we do; if the features do not intersect the geometry, exit
                if ( ! e.intersects(geometry) )
					return;
            }
            else
            {
			    // No we do not; determine if the features do not intersect the extent
			    if (!e.intersects(geometry.getBounds()))
                    return;
            }            
            
			Paint style = getLabelSelectedStyle();
			if (style==null)
				return;
			
			// Text width in pixels for the chosen Paint; half of it centres the text and sizes the
			// fit-test rectangle.
			float textwidth = style.measureText(labelText);
			
			// Anchor the label on the centroid of the geometry, or on the center of
			// its bounds if there is no centroid
			if (labelCoordinates==null)
			{
				// Anchor fallback order: geometry centroid, then the centre of its bounds.
				Point p = geometry.getCentroid();
				if (p!=null)
					labelCoordinates = new Coordinates(p.getX(),p.getY(),p.getProjection());
				else
					labelCoordinates = geometry.getBounds().getCenter();
			}

			// From the coordinates, determine the pixel of the anchor point
			Pixel centroid = layer.getMap().getPixelFromCoord(new Coordinates(labelCoordinates.getX(),labelCoordinates.getY(),labelCoordinates.getProjection()));
			// Convert the pixel into a point, so that we can later apply the transformation
			float points[] = new float[2];
			float transformedpoints[] = new float[2];
			points[0] = centroid.getX();
			points[1] = centroid.getY();
			// The matrix is used only for where the text is drawn; the fit test below works on the
			// untransformed pixel, the space getCoordFromPixel reads.
			tMatrix.mapPoints(transformedpoints,points);
			
			
			boolean transform = false;
			// Determine the horizontal limits of the safe text rectangle
			float x1,x2;
			// Left vertices
			x1 = centroid.getX() - Math.round(textwidth / 2) - labelSafeMargin;
			// Right vertices
			x2 = centroid.getX() + Math.round(textwidth / 2) + labelSafeMargin;
			
			// Fills labelRotation only while it is null; later frames reuse the cached angle until
			// something resets it.
			updateLabelRotation(x1,x2,centroid,style);
			
			if ( labelRotation!=null && labelRotation.floatValue() != 0.000f )
			{
				c.rotate(labelRotation.floatValue(),Math.round(transformedpoints[0]),Math.round(transformedpoints[1]));
				transform = true;
			}

			// Draw the text horizontally centered on the anchor point
			c.drawText(labelText,Math.round(transformedpoints[0])-Math.round(textwidth / 2),Math.round(transformedpoints[1]),style);
			
			// Reverses the rotation so later drawing on the shared canvas is not turned.
			if (transform)
				c.rotate(-labelRotation.floatValue(),Math.round(transformedpoints[0]),Math.round(transformedpoints[1]));
		}
	}
	
	protected Pixel getTouchPixel()
	{
		return (touchPixel!=null)?touchPixel:null;
	}
 
	public Object getAttributeValue(String key) 
	{
		return attributes.getValue(key);
	}

	/**
	 * Picks the border paint in this order: selected per-zoom, selected per-scale, unselected
	 * per-zoom, unselected per-scale, then the indexed lists and defaultBorderStyle. A selected
	 * feature with only unselected per-zoom or per-scale lists skips them and lands on the indexed
	 * lists. A null list entry yields null, which makes draw return early; any exception while
	 * reading the lists gives the default paint.
	 */
	public Paint getBorderSelectedStyle()
	{
		Paint style = null;
		try
		{
			if (selected==true && selectedBorderStylesPerZoom!=null && selectedBorderZoomIndex!=null)
				style = (selectedBorderStylesPerZoom.getElement(selectedBorderZoomIndex).getValue()!=null)?(Paint)selectedBorderStylesPerZoom.getElement(selectedBorderZoomIndex).getValue():null;
			else
				if (selected==true && selectedBorderStylesPerScale!=null && selectedBorderScaleIndex!=null)
					style = (selectedBorderStylesPerScale.getElement(selectedBorderScaleIndex).getValue()!=null)?(Paint)selectedBorderStylesPerScale.getElement(selectedBorderScaleIndex).getValue():null;
				else
					if (selected==false && borderStylesPerZoom!=null && borderZoomIndex!=null)
						style = (borderStylesPerZoom.getElement(borderZoomIndex).getValue()!=null)?(Paint)borderStylesPerZoom.getElement(borderZoomIndex).getValue():null;
					else
						if (selected==false && borderStylesPerScale!=null && borderScaleIndex!=null)
							style = (borderStylesPerScale.getElement(borderScaleIndex).getValue()!=null)?(Paint)borderStylesPerScale.getElement(borderScaleIndex).getValue():null;
						else
						{
							// Selected features use selectedBorderStyleIndex when it is in range,
							// otherwise the plain index, otherwise the default.
							if (selected==true && selectedBorderStyleIndex >= 0 && selectedBorderStyleIndex < borderStyles.size())
								style = borderStyles.get(selectedBorderStyleIndex);
							else
								if (borderStyleIndex >= 0 && borderStyleIndex < borderStyles.size())
									style = borderStyles.get(borderStyleIndex);
								else
									style = defaultBorderStyle;
						}
		}
		catch (Exception ex)
		{
			Log.e("[Feature]","Error loading border style.");
			style = defaultBorderStyle;
		}
		return style;		
	}
	
	public Extent getBounds()
	{
		return bounds;
	}

	public boolean getCenterMaptipOnMiddlePoint() {
		return centerMaptipOnMiddlePoint;
	}
	
	/**
	 * Selected features use selectedMarker, others unselectedMarker; either may be null, which
	 * means style drawing.
	 */
	public Marker getCurrentMarker()
	{
		// Select which marker should be employed in terms of the feature selection
		return (selected==true)?selectedMarker:unselectedMarker;
	}

	public Geometry getGeometry() 
	{
		return geometry;
	}
	
	public String getId()
	{
		return id;
	}

	/**
	 * Picks the label paint with the same four list checks as the other style getters. Without
	 * them, the result is defaultLabelStyle unless setLabelStyle was called; with a label style, a
	 * selected feature uses labelSelectedStyle when set, otherwise the remaining per-zoom or
	 * per-scale entries are consulted, where a null entry hides the label, before labelStyle
	 * itself. Exceptions give defaultLabelStyle.
	 */
	public Paint getLabelSelectedStyle()
	{
		Paint style = null;
		try
		{
			if (selected==true  && selectedLabelStylesPerZoom!=null && selectedLabelZoomIndex!=null)
				style = (selectedLabelStylesPerZoom.getElement(selectedLabelZoomIndex).getValue()!=null)?(Paint)selectedLabelStylesPerZoom.getElement(selectedLabelZoomIndex).getValue():null;
			else
				if (selected==true  && selectedLabelStylesPerScale!=null && selectedLabelScaleIndex!=null)
					style = (selectedLabelStylesPerScale.getElement(selectedLabelScaleIndex).getValue()!=null)?(Paint)selectedLabelStylesPerScale.getElement(selectedLabelScaleIndex).getValue():null;
				else
					if (selected==false  && labelStylesPerZoom!=null && labelZoomIndex!=null)
						style = (labelStylesPerZoom.getElement(labelZoomIndex).getValue()!=null)?(Paint)labelStylesPerZoom.getElement(labelZoomIndex).getValue():null;
					else
						if (selected==false  && labelStylesPerScale!=null && labelScaleIndex!=null)
							style = (labelStylesPerScale.getElement(labelScaleIndex).getValue()!=null)?(Paint)labelStylesPerScale.getElement(labelScaleIndex).getValue():null;
						else
						{
							if (labelStyle!=null)
							{
								if (selected==true && labelSelectedStyle!=null)
									style = labelSelectedStyle;
								else
									if (selectedLabelStylesPerZoom!=null && selectedLabelZoomIndex!=null && selectedLabelStylesPerZoom.getElement(selectedLabelZoomIndex).getValue()==null)
										style = null;
									else
										if (labelStylesPerZoom!=null && labelZoomIndex!=null)
											style = (labelStylesPerZoom.getElement(labelZoomIndex).getValue()!=null)?(Paint)labelStylesPerZoom.getElement(labelZoomIndex).getValue():null;
										else
											if (selectedLabelStylesPerScale!=null && selectedLabelScaleIndex!=null && selectedLabelStylesPerScale.getElement(selectedLabelScaleIndex).getValue()==null)
												style = null;
											else
												if (labelStylesPerScale!=null && labelScaleIndex!=null)
													style = (labelStylesPerScale.getElement(labelScaleIndex).getValue()!=null)?(Paint)labelStylesPerScale.getElement(labelScaleIndex).getValue():null;							
												else
													style = labelStyle;
							}
							else
							{
								style = defaultLabelStyle;
							}
						}
		}
		catch (Exception ex)
		{
			Log.e("[Feature]","Error loading label style");
			style = defaultLabelStyle;
		}
		
		return style;
	}
	
	public Vector getLayer()
	{
		return layer;
	}

	/**
	 * The tip is returned as a View, or null when no tip has been created or it was destroyed.
	 */
	public View getMapTip() 
	{
		return (mapTip != null)?mapTip:null;
	}
	
	public View getMapTipContent() 
	{
		return (mapTip != null)?mapTip.getContent():null;
	} 	
	
	public Coordinates getMaptipCoordinates() {
		return maptipCoordinates;
	}
	
	public int getNumBorderStyles()
	{	
		return borderStyles.size();
	}
	
	public int getNumStyles()
	{	
		return styles.size();
	}

	public boolean getProjectTouchedPointToGeometry() {
		return projectTouchedPoint;
	}

	public String getProjection()
	{
		return (geometry != null)?geometry.getProjection():null;
	}
	
	/**
	 * Returns the fill paint for the current state, not only the selected one. Example: selected
	 * with selectedStyleIndex 2 and three styles gives styles[2]; once unselected, styleIndex is
	 * used, and an index out of range in both cases falls to defaultStyle.
	 */
	public Paint getSelectedStyle()
	{
		Paint style = null;
		try
		{
			if (selected==true && selectedStylesPerZoom!=null && selectedStyleZoomIndex!=null)
				style = (selectedStylesPerZoom.getElement(selectedStyleZoomIndex).getValue()!=null)?(Paint)selectedStylesPerZoom.getElement(selectedStyleZoomIndex).getValue():null;
			else
				if (selected==true && selectedStylesPerScale!=null && selectedStyleScaleIndex!=null)
					style = (selectedStylesPerScale.getElement(selectedStyleScaleIndex).getValue()!=null)?(Paint)selectedStylesPerScale.getElement(selectedStyleScaleIndex).getValue():null;
				else
					if (selected==false && stylesPerZoom!=null && styleZoomIndex!=null)
						style = (stylesPerZoom.getElement(styleZoomIndex).getValue()!=null)?(Paint)stylesPerZoom.getElement(styleZoomIndex).getValue():null;
					else
						if (selected==false && stylesPerScale!=null && styleScaleIndex!=null)
							style = (stylesPerScale.getElement(styleScaleIndex).getValue()!=null)?(Paint)stylesPerScale.getElement(styleScaleIndex).getValue():null;
						else
						{
							if (selected==true && selectedStyleIndex >= 0 && selectedStyleIndex < styles.size())
								style = styles.get(selectedStyleIndex);
							else
								if (styleIndex >= 0 && styleIndex < styles.size()) 
									style = styles.get(styleIndex);
								else
									style = defaultStyle;
						}
		}
		catch (Exception ex)
		{
			Log.e("[Feature]","Error loading style.");
			style = defaultStyle;
		}
		return style;
	}
	
	/**
	 * Plain ArrayList access; an index outside the list throws.
	 */
	public Paint getStyle(int index)
	{
		return styles.get(index);
	}

	public int getTouchingTolerance() {
		return touchingTolerance;
	}

	public Marker getUnselectedMarker()
	{
		return unselectedMarker;
	}

	public boolean getUseMarkerTouchingTolerance() {
		return useMarkerTolerance;
	}

	public boolean getVisibility() 
	{
		return visible;
	}

	/**
	 * Acts only on a visible tip; the layer's flag decides whether it is just hidden for reuse or
	 * destroyed and unregistered.
	 */
	public void hideMaptip()
	{
		if (mapTipContent!=null && mapTip!=null && mapTip.isVisible()==true)
		{
			if (layer.getDestroyMapTipOnClose()==false)
				mapTip.hide();
			else
				destroyMapTip();
		}
	}

	/**
	 * Tests whether screen pixel (x,y) lies on the feature: the pixel is turned into a map point
	 * and checked with geometry.contains under a tolerance, or, for features with an unselected
	 * marker, against the marker's pixel box. The opening guard holds only when the layer is
	 * non-null and touch is enabled on it.
	 */
	public boolean isPixelInFeature(int x, int y)
	{
		Coordinates coord;
		Point p;
		int tolerance = 0;
		double tolerancex = 0.0;
		boolean ret = false;
		
		if ( (layer == null || layer.isTouchinEnabled()) && layer != null )
		{
			if (touchable==true && geometry!=null && layer!=null && layer.getVisibility()==true && layer.getMap()!=null)
			{
				coord = layer.getMap().getCoordFromPixel(new Pixel(x,y),false);
				p = new Point(coord.getX(),coord.getY(),coord.getProjection());
			
				// Determine the tolerance based on the feature settings
				if ( getTouchingTolerance() > 0 )
					tolerance = getTouchingTolerance();
				else
				{
					// No feature-specific touching tolerance is set; use the layer
					// touching tolerance
					if ( layer.getTouchingTolerance() > 0 )
						tolerance = layer.getTouchingTolerance();
				}
				// Apply the tolerance
				if ( tolerance > 0 )
				{
					// Translate the pixels into units
					Coordinates coord1 = layer.getMap().getCoordFromPixel(new Pixel(0,0), false);
					// The tolerance reaches contains in map units: the x distance between the
					// coordinates of pixels (0,0) and (tolerance,0). Example: a 10-pixel tolerance
					// with x 1000 and 1025 at those pixels gives 25 units.
					Coordinates coord2 = layer.getMap().getCoordFromPixel(new Pixel(tolerance,0), false);
					
					// Determine the tolerance in map units
					tolerancex = coord2.getX() - coord1.getX();
				}
				
				if (geometry.contains(p,tolerancex)==true || (unselectedMarker!=null && isPixelOnGeometry(geometry,new Pixel(x,y))))
					ret = true;
			}
		}
		else
			ret = false;
		
		return ret;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Touch entry point for both panels. A hit needs a drawn, touchable, visible feature, a single
	 * tap reported by whichever panel is showing, a point inside the geometry or marker, and
	 * ACTION_UP. On a hit it stores the pixel and sets singleTapPending for the confirmation
	 * listener, records map tip coordinates when they will be used, triggers "featureclicked" and
	 * returns true; otherwise it returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		boolean ret = false;
		
		// Cleared on every event, so only the latest event can leave a tap pending.
		singleTapPending = false;
		if (drawn==true && ( layer == null || layer.isTouchinEnabled()) && layer != null)
		{
            Coordinates coord;
            Point p;
            int tolerance = 0;
            double tolerancex = 0.0;

			if (touchable==true && geometry!=null && layer!=null && layer.getVisibility()==true && layer.getMap()!=null)
			{
                // The view's tag must hold the Extent the panel is showing; touches on features
                // outside it are rejected before any coordinate conversion.
                if (touchUsesGeometry==false)
                {
				    // Check whether the touched point is on a visible area
				    if (!((Extent)v.getTag()).intersects(geometry.getBounds()))
					    return false;
                }
                else
                {
                    if (!((Extent)v.getTag()).intersects(geometry))
                        return false;
                }

				coord = layer.getMap().getCoordFromPixel(new Pixel((int)event.getX(),(int)event.getY()),false);
				p = new Point(coord.getX(),coord.getY(),coord.getProjection());

				// Determine the tolerance based on the feature settings
				if ( getTouchingTolerance() > 0 )
					tolerance = getTouchingTolerance();
				else
				{
					// No feature-specific touching tolerance is set; use the layer
					// touching tolerance
					if ( layer.getTouchingTolerance() > 0 )
						tolerance = layer.getTouchingTolerance();
				}
				// Apply the tolerance
				if ( tolerance > 0 )
				{
					// Translate the pixels into units
					Coordinates coord1 = layer.getMap().getCoordFromPixel(new Pixel(0,0), false);
					Coordinates coord2 = layer.getMap().getCoordFromPixel(new Pixel(tolerance,0), false);
					
					// Determine the tolerance in map units
					tolerancex = coord2.getX() - coord1.getX();
				}
				
				// Single-tap state comes from the main panel unless the map shows its overlay
				// view, in which case the overlay panel is consulted.
				if ((((layer.getMap().googleMapsViewVisible()==false && layer.getMap().getPanel().getSingleTapped()==true) || (layer.getMap().googleMapsViewVisible()==true && layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped()==true)) && ((geometry!=null && geometry.contains(p,tolerancex)==true) || (unselectedMarker!=null && isPixelOnGeometry(geometry,new Pixel((int)event.getX(),(int)event.getY()))))) && event.getAction()==MotionEvent.ACTION_UP)
				{
					singleTapPending = true;
					setTouchPixel((int)event.getX(),(int)event.getY());					
					// Map tip coordinates are only needed where showMaptip or toggleMapTip will
					// override the anchor with them: line geometries, or ONTOUCH mode without a
					// marker.
					if (mapTipContent!=null && geometry!=null && (geometry.isLineType()==true || (maptipPositioning==MaptipPositioning.ONTOUCH && unselectedMarker == null)))
					{
						// Uses the point returned by pointGeometryProjection for the touched
						// point, or the raw touched coordinates when it returns null.
						Point pointprj = geometry.pointGeometryProjection(p);
						if (pointprj!=null)
							setMaptipCoordinates(new Coordinates(pointprj.getX(),pointprj.getY(),pointprj.getProjection()));
						else
							setMaptipCoordinates(coord);
					}
					layer.getMap().getEvents().trigger(new Event("featureclicked"));
					ret = true; 
				}
				else
					clearTouchPixel();
			}
		}
		return ret;
	}

	/**
	 * Detaches the feature and releases its state; after this most fields are null and the feature
	 * cannot be reused. The map tip is destroyed and the events unregistered first, because those
	 * steps read the layer that is nulled further down.
	 */
	public void removeFromMap(Map m)
	{
		if (mapTip!=null)
		{
			destroyMapTip();		
		}

		m.getPanel().removeTouchListener(this);
		if (m.getGoogleView()!=null && m.getGoogleView().getOverlayPanel()!=null)
			m.getGoogleView().getOverlayPanel().removeTouchListener(this);
		getLayer().getMap().getEvents().unregister(singleTapListener,"singletapconfirmed");
		// setUnselectOnMapClick may have registered it whatever the layer's flag says
		getLayer().getMap().getEvents().unregister(mapTipListener,"mapclicked");
		
		id = null;
		if (geometry!=null)
		{
			geometry.destroy();
			geometry = null;
		}
		if (unselectedMarker!=null)
		{
			// clear gets false when the layer's icon set contains the marker graphic, and true
			// otherwise.
			if (layer != null && layer.containsIcon(unselectedMarker.getGraphic()))
				unselectedMarker.clear(false);
			else
				unselectedMarker.clear(true);
			unselectedMarker = null;
		}
		if (selectedMarker!=null)
		{
			if (layer != null && layer.containsIcon(selectedMarker.getGraphic()))
				selectedMarker.clear(false);
			else
				selectedMarker.clear(true);
			selectedMarker = null;
		}
		// Attributes and style lists are only emptied and nulled when they hold items; empty ones
		// are kept.
		if (attributes.getSize()>0) {
			attributes.clear();	
			attributes = null;
		}	
		if (styles.size()>0)
		{
			styles.clear();
			styles = null;
		}
		if (borderStyles.size()>0)
		{
			borderStyles.clear();
			borderStyles = null;
		}
		defaultStyle = null;
		defaultBorderStyle = null;
		layer = null;
		bounds = null;
		mapTipContent = null;
		mapTip = null;
		mapTipOffsets = null;
		mapTipOptions = null;
		touchPixel = null;
		labelText = null;
		labelStyle = null;
		defaultLabelStyle = null;
		labelSelectedStyle = null;
		labelCoordinates = null;
		labelRotation = null;
		stylesPerScale = null;
		selectedStylesPerScale = null;
		borderStylesPerScale = null;
		selectedBorderStylesPerScale = null;
		labelStylesPerScale = null;
		selectedLabelStylesPerScale = null;
		styleScaleIndex = null;
		selectedStyleScaleIndex = null;
		borderScaleIndex = null;
		selectedBorderScaleIndex = null;
		labelScaleIndex = null;
		selectedLabelScaleIndex = null;
		maptipCoordinates = null;
	}
	
	/**
	 * Selects only selectable features; requires a layer with a map. The first selection without a
	 * chosen selected style builds the green defaults, and the cached label angle is reset so it
	 * is computed again with the selected label paint.
	 */
	public void select() 
	{
		if (selectable==true)
		{
			selected = true;
		
			// defaultStyle is null only after removeFromMap; selectedStyleIndex becomes
			// non-negative once addSelectionStyles or selectStyleWhenSelected has run, so the
			// defaults are added at most once.
			if (defaultStyle!=null && selectedStyleIndex < 0)
				addSelectionStyles();

			labelRotation = null;
			
			if (layer.getMap().googleMapsViewVisible()==true)
				layer.getMap().getGoogleView().redrawOverlay();
		}
	}
	
	/**
	 * An index outside the border list is ignored and the previous choice stays.
	 */
	public void selectBorderStyle(int index)
	{
		if (index >= 0 && index < borderStyles.size())
			borderStyleIndex = index;
	}
	
	public void selectBorderStyleWhenSelected(int index)
	{
		if (index >= 0 && index < borderStyles.size())
			selectedBorderStyleIndex = index;
	}

	/**
	 * An index outside the style list is ignored and the previous choice stays.
	 */
	public void selectStyle(int index)
	{
		if (index >= 0 && index < styles.size())
			styleIndex = index;
	}

	public void selectStyleWhenSelected(int index)
	{
		if (index >= 0 && index < styles.size())
			selectedStyleIndex = index;
	}

	/**
	 * Stores a string value under key in the attribute list.
	 */
	public void setAttribute(String key, String value)
	{
		attributes.addValue(key,value);	
	}
	
	/**
	 * Finds the first threshold that is not below the scale denominator, clamped to the last
	 * entry; i and sizei move together. Example: names "5000","20000","100000" give index 1 for
	 * 15000 and index 2 for 250000. A non-numeric name makes parseDouble throw out of this method.
	 */
	public void setBorderStylePerScaleActive(double scaleDenominator)
	{
		if (borderStylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<borderStylesPerScale.getSize() && scaleDenominator > Double.parseDouble(borderStylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			borderScaleIndex = (i>=borderStylesPerScale.getSize())?borderStylesPerScale.getSize()-1:i;			
		}
		else
			borderScaleIndex = null;
	}

	/**
	 * Installs the list and picks its active entry right away, so the getters never see a new list
	 * with an old index.
	 */
	public void setBorderStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		borderStylesPerScale = list;
		setBorderStylePerScaleActive(scaleDenominator);
	}

	/**
	 * Finds the first entry whose level is not above zoomLevel, clamped to the last. Example:
	 * names "15","10","5" give index 1 for zoom 12 and index 2 for zoom 3; a non-numeric name
	 * makes parseInt throw out of this method.
	 */
	public void setBorderStylePerZoomLevelActive(int zoomLevel)
	{
		if (borderStylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<borderStylesPerZoom.getSize() && zoomLevel < Integer.parseInt(borderStylesPerZoom.getElement(sizei).getName()) ;++sizei,++i);
			borderZoomIndex = (i>=borderStylesPerZoom.getSize())?borderStylesPerZoom.getSize()-1:i;			
		}
		else
			borderZoomIndex = null;
	}

	public void setBorderStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{	
		borderStylesPerZoom = list;
		setBorderStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Bounds only affect where new map tips are anchored.
	 */
	public void setBounds(Extent bounds) {
		this.bounds = bounds;
	}

	/**
	 * Borders are allowed only for LinearRing, Polygon or line-type geometries; for any other
	 * geometry the flag is forced to false. Needs a geometry.
	 */
	public void setDrawBorder(boolean draw)
	{
		if (geometry.getClass().getSimpleName().compareTo("LinearRing")==0 || geometry.getClass().getSimpleName().compareTo("Polygon")==0 || geometry.isLineType()==true)
			this.drawBorder = draw;
		else
			this.drawBorder = false;
	}
	
	/**
	 * Reprojects g into the current geometry's projection, or when there is none into the layer's,
	 * then the map's, before replacing the geometry; the label anchor and angle are reset so they
	 * are computed for the new shape.
	 */
	public void setGeometry(Geometry g) 
	{
		String proj = getProjection();
		
		if (proj==null && layer!=null)
		{
			proj = layer.getProjection();
			if (proj==null)
				proj = layer.getMap().getProjection();
		}
		
		if (proj!=null && g.getProjection().compareTo(proj)!=0)
			g.changeProjection(proj);
		
		geometry = g;
		// The label is placed anew for the new geometry
		labelCoordinates = null;
		labelRotation = null;
	}

	public void setIconImage(Marker marker)
	{
		unselectedMarker = marker; 
	}

	public void setId(String id)
	{	
		this.id = id;
	}

	public void setLabel(String text)
	{
		setLabel(text,true);
	}

	/**
	 * Keeps a copy of the text; only making the label visible asks the layer to refresh.
	 */
	public void setLabel(String label, boolean visible)
	{
		labelText = new String(label);
		labelVisible = visible;
		if (visible==true && getLayer()!=null)
			getLayer().refresh();
	}

	public void setLabelSafeMargin(int pixels)
	{
		labelSafeMargin = pixels;
	}

	/**
	 * Stores a copy, so later changes to the caller's Paint have no effect; null removes the
	 * selected label style.
	 */
	public void setLabelSelectedStyle(Paint style)
	{
		if (style!=null)
			labelSelectedStyle = new Paint(style);
		else
			labelSelectedStyle = null;
	}
	
	public void setLabelStyle(Paint style)
	{
		if (style!=null)
            labelStyle = new Paint(style);
		else
			labelStyle = null;
	}

	/**
	 * Same threshold search as the other per-scale methods, for the unselected label list.
	 */
	public void setLabelStylePerScaleActive(double scaleDenominator)
	{
		if (labelStylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<labelStylesPerScale.getSize() && scaleDenominator > Double.parseDouble(labelStylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			labelScaleIndex = (i>=labelStylesPerScale.getSize())?labelStylesPerScale.getSize()-1:i;			
		}
		else
			labelScaleIndex = null;
	}

	public void setLabelStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		labelStylesPerScale = list;
		setLabelStylePerScaleActive(scaleDenominator);
	}
	
	/**
	 * Same descending level search as the other per-zoom methods, for the unselected label list.
	 */
	public void setLabelStylePerZoomLevelActive(int zoomLevel)
	{
		if (labelStylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<labelStylesPerZoom.getSize() && zoomLevel < Integer.parseInt(labelStylesPerZoom.getElement(sizei).getName()) ;++sizei,++i);
			labelZoomIndex = (i>=labelStylesPerZoom.getSize())?labelStylesPerZoom.getSize()-1:i;			
		}
		else
			labelZoomIndex = null;
	}

	public void setLabelStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{
		labelStylesPerZoom = list;
		setLabelStylePerZoomLevelActive(zoomLevel);
	}
	
	/**
	 * Attaches the feature to a vector layer, which must not be null. The geometry moves to the
	 * layer projection when that is set and differs; otherwise, including when the layer already
	 * matches, it moves to the map projection if that differs. Touch and tap listeners are
	 * registered when the layer has a map, and "mapclicked" is added when the layer unselects
	 * features on map clicks.
	 */
	public void setLayer(Vector layer)
	{
		this.layer = layer;

		// Check if the feature geometry can be reprojected to the layer projection
		// or to the map projection

		if ( getGeometry() != null )
		{
			// If the layer projection is available and differs from the geometry
			// projection, reproject the geometry to the layer projection
			if ( layer.getProjection() != null && getGeometry().getProjection().compareTo(layer.getProjection()) != 0 )
				getGeometry().changeProjection(layer.getProjection());
			else
			{
				// Otherwise try to reproject the geometry using the map projection
				if ( layer.getMap() != null && layer.getMap().getProjection() != null )
				{
					// Try to reproject the geometry if it is not in the map projection
					// yet
					if ( getGeometry().getProjection().compareTo(layer.getMap().getProjection()) != 0 )
						getGeometry().changeProjection(layer.getMap().getProjection());
				}
			}
		}

		if (layer.getMap()!=null)
			assignToMap(layer.getMap());

		if (layer.getUnselectFeaturesOnMapClick()==true)
			getLayer().getMap().getEvents().register(mapTipListener,"mapclicked");
	}
	
	/**
	 * Replaces the tip content. An existing tip is torn down and, when it was visible, rebuilt at
	 * the same anchor with the stored offsets and options so the new content shows at once; a
	 * hidden tip is dropped and made again on the next show.
	 */
	public void setMapTipContent(View v)
	{
		mapTipContent = v;
		if (mapTip != null)
		{
			Coordinates c = new Coordinates(mapTip.getAnchor().getX(),mapTip.getAnchor().getY(),mapTip.getAnchor().getProjection());
			boolean visible = mapTip.isVisible();
			layer.removeMapTip(mapTip);
			mapTip.destroy();
			if (visible==true)
			{
				// Offsets go to the MapTip constructor in array order and need four entries.
				if (mapTipOffsets!=null)
					mapTip = new MapTip(getLayer().getMap().getContext(),c,mapTipOffsets[0],mapTipOffsets[1],mapTipOffsets[2],mapTipOffsets[3]);
				else
					mapTip = new MapTip(getLayer().getMap().getContext(),c,0,0,0,0);
				if (getMaptipCoordinates()!=null && geometry!=null && (geometry.isLineType()==true || maptipPositioning==MaptipPositioning.ONTOUCH) && unselectedMarker == null)
					mapTip.setCoordinates(new Coordinates(getMaptipCoordinates()));
				mapTip.setFeature(this);
				mapTip.setContent(mapTipContent);
				
				// Options are read by position: draw on top, close on click, close on map click,
				// exclusive, adjust to geometry; five entries are needed.
				if (mapTipOptions!=null)
				{
					mapTip.setDrawOnTop(mapTipOptions[0]);
					mapTip.setCloseOnClick(mapTipOptions[1]);
					mapTip.setCloseOnMapClick(mapTipOptions[2]);
					mapTip.setExclusive(mapTipOptions[3]);
					mapTip.setAdjustToGeometry(mapTipOptions[4]);
				}
				mapTip.setMap(getLayer().getMap());
				layer.addMapTip(mapTip);
			}
			else
			{
				getLayer().getMap().getEvents().unregister(mapTipListener,"forceclosemaptip");
				mapTip = null;
			}
		}
	}
	
	/**
	 * Options are stored before the content so a rebuilt tip already uses them.
	 */
	public void setMapTipContent(View v, Boolean [] options)
	{
		setMapTipOptions(options);
		setMapTipContent(v);
	}
	
	/**
	 * Offsets are stored before the content so a rebuilt tip already uses them.
	 */
	public void setMapTipContent(View v, Integer [] offsets)
	{
		setMapTipOffset(offsets);
		setMapTipContent(v);
	}

	public void setMapTipContent(View v, Integer [] offsets, Boolean [] options)
	{
		setMapTipOffset(offsets);
		setMapTipOptions(options);
		setMapTipContent(v);
	}
	
	/**
	 * Updates a live tip too; a non-null array with four entries is needed while a tip exists.
	 */
	public void setMapTipOffset(Integer [] offsets)
	{
		mapTipOffsets = offsets;
		if (mapTip!=null)
			mapTip.setOffsetValues(offsets[0],offsets[1],offsets[2],offsets[3]);
	}
	
	public void setMapTipOptions(Boolean [] options)
	{
		mapTipOptions = options;
		if (mapTip!=null)
		{
			mapTip.setDrawOnTop(mapTipOptions[0]);
			mapTip.setCloseOnClick(mapTipOptions[1]);
			mapTip.setCloseOnMapClick(mapTipOptions[2]);
			mapTip.setExclusive(mapTipOptions[3]);
			mapTip.setAdjustToGeometry(mapTipOptions[4]);
		}
	}

	/**
	 * Keeps its own copy, so later changes to the caller's object don't move the tip.
	 */
	public void setMaptipCoordinates(Coordinates coordinates) 
	{
		maptipCoordinates = new Coordinates(coordinates.getX(),coordinates.getY(),coordinates.getProjection());		
	}
	
	public void setMaptipPositioningMode(MaptipPositioning mode) {
		maptipPositioning = mode;
	}

	public void setNavigable(boolean navigable) {
		this.navigable = navigable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Same threshold search as the other per-scale methods, for the selected border list.
	 */
	public void setSelectedBorderStylePerScaleActive(double scaleDenominator)
	{
		if (selectedBorderStylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedBorderStylesPerScale.getSize() && scaleDenominator > Double.parseDouble(selectedBorderStylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			selectedBorderScaleIndex = (i>=selectedBorderStylesPerScale.getSize())?selectedBorderStylesPerScale.getSize()-1:i;			
		}
		else
			selectedBorderScaleIndex = null;
	}

	public void setSelectedBorderStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		selectedBorderStylesPerScale = list;
		setSelectedBorderStylePerScaleActive(scaleDenominator);
	}
	
	/**
	 * Same descending level search as the other per-zoom methods, for the selected border list.
	 */
	public void setSelectedBorderStylePerZoomLevelActive(int zoomLevel)
	{
		if (selectedBorderStylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedBorderStylesPerZoom.getSize() && zoomLevel < Integer.parseInt(selectedBorderStylesPerZoom.getElement(sizei).getName()) ;++sizei,++i);
			selectedBorderZoomIndex = (i>=selectedBorderStylesPerZoom.getSize())?selectedBorderStylesPerZoom.getSize()-1:i;			
		}
		else
			selectedBorderZoomIndex = null;
	}

	public void setSelectedBorderStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{
		selectedBorderStylesPerZoom = list;
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);
	}

	public void setSelectedIconImage(Marker marker)
	{
		selectedMarker = marker; 
	}
	
	/**
	 * Same threshold search as the other per-scale methods, for the selected label list.
	 */
	public void setSelectedLabelStylePerScaleActive(double scaleDenominator)
	{
		if (selectedLabelStylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedLabelStylesPerScale.getSize() && scaleDenominator > Double.parseDouble(selectedLabelStylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			selectedLabelScaleIndex = (i>=selectedLabelStylesPerScale.getSize())?selectedLabelStylesPerScale.getSize()-1:i;			
		}
		else
			selectedLabelScaleIndex = null;
	}

	public void setSelectedLabelStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		selectedLabelStylesPerScale = list;
		setSelectedLabelStylePerScaleActive(scaleDenominator);
	}

	/**
	 * Same descending level search as the other per-zoom methods, for the selected label list.
	 */
	public void setSelectedLabelStylePerZoomLevelActive(int zoomLevel)
	{
		if (selectedLabelStylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedLabelStylesPerZoom.getSize() && zoomLevel < Integer.parseInt(selectedLabelStylesPerZoom.getElement(sizei).getName()) ;++sizei,++i);
			selectedLabelZoomIndex = (i>=selectedLabelStylesPerZoom.getSize())?selectedLabelStylesPerZoom.getSize()-1:i;			
		}
		else
			selectedLabelZoomIndex = null;
	}

	public void setSelectedLabelStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{
		selectedLabelStylesPerZoom = list;
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);
	}
	
	/**
	 * Same threshold search as the other per-scale methods, for the selected fill list.
	 */
	public void setSelectedStylePerScaleActive(double scaleDenominator)
	{
		if (selectedStylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedStylesPerScale.getSize() && scaleDenominator > Double.parseDouble(selectedStylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			selectedStyleScaleIndex = (i>=selectedStylesPerScale.getSize())?selectedStylesPerScale.getSize()-1:i;			
		}
		else
			selectedStyleScaleIndex = null;
	}

	public void setSelectedStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		selectedStylesPerScale = list;
		setSelectedStylePerScaleActive(scaleDenominator);
	}

	/**
	 * Same descending level search as the other per-zoom methods, for the selected fill list.
	 */
	public void setSelectedStylePerZoomLevelActive(int zoomLevel)
	{
		if (selectedStylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<selectedStylesPerZoom.getSize() && zoomLevel < Integer.parseInt(selectedStylesPerZoom.getElement(sizei).getName()) ;++sizei,++i);
			selectedStyleZoomIndex = (i>=selectedStylesPerZoom.getSize())?selectedStylesPerZoom.getSize()-1:i;			
		}
		else
			selectedStyleZoomIndex = null;
	}

	public void setSelectedStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{
		selectedStylesPerZoom = list;
		setSelectedStylePerZoomLevelActive(zoomLevel);
	}
	
	/**
	 * Same threshold search, for the unselected fill list; a null list clears the index so the
	 * getter skips this source.
	 */
	public void setStylePerScaleActive(double scaleDenominator)
	{
		if (stylesPerScale!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<stylesPerScale.getSize() && scaleDenominator > Double.parseDouble(stylesPerScale.getElement(sizei).getName()) ;++sizei,++i);
			styleScaleIndex = (i>=stylesPerScale.getSize())?stylesPerScale.getSize()-1:i;			
		}
		else
			styleScaleIndex = null;
	}

	public void setStylePerScaleList(NameValueList list, double scaleDenominator)
	{
		stylesPerScale = list;
		setStylePerScaleActive(scaleDenominator);
	}

	/**
	 * Same descending level search, for the unselected fill list; a null list clears the index.
	 */
	public void setStylePerZoomLevelActive(int zoomLevel)
	{
		if (stylesPerZoom!=null)
		{
			int i,sizei;
			for (i=0,sizei=0;sizei<stylesPerZoom.getSize() && zoomLevel < Integer.parseInt(stylesPerZoom.getElement(sizei).getName());++sizei,++i);
			styleZoomIndex = (i>=stylesPerZoom.getSize())?stylesPerZoom.getSize()-1:i;			
		}
		else
			styleZoomIndex = null;
	}

	public void setStylePerZoomLevelList(NameValueList list, int zoomLevel)
	{
		stylesPerZoom = list;
		setStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Recomputes every per-scale and per-zoom index for a new view; both helpers also drop the
	 * cached label angle.
	 */
	public void setStylesActives(double scaleDenominator, int zoomLevel)
	{
		setStylesPerScaleActives(scaleDenominator);
		setStylesPerZoomLevelActives(zoomLevel);
	}
	
	public void setStylesPerScaleActives(double scaleDenominator)
	{
		setStylePerScaleActive(scaleDenominator);
		setSelectedStylePerScaleActive(scaleDenominator);
		setBorderStylePerScaleActive(scaleDenominator);
		setSelectedBorderStylePerScaleActive(scaleDenominator);
		setLabelStylePerScaleActive(scaleDenominator);
		setSelectedLabelStylePerScaleActive(scaleDenominator);
		// The label's pixel footprint changes with scale, so the cached angle must be searched
		// again.
		labelRotation = null;
	}	
	
	public void setStylesPerZoomLevelActives(int zoomLevel)
	{
		setStylePerZoomLevelActive(zoomLevel);
		setSelectedStylePerZoomLevelActive(zoomLevel);
		setBorderStylePerZoomLevelActive(zoomLevel);
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);
		setLabelStylePerZoomLevelActive(zoomLevel);
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);
		labelRotation = null;
	}	
	
	public void setTouchPriority(TouchPriority priority) {
		touchPriority = priority;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setTouchingTolerance(int tolerance) {
		this.touchingTolerance = tolerance;
	}

	/**
	 * Adds or removes mapTipListener for "mapclicked"; failures, such as having no layer yet, are
	 * only logged.
	 */
	public void setUnselectOnMapClick(boolean enable)
	{
		try
		{
			if (enable==true)
				getLayer().getMap().getEvents().register(mapTipListener,"mapclicked");
			else
				getLayer().getMap().getEvents().unregister(mapTipListener,"mapclicked");
		}
		catch (Exception e)
		{
			Log.e("[Feature]","Exception "+((enable==true)?"registering":"unregistering")+ " mapclick events");
		}
	}
	
	public void setVisibility(boolean visible)
	{
		setVisibility(visible,true);
	}
	
	/**
	 * Requests a map refresh only when the value changes and applyImmediate is set; the field is
	 * updated after that request.
	 */
	public void setVisibility(boolean visible, boolean applyImmediate)
	{
		if (applyImmediate==true && getLayer()!=null && getLayer().getMap()!=null && visible!=this.visible)
			getLayer().getMap().refreshMap();
		this.visible = visible;
	}

	/**
	 * Creates the tip on first use and otherwise shows a hidden one. Anchor order: bounds centre,
	 * then the middle point when that option is on, then the centroid, then the first vertex; line
	 * geometries, or ONTOUCH without a marker, then move it to the recorded tap coordinates. A new
	 * tip listens for "forceclosemaptip" and, when it closes on map clicks and the layer has not
	 * already subscribed, for "mapclicked".
	 */
	public void showMaptip()
	{
		if (mapTipContent!=null)
		{
			if (mapTip==null)
			{
				Coordinates coord = null;
				
				if (getBounds()==null)
				{
					if (getGeometry()!=null)
					{
						if (getCenterMaptipOnMiddlePoint()==true && getGeometry().getMiddlePoint()!=null)
							coord = new Coordinates(getGeometry().getMiddlePoint().getX(),getGeometry().getMiddlePoint().getY(),getGeometry().getProjection());
						else
							if (getGeometry().getCentroid()!=null)
								coord = new Coordinates(getGeometry().getCentroid().getX(),getGeometry().getCentroid().getY(),getGeometry().getProjection());							
							else
								coord = new Coordinates(((Point)getGeometry().getVertices(true).get(0)).getX(),((Point)getGeometry().getVertices(true).get(0)).getY(),getGeometry().getProjection());
					}
				}
				else
					coord = getBounds().getCenter();

				if (coord!=null)
				{
					if (mapTipOffsets!=null)
						mapTip = new MapTip(getLayer().getMap().getContext(),coord,mapTipOffsets[0],mapTipOffsets[1],mapTipOffsets[2],mapTipOffsets[3]);
					else
						mapTip = new MapTip(getLayer().getMap().getContext(),coord,0,0,0,0);
					if (getMaptipCoordinates()!=null && geometry!=null && (geometry.isLineType()==true || maptipPositioning==MaptipPositioning.ONTOUCH) && unselectedMarker == null)
						mapTip.setCoordinates(new Coordinates(getMaptipCoordinates()));
					if (mapTipOptions!=null)
					{
						mapTip.setDrawOnTop(mapTipOptions[0]);
						mapTip.setCloseOnClick(mapTipOptions[1]);
						mapTip.setCloseOnMapClick(mapTipOptions[2]);
						mapTip.setExclusive(mapTipOptions[3]);
						mapTip.setAdjustToGeometry(mapTipOptions[4]);
					}
					mapTip.setFeature(this);
					mapTip.setContent(mapTipContent);
					mapTip.setMap(getLayer().getMap());
					layer.addMapTip(mapTip);
					getLayer().getMap().getEvents().register(mapTipListener,"forceclosemaptip");
					if (mapTip.getCloseOnMapClick()==true && getLayer().getUnselectFeaturesOnMapClick()==false)
						getLayer().getMap().getEvents().register(mapTipListener,"mapclicked");
				}
			}
			else
				if (mapTip.isVisible()==false)
				{
					if (getMaptipCoordinates()!=null && geometry!=null && (geometry.isLineType()==true || maptipPositioning==MaptipPositioning.ONTOUCH)  && unselectedMarker == null)
						mapTip.setCoordinates(new Coordinates(getMaptipCoordinates()));
					
					mapTip.show();
				}			
		}
	}
	
	/**
	 * Hides or destroys the tip before clearing the flag; requires a layer with a map, and the
	 * label angle is reset for the unselected paint.
	 */
	public void unselect()
	{
		hideMaptip();
		selected = false;
		if (layer.getMap().googleMapsViewVisible()==true)
			layer.getMap().getGoogleView().redrawOverlay();
		labelRotation = null;
	}
	
	/**
	 * Searches for a label angle that keeps the text box inside the geometry. The unrotated box,
	 * from the text top minus the margin down to the baseline plus the margin, is tried first, and
	 * 0 is kept if its four corners convert to map points contained by the geometry. Otherwise the
	 * box is rotated around the anchor in 1-degree steps from -1 to -360, and the first angle
	 * whose corners all fit is taken. Angles between -90 and -270 are upside down and are only
	 * remembered as a fallback, and if nothing fits the angle stays 0.
	 */
	private void updateLabelRotation(float x1, float x2, Pixel centroid, Paint style)
	{
	
		// If there is no rotation calculated for this label, process it
		if ( labelRotation == null )
		{
			float y1,y2;

			// Calculate the safe label bounding box, enlarged by the safe margin
			y1 = centroid.getY() - style.getTextSize() - labelSafeMargin;
			y2 = centroid.getY() + labelSafeMargin;
			
			// Check whether the four vertices of the bounding rectangle are
			// contained by the geometry
			Coordinates v1, v2;
			boolean found = false;
			v1 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(x1),Math.round(y1)),false);
			v2 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(x2),Math.round(y1)),false);			
			// The unrotated check tests the top corners first, then the bottom ones; any corner
			// outside leaves found false and starts the search.
			found = true;
			found = found && geometry.contains(new Point(v1.getX(),v1.getY(),labelCoordinates.getProjection()));
			found = found && geometry.contains(new Point(v2.getX(),v2.getY(),labelCoordinates.getProjection()));
			// Get and check the vertices of the lower part of the bounding rectangle
			v1 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(x1),Math.round(y2)),false);
			v2 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(x2),Math.round(y2)),false);
			found = found && geometry.contains(new Point(v1.getX(),v1.getY(),labelCoordinates.getProjection()));
			found = found && geometry.contains(new Point(v2.getX(),v2.getY(),labelCoordinates.getProjection()));			
			
			Matrix matrix = new Matrix();
			
			// Source and rotated coordinates of the four vertices
			float points[] = new float[8];
			float transformed[] = new float[8];
			
			// Default angle; we will make it increase in anti-clockwise direction
			labelRotation = 0.000f;
			Float acceptableAngle = null;
			
			// Search within the 360 degrees
			for ( float curAngle = 0; !found && (curAngle > -360); )
			{
				// Reinitialize the rotation angle in anti-clockwise direction
				curAngle--;

				// Initialize the transformation matrix
				matrix.reset();

				// Generate a transformation based on rotation with center in the anchor
				// point of the text
				matrix.setRotate(curAngle,centroid.getX(),centroid.getY());

				// Fill the array with the four vertices of the safe bounding rectangle
				points[0] = x1;
				points[1] = y1;
				points[2] = x2;
				points[3] = y1;
				points[4] = x1;
				points[5] = y2;
				points[6] = x2;
				points[7] = y2;
				// Apply the rotation
				matrix.mapPoints(transformed, points);
				// Now process the vertices of the rectangle rotated
				v1 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(transformed[0]),Math.round(transformed[1])),false);
				v2 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(transformed[2]),Math.round(transformed[3])),false);
				Coordinates v3 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(transformed[4]),Math.round(transformed[5])),false);
				Coordinates v4 = layer.getMap().getCoordFromPixel(new Pixel(Math.round(transformed[6]),Math.round(transformed[7])),false);
				
				// Check if all those vertices are contained by the geometry
				found = true;
				found = found && geometry.contains(new Point(v1.getX(),v1.getY(),labelCoordinates.getProjection()));
				found = found && geometry.contains(new Point(v2.getX(),v2.getY(),labelCoordinates.getProjection()));
				found = found && geometry.contains(new Point(v3.getX(),v3.getY(),labelCoordinates.getProjection()));
				found = found && geometry.contains(new Point(v4.getX(),v4.getY(),labelCoordinates.getProjection()));
				
				// If it has been found, and it is not an upside down text, break immediatly;
				// otherwise, continue the search and accept that texts temporarily if no
				// satisfactory alternative is found
				if ( found == true && curAngle > (float)(-270) && curAngle < (float)(-90) )
				{
					found = false;
					if ( acceptableAngle == null )
						acceptableAngle = curAngle;
				}
				
				// If not found and the angle if less than 360 degrees, continue with another text angle
				// If found the angle is valid, send it to the rotation property
				if ( found == true )
					labelRotation = curAngle;
			}
			
			// If no valid angle has been found, fall back to the first upside down
			// angle that fits, if any
			if ( found == false && acceptableAngle != null )
				labelRotation = acceptableAngle;
		}
	}
	
	/**
	 * Handles map events for the tip: "forceclosemaptip" hides or destroys a visible tip, and
	 * "mapclicked" closes a tip set to close on map clicks and may unselect the feature, unless
	 * the map reports that a feature was clicked. The last "mapclicked" branch only unselects, for
	 * tips that don't close on map clicks or when there is no tip. It always returns false.
	 */
	private ActionListener mapTipListener = new ActionListener()
	{
		public boolean actionPerformed(Event e) 
		{
			if (e.getType().compareTo("forceclosemaptip")==0)
			{
				// Registered for this event only while a tip exists, since destroyMapTip and
				// setMapTipContent unregister it when they drop the tip.
				if (mapTip.isVisible()==true)
				{ 
					if (getLayer().getDestroyMapTipOnClose()==false)
						mapTip.hide(); 
					else
						destroyMapTip(); 
				}
			}
			else
				if (mapTip!=null && mapTip.getCloseOnMapClick()==true && e.getType().compareTo("mapclicked")==0)
				{ 
					if (getLayer()!=null && getLayer().getMap()!=null)
					{
						// A click that landed on a feature leaves this tip and selection alone.
						if (getLayer().getMap().getFeatureClicked()==false)
						{
							if (mapTip.isVisible()==true && mapTip.getViewVisibility()==true)
							{
								if (getLayer().getDestroyMapTipOnClose()==false)
									mapTip.hide();
								else
									destroyMapTip(); 
							}
							if (getLayer().getUnselectFeaturesOnMapClick()==true && isSelected()==true)
								unselect();
						}
					}
				}
				else
					if (e.getType().compareTo("singletapconfirmed")==0)   
 					{
						if (singleTapPending==true)
						{
							triggerFeatureTouched();
							singleTapPending = false;
						}
					}
					else
						if (e.getType().compareTo("mapclicked")==0)
						{
							if (getLayer().getUnselectFeaturesOnMapClick()==true && isSelected()==true)
								unselect();
						}

			return false;		
		}
	};
	
	/**
	 * Confirms a pending tap: the stored pixel is checked again with isPixelInFeature, then the
	 * feature fires "featuretouched", toggles its tip and clears the tap state. Returns true only
	 * when it handled the tap.
	 */
	private ActionListener singleTapListener = new ActionListener()
	{
		public boolean actionPerformed(Event e) 
		{
			boolean ret = false;
			
			if ( (getLayer() == null || getLayer().isTouchinEnabled()) && getLayer() != null )
			{
				if (getLayer()!=null && e.getType().compareTo("singletapconfirmed")==0 && getTouchPixel()!=null) 
				{
					if (isPixelInFeature(getTouchPixel().getX(),getTouchPixel().getY())==true)
					{
						if (singleTapPending==true)
						{
							triggerFeatureTouched();
							toggleMapTip();
							clearTouchPixel();
							singleTapPending = false;				
							ret = true;
						}
					}
				}
			}
			return ret;
		} 		
	};
	
	/**
	 * Shows, hides or creates the tip, but only for selected selectable features or for features
	 * that are not selectable. The anchor order matches showMaptip, with one extra first choice:
	 * the touched pixel's map point projected onto the geometry, when that option is on and the
	 * projection succeeds.
	 */
	private void toggleMapTip()
	{
		if (mapTipContent!=null && ((selectable==true && isSelected()==true) || selectable==false))
		{
			if (mapTip==null)
			{
				Coordinates coord = null;
				
				if (getBounds()==null)
				{
					if (getGeometry()!=null)
					{
                        boolean changed = false;

						if (getProjectTouchedPointToGeometry()==true && getTouchPixel()!=null)
						{
							Coordinates touchCoord = layer.getMap().getCoordFromPixel(getTouchPixel(), false);
							// The projection of the anchor comes from the geometry, since this
							// point is built without one.
							Point touchPoint = new Point(touchCoord.getX(),touchCoord.getY());
							Point pointprj = getGeometry().pointGeometryProjection(touchPoint);
							if (pointprj!=null)
							{
								coord = new Coordinates(pointprj.getX(),pointprj.getY(),getGeometry().getProjection());
                                changed = true;
							}
						}
                        
                        if (changed==false)
                        {
						    if (getCenterMaptipOnMiddlePoint()==true && getGeometry().getMiddlePoint()!=null)
							    coord = new Coordinates(getGeometry().getMiddlePoint().getX(),getGeometry().getMiddlePoint().getY(),getGeometry().getProjection());
						    else
							    if (getGeometry().getCentroid()!=null)
								    coord = new Coordinates(getGeometry().getCentroid().getX(),getGeometry().getCentroid().getY(),getGeometry().getProjection());							
							    else
								    coord = new Coordinates(((Point)getGeometry().getVertices(true).get(0)).getX(),((Point)getGeometry().getVertices(true).get(0)).getY(),getGeometry().getProjection());
                        }
					}
				}
				else
					coord = getBounds().getCenter();

				if (coord!=null)
				{
					if (mapTipOffsets!=null)
						mapTip = new MapTip(getLayer().getMap().getContext(),coord,mapTipOffsets[0],mapTipOffsets[1],mapTipOffsets[2],mapTipOffsets[3]);
					else
						mapTip = new MapTip(getLayer().getMap().getContext(),coord,0,0,0,0);
					if (getMaptipCoordinates()!=null && geometry!=null && (geometry.isLineType()==true || maptipPositioning==MaptipPositioning.ONTOUCH) && unselectedMarker == null)
						mapTip.setCoordinates(new Coordinates(getMaptipCoordinates()));
					if (mapTipOptions!=null)
					{
						mapTip.setDrawOnTop(mapTipOptions[0]);
						mapTip.setCloseOnClick(mapTipOptions[1]);
						mapTip.setCloseOnMapClick(mapTipOptions[2]);
						mapTip.setExclusive(mapTipOptions[3]);
						mapTip.setAdjustToGeometry(mapTipOptions[4]);
					}
					mapTip.setFeature(this);
					mapTip.setContent(mapTipContent);
					mapTip.setMap(getLayer().getMap());
					layer.addMapTip(mapTip);
					getLayer().getMap().getEvents().register(mapTipListener,"forceclosemaptip");
					if (mapTip.getCloseOnMapClick()==true && getLayer().getUnselectFeaturesOnMapClick()==false)
						getLayer().getMap().getEvents().register(mapTipListener,"mapclicked");
				}
			}
			else
				if (mapTip.isVisible()==true)
				{ 
					// A visible tip is hidden, or destroyed when the layer asks for it, so
					// repeated taps flip it.
					if (layer.getDestroyMapTipOnClose()==false) 
						mapTip.hide(); 
					else
						destroyMapTip(); 
				}
				else
				{
					if (getMaptipCoordinates()!=null && geometry!=null && (geometry.isLineType()==true || maptipPositioning==MaptipPositioning.ONTOUCH)  && unselectedMarker == null)
						mapTip.setCoordinates(new Coordinates(getMaptipCoordinates()));
					mapTip.show(); 
				}			
		}
	}
	
	/**
	 * The event carries this feature as its source, so handlers can tell which feature was
	 * touched; nothing is sent when the layer has no map.
	 */
	private void triggerFeatureTouched()
	{
		if (layer.getMap()!=null)
			layer.getMap().getEvents().trigger(new Event("featuretouched",this));	
	}	
}
