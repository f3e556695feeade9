/*
 * Opens a raw socket to the host and port taken from a URL, sends a hand-built HTTP/1.1 GET, and
 * lets callers read the status line, headers and body bytes from the same stream. connect splits
 * the URL, then waitForConnect starts this object as a thread whose run opens the socket, and
 * polls once a second until the input stream exists. The stream fields are shared between that
 * thread and callers and are guarded by lock. closeStreams nulls them, which makes isConnected
 * false. Each read method consumes the stream, so status line, headers and body must be read in
 * that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Загрузчик данных протокола HTTP
 */

public final class HttpLoader implements Runnable {

  /**
   * Public so another thread can stop a running readBuffer, which checks it after every read.
   */
  public LoadState cancel;

  private RadioController owner;

  // хост и порт: host:port
  private String hostPort;

  private String requestPath;

  /**
   * Only shown in progress messages; it flips between 1 and 2 after each readBuffer call that
   * reached its read loop.
   */
  private int bufferPhase;

  private StreamConnection connection;
  private InputStream inputStream;
  private OutputStream outputStream;
  private DataInputStream dataIn;
  private DataOutputStream dataOut;

  /**
   * Held by openConnection, closeStreams and readBuffer, so closing from another thread waits
   * until an open or a buffer fill finishes.
   */
  private Object lock;

  /**
   * Конструктор класса.
   * @param owner контроллер
   */
  public HttpLoader( RadioController owner ){
    this.owner = owner;
    lock = new Object();
    cancel = new LoadState( false );
    bufferPhase = 1;
  }


  /**
   * Соединено ли
   */
  private boolean isConnected(){
    // dataIn is assigned last in openConnection, so non-null means the request was sent and the
    // input stream is open.
    if( null != dataIn ) return true;
    return false;
  }


  /**
   * Переподключение.
   */
  public final boolean reconnect()
    throws IOException, InterruptedException, PlaylistException {
    // Reuses hostPort and requestPath from the last connect; without one, waitForConnect throws
    // PlaylistException.
    closeStreams();
    return waitForConnect();
  }


  /**
   * Подключение к HTTP-ресурсу.
   */
  public final boolean connect( String url )
    throws InterruptedException, PlaylistException, RadioException {

    // сплитим ссылку на части, запихиваем
    // в /path?query
    String[] parts = HttpUtil.splitUrl( url );
    // Elements 1 and 2 form host:port; blanking elements 0 to 2 before rejoining leaves the rest
    // of the URL as the request target.
    hostPort = parts[1] + ":" + parts[2];
    parts[0] = "";
    parts[1] = "";
    parts[2] = "";
    requestPath = HttpUtil.joinUrl( parts );

    return waitForConnect();

  }


  /**
   * Ожидание подключения
   */
  private boolean waitForConnect() throws InterruptedException, PlaylistException {

    if( null == hostPort || 0 == hostPort.length()
      || null == requestPath || 0 == requestPath.length() )
      throw new PlaylistException( "Некорректный аргумент." );

    // Drops any previous connection so the new thread starts from empty fields.
    if( null != inputStream ) closeStreams();

    // пхаем запрос в отдельном потоке
    Thread thread = new Thread( this );
    thread.setPriority( Thread.MAX_PRIORITY );
    thread.start();   // всё работает теперь в run()

    // ожидание подключения 120 сек.
    try {
      // At most 120 one-second polls; the loop ends early once run has set dataIn.
      for( int i = 0; i < 120 && !isConnected(); i++ ){
        owner.checkCancelled();
        Thread.sleep( 1000 );
      }

    // при прерывании ожидания
    } catch( InterruptedException e ) {
      owner.setTaskMessage( "Стоп" );
      for( int i = 0; thread.isAlive() && i < 3; i++ ){
        owner.checkCancelled();
        Thread.sleep( 1000 );
      }

      // попытка закрыть всё, если поток не успел завершиться
      closeStreams();

    }

    return isConnected();
  }


  /**
   * Открывает сокет и отправляет GET-запрос.
   */
  private void openConnection(){
    // Holding the lock for the whole open makes a concurrent closeStreams wait until the streams
    // are fully assigned or cleaned up.
    synchronized( lock ){
      try {
        connection = (StreamConnection) Connector.open( "socket://" + hostPort );
        outputStream = connection.openOutputStream();
        dataOut = new DataOutputStream( outputStream );

        // Lines end in CRLF and an empty line ends the header block.
        String request = "GET " + requestPath
          + " HTTP/1.1" + "\r\n"
          + "Host: " + hostPort + "\r\n"
          + "User-Agent: Profile/MIDP-1.0 Configuration/CLDC-1.0" + "\r\n"
          + "\r\n";

        dataOut.write( request.getBytes() );
        dataOut.flush();

        inputStream = connection.openInputStream();
        dataIn = new DataInputStream( inputStream );

      } catch( Exception e ){
        // для закрытия при исключении
        closeStreams();
      }

    }
  }

    /**
     * Подключение в отдельном потоке.
     */
    public final void run(){
      openConnection();
    }


    /**
     * Закрывает все потоки и соединение.
     */
    public final void closeStreams(){
      synchronized( lock ){
        try { if( dataIn != null ) dataIn.close(); dataIn = null; }
        catch( Exception e ){}
        try { if( dataOut != null ) dataOut.close(); dataOut = null; }
        catch( Exception e ){}
        try { if( outputStream != null ) outputStream.close(); outputStream = null; }
        catch( Exception e ){}
        try { if( inputStream != null ) inputStream.close(); inputStream = null; }
        catch( Exception e ){}
        try { if( connection != null ) connection.close(); connection = null; }
        catch( Exception e ){}
      }
    }


    /**
     * Читает в буфер данные из входящего потока.
     */
    public final int readBuffer( byte[] buffer, final int offset )
      throws IOException, InterruptedException {

      synchronized( lock ){

      int readPos = offset;
      int bufferSize = 512;
      int readLength = 0;

      // Reads between progress messages: with 102400 bytes free, 102400 / 512 = 200 and 200 / 10 =
      // 20, so about every tenth of the buffer. With less than 5120 bytes free it is 0, and step
      // never matches it.
      int bufferSteps = ( ( buffer.length - offset ) / bufferSize ) / 10;
      int step = 0;
      long loadTime = 0;
      long loadSpeed = 0;
      long loadPercent = 0;
      long time = System.currentTimeMillis();

      try {
        if( null != dataIn && 0 < buffer.length && !cancel.isCancelled() ){
          while( true ){
            // не выходить за границу буфера
            if( readPos + bufferSize > buffer.length )
              bufferSize = buffer.length - readPos;

            // A return of -1 at end of stream ends the fill early.
            if( -1 == ( readLength = dataIn.read( buffer, readPos, bufferSize ) ) ) break;
            readPos += readLength;

            // счётчик шагов
            if( ++step == bufferSteps ){
              if( 0 < buffer.length ){
                if( 0 < ( loadTime = System.currentTimeMillis() - time ) ){
                  // Converts bytes per millisecond to kbit/s, since 1000 * 8 / 1024 = 125 / 16:
                  // 64000 bytes in 1000 ms give 64000 * 125 / 16000 = 500.
                  loadSpeed = ( ( readPos - offset ) * 125 ) / ( loadTime * 16 );
                  // Uses readPos, so the percentage covers the whole buffer including the offset.
                  loadPercent = ( 100 * readPos ) / buffer.length;

                  owner.setTaskMessage( "Буф. " + (bufferPhase) + ": "
                    + loadPercent + "% / " + loadSpeed + "kbps" );
                }
              } else owner.setTaskMessage( "Буф. " + (bufferPhase) + ": 0%" );

              owner.checkCancelled();
              step = 0;
            }

            // буфер заполнен или загрузка отменена
            if( readPos >= buffer.length || cancel.isCancelled() ) break;

          }

          bufferPhase = ( bufferPhase == 1 ? 2 : 1 );
        }

      } catch( IOException e ){
      }

      // завершение чтения
      owner.setTaskMessage( "Буфер заполнен" );

      // Bytes added by this call: 0 when not connected or already cancelled. IOExceptions are
      // swallowed, so the count covers what was read before the failure.
      return readPos - offset;
    }
    }


    /**
     * Читает строку ответа и разбивает её по пробелам.
     */
    public final String[] readStatusLine() throws IOException {
      // For "HTTP/1.1 200 OK", the fields become "HTTP/1.1" and "200", but element 2 stays null
      // because no space follows "OK".
      String[] statusLine = new String[3];
      // чтение строки ответа
      // HTTP/1.1 200 OK
      String line = readLine();

      int lastChar = 0;
      int firstChar;
      int h = 0;
      while( -1 != ( firstChar = line.indexOf( ' ', lastChar ) ) && h < 3 ){
        statusLine[h++] = line.substring( lastChar, firstChar );
        lastChar = firstChar + 1;
      }

      return statusLine;
    }


    /**
     * Читает заголовок из входящего потока.
     */
    public final Hashtable readHeaders() throws IOException {
      // Names are trimmed and lower-cased and values trimmed; a repeated name keeps its last
      // value. The loop also ends at end of stream, where readLine returns an empty string.
      Hashtable meta = new Hashtable( 10 );

      String line = readLine();
      int i;

      // чтение полей заголовка до пустой строки
      while( !"".equals( line ) ){
        meta.put(
          line.substring(
            0, ( i = line.indexOf( ':' ) ) ).trim().toLowerCase(),
          line.substring( i + 1 ).trim() );

          line = readLine();
      }

      return meta;

    }


  /**
   * Читает строку до \r\n или до конца потока.
   */
  private String readLine() throws IOException {
    // Before any CR, a bare LF is kept as text. After a CR the next LF ends the line, and CR is
    // never appended: "ab\r\ncd" yields "ab".
    StringBuffer result = new StringBuffer();
    int nextChar;
    char outChar = 0x0D;
    while( -1 != ( nextChar = dataIn.read() ) ){
      if( (char) 0x0D == (char) nextChar ){    // 13 / \r
        outChar = 0x0A; continue;      // 10 / \n
      }
      else if( outChar == (char) nextChar )    // ждёт \n
        break;
      result.append( (char) nextChar );
    }

    return result.toString();
  }

}
