package app.wmts;

/**
 * @brief Clase de las excepciones específicas del funcionamiento de los elementos de las clases de la familia
 *        WMTS.
 *
 */
public class TileException extends Exception
{
  /**
   * Set only by the two-argument constructor; with the other constructors it stays null.
   */
  private String code;

  /**
   * @brief Constructor para excepciones por defecto.
   *
   */
  public TileException() { super(); }
  /**
   * @brief Constructor para excepciones de mensaje.
   *
   */
  public TileException(String message) { super(message); }
  /**
   * @brief Constructor para excepciones de código y mensaje.
   *
   */
  public TileException(String code, String message)
  {
    super(message);
    this.code = code;
  }
}
