/*
 * Shows the station list, the volume and a status line as one screen, painted through a stack of
 * layers into an off-screen image. refresh copies the selection, the playing index and the volume
 * from the RadioController, then swaps the soft commands to match. Key presses only record the
 * game action for highlighting, while key releases and commands call into the controller. The
 * first paint sizes the buffer from the clip and builds the layers once, and later paints reuse
 * that layout. As a PlayerListener it shows each player event name as the status text.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackCanvas extends Canvas implements CommandListener, PlayerListener {

    private RadioController owner;
    /**
     * Station names, read by position by the list layers; setItems may replace this array.
     */
    private String[] items;
    /**
     * Position of the selected station, or -1 when none is selected, which removes the station
     * commands.
     */
    private int index;
    /**
     * Position of the station being played, or -1 when none is; compared with index to choose
     * between play and stop.
     */
    private int activeIndex;
    /**
     * Drawn as ten bars with volume / 10 of them filled, so 45 fills four.
     */
    private int volume;
    private String statusText;
    /**
     * Game action of the key currently held, or 0 when none; the volume layer shows the matching
     * arrow as pressed.
     */
    private int lastAction;
    private Command exitCommand, playCommand, stopCommand, editCommand, deleteCommand, addItemCommand, helpCommand;
    /**
     * Layers fetch these by position: 0 and 1 are the normal and pressed arrow, 2 the logo, 3 to 6
     * and 8 the list tiles (5 is also the status frame), and 9 the background frame. Reordering
     * the array changes what is drawn.
     */
    private final static String[] imagePaths = {
        "/i/up.png",
        "/i/up_pressed.png",
        "/i/mflogo-small.png",
        "/i/dot.png",
        "/i/bg-tl.png",
        "/i/b-tr.png",
        "/i/g-tr.png",
        "/i/bg-tr.png",
        "/i/b-tr-2.png",
        "/i/black-tl.png"
    };
    /**
     * Same order as imagePaths; an entry stays null if its resource could not be loaded.
     */
    private Image[] images;
    private Font bigPlainFont, bigBoldFont, bigUnderlinedFont;
    private Font smallBoldFont, smallFont, smallUnderlinedFont;
    private boolean colorDisplay;
    /**
     * Off-screen image, null until the first paint; its size is fixed from that paint's clip.
     */
    private Image buffer;
    /**
     * Built together with buffer, in paint order: background, list, volume, status, logo.
     */
    private Layer[] layers;

    public PlaybackCanvas(RadioController owner) {
        items = new String[0];
        index = 0;
        activeIndex = -1;
        volume = 0;
        statusText = "";
        lastAction = 0;
        images = new Image[imagePaths.length];
        bigPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        bigBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        bigUnderlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallUnderlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        buffer = null;

        this.owner = owner;
        loadImages();
        initCommands();
        // Hands this canvas to the controller as both player listener and menu listener.
        this.owner.setPlayerListener(this);
        this.owner.setMenuListener(this);
        colorDisplay = this.owner.isColorDisplay();
    }

    private void initCommands() {
        playCommand = new Command("Пуск", Command.SCREEN, 1);
        editCommand = new Command("Изменить", Command.SCREEN, 2);
        addItemCommand = new Command("Добавить", Command.SCREEN, 3);
        deleteCommand = new Command("Удалить", Command.SCREEN, 4);
        helpCommand = new Command("Помощь", Command.SCREEN, 5);
        stopCommand = new Command("Стоп", Command.STOP, 1);
        exitCommand = new Command("Выход", Command.EXIT, 1);

        // index is still 0 when the constructor calls this, so play, edit and delete are added
        // here; updateCommands removes them once refresh finds no selection.
        if (index != -1) {
            this.addCommand(playCommand);
            this.addCommand(editCommand);
            this.addCommand(deleteCommand);
        }
        this.addCommand(addItemCommand);
        this.addCommand(helpCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);
    }

    private void loadImages() {
        // Each image is loaded separately, so one failure does not stop the rest from loading.
        for (int i = 0; i < imagePaths.length; i++) {
            try {
                images[i] = Image.createImage(imagePaths[i]);
            } catch (IOException e) {
                // a missing image is left null
            }
        }
    }

    /**
     * State must be read before the commands are updated, because the command set depends on index
     * and activeIndex.
     */
    public final void refresh() {
        updateState();
        updateCommands();
        this.repaint();
    }

    private void setStatus(String statusText) {
        this.statusText = statusText;
        this.repaint();
    }

    private void updateState() {
        index = owner.getCurrentIndex();
        // playingIndex is read directly as a field of the controller.
        activeIndex = owner.playingIndex;
        volume = owner.getVolume();
    }

    private void updateCommands() {
        // With no selection, every station command is removed; add, help and exit stay.
        if (index == -1) {
            this.removeCommand(editCommand);
            this.removeCommand(playCommand);
            this.removeCommand(stopCommand);
            this.removeCommand(deleteCommand);
            return;
        }
        // Adding a command already on the screen has no effect, so repeated refreshes do not
        // duplicate edit and delete.
        this.addCommand(editCommand);
        this.addCommand(deleteCommand);
        // The selected station is the one playing, so stop replaces play.
        if (index == activeIndex) {
            showStopCommand();
            return;
        }
        showPlayCommand();
    }

    public final void keyPressed(int keyCode) {
        // Only records the action and repaints here, so the arrow shows as pressed; the action
        // itself runs on release.
        lastAction = this.getGameAction(keyCode);
        this.repaint();
    }

    public final void keyReleased(int keyCode) {
        // Clears the pressed state, then maps the released key to an action.
        lastAction = 0;
        handleGameAction(this.getGameAction(keyCode));
    }

    /**
     * Commands are matched by identity against those created in initCommands.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            owner.exit();
            return;
        }
        if (command == playCommand) {
            owner.connect();
            return;
        }
        if (command == stopCommand) {
            owner.stopAndShow(null);
            return;
        }
        if (command == editCommand) {
            owner.editCurrentStation();
            return;
        }
        if (command == deleteCommand) {
            owner.deleteCurrentStation();
            return;
        }
        if (command == addItemCommand) {
            owner.editNewStation();
            return;
        }
        if (command == helpCommand) {
            owner.showHelp(1);
        }
    }

    /**
     * Up and down move the selection and left and right change the volume. Fire toggles playback,
     * or opens the editor for a new station when nothing is selected.
     */
    private void handleGameAction(int action) {
        switch (action) {
            case Canvas.UP:
                owner.selectPreviousStation();
                return;
            case Canvas.LEFT:
                owner.decreaseVolume();
                return;
            case Canvas.RIGHT:
                owner.increaseVolume();
                return;
            case Canvas.DOWN:
                owner.selectNextStation();
                return;
            case Canvas.FIRE:
                if (index > -1) {
                    togglePlayback();
                    return;
                }
                owner.editNewStation();
                break;
            default:
                break;
        }
    }

    /**
     * If the selected station is the one playing, playback stops. If another station is playing,
     * or none is, connect is called for the selection.
     */
    private void togglePlayback() {
        if (activeIndex != -1) {
            if (activeIndex == index) {
                owner.stopAndShow(null);
                return;
            }
            owner.connect();
            return;
        }
        if (index > -1) {
            owner.connect();
        }
    }

    private void showStopCommand() {
        this.removeCommand(playCommand);
        this.addCommand(stopCommand);
    }

    private void showPlayCommand() {
        this.removeCommand(stopCommand);
        this.addCommand(playCommand);
    }

    /**
     * The background is drawn over the whole buffer, then the list, volume and status layers are
     * stacked downward by their getHeight. The logo is drawn last over the whole buffer so it
     * lands in the bottom-right corner, and the buffer is then copied to the screen.
     */
    public final void paint(Graphics g) {
        if (buffer == null) {
            buildLayers(g);
        }
        int pw = buffer.getWidth();
        int ph = buffer.getHeight();
        Graphics g2 = buffer.getGraphics();
        layers[0].draw(g2, 0, 0, pw, ph);
        int ly = 0, lh = 0;
        // the middle layers are stacked from top to bottom
        for (int i = 1; i < layers.length - 1; i++) {
            lh = layers[i].getHeight();
            layers[i].draw(g2, 0, ly, pw, lh);
            ly += lh;
        }
        layers[layers.length - 1].draw(g2, 0, 0, pw, ph);
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The volume and status heights are taken from the buffer height; what remains, y, becomes the
     * list layer's height, and y - 10 is the space for rows. Example: a 200-high buffer, a 16-high
     * arrow (volume layer 40), a small font 12 high and a large one 16 high (status 26) give y =
     * 134, lh = 124, rh = 14 and n = 8. Eight rows need 18 + 14 * 7 + 2 = 118, which fits.
     */
    private void buildLayers(Graphics g) {
        buffer = Image.createImage(g.getClipWidth(), g.getClipHeight());
        int ph = buffer.getHeight();
        Layer volumeLayer = createVolumeLayer();
        Layer statusLayer = createStatusLayer();
        Layer listLayer = null;
        int lh = 0, y = 0;
        lh = ph - volumeLayer.getHeight() - statusLayer.getHeight();
        y = lh;
        lh = y - 10;
        int rh = 2 + smallFont.getHeight();
        int lny = 2 + bigPlainFont.getHeight();
        int n = 0;
        // pick a list layout that fits into the space left over
        if ((n = lh / rh) < 3) {
            // Below three small rows of space, a two-row list is used if one large and one small
            // row fit. Otherwise a single name is shown, in the large fonts if a large row plus 4
            // fits and in the small fonts if not.
            if (lh < bigPlainFont.getHeight() + smallFont.getHeight() + 6) {
                if (lh < bigPlainFont.getHeight() + 4) {
                    listLayer = new SingleItemLayer(this, smallFont, smallBoldFont, y);
                } else {
                    listLayer = new SingleItemLayer(this, bigPlainFont, bigBoldFont, y);
                }
            } else {
                listLayer = new ItemListLayer(this, 2, y);
            }
        } else if (lh < lny + rh * (n - 1) + 2) {
            listLayer = new ItemListLayer(this, n - 1, y);
        } else {
            listLayer = new ItemListLayer(this, n, y);
        }
        layers = new Layer[5];
        layers[0] = createBackgroundLayer();
        layers[1] = listLayer;
        layers[2] = volumeLayer;
        layers[3] = statusLayer;
        layers[4] = createLogoLayer();
    }

    private Layer createBackgroundLayer() {
        // Fills the area black, then draws a white panel 2 pixels in, sized w - margin by h -
        // margin. The frame image goes at its four corners, turned a quarter turn at each.
        Layer backgroundLayer = new Layer() {

            private int margin;

            // paint draws this layer over the full buffer and never reads this height.
            public int getHeight() {
                return 1 + 4;
            }

            public void draw(Graphics g, int x, int y, int w, int h) {
                Image frameImage = images[9];
                int x1 = x + 2, x2 = x + w - 2 - frameImage.getWidth(), y1 = y + 2, y2 = y + h - 2 - frameImage.getHeight();
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(0xffffff);
                g.fillRect(x1, y1, w - margin, h - margin);

                drawTile(g, frameImage, Sprite.TRANS_NONE, x1, y1);
                drawTile(g, frameImage, Sprite.TRANS_ROT90, x2, y1);
                drawTile(g, frameImage, Sprite.TRANS_ROT180, x2, y2);
                drawTile(g, frameImage, Sprite.TRANS_ROT270, x1, y2);
            }

            private void drawTile(Graphics g, Image tile, int transform, int x, int y) {
                g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
            }

            {
                margin = 4;
            }
        };
        return backgroundLayer;
    }

    private Layer createStatusLayer() {
        Layer statusLayer = new Layer() {

            public int height;
            private int margin;

            {
                margin = 10;
                height = margin + 4 + smallFont.getHeight();
            }

            public int getHeight() {
                return height;
            }

            // The fill uses the layer's own height field, while the bottom corners follow the
            // height argument; paint passes getHeight(), so the two agree.
            public void draw(Graphics g, int x, int y, int width, int height) {
                Image frameImage = images[5];

                int x1 = x + 5 - 1, x2 = x + width - 5 - frameImage.getWidth() + 1, y1 = y + 5 - 1, y2 = y + height - 5 - frameImage.getHeight() + 1;
                int sx = x + 5 + 2, sy = y + 5 + 2;
                g.setColor(0x0468b6);
                g.fillRect(x1 + 1, y1 + 1, width - margin, this.height - margin);
                drawTile(g, frameImage, Sprite.TRANS_ROT270, x1, y1);
                drawTile(g, frameImage, Sprite.TRANS_NONE, x2, y1);
                drawTile(g, frameImage, Sprite.TRANS_ROT90, x2, y2);
                drawTile(g, frameImage, Sprite.TRANS_ROT180, x1, y2);
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(statusText, sx, sy, Graphics.LEFT | Graphics.TOP);
            }

            private void drawTile(Graphics g, Image tile, int transform, int x, int y) {
                g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
            }
        };
        return statusLayer;
    }

    private Layer createVolumeLayer() {
        Layer volumeLayer = new Layer() {

            private int barCount, w;
            public int height;
            private int margin, iw;

            {
                barCount = 10;
                iw = 0;
                w = 0;
                margin = 10;
                // Two and a half arrow heights: the up arrow, a bar row half an arrow high, and
                // the down arrow.
                height = images[0].getHeight() * 2 + images[0].getHeight() / 2;
            }

            public int getHeight() {
                return height;
            }

            public void draw(Graphics g, int x, int y, int width, int height) {
                int pw = width - margin;
                int ty = y + 2;
                int tw = images[0].getWidth();
                int th = images[0].getHeight();
                x += 5;
                // the bar area must split evenly into the bars
                if (iw == 0) {
                    // Computed on the first draw only: the width between the side arrows, rounded
                    // down to a multiple of barCount. For example, a pw of 230 with 16-wide arrows
                    // gives 194, cut to 190, so each bar is 19 wide.
                    iw = pw - (tw + 2) * 2;
                    while (((iw / barCount) * barCount) != iw) {
                        iw--;
                    }
                    w = iw / barCount;
                }
                int sw = iw;
                // The bar row is centred across the area. The up arrow sits directly above it, the
                // down arrow directly below it, and the side arrows are a quarter arrow above it
                // so they centre on it vertically.
                int sx = x + (pw - sw) / 2;
                int sy = ty + th;
                // Each arrow uses the pressed image while its key is held and the normal one
                // otherwise, rotated to point its way.
                drawTile(g, images[lastAction == Canvas.LEFT ? 1 : 0], x, sy - th / 4, Sprite.TRANS_ROT270);
                drawTile(g, images[lastAction == Canvas.RIGHT ? 1 : 0], x + pw - tw, sy - th / 4, Sprite.TRANS_ROT90);
                drawTile(g, images[lastAction == Canvas.UP ? 1 : 0], x + (pw - tw) / 2, ty, Sprite.TRANS_NONE);
                drawTile(g, images[lastAction == Canvas.DOWN ? 1 : 0], x + (pw - tw) / 2, ty + th + th / 2, Sprite.TRANS_ROT180);

                for (int i = 0; i < barCount; i++) {
                    // Filled bars are blue and the rest grey, each with a white outline.
                    g.setColor(i < volume / 10 ? 0x0468b6 : 0xcccccc);
                    g.fillRect(sx + i * w, sy, w, th / 2);
                    g.setColor(0xffffff);
                    g.drawRect(sx + i * w, sy, w, th / 2);
                }
            }

            private void drawTile(Graphics g, Image tile, int x, int y, int transform) {
                g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
            }
        };
        return volumeLayer;
    }

    private Layer createLogoLayer() {
        Layer logoLayer = new Layer() {

            public int getHeight() {
                return images[2].getHeight();
            }

            public void draw(Graphics g, int x, int y, int width, int height) {
                Image logoImage = images[2];
                // The logo sits 3 pixels in from the right and bottom edges of the area; paint
                // does not stack this layer by its height.
                g.drawImage(logoImage, x + width - 5 - logoImage.getWidth() + 2, y + height - 5 - logoImage.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
            }
        };
        return logoLayer;
    }

    /**
     * A new array is made only when the count changes; otherwise names are overwritten in place.
     * The enumeration must yield at most n names, and if it yields fewer the trailing slots are
     * not cleared. Synchronized on this canvas, as playerUpdate is.
     */
    public final synchronized void setItems(Enumeration items, int n) {
        if (this.items.length != n) {
            this.items = null;
            this.items = new String[n];
        }
        int i = 0;
        while (items.hasMoreElements()) {
            this.items[i] = (String) items.nextElement();
            i++;
        }
    }

    /**
     * Shows the event name as the status and repaints.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        setStatus(event);
    }

    public int getIndex() {
        return index;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    /**
     * Returns the live array, which setItems may replace.
     */
    public String[] getItems() {
        return items;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    public Font getBigPlainFont() {
        return bigPlainFont;
    }

    public Image[] getImages() {
        return images;
    }

    public boolean isColorDisplay() {
        return colorDisplay;
    }

    public Font getBigBoldFont() {
        return bigBoldFont;
    }

    public Font getBigUnderlinedFont() {
        return bigUnderlinedFont;
    }

    public Font getSmallUnderlinedFont() {
        return smallUnderlinedFont;
    }
}
