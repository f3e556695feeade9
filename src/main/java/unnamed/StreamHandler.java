package unnamed;

/**
 * Логика работы со станцией. Представляет собой временный обработчик.
 */

public final class StreamHandler implements PlaylistSource {

  private RadioController owner;


  /**
   * Конструктор класса.
   */
  public StreamHandler( RadioController owner ){
    this.owner = owner;
  }


  /**
   * Проверка расширения.
   * @param name - проверяемая строка
   * @return true или false
   */

  public final boolean canHandle( String name ){
    // Case-insensitive check for the .mp3 suffix only; name must not be null.
    if( name.toLowerCase().endsWith( ".mp3" ) ) return true;
    return false;
  }


  /**
   * Добавляет станцию в список радиостанций.
   * @param title - название станции
   * @param url - ссылка
   */
  public final void load( final String title, final  String url ){
    // An invalid link shows an error and stores nothing.
    if( isValidUrl( url ) == false ){
      owner.showError( "Невалидная ссылка.", null );
    } else {
      // добавляем в список
      owner.addStation( new Station( url, title ) );
      owner.showInfo( title + " "
        + " - станция сохранена в списке воспроизведения.",
        null );
    }

  }


  /**
   * Проверка корректности ссылки (URL валидность).
   * @param url - проверяемый URL
   */
  private static boolean isValidUrl( final String url ){

    if( null == url || "".equals( url )
      || false == url.toLowerCase().startsWith( "http://" )
      // валидность
      || -1 != url.indexOf("\n") || 255 <= url.length() )
      return false;

    return true;
  }

}
