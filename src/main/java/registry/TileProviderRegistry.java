package registry;

import wmts.BaseTileSource;

/**
 * Registro global de los proveedores de tiles con los que se resuelven las peticiones.
 */
public final class TileProviderRegistry
{
  private static BaseTileSource[] providers = new BaseTileSource[0];

  private TileProviderRegistry()
  {
  }

  public static synchronized void setProviders(final BaseTileSource[] tileProviders)
  {
    providers = tileProviders;
  }

  public static synchronized BaseTileSource[] getProviders()
  {
    return providers;
  }
}
