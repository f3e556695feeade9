package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Turns an .m3u link into a stream link on a background thread and adds it as a station.
 */
public final class StationLoader implements PlaylistSource, Runnable {
	
	/**
	 * Контроллер приложения
	 */
    private RadioController app;
    
    /**
     * Ссылка для загрузки
     */
    private String url = "";
    
    /**
     * Название станции.
     */
    private String title = "";

    /**
     * Конструктор
     * @param app - контроллер приложения
     */
    public StationLoader(RadioController app) {
        this.app = app;
    }
    
    /**
     * Является ли файл плэй листом 
     * @param url - адрес файла, для проверки.
     */
    public final boolean canHandle(String url) {
        // The extension check ignores case, but a link with a query string after .m3u is rejected.
        return url.toLowerCase().endsWith(".m3u");
    }

    /**
     * Загрузить плэй лист станции в отдельном потоке.
     * @param title - название станции
     * @param url - ссылка
     */
    public final void load(String title, String url) {
        // The thread reads these fields, not the arguments.
        this.title = title;
        this.url = url;
        (new Thread(this)).start();
    }

    /**
     * Код потока
     */
    public final void run() {
        // A null or empty link does nothing and shows no message.
        if (url == null || "".equals(url)) {
			return;
		}

        try {

            // The whole response body is taken as one link. A file with several lines or a header
            // line fails validation, because newlines are rejected.
            String streamUrl = fetchText(url);

            if (isValidUrl(streamUrl)) {
                app.addStation(new Station(streamUrl, title));

                app.showInfo(title + " - станция сохранена в списке воспроизведения.", null);

                // The fields are cleared only on success, so a failed load keeps them.
                title = "";
                url = "";
            } else {
                app.showError("Невалидная ссылка.", null);
			}

        } catch (IOException e) {
            app.showError("Ошибка получения файла: " + e.toString(), null);
        }
    }

    /**
     * Проверка на валидность ссылки.
     * @param url
     */
    private static boolean isValidUrl(String url) {
        if (url == null || "".equals(url) || !url.toLowerCase().startsWith("http://")) {
            return false;
        } else if (-1 != url.indexOf("\n")
				|| 255 <= url.length()) {
			return false;
		}

        return true;
    }

    /**
     * Получить содержимое текста.
     * @param url ссылка для загрузки.
     * @return извлечнное содержимое
     * @throws IOException
     */
    static String fetchText(String url) throws IOException {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        try {
            httpConnection = (HttpConnection) Connector.open(url);
            httpConnection.setRequestMethod(HttpConnection.GET);
            
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
            inputStream = httpConnection.openDataInputStream();

            int j;
            // The whole body is read byte by byte with no size limit.
            while ((j = inputStream.read()) != -1) {
				text.write(j);
			}
        } finally {
            if (inputStream != null) {
                inputStream.close();
			}
            if (httpConnection != null) {
				httpConnection.close();
			}
        }

        // The body is decoded as UTF-8 and trimmed. A one-line file ending in a newline still
        // passes validation, because trim removes that newline.
        return new String(text.toByteArray(), "UTF-8").trim();
    }

}
