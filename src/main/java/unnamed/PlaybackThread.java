package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Проигрыватель.
 */

public final class PlaybackThread extends Thread implements PlayerListener {

  /**
   * Set by wakeUp, on QueueException and at the end of run; once set, the playTracks loop exits.
   */
  public LoadState stopFlag;

  private RadioController owner;
  private PlayerQueue trackSource;

  // в очереди засыпать до появления треков
  private Object signal;

  /**
   * Serialises setting a player's volume and starting it between this thread and the playerUpdate
   * callback.
   */
  private Object volumeLock;

  /**
   * nextPlayer holds at most one track fetched ahead; currentPlayer is the one playing.
   */
  private Player nextPlayer = null;
  private Player currentPlayer = null;


  /**
   * Конструктор класса.
   * @param source - очередь на проигрывание
   */
  public PlaybackThread( PlayerQueue source, RadioController owner ){
    this.owner = owner;
    trackSource = source;
    stopFlag = new LoadState( false );
    signal = new Object();
    volumeLock = new Object();
  }


  /**
   * Установка уровня громкости.
   * @param volume уровень, значение из диапазона [0-100]
   */
  public final void setVolume( final int volume ) {
    // Only a started current player is changed; a queued player gets owner.getVolume() when it
    // starts.
    if( ( currentPlayer != null )
      && ( currentPlayer.getState() == Player.STARTED ) ){
      final VolumeControl volumeControl = (VolumeControl)
        currentPlayer.getControl( "VolumeControl" );
      if( volumeControl != null ) volumeControl.setLevel( volume );
    }
  }


  /**
   * Ставит флаг остановки и будит ожидающий поток.
   */
  public final void wakeUp(){
    stopFlag.cancel();
    synchronized( signal ){
      // Wakes the wait in playTracks so it sees the stop flag.
      signal.notify();
    }
  }


  /**
   * Закрывает медиа-объект. Предварительно остановит его.
   * @param player - объект для закрытия
   */
  private static void closePlayer( final Player player ){
    if( player != null ){
      // A failed stop is ignored so close still runs.
      if( player.getState() != Player.CLOSED ){
        try { player.stop(); }
        catch( MediaException me ){
        }
        player.close();
      }
    }
  }


  /**
   * Основной метод воспроизведения. Начиная отсюда, все исключения
   * обрабатываются в одном месте.
   */
  public final void run(){
    try {

      // воспроизведение треков в очереди
      playTracks();

    } catch( InterruptedException ie ) {
      ie.printStackTrace();
    } catch( QueueException qe ){
      qe.printStackTrace();
      stopFlag.cancel();
    } catch( MediaException mfe ) {
      mfe.printStackTrace();

    } finally {

      // Runs for every exit path, so neither player stays open.
      closePlayer( currentPlayer );
      closePlayer( nextPlayer );

    }

    // если остановка не запрошена - подключаемся снова,
    // иначе - возвращаемся.
    if( !stopFlag.isCancelled() ){
      stopFlag.cancel();
      owner.stopAndShowMainMenu();

    } else owner.onPlaybackStopped();
  }


  /**
   * Воспроизведение треков в очереди.
   */
  private void playTracks()
    throws QueueException, InterruptedException, MediaException {

    // трек, включенный в данный момент
    currentPlayer = null;

    while( !stopFlag.isCancelled() ){

      // проверка очереди и заполнение переменной
      if( null == nextPlayer ) nextPlayer = trackSource.take();

      // Starts the first track, or the next one after a track ended with nothing queued; other
      // switches happen in playerUpdate.
      if( null == currentPlayer && null != nextPlayer )
        // запуск первого трека в блоке синхронизации
        synchronized( volumeLock ){
          VolumeControl volumeControl = (VolumeControl)nextPlayer
            .getControl( "VolumeControl" );
          if( volumeControl != null )
            volumeControl.setLevel( owner.getVolume() );

          nextPlayer.start();
          currentPlayer = nextPlayer;
          nextPlayer = null;
        }

      else synchronized( signal ){
        // сон до появления очереди
        while( null != nextPlayer && null != currentPlayer && !stopFlag.isCancelled() )
          signal.wait();

      }
    }

  }


  /**
   * Для окончания проигрывания.
   */
  public final void playerUpdate( Player player, String event, Object eventData ){
    if( event == PlayerListener.END_OF_MEDIA ){
      boolean startNextError = false;
      // If the queued track fails to start, the ended one is still closed and both slots end
      // empty, so playTracks takes and starts a fresh track.
      if( nextPlayer != null ){

        synchronized( volumeLock ){
          // установка громкости
          VolumeControl volumeControl = (VolumeControl)nextPlayer
            .getControl( "VolumeControl" );
          if( volumeControl != null )
            volumeControl.setLevel( owner.getVolume() );

          // включение новой дорожки
          try { nextPlayer.start(); }
          catch( MediaException me ){ startNextError = true; }

          // закрытие текущего трека
          currentPlayer.close();

          // след. трек становится текущим
          currentPlayer = ( startNextError ? null : nextPlayer );

          if( startNextError ) nextPlayer.close();

          // ссылка на след. трек сбрасывается
          nextPlayer = null;
        }

        // новый трек запущен,
        // переходим к проверке очереди
        synchronized( signal ){
          signal.notify();
        }

      // нечего включать
      } else {
        // Clearing currentPlayer lets playTracks start the next track itself.
        currentPlayer.close();
        currentPlayer = null;

        // взятый следующий трек поток запустит сам
        synchronized( signal ){
          signal.notify();
        }
      }
    }
  }

}
