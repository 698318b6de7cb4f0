package com.android.gsl_map_lib.layer;

import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

import java.util.ArrayList;

/**
 * The Grid class represents a layer handling tiles.
 * This class and its derived classes are responsible of managing the map
 * tiles. When the parameter <i>singleTile = true</i> is used, a single tile is used.
 * <br><br>
 * Following some common and important functionalities of tiled drawing layers.
 * <dl style="margin-left: 10px;">
 *      <dt>grid.addTile(col, row)</dt>
 *      <dd style="margin-left: 12px;">
 *          Adds a tile in col, row in the tileMatrix.
 *      </dd>
 *      <dt>grid.initSingleTile()</dt>
 *      <dd style="margin-left: 12px;">
 *          Creates or updates a single tile that occupies all the current extent
 *          of the map.
 *      </dd>
 *      <dt>grid.initTileMatrix()</dt>
 *      <dd style="margin-left: 12px;">
 *          Creates or updates the layer tiles according to the coverage of the map.
 *      </dd>
 *      <dt>grid.moveGriddedTiles(extent)</dt>
 *      <dd style="margin-left: 12px;">
 *          Displaces the tiles in the grid and shifts columns and rows to fit a visible
 *          extent.
 *      </dd>
 *      <dt>grid.refresh()</dt>
 *      <dd style="margin-left: 12px;">
 *          Generic function to update the grid according to its coverage
 *          and the visible extent of the map. If needed creates, removes or displaces tiles
 *          to fit the map state.
 *      </dd>
 *      <dt>grid.spiralTileLoad()</dt>
 *      <dd style="margin-left: 12px;">
 *          Updates the tiles following a spiral over the grid, the innermost tile first.
 *      </dd>
 * </dl>
 */

public class Grid extends Layer {
    //----------------------------------------------
    //    ATTRIBUTE DECLARATIONS
    //----------------------------------------------
    /**
     * Tiles tored in a matrix. The size of the tileMatrix is expressed in colums and
     * rows.
     * */
    protected ArrayList<ArrayList<Tile>> tileMatrix = new ArrayList<>();

    /**Use a single tile to load content.*/
    protected boolean singleTile = true;

    /**Size of the tiles in pixels in the X axis.*/
    protected int tileWidth = 256;

    /**Size of the tiles in pixels in the Y axis.*/
    protected int tileHeight = 256;

    /**Number of extra tiles loaded around the visible extent.*/
    protected int buffer = 1;

    /**Origin pixel to place the top left corner of the tileMatrix.*/
    protected Pixel origin = null;

    /**Spare matrix of tiles.*/
    protected ArrayList<ArrayList<Tile>> spareTileMatrix = new ArrayList<>();

    /**Extent covered by the rendered tiles of the grid.*/
    protected Extent tilesExtent = null;

    /**Zoom level of the grid.*/
    protected Integer zoomLevel = null;

    /**Enables or disables the clear function of the image in the grid individual tiles
     * when removed of display.
     *When set to false the content of the tiles does not be cleans when they are set
     * to another map extent.*/
    protected boolean clearOnRefresh = true;

    //----------------------------------------------
    //    METHODS
    //----------------------------------------------
    //----------------------------------------------
    //    CONSTRUCTOR
    //----------------------------------------------
    /**
     * Class constructor. Uses a single tile, which is constructed with the size of
     * the context container.
     * @param name	Layer name.
     **/
    public Grid(String name){
            super(name);
    }

    /**
     * Class constructor.
     * @param name	        Layer name.
     * @param singleTile	Use a single tile to load content.
     **/
    public Grid(String name, boolean singleTile){
        super(name);
        this.singleTile = singleTile;
    }

    //----------------------------------------------
    //    FUNCTIONS
    //----------------------------------------------
    /**
     * Blocks all the tiles in the tile matrix to prevent them to update their images.
     */
    protected void blockTiles(){
        for (int i = 0, e = tileMatrix.size(); i < e; i++) {
            ArrayList<Tile> tileMatrixRow = tileMatrix.get(i);
            for(int j = 0, ej = tileMatrixRow.size(); j < ej; j++) {
                tileMatrixRow.get(j).block();
            }
        }
    }
    /**Adds a new tile to the specified <i>col</i>, <i>row</i> position in the tileMatrix
     * if no tile exists at that position.*/
    public void addTile(int col, int row){
        Tile t;
        // A new column list is inserted at col, so this only keeps indexes right when col equals
        // the current size; a lower index would shift later columns.
        if( tileMatrix.size() <= col || tileMatrix.get(col) == null )
            tileMatrix.add(col, new ArrayList<Tile>());
        if( (tileMatrix.get(col).size() <= row || tileMatrix.get(col).get(row) == null) ){
            t = createTile(getTileWidth(), getTileHeight(), new Pixel(0, 0));
            t.setPosition(col, row);
            t.setColIndex(col);
            t.setRowIndex(row);
            // add(row, t) inserts rather than replaces, so rows must be added in order starting
            // from 0.
            tileMatrix.get(col).add(row, t);
        }
    }
    /**
     * Unblocks all the tiles in the tile matrix.
     *
     */
    protected void unblockTiles(){
        for (int i = 0, e = tileMatrix.size(); i < e; i++) {
            ArrayList<Tile> tileMatrixRow = tileMatrix.get(i);
            for (int j = 0, ej = tileMatrixRow.size(); j < ej; j++) {
                tileMatrixRow.get(j).unblock();
            }
        }
    }
    /**
     * Changes the projection of the layer and refreshes it.
     * @param projCode New projection code.
     *
     **/
    @Override
    public void changeProjection(String projCode){
        super.changeProjection(projCode);
        refresh();
    }
    /**Function for a factory creation of a tile on added tiles.
     * */
    public Tile createTile(int width, int height, Pixel pixel) {
        return new Tile(width, height, pixel, this);
    }
    /**
     * Displaces the tiles in the tileMatrix by the amount specified
     * in <i>pixX</i> and <i>pixY</i>.
     * */
    public void displaceTiles(int pixX, int pixY){
        for (int i = 0, e = tileMatrix.size(); i < e; i++) {
            for (int j = 0, ej = tileMatrix.get(i).size(); j < ej; j++) {
                Pixel pixel = getTile(i, j).getPixel();
                getTile(i, j).setPixel(new Pixel(pixel.getX() + pixX, pixel.getY() + pixY));
            }
        }
    }
    /** Draws the layer in the provided canvas.
     * <br>This function is executed automatically by the Map class
     * to render the visible tiles.
     * */
	@Override
	public void draw(Canvas g, int x, int y){
		super.draw(g, x, y);
		if ((this.visibility) && (this.inRange)){
			if(tileMatrix != null){
					for ( int i = 0; i < tileMatrix.size(); i++) {
                        ArrayList<Tile> tileMatrixRow = tileMatrix.get(i);
						if(tileMatrixRow != null) {
                            for (int j = 0; j < tileMatrixRow.size(); j++) {
                                Tile t = tileMatrixRow.get(j);
                                if(t != null) {
									t.draw(g, x, y);
                                }
                            }
                        }
                    }
			}
		}
	}
    /**Returns true if tiles among the tileMatrix are cleaned when they
     * are moved to another extent.
     * */
    public boolean getClearOnRefresh(){
        return this.clearOnRefresh;
    }
    /**Gets the number of tiles that covers the map at the current extent in columns.*/
    public int getNumTileMatrixColumns(){
        return tileMatrix.size();
    }
    /**Gets the number of tiles that covers the map at the current extent in rows.*/
    public int getNumTileMatrixRows(){
        return (tileMatrix.size() != 0 ? tileMatrix.get(0).size() : 0);
    }
    /**
     * Gets the tile corresponding to the specified col, row in the tileMatrix.
     * @return Tile
     * */
    public Tile getTile(int col, int row){
            Tile tile = null;

            try{
                    // Bounds use column 0's row count for every column; the catch returns null if
                    // a shorter column is reached.
                    tile = (col >= 0 && col < getNumTileMatrixColumns() && row >= 0 && row < getNumTileMatrixRows()) ? tileMatrix.get(col).get(row) : null;
            }
            catch(Exception e){}
            return tile;
    }
    /**Gets the height in pixels of the tiles.
    */
    public int getTileHeight(){
            return this.tileHeight;
    }
    /**Gets the width in pixels of the tiles.
    */
    public int getTileWidth(){
            return this.tileWidth;
    }
    /**Gets the extent covered by all the tiles.*/
    public Extent getTilesExtent(){
            Extent extTiles = null;
            try{
                Extent minExt = getTile(0, 0).getExtent();
                Extent maxExt = getTile(this.getNumTileMatrixColumns() - 1, this.getNumTileMatrixRows() - 1).getExtent();
                // Tile (0,0) gives the top left corner and the last tile the bottom right, so this
                // assumes tiles are laid out left to right and top to bottom in world space.
                extTiles = new Extent(minExt.getMinX(), maxExt.getMinY(), maxExt.getMaxX(), minExt.getMaxY(), minExt.getProjection());
            }catch(Exception e){}
            return extTiles;
    }
    /**
     * Creates an instance of Tile with a size equal to the container.
     * This function adds a new tile and initializes it.
     * */
    public void initSingleTile(){
        // The single tile takes the full map size and extent, so each call resizes it to the
        // current view.
        this.setExtent(this.getMap().getExtent());
        this.setTileWidth(this.getMap().getWidth());
        this.setTileHeight(this.getMap().getHeight());

        if(tileMatrix != null){
                for ( int i = 0; i < tileMatrix.size(); i++) {
                    if(tileMatrix.get(i) != null) {
                    tileMatrix.get(i).clear();
                }
            }
                tileMatrix.clear();
        }

        addTile(0, 0);
        Tile t = getTile(0, 0);

        t.moveTo(getExtent(), new Pixel(0, 0));

        // The event fires after the tile is placed but before its content is requested.
        events.trigger(new Event("beforeupdatingtiles"));
        //Initial onload
        t.update();
    }
    /**
     * Updates or creates new tiles to cover the current visible extent.
     * <br>This function establish the size, extent and position of the tiles, then
     * if the tile does not exists, creates it.<br>
     * When calculating the tile blocks not only is considered the visible extent but also
     * a number of <i>buffer</i> blocks each side of the visible extent.
     * */
    public void initTileMatrix(){
            this.setExtent(this.getMap().getExtent());
            events.trigger(new Event("beforetilematrixload"));
            // Calcular el peor caso de numero de tiles dada la resolucion actual del mapa
            // length(Top) + f(buffer) +  length(Bottom)
            int minRows = (int)Math.ceil(this.getMap().getHeight() / this.tileHeight) + (this.buffer + 1)*2;
            // length(Left) + f(buffer) + length(right)
            int minColumns = (int)Math.ceil(this.getMap().getWidth() / this.tileWidth) + (this.buffer + 1)*2;

            Extent imExt = this.maxExtent;
            Extent mapExt = this.getExtent();
            double resol  = this.getMap().getResolution();
            double tw = (resol*this.tileWidth);
            double th = (resol*this.tileHeight);

            //-----------------------------------------------
            //  CALCULAR LA POSICION DEL PRIMER TILE
            //-----------------------------------------------
            // Esquina superior izquierda del mapa en coordenadas absolutas incluyendo el buffer [izquierda]
            double posx_left = Math.floor((mapExt.getMinX() - imExt.getMinX()) / tw) - this.buffer;
            // The first tile starts left of the map edge by the fraction of a tile the map edge
            // falls inside it, so begPosPixelX is zero or negative. Example: with tw covering 100
            // units, buffer 1 and the map edge 250 units right of the image edge, posx_left is 1
            // and the pixel offset is -256*1.5 = -384.
            double begPosPixelX = -this.tileWidth*((mapExt.getMinX() - imExt.getMinX()) / tw - posx_left);
            double begPosX = imExt.getMinX() + posx_left * tw;
            // Fila superior incluyendo el buffer [arriba]
            double posy_top = Math.ceil((mapExt.getMaxY() - (imExt.getMinY() + th)) / th) + this.buffer;
            double begPosPixelY = -(posy_top - (mapExt.getMaxY() - (imExt.getMinY() + th)) / th) * this.tileHeight;
            double begPosY = imExt.getMinY() + posy_top * th;

            //-----------------------------------------------
            //  CALCULAR LA POSICION DE LOS TILES RESTANTES
            //-----------------------------------------------

            int ti = 0, y_;
            double pixX = begPosPixelX, pixY, x = begPosX, y;
            for (int ix = 0; ; ix++) {
                int tj = 0;
                y_ = 0;
                // La posicion vertical en pixeles parte del valor truncado
                pixY = (int) begPosPixelY;
                y = begPosY;
                ArrayList<Tile> newTileMatrix;
                // Existing columns are taken out and put back at the same index so their tiles are
                // reused; a fresh list is made only past the current end or for a null slot.
                newTileMatrix = tileMatrix.size() > ix ? tileMatrix.remove(ix) : new ArrayList<Tile>();
                if (newTileMatrix == null) newTileMatrix = new ArrayList<>();

                tileMatrix.add(ix, newTileMatrix);

                do{
                    Extent ex = new Extent(x, y, x + tw, y + th, this.getProjection());
                    Pixel pixel = new Pixel((int)pixX, (int)pixY);
                    y_++;

                    // Verifica si ya existe un tile
                    if(newTileMatrix.size() <= tj  || newTileMatrix.get(tj) == null ) {
                        addTile(ix, tj);
                                }
                    Tile t = getTile(ix, tj);
                    t.setColIndex(ix);
                    t.setRowIndex(tj);
                    if(this.getClearOnRefresh()) t.clear();
                    t.moveTo(ex, pixel);
                    // siguiente fila
                    tj++; y -= th; pixY += this.tileHeight;
                }
                while(y >= (mapExt.getMinY() - this.buffer * th) || y_ < minRows );
                ti++; x += tw; pixX += this.tileWidth;
                // Columns are added until both the right buffer is covered and minColumns columns
                // exist; ti then holds the column count used to trim extra columns.
                if(  (x <= mapExt.getMaxX() + this.buffer * tw) || ti < minColumns  ) continue;
                    // hasta aqui se calculan los tiles horizontales

                    break;
                }
                // Trimming after the fill drops tiles left over from a larger earlier grid, so the
                // matrix is exactly ti by y_.
                this.removeExcessTiles(ti, y_);
                spiralTileLoad();
    }
    /**Verifies if the tiles are loaded.
     * Returns false when any tile of the tileMatrix is not loaded yet.
     * */
	@Override
	public boolean isLoaded() {
		for ( int ix = 0, e = tileMatrix.size(); ix < e; ix++) {
				ArrayList<Tile> tileMatrixRow = tileMatrix.get(ix);
				for ( int jy = 0, ej = tileMatrixRow.size(); jy < ej; jy++) {
						if(!tileMatrixRow.get(jy).isLoaded()){
								return false;
						}
				}
		}
		return true;
	}
    /** Returns true if a single raster is being displayed.*/
    public boolean isSingleTile(){
        return singleTile || maxExtent == null;
    }
    /**Moves and redistributes the tiles according to a new positions.
     * This function only moves the tiles as needed to show the new extent
     * and realines the positions.
     * */
    public void moveGriddedTiles(Extent extent){
        Extent currentExtent = this.getExtent();
        Coordinates currentCorner = new Coordinates(currentExtent.getMinX(), currentExtent.getMaxY(), currentExtent.getProjection());
        Pixel currentCornerPixel = this.getMap().getPixelFromCoord(currentCorner);

        Coordinates newCorner = new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection());
        Pixel newCornerPixel = this.getMap().getPixelFromCoord(newCorner);
        //Displace all tiles the amount on pixels
        this.displaceTiles(currentCornerPixel.getX() - newCornerPixel.getX(), currentCornerPixel.getY() - newCornerPixel.getY());
        //Update the extent according to the map extent
        this.setExtent(this.getMap().getExtent());

        // A buffer of 0 is treated as 1 so the window below is never empty.
        int buffer = this.buffer > 0 ? this.buffer : 1;
        if ( this.getTile(0, 0) != null ){
                // Tiles stay blocked while columns and rows are moved, so no tile starts loading
                // an image for an extent it will leave in the same pass.
                this.blockTiles();
                // Each pass shifts one column or row until the first tile sits between
                // -tileWidth*buffer and -tileWidth*(buffer-1) on x, and the same on y; only then
                // are tiles loaded and unblocked. Example: with buffer 1 and width 256, x must be
                // in [-256, 0].
                do{
                    Tile firstTile = this.getTile(0, 0);

                    //HORIZONTAL
                    //1. Make possible the Horizontal movement
                    if ( firstTile.getX() > -this.tileWidth*(buffer - 1) ){
                        this.shiftColumn(true);
                    }else if ( firstTile.getX() < -this.tileWidth * buffer ){
                        this.shiftColumn(false);
                    //VERTICAL GRID MANAGMENT
                    }else if( firstTile.getY() > -this.tileHeight * (buffer - 1) ){
                        this.shiftRow(true);
                    }else if( firstTile.getY() < -this.tileHeight * (buffer) ){
                        this.shiftRow(false);
                    }else{
                        //Load the Visible tiles //This is the main Grid Load
                        this.spiralTileLoad();
                        this.unblockTiles();
                        break;
                    }
                }while(true);
        }
    }
    /**Performs clean up operations before remove the layer from the map.
     * Clears the tiles.
     * */
    @Override
    public void onBeforeRemove(){
        //Clear the tiles
        for(int ix = 0, e = this.tileMatrix.size(); ix < e; ix++){
            ArrayList<Tile> tileMatrixRow = this.tileMatrix.get(ix);
            for(int jy = 0, f = tileMatrixRow.size(); jy < f; jy++){
                tileMatrixRow.get(jy).clear();
            }
        }
        super.onBeforeRemove();
    }
    /** Refresh the content of the layer to reflect the context current state.
     *
     * */
    @Override
    public void refresh(){
            if(getMap() != null && getMap().getExtent() != null){
                    //refresh logic
                    if( isSingleTile() ){
                            this.initSingleTile();
                    }else{

                        int nColumns = getNumTileMatrixColumns();
                        int nRows = getNumTileMatrixRows();

                        // A full rebuild is needed when the grid is empty, the zoom differs from
                        // the first tile's zoom, the view left the tiles, or the map asks for a
                        // reload; otherwise tiles are only shifted.
                        boolean mustUpdate = getLoadAlwaysAllTiles() || nColumns == 0 || nRows == 0 ||
                                //Zoom changed
                                (nColumns != 0 && nRows != 0 && getMap().getZoomForExtent(getMap().getExtent()) !=
                                getMap().getZoomForExtent(getTile(0, 0).getExtent(), getTile(0, 0).getWidth(), getTile(0, 0).getHeight())) ||
                                //No longer intersects
                                !getMap().getExtent().intersects(this.getTilesExtent())
                                || getMap().getZoomChanged() || getMap().getReloadLayers();

                        if( !mustUpdate ){
                            this.moveGriddedTiles(getMap().getExtent());
                        }else{
                            this.initTileMatrix();
                        }
                    }
            }
    }

    /** Iterates over the tilematrix and removes/destroys the tiles outside the set bounds.
     * @param cols Number of columns left according to the new size of the image covered.
     * @param rows Number of rows left according to the new size of the image covered.
     * */
	public void removeExcessTiles(int cols, int rows){
            // Elimina si hay sobre capacidad de tiles en columnas
            while(tileMatrix.size() > cols){
                    ArrayList<Tile> tileColumnArray = tileMatrix.remove(tileMatrix.size() - 1);
                    for(int i = 0, e = tileColumnArray.size(); i < e; i++){
                            // Index 0 is read and removed each time so the loop count taken before
                            // removal stays valid.
                            Tile t = tileColumnArray.get(0);
                            t.destroyTile();
                            tileColumnArray.remove(0);
                    }
            }
            // Elimina si hay sobre capacidad de tiles en filas
            for (int i = 0, e = tileMatrix.size(); i < e; i++) {
                while(tileMatrix.get(i).size() > rows){
                        tileMatrix.get(i).get(tileMatrix.get(i).size() - 1).destroyTile();
                        tileMatrix.get(i).remove(tileMatrix.get(i).size() - 1);
                }
        }
    }

    /**Number of additional tiles loaded around the visible area.
     * <br> Buffer enables grids that does not use a single tile drawing
     * to load tiles outside the visible area to cover movements form the user.
     * */
    public void setBuffer(int buffer) {
        this.buffer = buffer;
    }
    /**Height of the tiles to cover the map.*/
    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }
    /**Width of the tiles to cover the map.*/
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }
    /**Fast and expensive operation to move the first column/last colun
     * to the last/first position in the array and update their indicators.
     *This function must be used after the map has been moved to establish
     *a new extent and position according to the move.
     * @param prepend if true shifts the last column to the first position.
     * */
    public void shiftColumn(boolean prepend){
        int index = (prepend) ? 0 : (tileMatrix.size()-1);
        ArrayList<Tile> tileColumnArray = tileMatrix.get(index);
            // Positive world X grows to the right, so a prepended column is moved one tile width
            // to the left in both world and pixel units.
            double difX = this.getMap().getResolution() * ((prepend) ? -this.tileWidth : this.tileWidth);
            int difXPixel = (prepend) ? -this.tileWidth : this.tileWidth;

            // The column on the far side is the one reused; it takes the extent and pixel of the
            // column it now sits next to, moved one tile further out.
            ArrayList<Tile> newTileMatrixRow = (prepend) ? tileMatrix.remove(tileMatrix.size() - 1) : tileMatrix.remove(0);
            for (int i = 0, e = tileColumnArray.size(); i < e; i++) {
                    Tile tile = tileColumnArray.get(i);
                    Extent tileExtent = tile.getExtent().clone();
                            Pixel currentPixelTilePos = tile.getPixel().clone();

                            tileExtent.setMinX(tileExtent.getMinX()+difX);
                            tileExtent.setMaxX(tileExtent.getMaxX()+difX);
                            currentPixelTilePos.setX(currentPixelTilePos.getX() + difXPixel);
                            if(this.getClearOnRefresh()) newTileMatrixRow.get(i).clear();
                            newTileMatrixRow.get(i).moveTo(tileExtent, currentPixelTilePos);
                            //Update the col index of the spare column
                            //---------------------------
                            // El ultimo primero
                            //---------------------------
                            if(prepend){
                                newTileMatrixRow.get(i).setColIndex(0);
                            }else{
                                // Set before the column is appended, so size() equals its final
                                // index.
                                newTileMatrixRow.get(i).setColIndex(this.tileMatrix.size());
                            }
            }
            if(prepend){
                    this.tileMatrix.add(0, newTileMatrixRow);
                    //Update the col index of all the col
                    for (int i = 1, e = this.tileMatrix.size(); i < e; i++) {
                        for (int j = 0, h = tileColumnArray.size(); j < h; j++) {
                                this.tileMatrix.get(i).get(j).setColIndex(i);
                        }
                    }

            } else {
                    this.tileMatrix.add(newTileMatrixRow);
                    //Update the col index of all the col
                    for (int i = 0, e = this.tileMatrix.size() - 1; i < e; i++) {
                        for (int j = 0, h = tileColumnArray.size(); j < h; j++) {
                                this.tileMatrix.get(i).get(j).setColIndex(i);
                        }
                    }
            }
    }
    /**Fast and expensive operation to move the first row/last row
     * to the last/frist position in the array and update their indicators.
     *This function must be used after the map has been moved to establish
     *a new extent and position according to the move. */
    public void shiftRow(boolean prepend){
            int difYPixel = (prepend) ? -this.tileHeight : this.tileHeight;
            // The sign is flipped because screen Y grows downward while world Y grows upward.
            double difY = -difYPixel*this.getMap().getResolution();
            for (int i = 0, e = this.tileMatrix.size(); i < e; i++) {
                    ArrayList<Tile> tileMatrixColumn = this.tileMatrix.get(i);
                    // The tile used as the reference is the edge tile next to where the moved tile
                    // will go.
                    Tile tile = tileMatrixColumn.get((prepend) ? 0 : tileMatrixColumn.size() - 1);
                    Pixel newPixel = tile.getPixel().clone();
                    newPixel.setY(newPixel.getY() + difYPixel);

                    Extent newExtent = tile.getExtent().clone();
                    newExtent.setMinY(newExtent.getMinY() + difY);
                    newExtent.setMaxY(newExtent.getMaxY() + difY);

                    Tile newTile = (prepend) ?
                                            this.tileMatrix.get(i).remove(this.tileMatrix.get(i).size() - 1) :
                                            this.tileMatrix.get(i).remove(0);
                    if(this.getClearOnRefresh()) newTile.clear();
                    newTile.moveTo(newExtent, newPixel);

                    if( prepend ){
                        this.tileMatrix.get(i).add(0, newTile);
                        newTile.setRowIndex(0);
                        //Update the row index of all the row
                        for (int l = 1, d = this.tileMatrix.get(i).size(); l < d; l++) {
                                    this.tileMatrix.get(i).get(l).setRowIndex(l);
                        }
                    }else{
                        this.tileMatrix.get(i).add(newTile);
                        newTile.setRowIndex(this.tileMatrix.get(i).size()-1);
                        //Update the row index of all the row
                        for (int l = 0, d = this.tileMatrix.get(i).size() - 1; l < d; l++) {
                                this.tileMatrix.get(i).get(l).setRowIndex(l);
                        }
                    }
            }
    }
    /**
     * Utility function to iterate over the tiles grid and identify each tile according to a
     * tile load order. <br>
     * <b>Note:</b> The tiles are visited in a spiral starting at the top left corner and
     * updated in reverse order, so the innermost tile is updated first.
     * */
    public void spiralTileLoad(){

        ArrayList<Tile> tileQueue = new ArrayList<>();

        final String STR_RIGHT = "right";
        final String STR_DOWN  = "down";
        final String STR_LEFT  = "left";
        final String STR_UP    = "up";

        ArrayList<String> search_directions = new ArrayList<>();
        search_directions.add(STR_RIGHT);
        search_directions.add(STR_DOWN);
        search_directions.add(STR_LEFT);
        search_directions.add(STR_UP);

        int cur_dir = search_directions.indexOf(STR_RIGHT);

        int stop = 0;

        // srow starts at -1 so the first step to the right lands on tile (0,0)... after turning
        // down.
        int ocol, orow, scol = 0, srow = -1;

        ArrayList<ArrayList<Boolean>> willBeLoaded = new ArrayList<>();

        for(int x = 0, e = tileMatrix.size(); x < e; x++){
            ArrayList<Tile> c = tileMatrix.get(x);
            ArrayList<Boolean> isLoaded = new ArrayList<>();
            for(int i = 0, d = c.size(); i < d; i++){
                isLoaded.add(false);
            }
            willBeLoaded.add(isLoaded);
        }

        while(stop < search_directions.size()){
            // The next position starts from the last tile accepted
            ocol = scol; orow = srow;
            if(search_directions.get(cur_dir) == STR_RIGHT){
                ocol++;
            }else if(search_directions.get(cur_dir) == STR_DOWN){
                orow++;
            }else if(search_directions.get(cur_dir) == STR_LEFT){
                ocol--;
            }else if(search_directions.get(cur_dir) == STR_UP){
                orow--;
            }
            Tile nextTile = null;
            // Row bounds use column 0, so all columns are assumed to have the same length.
            if(ocol < tileMatrix.size() && ocol >= 0 && orow < tileMatrix.get(0).size() && orow >=0){
                    nextTile = getTile(ocol, orow);
            }
            boolean isLoaded = (nextTile != null) ? willBeLoaded.get(ocol).get(orow) : false;
            if(nextTile == null || isLoaded){
                    // A blocked step turns clockwise; four turns in a row with nothing new means
                    // the spiral is complete.
                    cur_dir = (cur_dir+1)%4; stop++;
                    continue;
            }else{
                    //Add to the list to update content--
                tileQueue.add(0, nextTile);
                ArrayList<Boolean> colSpare = willBeLoaded.remove(ocol);
                colSpare.remove(orow);
                colSpare.add(orow, true);
                willBeLoaded.add(ocol, colSpare);
                //-------------------------------------
                scol = ocol; srow = orow; stop = 0;
            }
        }

        for (int i = 0, e = tileQueue.size(); i < e; i++) {
            Tile t = tileQueue.get(i);
            t.update();
        }
    }
}
