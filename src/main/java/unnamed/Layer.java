package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Layer {

    public int getHeight2();

    public void draw(Graphics g, int x, int y, int width, int height);
}
