/*
 * Downloads an HTML page, lists the text of each anchor link, and on selection either hands the
 * link to the owner's handler or loads the linked page into this same list. load rebuilds the list
 * items and the parallel urls vector together, so a selected index names its link in urls. Pages
 * reached by selection load on a new thread through run, which reads nextTitle and nextUrl. On a
 * fetch error the owner shows it and the old list stays.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Экран репозитария: ссылки страницы со списком радиостанций.
 */
public final class RepositoryScreen extends List implements CommandListener, Runnable {

    private RadioController owner;
    /** Ссылки в порядке пунктов списка. */
    private Vector urls;
    private Command backCommand;
    /** Страница для загрузки в отдельном потоке. */
    private String nextTitle, nextUrl;

    public RepositoryScreen(String title, RadioController owner) {
        super(title, List.IMPLICIT);
        this.owner = owner;
        urls = new Vector();
        backCommand = new Command("Назад", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Загружает страницу и показывает её ссылки.
     * @param title - заголовок экрана или null
     * @param url - ссылка на страницу
     */
    public final void load(String title, String url) {
        String page;
        try {
            page = StationLoader.fetchText(url);
        } catch (IOException e) {
            owner.showError("Ошибка получения страницы: " + e.toString(), null);
            return;
        }
        deleteAll();
        urls.removeAllElements();
        String lower = page.toLowerCase();
        int a = 0;
        // Positions come from the lowercased copy, but text is cut from page, so offsets match and
        // link text keeps its case; an anchor with no closing </a> ends the scan.
        while ((a = lower.indexOf("<a ", a)) != -1) {
            int h = lower.indexOf("href=", a), gt = lower.indexOf('>', a), end = lower.indexOf("</a>", a);
            if (end == -1) {
                break;
            }
            a = end;
            // The href must sit inside the opening tag, before its first '>'; otherwise the link
            // is skipped, with a already moved past it.
            if (h == -1 || h > gt) {
                continue;
            }
            // значение в кавычках или до конца тега
            int s = h + 5, e = gt;
            char q = page.charAt(s);
            if (q == '"' || q == '\'') {
                e = page.indexOf(q, ++s);
            }
            // Link text is everything between the tag's '>' and </a>; if it is empty, the resolved
            // link is shown instead.
            String text = page.substring(gt + 1, end).trim();
            String href = resolve(url, page.substring(s, e).trim());
            append(text.length() > 0 ? text : href, null);
            urls.addElement(href);
        }
        if (title != null) {
            setTitle(title);
        }
        owner.showScreen(this);
    }

    /** Абсолютная ссылка для href страницы base. */
    private static String resolve(String base, String href) {
        if (href.indexOf("://") != -1) {
            return href;
        }
        String[] parts = HttpUtil.splitUrl(base);
        String root = parts[0] + "://" + parts[1] + ":" + parts[2];
        if (href.startsWith("/")) {
            return root + href;
        }
        return root + parts[3].substring(0, parts[3].lastIndexOf('/') + 1) + href;
    }

    public final void commandAction(Command command, Displayable displayable) {
        int i = getSelectedIndex();
        if (command == backCommand) {
            owner.backToMenu();
            return;
        }
        if (i == -1) {
            return;
        }
        String url = (String) urls.elementAt(i);
        if (owner.canHandle(url)) {
            owner.dispatchToHandler(url, getString(i));
        } else {
            // другая страница репозитария
            nextTitle = getString(i);
            nextUrl = url;
            new Thread(this).start();
        }
    }

    public final void run() {
        load(nextTitle, nextUrl);
    }
}
