package com.android.gsl_map_lib.control;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.dialog.LoadingDialog;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import java.util.ArrayList;

/** <b>Class Description:</b>
 * Contrôle affichant une indication pendant le chargement de la carte.
 */

public class LoadingMap extends Control implements ActionListener {
  private int iconWidth         = 101;
  private int iconHeight        = 13;

  private boolean useDialog     = true;   /** Indique si nous devons utiliser une boite de dialogue lors du chargement de la carte (faux = animation widget) */
  private int dialogStyle       = 1; /** Type de boite de dialogue utilisée (STYLE_SPINNER : ProgressDialog, sinon LoadingDialog) */
  private ProgressDialog progressDialog;
  private LoadingDialog loadingDialog;

  private boolean hideOnLayerLoaded = true; /** Indique si nous devons cacher l'animation à la fin du chargement de la couche */

  private boolean waitForMapLoading = true; /** Permet de déclencher l'animation seulement si la carte a activée la fonction de chargement */
  private String loadingMessage = "Loading. Please wait...";    /** Message à afficher dans la boite de dialogue */
  private GraphicObject iconObject;
  private ArrayList<Bitmap> frames;

  public LoadingMap() {
    super();
    useDialog     = true;
    dialogStyle   = 1;
    frames        = null;
  }

  public LoadingMap(String message) {
    super();

    useDialog = true;
    frames    = null;
    loadingMessage = new String(message);
  }

  /** Création de l'objet AnimatedGraphicObject (seulement si aucune boite de dialogue est utilisée pour le chargement */
  private void createAnimatedIcon(){
    iconObject = new AnimatedGraphicObject(frames);
    iconObject.setVisibility(false);

    if(getMap() != null)
      addIconToMap();
  }

  /** Ajout de l'objet AnimatedGraphicObject à la carte */
  private void addIconToMap(){
    map.addGraphicObject(iconObject);
    centerIconInMap();
  }

  /**
   * Action enregistré pour l'objet
   */
  public boolean actionPerformed(Event evt) {
    if (evt != null) {
      // Event types are compared with ==, so only the very same interned string objects match; a
      // string built at runtime would not.
      if(evt.getType() == "addlayer"){
        if((evt.getObject() != null) && (evt.getObject() instanceof Layer)){
          // Only layers that turn on the loading icon get the load listeners, the same ones that
          // setMap registers.
          if(((Layer)evt.getObject()).getActiveLoadingIconControl()){
            ((Layer)evt.getObject()).getEvents().register(this, "layerloaded");
            ((Layer)evt.getObject()).getEvents().register(this, "alltilesloaded");
            ((Layer)evt.getObject()).getEvents().register(this, "layerloading");
            ((Layer)evt.getObject()).getEvents().register(this, "loadingerror");
          }
        }

      }else if(evt.getType() == "layerloading"){
        // With waitForMapLoading set, the icon shows only while the map reports that it is
        // loading.
        if(!waitForMapLoading || (waitForMapLoading && getMap().isMapLoading()))
          showIcon();

      }else if(evt.getType() == "resize"){
        if(!useDialog)
          centerIconInMap();

      }else if((evt.getType() == "loadingerror") || (evt.getType() == "timeout")){
        hideIcon();

      }else if((!hideOnLayerLoaded && evt.getType() == "alltilesloaded") || (hideOnLayerLoaded && evt.getType() == "layerloaded")){
        hideIcon();
      }
    }

    return false;
  }

  /** Centre l'icône dans la carte selon la dimension de la carte */
  public void centerIconInMap(){
    int left = (map.getWidth() - iconWidth) / 2;
    // The icon is centred and then raised by one icon height; e.g. a 300 px map with a 13 px icon
    // gives top (287/2) - 13 = 130.
    int top = ((map.getHeight() - iconHeight) / 2) - iconHeight;

    iconObject.setPixel(new Pixel((int)left, (int)top));
  }

  /** Cache l'icône de chargement */
  public void hideIcon(){
    if(useDialog){
      // dialogStyle picks the dialog: at STYLE_SPINNER a ProgressDialog is used, at any other
      // value a LoadingDialog.
      if (dialogStyle != ProgressDialog.STYLE_SPINNER) {
        if ((loadingDialog != null) && loadingDialog.isShowing())
          loadingDialog.dismiss();
      } else {
        if ((progressDialog != null) && progressDialog.isShowing())
          progressDialog.dismiss();
      }
    }else if(iconObject != null){
      iconObject.setVisibility(false);
    }
  }

  /** Permet de définir la carte pour cet objet
   *
   * @param map Carte associée à l'objet
   */
  public void setMap(Map map) {
    super.setMap(map);
    this.map.getEvents().register(this, "addlayer");
    this.map.getEvents().register(this, "removelayer");
    this.map.getEvents().register(this, "resize");
    this.map.getEvents().register(this, "timeout");

    //Check déjà les couches chargées pour vérifier si on doit enregistrer l'evt ou non
    int nbLayer = this.map.getNumLayers();
    for(int i=0; i<nbLayer; i++){
      Layer curLay = this.map.getLayer(i);
      if(curLay.getActiveLoadingIconControl()){
        curLay.getEvents().register(this, "layerloaded");
        curLay.getEvents().register(this, "alltilesloaded");
        curLay.getEvents().register(this, "layerloading");
        curLay.getEvents().register(this, "loadingerror");
      }
    }

    // Only the dialog or the animated icon is built, never both, based on useDialog at the time
    // setMap runs.
    if(useDialog){
      if (dialogStyle != ProgressDialog.STYLE_SPINNER) {
        loadingDialog = new LoadingDialog(getMap().getContext());
        loadingDialog.setCancelable(true);
        loadingDialog.setTitle("");
      } else {
        progressDialog = new ProgressDialog(getMap().getContext());
        progressDialog.setMessage(loadingMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setTitle("");
      }
    }else
      createAnimatedIcon();
  }


  /** Affiche l'icône de chargement */
  public void showIcon(){
    if(useDialog){
      if (dialogStyle != ProgressDialog.STYLE_SPINNER) {
        if ((loadingDialog != null) && !loadingDialog.isShowing())
          loadingDialog = LoadingDialog.show(getMap().getContext(), "", loadingMessage, true, true, null);
      } else {
        if ((progressDialog != null) && !progressDialog.isShowing())
          progressDialog.show();
      }
    }else if(iconObject != null){
      iconObject.setVisibility(true);
    }
  }

}
