package unnamed;

/**
 * Разбор ссылок HTTP.
 */
public final class HttpUtil {

    /**
     * Разбивает ссылку на части: схема, хост, порт, путь, запрос.
     * @param url - ссылка
     * @return части ссылки; порт по умолчанию "80", путь "/"
     */
    public static String[] splitUrl(String url) {
        // Defaults: no scheme, no host, port "80", path "/", no query.
        String[] parts = {"", "", "80", "/", ""};
        int i = url.indexOf("://");
        if (i != -1) {
            parts[0] = url.substring(0, i);
            url = url.substring(i + 3);
        }
        // The query is cut off first, so a '/' or ':' inside it does not split the path or port.
        // Then the path is cut, so a ':' in the path is not read as a port.
        if ((i = url.indexOf('?')) != -1) {
            parts[4] = url.substring(i);
            url = url.substring(0, i);
        }
        if ((i = url.indexOf('/')) != -1) {
            parts[3] = url.substring(i);
            url = url.substring(0, i);
        }
        if ((i = url.indexOf(':')) != -1) {
            parts[2] = url.substring(i + 1);
            url = url.substring(0, i);
        }
        parts[1] = url;
        return parts;
    }

    /**
     * Склеивает части ссылки обратно; пустые схема и порт пропускаются вместе с "://" и ":".
     * @param parts - части ссылки
     */
    public static String joinUrl(String[] parts) {
        StringBuffer url = new StringBuffer();
        // An empty host is appended as is. With scheme, host and port all empty, the result is
        // just path plus query, e.g. "/".
        if (parts[0].length() > 0) {
            url.append(parts[0]).append("://");
        }
        url.append(parts[1]);
        if (parts[2].length() > 0) {
            url.append(':').append(parts[2]);
        }
        return url.append(parts[3]).append(parts[4]).toString();
    }
}
