package app.wmts;

import android.util.Log;

/**
 * @brief Clase genérica (abstracta) para proveedores de tiles WMTS.
 *
 */
public abstract class TileProvider
{
  protected String         name;
  /**
   *  Conjunto de matrices de tiles del proveedor.
   */
  protected TileMatrixSet  matrixSet;
  /**
   * @brief Constructor.
   *
   */
  public TileProvider(String name, TileMatrixSet matrixSet)
  {
    this.name = name;
    this.matrixSet = matrixSet;
  }

  public TileMatrixSet getMatrixSet()
  {
    return matrixSet;
  }
  /**
   * @brief Obtiene el tile indicado.
   *        Envoltorio de fetchTile, especializada para cada subclase de TileProvider, que
   *        saca al log el tiempo tardado en obtener el tile.
   *
   * @return Un array de bytes con el tile.
   * @throw  TileException.
   *
   */
  public byte[] getTile(TileIndex index) throws TileException
  {
    // nanoTime is used because only the elapsed interval matters, not the wall-clock time.
    long startTime = System.nanoTime();
    // If fetchTile throws, nothing is logged and the exception reaches the caller.
    byte[] tile = fetchTile(index);
    long endTime = System.nanoTime();

    String threadName = Thread.currentThread().getName();
    String providerName = name;
    String methodName = "GET_TILE";
    String indexes = "(" + index.getZoom() + ", " + index.getCol() + ", " + index.getRow() + ")";
    // Nanoseconds divided by 1,000,000 give milliseconds; e.g. 2,500,000 ns is logged as 2.5 ms.
    String duration = ((float)(endTime - startTime) / 1000000) + " ms";
    String message = threadName + " / " + providerName + " / " + methodName + indexes + " / " + duration + " / ";



    Log.i(getClass().getName(), message);

    return tile;
  }
  /**
   * @brief Obtiene el tile indicado. Cada subclase implementa la obtención.
   * @return Un array de bytes con el tile.
   * @throw  TileException.
   *
   */
  protected  abstract byte[] fetchTile(TileIndex index) throws TileException;
}
