package app.wmts;

/**
 * @brief Conjunto de matrices de tiles para diferentes niveles de zoom.
 *
 *        Se le da nombre y se define el CRS principal de las matrices
 *
 *        Además, se almacena el nombre de la capa, el estilo y el formato principal de las imágenes que recoge, las variables dimensionales, si existen, el mínimo rectángulo que las enmarca (ver TileMatrix) y las propias matrices.
 *
 */

public class TileMatrixSet
{
  public static String TOP_LEFT_CORNER = TileIndex.TOP_LEFT_CORNER;
  public static String BOTTOM_LEFT_CORNER = TileIndex.BOTTOM_LEFT_CORNER;


  private String identifier;
  private String  title;           /// Human readable text string.
  private String layer;
  private String style;
  private String format;
  private String [][]  dimensions;  /// Nombre y valor admitido.
  private String crs; // Primario.
  private String wellKnownScaleSet;
  private TileMatrix []     matrices;
  private double [] boundingBox;

  /**
   * @brief Constructor.
   *        Si no se proporciona bounding box, se calcula el que encierra los de todas las matrices.
   * @param 1. Identificador.
   *        2. Título.
   *        3. Capa.
   *        4. Estilo.
   *        5. Formato.
   *        6. Dimensiones: pares de nombre y valor.
   *        7. CRS.
   *        8. Bounding box.
   *        9. Well known scale set.
   *        10. Array de objetos de la clase TileMatrix con las matrices del TileMatrixSet.
   *
   */
  public TileMatrixSet ( String identifier
                         , String title
                         , String layer
                         , String style
                         , String format
                         , String  dimensions[][]
                         , String crs
                         , double [] boundingBox
                         , String wellKnownScaleSet
                         , TileMatrix []     matrices)
  {
    this.identifier = identifier;
    this.title = title;
    this.layer = layer;
    this.style = style;
    this.format = format;
    this.dimensions = dimensions;

    // A null dimensions argument becomes an empty array, so toString can iterate without a null
    // check.
    if(this.dimensions == null)
    {
      this.dimensions = new String[0][2];
    }
    else for(int i = 0; i < this.dimensions.length; ++i)
    {
      // Dimension names are upper-cased in place, which changes the caller's array; values are
      // left as given.
      this.dimensions[i][0] = this.dimensions[i][0].toUpperCase();
    }

    this.crs = crs;
    this.boundingBox = boundingBox;
    this.wellKnownScaleSet = wellKnownScaleSet;
    this.matrices = matrices;

    /// Bounding Box
    if(this.boundingBox == null)  //Hay que hallarlo.
    {
      // With no bounding box supplied, the union of all matrix boxes is taken. This reads
      // matrices[0], so at least one matrix is required on this path.
      double xmin = matrices[0].getBoundingBox()[0];
      double ymin = matrices[0].getBoundingBox()[1];
      double xmax = matrices[0].getBoundingBox()[2];
      double ymax = matrices[0].getBoundingBox()[3];
      for(int i = 1; i < matrices.length; ++i)
      {
        if(matrices[i].getBoundingBox()[0] < xmin)
        {
          xmin = matrices[i].getBoundingBox()[0];
        }
        if(matrices[i].getBoundingBox()[1] < ymin)
        {
          ymin = matrices[i].getBoundingBox()[1];
        }
        if(matrices[i].getBoundingBox()[2] > xmax)
        {
          xmax = matrices[i].getBoundingBox()[2];
        }
        if(matrices[i].getBoundingBox()[3] > ymax)
        {
          ymax = matrices[i].getBoundingBox()[3];
        }
      }

      this.boundingBox = new double[4];
      this.boundingBox[0] = xmin;
      this.boundingBox[1] = ymin;
      this.boundingBox[2] = xmax;
      this.boundingBox[3] = ymax;
    }
  }
  /**
   * @brief Convierte el índice de un tile al otro origen proporcionado.
   *
   * @return El nuevo tile.
   * @param 1. El tile a convertir.
   * @param 2. El origen deseado.
   *
   */
  public TileIndex convertTile(TileIndex tile, String origin)
  {
    // The tile's zoom is used directly as the array position, so element i of matrices must hold
    // the matrix for zoom i.
    return matrices[tile.getZoom()].toOrigin(tile, origin);
  }
  public String getIdentifier()
  {
    return identifier;
  }
  public double[] getTileBounds(TileIndex tile)
  {
    // Tile bounds come from the matrix at the tile's zoom position, under the same ordering rule
    // as convertTile.
    return matrices[tile.getZoom()].getTileBounds(tile);
  }
  public String getLayer()
  {
    return layer;
  }
  public String getStyle()
  {
    return style;
  }
  public String getFormat()
  {
       return format;
  }
  public String[][] getDimensions()
  {
    return dimensions;
  }
  public String getCrs()
  {
    return crs;
  }
  public TileMatrix[] getMatrices()
  {
    return matrices;
  }
  @Override public String toString()
  {
    String text = this.getClass().getSimpleName() + ":\n";
    text += " - identificador: " + identifier + "\n";
    text += " - titulo: " + title + "\n";
    text += " - capa: " + layer + "\n";
    text += " - estilo: " + style + "\n";
    text += " - formato: " + format + "\n";
    text += " - dimensiones: " + "\n";
    for(int i = 0; i < dimensions.length; ++i)
    {
      text += "    " + dimensions[i][0] + ": " + dimensions[i][1] + "\n";
    }
    text += " - CRS: " + crs + "\n";
    text += " - well known scale set: " + wellKnownScaleSet + "\n";
    text += " - bounding box: (" + boundingBox[0] + ", " + boundingBox[1] + ", " + boundingBox[2] + ", " + boundingBox[3] + ")\n";
    text += " - tile matrices: " + "\n";
    for(int i = 0; i < matrices.length; ++ i)
    {
      text += "" + getMatrices()[i].toString();
      if(i < matrices.length - 1) text += "\n";
    }
    return text;
  }
} // End of class TileMatrixSet.
