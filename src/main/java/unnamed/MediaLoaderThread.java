/*
 * Background thread that streams audio over HTTP in fixed-size chunks and turns each chunk into
 * its own player, which it queues for playback. open must run first, because it connects, requires
 * status 200, picks the content type and creates the state, buffer and HTTP loader that run and
 * cancel use. run keeps filling the buffer, building a player and enqueuing it, with retries and
 * one reconnect on failures. It then releases its resources and sends the controller back to the
 * main menu. cancel marks the state and cancels the HTTP loader, and run checks the state around
 * each read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Загрузчик медиа файлов.
 */
public final class MediaLoaderThread extends Thread {
	
	/**
	 * Буффер в Байтах. 48к.
	 */
    private static final int BUFFER_SIZE = 49152;

    /**
     * Состояние loader.
     */
    public LoadState state;

    /**
     * Текущий буфер.
     */
    private byte[] buffer;
   
    /**
     * Заголовки HTTP-ответа
     */
    private Hashtable headers;

    /**
     * Контроллер приложения
     */
    private RadioController app;

    /**
     * Loader для Http
     */
    private HttpLoader httpLoader;
    
    /**
     * Очередь воспроизведения
     */
    private PlayerQueue sink;
    
    /**
     * Тип контента.
     */
    private String contentType;
    
    /**
     * Слушатель Player.
     */
    private PlayerListener listener;

    /**
     * Конструктор
     * @param app - контроллер приложения.
     */
    public MediaLoaderThread(RadioController app) {
        this.app = app;
        headers = null;
    }

    
    /**
     * Отмена загрузки
     */
    public final void cancel() {
        state.cancel();
        if (httpLoader != null) {
            httpLoader.cancel.cancel();
        }
    }

    public final void run() {

        // Counts consecutive failures, both empty reads and failed player creation, and is reset
        // to 0 only after a chunk is enqueued.
        int errors = 0;
        Player currentPlayer = null;
        InputStream input = null;
       
        try {

            while (!state.isCancelled()) {

                app.setTaskMessage("Заполнение буфера...");
                // Fills the buffer from offset 0, and a count below 1 is treated as a failed read.
                int count = httpLoader.readBuffer(buffer, 0);
                // Checked again after the blocking read so that a cancel issued during the read
                // does not produce another player.
                if (state.isCancelled()) {
					break;
				}

                if (count < 1) {

                    app.setTaskMessage("Повторная попытка...");
                    Thread.yield();
                    // The sixth consecutive failure ends streaming: errors values 1 to 5 continue
                    // and 6 breaks.
                    if (++errors > 5) {
						break;
					}

                    // A reconnect is attempted only when errors reaches exactly 3, and a false
                    // result or an exception ends the loop.
                    if (errors == 3) {
                        try {
                            app.setTaskMessage("Повторное соединение...");

                            if (!httpLoader.reconnect()) {
                                app.setTaskMessage("Не могу соединиться.");
                                break;
                            }
                        } catch (InterruptedException | IOException e) {
							break;
						}
                    }

                } else {

                    try {

                        // Wraps only the first count bytes, and ByteArrayInputStream reads the
                        // array in place, so the buffer stays tied to this player.
                        input = new ByteArrayInputStream(buffer, 0, count);
                        currentPlayer = MediaPlayerFactory.create(input,
								contentType, listener);
                      
                        sink.enqueue(currentPlayer);
                        // кусок в очереди: его проигрыватель и буфер больше не наши
                        errors = 0;
                        currentPlayer = null;
                        buffer = new byte[BUFFER_SIZE];
                        
                    } catch (Exception e) {
                    	
                        // The failed chunk is dropped: its stream and any created player are
                        // closed, and the same buffer is reused for the next read.
                        closeStream(input);

                        if (currentPlayer != null) {
                            currentPlayer.close();
                            currentPlayer = null;
                        }

                        if (++errors > 5) {
                            break;
                        }
                        
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interruption counts as a cancel, and any other exception is swallowed so control
            // falls through to the same cleanup.
            state.cancel();
        } catch (Exception e) {
        }

        closeStream(input);

        // The loader and buffer references are dropped here, while queued players still hold their
        // own buffers.
        httpLoader.closeStreams();
        httpLoader = null;
        buffer = null;

        System.gc();

        // On both paths the controller stops and returns to the main menu, and an uncancelled
        // state is cancelled first.
        if (!state.isCancelled()) {
            state.cancel();
            app.stopAndShowMainMenu();
        } else {
			app.stopAndShowMainMenu();
		}

    }

    /**
     * Закрыть поток Input.
     * @param s - поток.
     */
    private void closeStream(InputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        // Also clears the headers kept by open.
        headers = null;
    }

    /**
     * Открыть и установить соединение. 
     * @param url - ссылка
     * @param q - очередь.
     * @param l - слушатель.
     * @throws Exception
     */
    public final void open(String url, PlayerQueue q, PlayerListener l)
			throws Exception {

        try {

            app.checkCancelled();

            // A fresh LoadState for each open, so a cancel from an earlier stream does not carry
            // over; checkCancelled is called between the connection steps.
            state = new LoadState(false);
            listener = l;
            sink = q;

            app.checkCancelled();
            httpLoader = new HttpLoader(app);

            app.setTaskMessage("Соединение...");
            app.checkCancelled();

            if (!httpLoader.connect(url)) {
                throw new IOException("Не могу соединиться.");
            }

            // Element 1 of the status line must equal "200", otherwise an IOException reports
            // elements 1 and 2.
            String status[] = httpLoader.readStatusLine();
            if (!"200".equals(status[1])) {
                throw new IOException("Результат HTTP-запроса: " + status[1] + " " + status[2]);
            }

            headers = httpLoader.readHeaders();
            if (headers.containsKey("content-type")) {
                contentType = (String) headers.get("content-type");
            } else {
                
                // Example without a content-type header: ".../a.wav" gives audio/x-wav, while
                // ".../a.MP3" gives audio/mpeg because endsWith is case-sensitive.
                if(url.endsWith(".mp3"))
                	contentType = "audio/mp3";
                else 
                	if(url.endsWith(".wav"))
                		contentType = "audio/x-wav";
                else
                	contentType = "audio/mpeg";
            }
            
            
            buffer = new byte[BUFFER_SIZE];
            
        } catch (Exception e) {
            // On any failure the loader's streams are closed and the loader is dropped before the
            // original exception is rethrown, while state, listener and sink stay set.
            if (httpLoader != null) {
                httpLoader.closeStreams();
            }
            httpLoader = null;
            throw e;
        }
    }

}
