package renbelor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's Headless host starts it, with keys sent to the shown canvas as the
 * phone sends them and frames stepped by the test instead of the canvas timer.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GameAppBase midlet;
    final GameCanvas canvas;
    private final Graphics screen;

    private Phone(GameAppBase midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    /** Starts the MIDlet with a record store in memory. */
    static Phone start() throws Exception {
        return start("memory");
    }

    static Phone start(String recordStore) throws Exception {
        Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system", "renbelor.GameAppBase"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 250; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (shown instanceof GameCanvas && ((GameCanvas) shown).graphics != null) {
                Phone phone = new Phone((GameAppBase) midlet, (GameCanvas) shown);
                phone.halt();
                return phone;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet showed no GameCanvas");
    }

    /** Stops the canvas timer once no tick is running, so only the test steps the frames. */
    void halt() throws InterruptedException {
        final Timer timer = canvas.timer;
        if (timer == null)
            return;
        final CountDownLatch stopped = new CountDownLatch(1);
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    stopped.countDown();
                }
            }, 0);
        } catch (IllegalStateException alreadyStopped) {
            return;
        }
        stopped.await();
    }

    void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        halt();
    }

    void hold(int key) throws InterruptedException {
        canvas.keyPressed(key);
        halt();
    }

    void release(int key) throws InterruptedException {
        canvas.keyReleased(key);
        halt();
    }

    /** Steps n frames: the last frame is painted, then the canvas draws the next. */
    void frames(int n) throws InterruptedException {
        halt();
        for (int i = 0; i < n; i++) {
            canvas.paint(screen);
            canvas.update();
        }
    }

    RenbeLorCanvas game() {
        return canvas.carGame;
    }

    /** From the menu: starts a game, confirms the first car and steps through the countdown. */
    RenbeLorCanvas race() throws InterruptedException {
        press(LEFT_SOFT);
        frames(1);
        press(LEFT_SOFT);
        RenbeLorCanvas game = game();
        for (int i = 0; i < 500 && game.phase != 1; i++)
            frames(1);
        return game;
    }
}
