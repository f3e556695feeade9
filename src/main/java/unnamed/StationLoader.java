package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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
     * @param h - контроллер приложения
     */
    public StationLoader(RadioController h) {
        app = h;
    }
    
    /**
     * Является ли файл плэй листом 
     * @param u - адрес файла, для проверки.
     */
    public final boolean canHandle(String u) {
        return u.toLowerCase().endsWith(".m3u");
    }

    /**
     * Загрузить плэй лист станции в отдельном потоке.
     * @param t - название станции
     * @param u - ссылка
     */
    public final void load(String t, String u) {
        title = t;
        url = u;
        (new Thread(this)).start();
    }

    /**
     * Код потока
     */
    public final void run() {
        if (url == null || "".equals(url)) {
			return;
		}

        try {

            String p = fetchText(url);

            if (isValidUrl(p)) {
                app.addStation(new Station(p, title));

                app.showInfo(title + " - станция сохранена в списке воспроизведения.", null);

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
     * @param s
     */
    private static boolean isValidUrl(String s) {
        if (s == null || "".equals(s) || !s.toLowerCase().startsWith("http://")) {
            return false;
        } else if (-1 != s.indexOf("\n")
				|| 255 <= s.length()) {
			return false;
		}

        return true;
    }

    /**
     * Получить содержимое текста.
     * @param s ссылка для загрузки.
     * @return извлечнное содержимое
     * @throws IOException
     */
    static String fetchText(String s) throws IOException {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        try {
            httpConnection = (HttpConnection) Connector.open(s);
            httpConnection.setRequestMethod(HttpConnection.GET);
            
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.1");
            inputStream = httpConnection.openDataInputStream();

            int j;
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

        return new String(text.toByteArray(), "UTF-8").trim();
    }

}
