/*
 * Draws only the selected station's name, centred in one rounded blue row at the top of its area;
 * the canvas uses it when too little room is left for a list. The selected font is used when that
 * station is also the one playing, otherwise the normal font, and the text is white either way.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SingleItemLayer implements Layer {

    private Font normalFont, selectedFont;
    private int height;
    private int rowHeight;
    private int padding;

    public SingleItemLayer(final PlaybackCanvas owner, Font normalFont, Font selectedFont, int height) {
        this.owner = owner;
        this.padding = 10;
        this.normalFont = normalFont;
        this.selectedFont = selectedFont;
        this.height = height;
        // The row is padding + 4 + font height tall, so the drawn fill is 4 pixels taller than the
        // font.
        this.rowHeight = padding + 4 + normalFont.getHeight();
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g, int x, int y, int width, int height) {
        int px = x + 5, py = y + 5;
        int tx = px + 2, ty = py + 2, tw = width - 14;
        g.setColor(0x0468b6);
        g.fillRoundRect(px, py, width - padding, rowHeight - padding, 10, 10);
        Font font;
        int fc;
        if (owner.getIndex() == owner.getActiveIndex()) {
            font = selectedFont;
            fc = 0xffffff;
        } else {
            font = normalFont;
            fc = 0xffffff;
        }
        String msg = owner.getItems()[owner.getIndex()];
        int msgw = font.stringWidth(msg);
        int x2 = tx + (tw - msgw) / 2, y2 = ty;
        g.setColor(fc);
        g.setFont(font);
        g.drawString(msg, x2, y2, Graphics.LEFT | Graphics.TOP);
    }

    private final PlaybackCanvas owner;
}
