/*
 * Sets up the drugstore map screen as an abstract activity: initMap wraps the map in a Facade,
 * builds a MapLayerController fed by the subclass's drugstore provider, registers a drawing style
 * for each feature type and adds four vector layers. Listeners attached in initMap handle three
 * kinds of event: maptip display fills a single shared tip view with the chosen drugstore; zoom
 * changes rescale every layer through reloadLayers; and data loading on three of the layers
 * rescales just that layer through loadLayers. The fields set in initMap (facade, controller,
 * layer list, resize resource ids) are shared by these listeners, so initMap must run before
 * reloadLayers or getLayerManager is used.
 */
package com.sylerio.farmaciasahorazgz.mapviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.sylerio.farmaciasahorazgz.DrugstoreDetails;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository;
import com.sylerio.farmaciasahorazgz.R;

import java.util.ArrayList;

public abstract class MapViewer extends GenericMapViewer {
	/** Nombre de las capas */
	private ArrayList<String> layerNames = new ArrayList<String>();
	
	/** Gestor de las capas */
	private MapLayerController layerManager = null;
	
	/**
	 * Created in initMap; reloadLayers and the zoom and data-loaded listeners all reach the map
	 * through it, so it is null until initMap has run.
	 */
	private Facade mapFacade;

	/**
	 * These four fields hold R.array resource ids, not sizes or zoom levels; initMap assigns them
	 * and loadLayers passes them on to the layer controller.
	 */
	private int pointResizeZoomLevelList;
	private int poiResizeWidthList;
	private int routeResizeZoomLevelList;
	private int routeResizeSizeList;
	
	/**
	 * Crea la vista del maptip de las farmacias.
	 */
	private ViewGroup createMapTip(){
		// One tip view is inflated and initMap shares it among all six drugstore and route-end
		// feature types, so its contents are rewritten by the before-show-maptip listener each
		// time a tip opens.
		ViewGroup mapTip = (ViewGroup)View.inflate(this, R.layout.maptip, null);
		ImageView detail = (ImageView)mapTip.findViewById(R.id.maptip_detail);
		detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MapViewer.this, DrugstoreDetails.class);
				// The tag is the drugstore index that the before-show-maptip listener stored on
				// this icon, so the details screen opens for the drugstore whose tip was last
				// filled.
				i.putExtra("drugstoreIndex", (Integer)v.getTag());
				startActivity(i);
			}
		});
		return mapTip;
	}
	
	/**
	 * Escala los iconos y líneas de ruta de una capa o, si no se indica ninguna, de todas las capas.
	 * 
	 * @param context
	 *            <code>Context</code> - Contexto del mapa.
	 * @param mapLayerController
	 *            <code>MapLayerController</code> - Gestor de las capas.
	 * @param layerName
	 *            <code>String</code> - Nombre de la capa a escalar, o <code>null</code> para todas.
	 * @param originalSize
	 *            <code>boolean</code>
	 * @param forceReload
	 *            <code>boolean</code>
	 */
	private void loadLayers(Context context, MapLayerController mapLayerController, String layerName,
		boolean originalSize, boolean forceReload){
		
		// Maps a feature type string to a pair of drawables, normal first and selected second; an
		// unknown or null type yields null.
		MapLayerController.PointIconResolver pointIconResolver = new MapLayerController.PointIconResolver() {
			@Override
			public int[] getPointIconIds(String featureType){
				int[] iconDrawables = null;

				if (featureType != null){
					if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstore)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore, R.drawable.ic_drugstore_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore_extended, R.drawable.ic_drugstore_extended_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore_dutyguard, R.drawable.ic_drugstore_dutyguard_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore_route, R.drawable.ic_drugstore_route_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndExtended)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore_route_extended, R.drawable.ic_drugstore_route_extended_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndDutyGuard)) == 0){
						iconDrawables = new int[] { R.drawable.ic_drugstore_route_dutyguard, R.drawable.ic_drugstore_route_dutyguard_selected };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeRouteStart)) == 0){
						// Route start and the user location have no distinct selected look, so the
						// same drawable fills both slots.
						iconDrawables = new int[] { R.drawable.ic_route_start, R.drawable.ic_route_start };
					} else if (featureType.compareTo(getString(R.string.constant_wmsclient_geoJSONStringTypeLocation)) == 0){
						iconDrawables = new int[] { R.drawable.ic_maps_indicator_current_position, R.drawable.ic_maps_indicator_current_position };
					}
				}

				return iconDrawables;
			}
		};

		// Implementación del interface para devolver los recursos de ruta dependiendo del
		// tipo de feature a representar. Todos los tipos utilizaran la misma
		// representación gráfica por lo que se devuelve un valor constante independiente
		// del valor del parámetro.
		MapLayerController.LineStyleResolver lineStyleResolver = new MapLayerController.LineStyleResolver() {
			@Override
			public int[] getLineStrokeWidths(String featureType){
				int[] styleExtra = null;
					
				// Both slots hold the array resource id map_route_resize_size_list, the same id
				// stored in routeResizeSizeList, rather than stroke widths themselves.
				styleExtra = new int[] { R.array.map_route_resize_size_list, R.array.map_route_resize_size_list };

				return styleExtra;
			}
		};

		// A null name means every layer listed in layerNames; reloadLayers uses this, while each
		// data-loaded listener passes its own layer name.
		if (layerName == null){
			int layerNamesLength = layerNames.size();
			for (int i = 0; i < layerNamesLength; i++){
				String iLayerNameAux = layerNames.get(i);

				// Only the route layer goes through scaleLayerInfo, which also receives the route
				// zoom and size arrays and the line style resolver; every other layer only has its
				// point icons rescaled.
				if (iLayerNameAux.compareTo("route") == 0){
					// For example, after a zoom change with all four layers listed, route is
					// handled here and drugstoresGuard, drugstoresAll and userLocation take the
					// scaleLayerIcons branch.
					mapLayerController.scaleLayerInfo(context, iLayerNameAux, pointResizeZoomLevelList,
						poiResizeWidthList, routeResizeZoomLevelList, routeResizeSizeList,
						getString(R.string.constant_wmsclient_geoJSONStringType), pointIconResolver,
						lineStyleResolver, true, -1, originalSize, forceReload);
				} else{
					mapLayerController.scaleLayerIcons(context, iLayerNameAux, pointResizeZoomLevelList,
						poiResizeWidthList, getString(R.string.constant_wmsclient_geoJSONStringType),
						pointIconResolver, true, -1, originalSize, forceReload);
				}
			}
		} else{
			if (layerName.compareTo("route") == 0){
				mapLayerController.scaleLayerInfo(context, layerName, pointResizeZoomLevelList,
					poiResizeWidthList, routeResizeZoomLevelList, routeResizeSizeList,
					getString(R.string.constant_wmsclient_geoJSONStringType), pointIconResolver,
					lineStyleResolver, true, -1, originalSize, forceReload);
			} else{
				mapLayerController.scaleLayerIcons(context, layerName, pointResizeZoomLevelList,
					poiResizeWidthList, getString(R.string.constant_wmsclient_geoJSONStringType),
					pointIconResolver, true, -1, originalSize, forceReload);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initMap(Map map) {
		mapFacade = new Facade(map);
		
		layerManager = new MapLayerController(mapFacade);
		// getFeatureInfoSource is called once here; the maptip listener later reads the provider
		// back from the controller, so a null provider makes that listener skip filling the tip.
		layerManager.setDrugstoreProvider(getFeatureInfoSource());
		mapFacade.setOverrideFeatureStyles(false);

		mapFacade.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));

		pointResizeZoomLevelList = R.array.map_point_resize_zoom_level_list;
		poiResizeWidthList = R.array.map_point_poi_resize_width_list;
		routeResizeZoomLevelList = R.array.map_route_resize_zoom_level_list;
		routeResizeSizeList = R.array.map_route_resize_size_list;
		
		float density = getResources().getDisplayMetrics().density;
		// Integer.valueOf throws NumberFormatException if the config string is not a whole number.
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 at density 1.5 gives (int)(15
		// + 0.5) = 15 px.
		int featureSelectionTouchTolerance = (int)((float)Integer.valueOf(getString(
				R.string.config_wmsclient_featureSelectionTouchTolerance)) * density + 0.5f);
		
		mapFacade.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));
		
		TypedArray values = this.obtainStyledAttributes(R.styleable.MapStyles);
		// The styled attributes are read by position, so indexes 0 to 5 must match the order of
		// R.styleable.MapStyles. A stroke width of 4 at density 2.0 becomes (int)(8 + 0.5) = 8
		// px.
		int routeStrokeWidth = (int)(density * values.getInteger(0, 0) + 0.5f);
		int routeStrokeColor = values.getColor(1, Color.BLACK);
		int routeStrokeAlpha = values.getInteger(2, 0);
		int routeStrokeOnMeters = values.getInteger(3, 0);
		int routeStrokeBetweenMeters = values.getInteger(4, 0);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// applyDimension converts dip to pixels and the cast truncates: 20 dip at density 2.0
		// becomes 40 px.
		int maptipXOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			values.getInteger(5, 0), metrics);
		// The TypedArray must not be read after recycle, so every attribute is copied into a local
		// first.
		values.recycle();
		
		//Featuretype geometries
		Paint routePaint = new Paint();
		routePaint.setStrokeWidth(routeStrokeWidth);
		routePaint.setColor(routeStrokeColor);
		routePaint.setAntiAlias(true);
		routePaint.setStrokeCap(Paint.Cap.BUTT);
		routePaint.setStyle(Paint.Style.STROKE);
		// The two attribute values become the on and off lengths of the dash pattern, starting at
		// phase 0.
		routePaint.setPathEffect(new DashPathEffect(new float[] { routeStrokeOnMeters,
				routeStrokeBetweenMeters }, 0));
		// setAlpha comes after setColor because setColor also replaces the alpha with the color's
		// own; an attribute default of 0 here leaves the line fully transparent.
		routePaint.setAlpha(routeStrokeAlpha);
		
		String geometryFeatureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeGeometry);
		FeatureTypeGraphicConf geometryGraphicConf = new FeatureTypeGraphicConf(geometryFeatureTypeName);
		geometryGraphicConf.setStyle(routePaint);
		geometryGraphicConf.setDrawGeometrySegments(false);
		
		mapFacade.addFeatureType(geometryGraphicConf);
		
		ViewGroup mapTip = createMapTip();

		String featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstore);
		FeatureTypeGraphicConf graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore), Integer.valueOf(R.drawable.ic_drugstore_selected),
				"TOP", "TOP");
		// The same tip view object is handed to every drugstore-type configuration, together with
		// the same horizontal offset.
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);

		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended);
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore_extended), Integer.valueOf(R.drawable.ic_drugstore_extended_selected),
				"TOP", "TOP");
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);
		
		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard);
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore_dutyguard), Integer.valueOf(R.drawable.ic_drugstore_dutyguard_selected),
				"TOP", "TOP");
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);

		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd);
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore_route), Integer.valueOf(R.drawable.ic_drugstore_route_selected),
				"TOP", "TOP");
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);

		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndExtended);
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore_route_extended), Integer.valueOf(R.drawable.ic_drugstore_route_extended_selected),
				"TOP", "TOP");
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);

		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndDutyGuard);
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_drugstore_route_dutyguard), Integer.valueOf(R.drawable.ic_drugstore_route_dutyguard_selected),
				"TOP", "TOP");
		graphicConf.setMapTipContent(mapTip, true);
		graphicConf.setMapTipOffset(maptipXOffset, 0, 0, 0);
		
		mapFacade.addFeatureType(graphicConf);

		featureTypeName = getString(R.string.constant_wmsclient_geoJSONStringTypeRouteStart);
		// The route start type gets no maptip content or offset, so selecting it has no tip view
		// to fill.
		graphicConf = new FeatureTypeGraphicConf(featureTypeName,
				Integer.valueOf(R.drawable.ic_route_start), Integer.valueOf(R.drawable.ic_route_start),
				"TOP", "TOP");
		
		mapFacade.addFeatureType(graphicConf);

		// Registramos el listener para las capas para mostrar información sobre el feature
		// seleccionado
		final String beforeShowMaptipEvent = getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
		ActionListener eventViewListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				MapLayerController.DrugstoreProvider drugstoreProvider = layerManager.getDrugstoreProvider();

				// All three checks must pass before the cast: a provider exists, the event is the
				// before-show-maptip type and it carries a feature.
				if ((drugstoreProvider != null) && (event.getType().equals(beforeShowMaptipEvent)) &&
						(event.getObject() != null)) {
					Feature feature = (Feature)event.getObject();
					// The feature id must be a decimal number; it is the index used both for the
					// provider lookup and for the tag read by the detail icon's click handler.
					int drugstoreIndex = Integer.valueOf(feature.getId());
					ViewGroup GUIComponent = (ViewGroup)feature.getMapTipContent();

					DrugstoreRepository.Drugstore drugstore = drugstoreProvider.getDrugstore(drugstoreIndex);
					if (drugstore == null) {
						// When no drugstore matches the index, the tip is left with whatever a
						// previous feature wrote into it and the method returns true; every other
						// path returns false.
						return true;
					}

					((TextView)GUIComponent.findViewById(R.id.maptip_title)).setText(drugstore.name);
					((TextView)GUIComponent.findViewById(R.id.maptip_address)).setText(drugstore.address);
					ImageView llamada = (ImageView) GUIComponent.findViewById(R.id.maptip_detail);
					llamada.setClickable(true);
					llamada.setTag(drugstoreIndex);
				}

				return false;
			}
		};
		map.getEvents().register(eventViewListener, beforeShowMaptipEvent);
		
		// Registramos el listener para los eventos de zoom del mapa
		final String zoomChangedOutEvent = getString(R.string.constant_wmsclient_eventZoomChangedOut);
		final String zoomChangedInEvent = getString(R.string.constant_wmsclient_eventZoomChangedIn);
		ActionListener zoomEventListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// Zoom in and zoom out are handled alike: every layer is rescaled with
				// originalSize false.
				if ((event.getType().compareTo(zoomChangedOutEvent) == 0) ||
					(event.getType().compareTo(zoomChangedInEvent) == 0)){
						//Reescalamos las capas que lo necesitan
					reloadLayers();				
				}

				return false;
			}
		};
		mapFacade.getMap().getEvents().register(zoomEventListener, zoomChangedOutEvent);
		mapFacade.getMap().getEvents().register(zoomEventListener, zoomChangedInEvent);
		
		// Registramos el listener para las capas para definir su estilo una vez cargadas
		final String dataLoadedEvent = getString(R.string.constant_wmsclient_eventDataLoaded);
		Boolean selectEnabled = true;
		Boolean clickEnabled = false;
		Boolean hoverEnabled = true;

		// One strategy instance, with selection and hover on and click off, is attached to the
		// drugstoresGuard, drugstoresAll and route layers.
		SelectExcludingFeatures selectStrategy = new SelectExcludingFeatures(selectEnabled, clickEnabled,
			hoverEnabled);

		Vector layer = new Vector("drugstoresGuard");
		// Each layer starts hidden; showing it is left to the code that loads its data.
		layer.setVisibility(false, false);
		map.addLayer(layer, false);
		layer.addStrategy(selectStrategy);
		layer.setDestroyMapTipOnclose(true);
		layer.setUnselectFeaturesOnMapClick(true);
		ActionListener layerEventListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event){
				if (event.getType().compareTo(dataLoadedEvent) == 0){
					// A data load rescales only the layer that raised it, with originalSize true,
					// unlike the zoom path, which passes false for all layers.
					loadLayers(mapFacade.getMap().getContext(), layerManager, "drugstoresGuard", true, true);
				}

				return false;
			}
		};
		layer.getEvents().register(layerEventListener, dataLoadedEvent);

		layer = new Vector("drugstoresAll");
		layer.setVisibility(false, false);
		map.addLayer(layer, false);
		layer.addStrategy(selectStrategy);
		layer.setDestroyMapTipOnclose(true);
		layer.setUnselectFeaturesOnMapClick(true);
		layerEventListener = new ActionListener(){
			@Override
			public boolean actionPerformed(Event event){
				if (event.getType().compareTo(dataLoadedEvent) == 0){
					loadLayers(mapFacade.getMap().getContext(), layerManager, "drugstoresAll", true, true);
				}

				return false;
			}
		};
		layer.getEvents().register(layerEventListener, dataLoadedEvent);

		layer = new Vector("route");
		layer.setVisibility(false, false);
		map.addLayer(layer, false);
		layer.addStrategy(selectStrategy);
		layer.setDestroyMapTipOnclose(true);
		layer.setUnselectFeaturesOnMapClick(true);
		layerEventListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event){
				if (event.getType().compareTo(dataLoadedEvent) == 0){
					loadLayers(mapFacade.getMap().getContext(), layerManager, "route", true, true);
				}

				return false;
			}
		};
		layer.getEvents().register(layerEventListener, dataLoadedEvent);

		// userLocation gets no selection strategy and no data-loaded listener; it is still added
		// to layerNames, so zoom changes rescale its icons.
		layer = new Vector("userLocation");
		layer.setVisibility(false, false);
		map.addLayer(layer, false);

		// Guardamos la lista de capas que necesitamos reescalar
		layerNames.add("drugstoresGuard");
		layerNames.add("drugstoresAll");
		layerNames.add("route");
		layerNames.add("userLocation");

		// The tolerance applies to the layers that exist, so it is set once they are all added.
		mapFacade.setTouchingTolerance(featureSelectionTouchTolerance);

		// onLayersCreated runs only after all layers, listeners and the touch tolerance are in
		// place, and the map is marked as no longer loading as the final step.
		onLayersCreated();
		map.setMapLoading(false);
	}
	
	/**
	 * Supplies the drugstore source used both for rescaling layers and for filling maptips; it is
	 * read once, during initMap.
	 */
	protected abstract MapLayerController.DrugstoreProvider getFeatureInfoSource();

	/**
	 * Reescala los iconos y líneas de ruta de todas las capas tras un cambio de zoom del mapa.
	 */
	public void reloadLayers(){
		// Depends on initMap having set mapFacade and layerManager; called before that, mapFacade
		// is still null.
		loadLayers(mapFacade.getMap().getContext(), layerManager, null, false, true);
	}

	/**
	 * Returns null until initMap has created the controller.
	 */
	public MapLayerController getLayerManager(){
		return layerManager;
	}

}
