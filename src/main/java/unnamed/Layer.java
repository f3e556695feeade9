/*
 * Screen bands that report their height and draw into a rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Layer {

    public int getHeight();

    public void draw(Graphics g, int x, int y, int width, int height);
}
