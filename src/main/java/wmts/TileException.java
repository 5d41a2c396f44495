package wmts;

/**
 * Clase de excepción para errores al recuperar tiles de un servicio OGC.
 */
public class TileException extends Exception
{
  private String code;
  private String locator;

  /**
   * Constructor por defecto.
   */
  public TileException()
  {
    super();
  }

  /**
   * Constructor parametrizado.
   *
   * @param message Mensaje de error.
   */
  public TileException(final String message)
  {
    super(message);
  }

  /**
   * Constructor parametrizado.
   *
   * @param code Código de la excepción.
   * @param message Mensaje de error.
   */
  public TileException(final String code, final String message)
  {
    super(message);

    this.code = code;
  }

  /**
   * Constructor parametrizado.
   *
   * @param code Código de la excepción.
   * @param locator Parámetro de la petición que generó la excepción.
   * @param message Mensaje de error.
   */
  public TileException(final String code, final String locator, final String message)
  {
    super(message);

    this.code = code;

    this.locator = locator;
  }

  /**
   * Devuelve el código de la excepción.
   */
  public String getCode()
  {
    return this.code;
  }

  /**
   * Devuelve el parámetro de la petición que generó la excepción.
   */
  public String getLocator()
  {
    return this.locator;
  }
}
