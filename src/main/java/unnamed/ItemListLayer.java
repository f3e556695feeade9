/*
 * Draws a framed blue panel that shows a window of the owner's station names, with the selected
 * name on a highlighted bar beside a marker image. The constructor fixes the panel height from the
 * row count, budgeting one large-font row and the rest as small-font rows. Each draw call reads
 * the names, the selected index and the playing index from the owner, works out which rows to
 * show, and lays them out from top to bottom. Each row's font depends on whether it is selected,
 * playing or both, and names that are too long are cut short with an ellipsis.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemListLayer implements Layer {

    /**
     * Number of names shown at once; the canvas passes 2, n - 1 or n depending on its free space.
     */
    private int visibleRows;
    /**
     * Height the canvas reports when stacking layers; the drawn panel uses totalHeight instead.
     */
    private int height;
    private int totalHeight;
    private int padding;
    private int spacing;
    private final PlaybackCanvas owner;

    public ItemListLayer(final PlaybackCanvas owner, int visibleRows, int height) {
        this.owner = owner;
        this.padding = 10;
        this.spacing = 4;
        this.visibleRows = visibleRows;
        this.height = height;
        // One large row plus visibleRows - 1 small rows, each 2 pixels taller than its font. With
        // 3 rows, a small font 12 high and a large one 16 high this gives 10 + 8 + 14 * 2 + 18 + 2
        // = 66.
        this.totalHeight = (padding + spacing * 2 + (2 + owner.getSmallFont().getHeight()) * (this.visibleRows - 1)
                + (2 + owner.getBigPlainFont().getHeight()) + 2);
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g, int x, int y, int width, int height) {
        int px = x + 5, py = y + 5;
        int tx = px + 2, ty = py + 2;

        int tw = width - 14;
        Image marker = owner.getImages()[3];
        Image left = owner.getImages()[4];
        Image corner = owner.getImages()[5];
        Image corner2 = owner.getImages()[6];
        Image limiter = owner.getImages()[8];
        // x1/y1 and x2/y2 place the top-left and bottom-right corner tiles one pixel outside the
        // fill, which starts 5 pixels in.
        int x1 = x + 5 - 1, y1 = y + 5 - 1, x2 = x + width - 5 - corner.getWidth() + 1, y2 = y + totalHeight - 5 - corner.getWidth() + 1;

        // visible range keeps one row after the selection where possible
        int start = 0, end = -1;
        int last = owner.getItems().length - 1;
        if (owner.getItems().length > 0) {
            // With 10 names and 4 rows, selecting 5 gives end 6 and start 3. Selecting 0 gives end
            // 1 and start -2, which shifts to rows 0 to 3. Selecting the last name gives rows 6 to
            // 9. The index == 0 branch is reached only when the list holds one name.
            if (owner.getIndex() < last) {
                end = owner.getIndex() + 1;
                start = end - (visibleRows - 1);
            } else if (owner.getIndex() == 0) {
                end = visibleRows - 1;
                start = 0;
            } else if (owner.getIndex() == last) {
                end = owner.getIndex();
                start = end - (visibleRows - 1);
            }
            // A negative start slides the whole window down by that amount. end is then clamped to
            // the last name, which matters when there are fewer names than rows.
            if (start < 0) {
                end += 0 - start;
                start = 0;
            }
            if (end > last) {
                end = last;
            }
        }
        Font font = null;
        // rh is the vertical offset of the next row inside the panel, starting one spacing below
        // the top.
        int rh = spacing;

        g.setColor(0x0468b6);
        g.fillRect(px, py, width - padding, totalHeight - padding);
        drawTile(g, corner, Sprite.TRANS_ROT270, x1, y1);
        drawTile(g, corner, Sprite.TRANS_NONE, x2, y1);
        drawTile(g, corner, Sprite.TRANS_ROT90, x2, y2);
        drawTile(g, corner, Sprite.TRANS_ROT180, x1, y2);

        for (int i = start; i <= end; i++) {
            int fc;
            // Selected and playing uses big bold on colour screens and big underlined otherwise.
            // Selected only uses big plain, playing only uses small underlined, and all other rows
            // use small plain. Every row is drawn in white.
            if (i == owner.getIndex()) {
                if (i == owner.getActiveIndex()) {
                    font = owner.isColorDisplay() ? owner.getBigBoldFont() : owner.getBigUnderlinedFont();
                    fc = 0xffffff;
                } else {
                    font = owner.getBigPlainFont();
                    fc = 0xffffff;
                }
            } else {
                if (i == owner.getActiveIndex()) {
                    font = owner.getSmallUnderlinedFont();
                    fc = 0xffffff;
                } else {
                    font = owner.getSmallFont();
                    fc = 0xffffff;
                }
            }

            int idxw = font.stringWidth(owner.getItems()[i]);
            // Names are centred in the text area but never start left of the marker column, which
            // ends 8 pixels plus the marker width past tx.
            int x3 = tx + (tw - idxw) / 2, y3 = ty + rh;
            if (x3 < tx + 6 + marker.getWidth() + 2) {
                x3 = tx + 6 + marker.getWidth() + 2;
            }

            // The selected row gets a white strip with a green bar one pixel inside it, edge and
            // corner tiles at both ends, and the marker centred vertically at its left.
            if (i == owner.getIndex()) {
                g.setColor(0xffffff);
                g.fillRect(tx + 2, y3 - 1, tw, font.getHeight() + 2);
                int cx = x + width - 5 - limiter.getWidth();
                // Above the bar, a rotated corner tile is drawn when there is room below the panel
                // top, otherwise the limiter image. The next check does the same against the panel
                // bottom.
                if (y3 - 1 - corner.getHeight() > y + 5) {
                    drawTile(g, corner, Sprite.TRANS_ROT90, x2, y3 - corner.getWidth());
                } else {
                    drawTile(g, limiter, Sprite.TRANS_NONE, cx, y3 - limiter.getHeight() - 1);
                }
                if (y3 + font.getHeight() + corner.getHeight() < y + 5 + totalHeight - padding) {
                    drawTile(g, corner, Sprite.TRANS_NONE, x2, y3 + font.getHeight());
                } else {
                    drawTile(g, limiter, Sprite.TRANS_NONE, cx, y3 + font.getHeight() + 1);
                }
                int length = font.getHeight();
                g.setColor(0x468f61);
                g.fillRect(tx + 2 + 1, y3, tw - 1, length);
                cx = x + width - 5 - corner2.getHeight();
                drawTile(g, corner2, Sprite.TRANS_NONE, cx + 1, y3 - 1);
                drawTile(g, corner2, Sprite.TRANS_ROT90, cx + 1, y3 + length - corner2.getWidth() + 1);
                drawTile(g, left, Sprite.TRANS_NONE, tx + 2, y3 - 1);
                drawTile(g, left, Sprite.TRANS_ROT270, tx + 2, y3 + length - left.getWidth() + 1);
                g.drawImage(marker, tx + 6, y3 + length / 2 - marker.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setFont(font);
            g.setColor(fc);

            // maxRight is the width available from the text start to the right edge of the text
            // area.
            int maxRight = tx + tw - x3;
            int dl = 0;
            char[] dot3 = {'.', '.', '.'};
            char[] msg = owner.getItems()[i].toCharArray();
            int len = owner.getItems()[i].length();
            // shorten the name until it fits, then make room for the ellipsis
            while (font.charsWidth(msg, 0, len) > maxRight) {
                len--;
                dl = dot3.length;
            }
            // Example: for a 20-character name whose first 15 characters fit, len stops at 15,
            // three more are dropped, and 12 characters are drawn followed by "...". dl stays 0
            // when the whole name fits.
            if (dl > 0) {
                len -= dl;
                g.drawSubstring(owner.getItems()[i], 0, len, x3, y3, Graphics.LEFT | Graphics.TOP);
                g.drawString("...", x3 + font.charsWidth(msg, 0, len), y3, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(owner.getItems()[i], x3, y3, Graphics.LEFT | Graphics.TOP);
            }
            int th = 2 + font.getHeight();

            // Each row advances by its own font height plus 2, so the large selected row pushes
            // the rows below it further down.
            rh += th;
        }
    }

    /**
     * Draws the whole image with the given rotation, anchored at the top-left of the transformed
     * image.
     */
    private static void drawTile(Graphics g, Image tile, int transform, int x, int y) {
        g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
