package app.wmts;

/**
 * @brief Esta clase se encarga de identificar tiles de una matriz de tiles.
 *
 */
public class TileIndex
{
  public static String TOP_LEFT_CORNER    = "TOP_LEFT_CORNER";
  public static String BOTTOM_LEFT_CORNER = "BOTTOM_LEFT_CORNER";

  private String         origin;  /// Origen del tablero. Desde dónde se cuentan columnas y filas.
  private long            col;    /// across
  private long            row;    /// below
  private int           zoom;

  /**
   * @brief Constructor.
   *        Se da valor a las variables miembro y se normaliza la cadena que almacena el origen a efectos de simplificar las comparaciones posteriores.
   *
   */
  public TileIndex(String origin, long col, long row, int zoom)
  {
    // Upper-casing makes the match case-insensitive, so "top_left_corner" is stored as the shared
    // TOP_LEFT_CORNER constant.
    origin = origin.toUpperCase();
    if(origin.compareTo(TOP_LEFT_CORNER) == 0)
    {
      this.origin = TOP_LEFT_CORNER;
    }
    else if(origin.compareTo(BOTTOM_LEFT_CORNER) == 0)
    {
      this.origin = BOTTOM_LEFT_CORNER;
    }
    // Column and row are stored as given and are counted from the stored origin.
    this.col = col;
    this.row = row;
    this.zoom = zoom;
  }
  public String getOrigin()
  {
    return origin;
  }
  public int getZoom()
  {
    return zoom;
  }
  public long getCol()
  {
    return col;
  }
  public long getRow()
  {
    return row;
  }
}
