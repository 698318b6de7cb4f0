/*
 * Wraps the array of tile providers that TileProviderRegistry passes in when it is initialized.
 */
package app.tiles.providers;

import app.wmts.TileProvider;

public class TileProviderList
{
  /**
   * Holds the caller's array reference itself, so later changes the caller makes to that array
   * show here.
   */
  private TileProvider[] providers;
  /**
   * @brief Constructor.
   *
   */
  public TileProviderList(TileProvider[] providers)
  {
    this.providers = providers;
  }
}
