package app.tiles.providers;

import app.wmts.TileProvider;

/**
 * @brief Instancia única con la lista de proveedores de tiles.
 *
 */
public class TileProviderRegistry
{
  private static TileProviderRegistry instance = null;
  private TileProvider                  provider = null;
  private TileProviderList            providerList;
  /**
   * @brief Constructor.
   *
   */
  private TileProviderRegistry(TileProvider[] providers)
  {
    providerList = new TileProviderList(providers);
  }

  public static void initialize(TileProvider[] providers)
  {
    // Each call replaces the previous instance; anything holding the old one keeps the old
    // provider list.
    instance = new TileProviderRegistry(providers);
  }

}
