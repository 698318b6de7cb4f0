package app.wmts;

/**
 * @brief Conjunto de características de un tileado concreto para un nivel específico de zoom del tileado:
 *        resolución, tamaño de los tiles y de la matriz, esquina superior izquierda y límites en unidades tile.
 *        A las dimensiones mínima y máxima de la matriz se las ha agrupado en una matriz bidimensional, limits.
 *
 *        Se almacena el bounding box calculado a partir de la esquina superior izquierda y de los tamaños de la matriz.
 */
public class TileMatrix
{
  public static String TOP_LEFT_CORNER = TileIndex.TOP_LEFT_CORNER;
  public static String BOTTOM_LEFT_CORNER = TileIndex.BOTTOM_LEFT_CORNER;

  private String      identifier;
  private int         level;
  private double      scaleDenominator;
  private double      resolution;
  private double []   topLeft;
  private int         tileWidth;
  private int         tileHeight;
  private long        matrixWidth;
  private long        matrixHeight;
  private long [][]   limits;
  private double []   boundingBox;
  /**
   * @brief Constructor.
   *
   */
  public TileMatrix(String      identifier,
                    int         level,
                    double      scaleDenominator,
                    double      resolution,
                    double []   topLeft,
                    int         tileWidth,
                    int         tileHeight,
                    long        matrixWidth,
                    long        matrixHeight,
                    long [][]   limits)
  {
    this.identifier = identifier;
    this.level = level;
    this.scaleDenominator = scaleDenominator;
    this.resolution = resolution;
    this.topLeft = topLeft;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.matrixWidth = matrixWidth;
    this.matrixHeight = matrixHeight;

    // With no limits given, one rectangle covering the whole matrix is used, as [colMin, rowMin,
    // colMax, rowMax]. For example, a matrix 4 tiles wide and 2 high gives [0, 0, 3, 1].
    if(limits == null || limits.length == 0)
    {
      this.limits = new long [1][4];
      this.limits[0][0] = 0;
      this.limits[0][1] = 0;
      this.limits[0][2] = matrixWidth - 1;
      this.limits[0][3] = matrixHeight - 1;
    }
    else this.limits = limits;

    // The bounding box is (xmin, ymin, xmax, ymax), extending right and down from topLeft. For
    // example, topLeft (0, 100) with 2x1 tiles of 256 px at resolution 0.5 gives (0, -28, 256,
    // 100).
    boundingBox  = new double[4];
    boundingBox[0] = topLeft[0];
    boundingBox[1] = topLeft[1] - getMatrixMapHeight();
    boundingBox[2] = topLeft[0] + getMatrixMapWidth();
    boundingBox[3] = topLeft[1];
  }
  /**
   * @brief Convierte el índice de un tile al otro origen proporcionado.
   *
   * @return El nuevo tile.
   * @param 1. El tile a convertir.
   * @param 2. El origen deseado.
   *
   */
  public TileIndex toOrigin(TileIndex tile, String origin)
  {
    TileIndex converted;

    //Si el tile ya está en el origen correcto no hay que convertir nada.
    if(tile.getOrigin().compareTo(origin) == 0)
    {
      long col = tile.getCol();
      long row = tile.getRow();
      converted = new TileIndex(origin, col, row, tile.getZoom());
    }
    //Tiles en la esquina superior izquierda.
    else if(origin.compareTo(TOP_LEFT_CORNER) == 0)
    {
      long col = tile.getCol();
      // A row r in an n-row matrix maps to n-1-r, e.g. row 0 of 5 becomes 4. The same formula
      // converts in either direction.
      long row = matrixHeight - 1 - tile.getRow();
      converted = new TileIndex(origin, col, row, tile.getZoom());
    }
    //Tiles en la esquina inferior izquierda.
    else
    {
      long col = tile.getCol();
      long row = matrixHeight - 1 - tile.getRow();
      converted = new TileIndex(origin, col, row, tile.getZoom());
    }

    return converted;
  }
  /**
   * @brief Obtiene el índice del tile generado por un bounding box del mapa.
   *        Valida si los valores que componen el bounding box corresponden con los de un tile generado a partir del tiling de este tileado concreto.
   *        En última instancia, valida si el tile está dentro de los límites de la matriz.
   *
   * @return El índice del tile.
   * @param 1. El bounding box (xmin, ymin, xmax, ymax).
   * @param 2. El origen del índice.
   *
   * @throw TileException: En caso de que no existan tiles con las propiedades proporcionadas.
   */
public TileIndex getTileIndex(double[] boundingBox, String origin) throws TileException
{


  /// Se comprueba que la anchura y la altura del bounding box, en pixeles, difieran como mucho en uno de las del tile.
  int tileConstBoundingBoxWidth = (int)((boundingBox[2] - boundingBox[0]) / resolution);
  int tileConstBoundingBoxHeight = (int)((boundingBox[3] - boundingBox[1]) / resolution);
  // The pixel sizes are truncated by the int cast and may differ from the tile size by one. This
  // absorbs rounding, while a box from another zoom level fails here.
  if(Math.abs(tileWidth - tileConstBoundingBoxWidth) > 1 || Math.abs(tileHeight - tileConstBoundingBoxHeight) > 1)
  {
    throw new TileException("", "Nivel de zoom incorrecto");
  }


  /// Se calcula el desplazamiento horizontal en relación con la caja del tile. Se admite una tolerancia de una resolución
  /// por cada lado del corte entre tiles; en otro caso el bounding box no coincide con ningún tile.
  /// Para el desplazamiento vertical rige la misma máxima.
  long col; // across
  double totalTileWidth = getTileMapWidth();
  double column = Math.abs(boundingBox[0] - this.boundingBox[0]);
  column = column % totalTileWidth;  /// Obtengo el desplazamiento horizontal desde el corte más cercano bien por la derecha o por la izquierda.
  // Within one resolution of a tile edge, xmin snaps to that edge; ceil or floor picks the nearer
  // edge depending on which side of the matrix edge xmin lies. For example, with tile width 128
  // and resolution 0.5, an offset of 0.3 snaps back, 127.8 snaps forward and 64 throws.
  if(boundingBox[0] < this.boundingBox[0])  /// El punto x del bounding se ubica a la izquierda de this
  {
    if(column <= this.resolution)  /// Bounding box rozando por la izquierda a tiles.
    {
      col = (long)Math.ceil((boundingBox[0] - this.boundingBox[0]) / totalTileWidth);
    }
    else if(column <= totalTileWidth - this.resolution)  /// Se solapa el bounding box con columnas de tiles.
    {
      throw new TileException("Xmin no coincide con el Xmin de ning\ufffdn tile del mapa");
    }
    else  /// column > totalTileWidth - this.resolution. Bounding box se queda a las puertas de tiles por la izquierda.
    {
      col = (long)Math.floor((boundingBox[0] - this.boundingBox[0]) / totalTileWidth);
    }
  }
  else  /// El punto x del bounding se ubica a la derecha de this  (boundingBox[0] >= this.boundingBox[0])
  {
    if(column <= this.resolution)  /// Bounding box rozando por la derecha a tiles.
    {
      col = (long)Math.floor((boundingBox[0] - this.boundingBox[0]) / totalTileWidth);
    }
    else if(column <= totalTileWidth - this.resolution)   /// Se solapa el bounding box con columnas de tiles.
    {
      throw new TileException("Xmin no coincide con el Xmin de ning\ufffdn tile del mapa");
    }
    else  /// column > totalTileWidth - this.resolution. Bounding box se queda a las puertas de tiles por la derecha.
    {
      col = (long)Math.ceil((boundingBox[0] - this.boundingBox[0]) / totalTileWidth);
    }
  }

  long row; // below
  double totalTileHeight = getTileMapHeight();
  // Rows are measured upward from the matrix's bottom edge, so this row counts from the bottom
  // until it is flipped below.
  double rowOffset = Math.abs(boundingBox[1] - this.boundingBox[1]);
  rowOffset = rowOffset % totalTileHeight;  /// Obtengo el desplazamiento vertical desde el corte más cercano bien por arriba o por abajo.
  if(boundingBox[1] < this.boundingBox[1])  /// El punto y del bounding se ubica debajo de this
  {
    if(rowOffset <= this.resolution)  /// Bounding box rozando por debajo a tiles.
    {
      row = (long)Math.ceil((boundingBox[1] - this.boundingBox[1]) / totalTileHeight);
    }
    else if(rowOffset <= totalTileHeight - this.resolution)  /// Se solapa el bounding box con filas de tiles.
    {
      throw new TileException("Ymin no coincide con el Ymin de ning\ufffdn tile del mapa");
    }
    else  /// rowOffset > totalTileHeight - this.resolution. Bounding box se queda a las puertas de tiles por debajo.
    {
      row = (long)Math.floor((boundingBox[1] - this.boundingBox[1]) / totalTileHeight);
    }
  }
  else  /// El punto y del bounding se ubica encima de this  (boundingBox[1] >= this.boundingBox[1])
  {
    if(rowOffset <= this.resolution)  /// Bounding box rozando por encima a tiles.
    {
      row = (long)Math.floor((boundingBox[1] - this.boundingBox[1]) / totalTileHeight);
    }
    else if(rowOffset <= totalTileHeight - this.resolution)   /// Se solapa el bounding box con filas de tiles.
    {
      throw new TileException("Ymin no coincide con el Ymin de ning\ufffdn tile del mapa");
    }
    else  /// rowOffset > totalTileHeight - this.resolution. Bounding box se queda a las puertas de tiles por encima.
    {
      row = (long)Math.ceil((boundingBox[1] - this.boundingBox[1]) / totalTileHeight);
    }
  }

  /// La fila se ha contado desde abajo; se pasa al origen TOP_LEFT_CORNER.
  row = matrixHeight - 1 - row;

  // containsTile is checked on the top-left index, before any conversion to the requested origin.
  TileIndex index = new TileIndex(TOP_LEFT_CORNER, col, row, this.level);
  if(!containsTile(index))
  {
    throw new TileException("", "Tile fuera de los l\ufffdmites del mapa");
  }

  // Any requested origin other than top-left, compared case-insensitively, returns a bottom-left
  // index.
  if(origin.toUpperCase().compareTo(TOP_LEFT_CORNER) != 0)
  {
    index = toOrigin(index, BOTTOM_LEFT_CORNER);
  }

  return index;
}
public String getIdentifier() { return identifier; }
public boolean containsTile(TileIndex tile)
{
  boolean contains = false;
  // Limits may hold several rectangles [colMin, rowMin, colMax, rowMax] with inclusive bounds, and
  // the loop stops at the first match. The constructor never leaves limits empty.
  for(int i = 0; !contains && i < limits.length; ++i)
  {
    /// Si el índice del tile está dentro de alguno de los rectángulos...
    if((limits[i][0] <= tile.getCol() && tile.getCol() <= limits[i][2]) && (limits[i][1] <= tile.getRow() && tile.getRow() <= limits[i][3]))
    {
      contains = true;
    }
  }
  return contains;
}
/**
 * @brief Obtiene un bounding box del mapa a partir de los límites en unidades tile de la matriz de tiles.
 *
 * @return Un array de doubles con la estructura de bounding box.
 */
public double[] getBoundsFromLimits(long[] limit, String origin)
{
  double[] boundingBox;
  // For a bottom-left origin, the first corner tile supplies the lower-left point. For a top-left
  // origin rows grow downward, so ymin comes from the second tile and ymax from the first.
  if(origin.compareTo(BOTTOM_LEFT_CORNER) == 0)
  {
    double[] boundTile1 = getTileBounds(new TileIndex(origin, limit[0], limit[1], this.level));
    double[] boundTile2 = getTileBounds(new TileIndex(origin, limit[2], limit[3], this.level));
    boundingBox = new double [] {boundTile1[0], boundTile1[1], boundTile2[2], boundTile2[3]};
  }
  else
  {
    double[] boundTile1 = getTileBounds(new TileIndex(origin, limit[0], limit[1], this.level));
    double[] boundTile2 = getTileBounds(new TileIndex(origin, limit[2], limit[3], this.level));
    boundingBox = new double [] {boundTile1[0], boundTile2[1], boundTile2[2], boundTile1[3]};
  }
  return boundingBox;
}
public  double[] getBoundingBox()
{
  return boundingBox;
}
public double[] getTileBounds(TileIndex tile)
{
  double[] tileBounds = new double[4];
  if(tile.getOrigin().compareTo(BOTTOM_LEFT_CORNER) == 0)
  {

    tileBounds[0] = boundingBox[0] + tile.getCol() * getTileMapWidth();
    tileBounds[1] = boundingBox[1] + tile.getRow() * getTileMapHeight();
    tileBounds[2] = tileBounds[0] + getTileMapWidth() * 1;
    tileBounds[3] = tileBounds[1] + getTileMapHeight() * 1;
  }
  else   /// Cualquier otro origen se trata como TOP_LEFT_CORNER.
  {
    tileBounds[0] = boundingBox[0] + tile.getCol() * getTileMapWidth();
    // Row 0 lies just under the top edge, so the tile's bottom is the top minus (row + 1) tile
    // heights. For example, top 100, tile height 128 and row 0 give ymin -28.
    tileBounds[1] = boundingBox[3] - (tile.getRow() + 1) * getTileMapHeight();
    tileBounds[2] = tileBounds[0] + getTileMapWidth() * 1;
    tileBounds[3] = tileBounds[1] + getTileMapHeight() * 1;
  }
  return tileBounds;
}
public int getTileWidth()
{
  return tileWidth;
}
public int getTileHeight()
{
  return tileHeight;
}
public double getTileMapWidth()
{
  // A tile's extent in map units is its pixel size times the resolution; e.g. 256 px at 0.5 is
  // 128.
  return tileWidth * resolution;
}
public double getTileMapHeight()
{
  return tileHeight * resolution;
}
public double getMatrixMapWidth()
{
  // The whole matrix spans matrixWidth tiles; e.g. 4 tiles of 256 px at 0.5 is 512 map units.
  return matrixWidth * tileWidth * resolution;
}
public double getMatrixMapHeight()
{
  return matrixHeight * tileHeight * resolution;
}
@Override public String toString()
{
  String text = this.getClass().getSimpleName() + ":\n";
  text += " - identificador: " + identifier + "\n";
  text += " - nivel de zoom: " + level + "\n";
  text += " - denominador de escala: " + scaleDenominator + "\n";
  text += " - resolucion: " + resolution + "\n";
  text += " - esquina superior izquierda: (" + topLeft[0] + ", " + topLeft[1] + ")\n";
  text += " - anchura tile: " + tileWidth + " pixeles\n";
  text += " - altura tile: " + tileHeight + " pixeles\n";
  text += " - anchura matriz: " + matrixWidth + " tiles\n";
  text += " - altura matriz: " + matrixHeight + " tiles\n";
  text += " - bounding box: (" + boundingBox[0] + ", " + boundingBox[1] + ", " + boundingBox[2] + ", " + boundingBox[3] + ")\n";
  text += " - limites (uds. tile):";
  for(int i = 0; i < limits.length; ++i)
  {
    text += " [" + limits[i][0] + ", " + limits[i][1] + ", " + limits[i][2] + ", " + limits[i][3] + "]";
  }
  text += "\n";
  text += " - limites (uds. mapa):";
  for(int i = 0; i < limits.length; ++i)
  {
    // Map-unit limits are always printed from the top-left interpretation of each rectangle.
    double[] boundingbox = getBoundsFromLimits(limits[i], TOP_LEFT_CORNER);
    text += " [" + boundingbox[0] + ", " + boundingbox[1] + ", " + boundingbox[2] + ", " + boundingbox[3] + "]";
  }
  return text;
}
} // End of class TileMatrix.
