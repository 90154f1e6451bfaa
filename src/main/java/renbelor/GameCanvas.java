/*
 * Draws the game into an off-screen image buffer, shows that buffer in paint, and passes key
 * events to whichever GameScreen is current. update lets the current screen draw into graphics,
 * marks the frame dirty and asks for a repaint. paint then copies the buffer and clears dirty, so
 * update skips its work until the last frame has reached the display. The buffer and graphics
 * exist only after showNotify, which also enters the current screen. startTimer schedules a
 * GameTickTask for this canvas. Helpers give random integers, clipped sprite drawing and point and
 * rectangle tests over Bounds.
 */
package renbelor;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas
        extends FullCanvas {
    final int state = 0;
    public GameAppBase app;
    private Image buffer = null;
    public Graphics graphics = null;
    public GameScreen screen = null;
    /**
     * True while a drawn frame waits to be copied to the display; update sets it and paint and
     * showNotify clear it.
     */
    boolean dirty;
    Timer timer;
    GameTickTask tickTask;
    public short width;
    public short height;
    RenbeLorCanvas game;

    public int randomInt(int min, int max) {
        int r = random.nextInt();
        if (r < 0)
            r = -r;
        // Takes the magnitude of a random int and maps it into min..max inclusive; for min 2 and
        // max 5 the range size is 4, so r = 13 gives 13 % 4 + 2 = 3.
        return (r % (max + 1 - min)) + min;
    }

    Random random;
    MenuScreen menuScreen;
    RenbeLorCanvas carGame;
    NameInputScreen nameInput;

    public GameCanvas(GameAppBase appBase) {
        random = new Random();
        game = null;

        app = appBase;
        graphics = null;
        tickTask = new GameTickTask(this);
        dirty = true;

        width = (short) getWidth();
        height = (short) getHeight();

        menuScreen = new MenuScreen();
        screen = menuScreen;

        carGame = new RenbeLorCanvas();
        carGame.loadSprites();


        nameInput = new NameInputScreen();
        nameInput.enter(this);

    }

    protected void showNotify() {
        // The buffer is rebuilt at the canvas's current size each time the canvas is shown, and
        // dirty is cleared so the next update may draw.
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        dirty = false;
        screen.enter(this);
    }

    protected void hideNotify() {
    }

    protected void paint(Graphics g) {
        // Skips drawing unless update has marked a new frame.
        if (!dirty)
            return;
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        dirty = false;
    }

    /**
     * Each call stops the running Timer, if any, and makes a new one, so only one timer ticks.
     */
    public void startTimer(int period) {
        stopTimer();
        timer = new Timer();
        timer.schedule(new GameTickTask(this), 0, period);
    }

    public void stopTimer() {
        if (timer == null)
            return;
        timer.cancel();
    }

    public void update() {
        if (graphics == null)
            return;
        if (dirty) // screen not blitted
            return;
        if (screen == null)
            return;

        screen.update();
        dirty = true;
        repaint();
    }

    public void drawSprite(int x, int y, int width, int height, int sx, int sy, ImageSprite sprite) {
        if (sprite.image == null)
            return;
        if (graphics == null)
            return;

        // The clip limits drawing to the target rectangle, and the image is shifted by (sx, sy) so
        // the sprite-sheet region starting at sx,sy lands at x,y; the clip is then widened back to
        // the whole buffer.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(sprite.image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    protected void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        screen.keyReleased(keyCode);
    }

    public boolean pointInside(Position p, Bounds b) {
        // Edges count as inside on both axes.
        if (p.posX <= b.bottomRight.posX && p.posX >= b.topLeft.posX)
            if (p.posY >= b.topLeft.posY && p.posY <= b.bottomRight.posY) {
                return true;
            }
        return false;
    }

    /**
     * True when a and b share any point, edges included, so also when one holds the other or they
     * cross.
     */
    public boolean rectsOverlap(Bounds a, Bounds b) {
        if (a.topLeft.posX <= b.bottomRight.posX && b.topLeft.posX <= a.bottomRight.posX) {
            if (a.topLeft.posY <= b.bottomRight.posY && b.topLeft.posY <= a.bottomRight.posY)
                return true;
        }
        return false;
    }

}
