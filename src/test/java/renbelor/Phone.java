package renbelor;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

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
    /** The strings drawn in the last frame, as the user reads them. */
    final List<String> texts = new ArrayList<String>();
    private final Graphics screen;
    private int steering;

    private Phone(GameAppBase midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        canvas.graphics = new Recorder(canvas.graphics);
    }

    /** Starts the MIDlet with a record store in memory. */
    static Phone start() throws Exception {
        return start("memory");
    }

    static Phone start(String recordStore) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before instanceof GameAppBase) {
            // Ended here, a game still running saves its table to its own host's store, not the next.
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
            before = MIDletBridge.getCurrentMIDlet();
        }
        Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system", "renbelor.GameAppBase"});
        for (int i = 0; i < 250; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable shown = midlet == before ? null : Display.getDisplay(midlet).getCurrent();
            // showNotify has entered the menu once the menu has started the canvas timer.
            if (shown instanceof GameCanvas && ((GameCanvas) shown).timer != null) {
                GameCanvas canvas = (GameCanvas) shown;
                Phone phone = new Phone((GameAppBase) midlet, canvas);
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
            texts.clear();
            canvas.update();
        }
    }

    /** Steps frames until the condition holds, at most max of them; false if it never did. */
    boolean framesUntil(int max, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++)
            frames(1);
        return condition.getAsBoolean();
    }

    /** Waits in real time, with the game's own timer, until its frames stop for 300 ms; false if not in 3 s. */
    boolean framesStop() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            int frame = game().frameCounter;
            Thread.sleep(300);
            if (game().frameCounter == frame)
                return true;
        }
        return false;
    }

    RenbeLorCanvas game() {
        return canvas.carGame;
    }

    /** From the menu, or Continue at Game Over: takes the first car through the countdown into the race. */
    RenbeLorCanvas race() throws InterruptedException {
        press(LEFT_SOFT);
        frames(1);
        return countdown();
    }

    /** At car selection: takes the car shown and steps until the race runs. */
    RenbeLorCanvas countdown() throws InterruptedException {
        RenbeLorCanvas game = game();
        press(LEFT_SOFT);
        framesUntil(200, () -> game.phase == 1);
        return game;
    }

    /** Lets the time run out with the brake held, so the car makes no way, then shows Game Over. */
    void timeOut() throws InterruptedException {
        RenbeLorCanvas game = game();
        hold(DOWN);
        framesUntil(1100, () -> game.gameOver);
        release(DOWN);
        frames(3);
    }

    /** From the menu: races until the time runs out, then takes Exit to the name input. */
    RenbeLorCanvas exitToNameInput() throws InterruptedException {
        RenbeLorCanvas game = race();
        timeOut();
        press(RIGHT_SOFT);
        frames(1);
        return game;
    }

    /**
     * Drives as a player would, one frame at a time: keeps to the middle of the road, steers into
     * the wider gap beside the nearest car ahead, and cancels a push, until the condition holds.
     */
    boolean drive(int max, BooleanSupplier condition) throws InterruptedException {
        RenbeLorCanvas game = game();
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            int center = game.roadCenter[game.roadIndex];
            int half = game.roadSpan[game.roadIndex] / 2;
            int target = center - 7;
            int nearest = -1;
            for (int slot = 0; slot < game.maxObstacles; slot++) {
                int ahead = game.carPos.posY - game.obstaclePos[slot].posY;
                if (game.obstacleKind[slot] != 0 && ahead > -22 && ahead < 130
                        && (nearest < 0 || game.obstaclePos[slot].posY > game.obstaclePos[nearest].posY))
                    nearest = slot;
            }
            if (nearest >= 0) {
                int x = game.obstaclePos[nearest].posX;
                target = x - (center - half) > center + half - (x + 14) ? (center - half + x - 14) / 2
                        : (x + center + half) / 2;
            }
            int key = 0;
            if (game.carState == 1 || game.carState == 2)
                key = game.carState == 1 ? RIGHT : LEFT;
            else if (game.carPos.posX < target - 2)
                key = RIGHT;
            else if (game.carPos.posX > target + 2)
                key = LEFT;
            if (steering != 0 && key != steering)
                canvas.keyReleased(steering);
            if (key != 0)
                canvas.keyPressed(key);
            steering = key;
            frames(1);
        }
        if (steering != 0)
            canvas.keyReleased(steering);
        steering = 0;
        return condition.getAsBoolean();
    }

    /** Draws to the canvas buffer as before and keeps the strings of each frame. */
    private class Recorder extends Graphics {
        private final Graphics buffer;

        Recorder(Graphics buffer) {
            this.buffer = buffer;
        }

        public void setColor(int red, int green, int blue) {
            buffer.setColor(red, green, blue);
        }

        public void fillRect(int x, int y, int width, int height) {
            buffer.fillRect(x, y, width, height);
        }

        public void setClip(int x, int y, int width, int height) {
            buffer.setClip(x, y, width, height);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            buffer.drawImage(image, x, y, anchor);
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
            buffer.drawString(text, x, y, anchor);
        }
    }
}
