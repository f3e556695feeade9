/*
 * Splash screen. On its first paint it builds a white off-screen image the size of the clip area,
 * with the logo centred on it. Every paint then copies that image and draws a one-line black
 * status text at the bottom left, cut to fit the width. The DisplayView methods report an
 * inactive, uncancelled view, and setActive does nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas для лого
 */
public final class SplashCanvas extends Canvas implements DisplayView {

	/**
	 * Шриф лого
	 */
    private Font font;
    
    /**
     * Предпросмотр лого
     */
    private Image backBuffer;
    
    /**
     * Text anchor and maximum width, set once by layoutText from the off-screen image size.
     */
    private int textX;
    
    private int textY;
    
    private int maxWidth;
    
    private int scrollOffset;
    
    private String text;

     /**
     * Конструктор класса
     */
    public SplashCanvas() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isCancelled() {
        return false;
    }

    public final void setActive(boolean active) {
    }

    /**
     * Steps scrollOffset through 0 to 10, wrapping after 10, and repaints.
     */
    public final void advance() {
        scrollOffset++;
        if (scrollOffset > 10) {
            scrollOffset = 0;
        }

        repaint();
    }

    public final void setText(String text) {
        this.text = text;
        repaint();
    }

    public final void showText(String text) {
        scrollOffset = 0;
        setText(text);
    }

    /**
     * Прорисовка экрана.
     */
    public final void paint(Graphics gfx) {
        // The background and text layout are built only on the first paint, because the size comes
        // from that paint's clip, so they are never recomputed afterwards.
        if (backBuffer == null) {
            createBackground(gfx);
            layoutText(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        }

        gfx.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        drawText(gfx);
    }

    /**
     * Расчёт положения и ширины текста.
     */
    private void layoutText(int x, int y, int w, int h) {
        // Example for a 176x208 image: textX = 7, textY = 203 (bottom anchor) and maxWidth = 162.
        textX = x + 5 + 2;
        textY = (y + h) - 5;
        maxWidth = w - 14;
    }

    /**
     * Созданеи заднего фона.
     * @param g - графика
     */
    private void createBackground(Graphics g) {
        // If the logo resource cannot be loaded, the IOException is ignored and the background
        // stays plain white.
        backBuffer = Image.createImage(g.getClipWidth(), g.getClipHeight());

        int width = backBuffer.getWidth();
        int height = backBuffer.getHeight();
        
        Graphics b = backBuffer.getGraphics();
        b.setColor(0xffffff);
        b.fillRect(0, 0, width, height);
        
        try {
			b.drawImage(Image.createImage("/i/mflogo.png"),
					width / 2, height / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} catch (IOException e) {
		} 
    }

    /**
     * Нарисовать текст внизу слева, обрезав его по ширине.
     * @param g
     */
    private void drawText(Graphics g) {
        // Requires text to be set through setText or showText before painting, and drops
        // characters from the end until the remaining prefix fits within maxWidth.
        char text[] = this.text.toCharArray();

        int length = this.text.length();
        for (; font.charsWidth(text, 0, length) > maxWidth; length--) {
		}

        g.setColor(0);
        g.setFont(font);
        g.drawSubstring(this.text, 0, length, textX, textY,
				Graphics.LEFT | Graphics.BOTTOM);
    }
}
