/*
 * Runs each job of the game end to end through the MIDlet as the MicroEmulator headless host
 * starts it, with keys sent and frames stepped by the Phone helper. After each step, the tests
 * read canvas and game fields directly and check the strings the last frame drew. Each test starts
 * its own phone, and starting a phone ends any game still running. Key codes 42, 35 and 48 to 57
 * are the MIDP codes for the star, pound and digit keys.
 */
package renbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of the game, each through the MIDlet as MicroEmulator starts it. */
public class JobsTest {

    @Test
    public void startShowsTheMenuWithTheTableLoaded() throws Exception {
        Phone phone = Phone.start();
        // The display shows the canvas, and the canvas screen is the menu with its first item
        // selected.
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
        assertEquals(0, phone.canvas.menuScreen.selection);
        // Reaching the menu loads the table, and loading with no store writes the defaults, so the
        // store exists and the top name is a rank label.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("DRrocketcar4"));
        assertEquals("1.", phone.canvas.menuScreen.scores.names[0]);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.menuScreen.selection);
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() throws Exception {
        Phone phone = Phone.start();
        MenuScreen menu = phone.canvas.menuScreen;
        // Up from the first of the three items wraps to the last, index 2.
        phone.press(Phone.UP);
        assertEquals(2, menu.selection);
        // The 8 key moves down like Down and wraps from 2 back to 0.
        phone.press(56);
        assertEquals(0, menu.selection);
        phone.press(Phone.DOWN);
        // The 2 key moves up like Up, taking the selection from 1 back to 0.
        phone.press(50);
        assertEquals(0, menu.selection);
    }

    @Test
    public void scoreTableShowsFiveLinesAndAnyKeyClosesIt() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.DOWN);
        // The star key chooses the second item, the score table.
        phone.press(42);
        phone.frames(1);
        // Twenty strings are drawn, and the last two are the fifth rank label and its score of 0.
        assertEquals(20, phone.texts.size());
        assertEquals(Arrays.asList("5.", "0"), phone.texts.subList(18, 20));
        // The 5 key here stands for any key: it closes the table, and the menu keeps the selection
        // it had.
        phone.press(53);
        phone.frames(1);
        assertFalse(phone.canvas.menuScreen.scoresVisible);
        assertTrue(phone.texts.isEmpty());
        assertEquals(1, phone.canvas.menuScreen.selection);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        // Up wraps to the last item, Quit. The left soft key chooses it, and the host then no
        // longer reports this MIDlet as current.
        phone.press(Phone.UP);
        phone.press(Phone.LEFT_SOFT);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void carSelectionSlidesThroughFiveCarsAndTheChosenCarDrivesDown() throws Exception {
        Phone phone = Phone.start();
        // The left soft key on the first item starts the game at stage 1 and draws the car
        // selection.
        phone.press(Phone.LEFT_SOFT);
        RenbeLorCanvas game = phone.game();
        phone.frames(1);
        assertSame(game, phone.canvas.screen);
        assertEquals(1, game.stage);
        assertTrue(phone.texts.contains("Select Car"));
        // Each key slides the list one car and wraps over five cars: Up takes 1 to 2, Down takes 2
        // to 1, the 8 key acts as Down and wraps 1 to 5, and the 2 key acts as Up and wraps 5 to
        // 1.
        int[] keys = {Phone.UP, Phone.DOWN, 56, 50};
        int[] cars = {2, 1, 5, 1};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            // A slide runs over several frames, so each step waits until neither slide flag is set
            // before it reads the car.
            phone.framesUntil(30, () -> !game.slideUp && !game.slideDown);
            assertEquals(cars[i], game.selectedCar);
        }
        // Down from car 1 wraps to car 5.
        phone.press(Phone.DOWN);
        phone.framesUntil(30, () -> !game.slideDown);
        int y = game.playerPos.posY;
        // The star key takes the shown car, which then moves 15 pixels down in five frames. Within
        // 40 frames subPhase reaches 1 while phase is still 0, the race not yet begun.
        phone.press(42);
        phone.frames(5);
        assertEquals(y + 15, game.playerPos.posY);
        assertTrue(phone.framesUntil(40, () -> game.subPhase == 1));
        assertEquals(5, game.selectedCar);
        assertEquals(0, game.phase);
    }

    @Test
    public void countdownShowsTheStageThenThreeTwoOneGo() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.LEFT_SOFT);
        phone.frames(1);
        // The first left soft key opens the car selection, and this second one takes the car
        // shown.
        phone.press(Phone.LEFT_SOFT);
        RenbeLorCanvas game = phone.game();
        // Once subPhase is 1, each newly drawn string is collected in order until phase turns 1,
        // with a cap of 100 strings in case it never does.
        phone.framesUntil(40, () -> game.subPhase == 1);
        List<String> shown = new ArrayList<String>();
        while (game.phase == 0 && shown.size() < 100) {
            phone.frames(1);
            for (String text : phone.texts)
                if (!shown.contains(text))
                    shown.add(text);
        }
        // Only the first five strings are compared, because any strings drawn later are not
        // checked.
        assertEquals(Arrays.asList("Stage 1", "3", "2", "1", "Go!"), shown.subList(0, 5));
        assertEquals(1, game.phase);
    }

    @Test
    public void raceRunsOnTheStageRoadAndTheCarSteersSpeedsUpAndBrakes() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        // Stage 1 builds a 500-row road, and at least one row carries decoration.
        assertEquals(500, game.roadLength);
        int pieces = 0;
        for (int row = 0; row < game.roadLength; row++)
            pieces += game.rowHasDecoration[row];
        assertTrue(pieces > 0);
        // The race starts at speed 0, and thirty frames with no key pressed raise it to 6.
        assertEquals(0, game.speed);
        phone.frames(30);
        assertEquals(6, game.speed);
        // The first two strings of each race frame are the score and the time left.
        assertEquals(String.valueOf(game.score), phone.texts.get(0));
        assertEquals(String.valueOf(game.timeLeft), phone.texts.get(1));
        int x = game.carPos.posX;
        // Right held for two frames, plus one frame after the release, moves the car 6 pixels in
        // all.
        phone.hold(Phone.RIGHT);
        phone.frames(2);
        phone.release(Phone.RIGHT);
        phone.frames(1);
        assertEquals(x + 6, game.carPos.posX);
        int roadY = game.roadY;
        // Nine frames of braking bring the speed from 6 down to 3, and the road position still
        // advances.
        phone.hold(Phone.DOWN);
        phone.frames(9);
        assertEquals(3, game.speed);
        phone.release(Phone.DOWN);
        assertTrue(game.roadY > roadY);
    }

    @Test
    public void leavingTheRoadExplodesTheCarAndSetsItBackAtSpeedZero() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        phone.frames(10);
        // Left is held until the car leaves the road and carState becomes 3, the explosion.
        phone.hold(Phone.LEFT);
        assertTrue(phone.framesUntil(30, () -> game.carState == 3));
        phone.release(Phone.LEFT);
        assertEquals(0, game.speed);
        int row = game.roadIndex;
        // The explosion is placed where the car went off, past the left edge of the current row.
        assertTrue(game.explosionPos.posX < game.roadCenter[row] - game.roadSpan[row] / 2);
        // State 3 and speed 0 last 28 more frames. The next frame ends the explosion, puts the car
        // back inside the left edge and lets the speed rise again, to at most 1.
        phone.frames(28);
        assertEquals(3, game.carState);
        assertEquals(0, game.speed);
        phone.frames(1);
        assertEquals(0, game.carState);
        assertTrue(game.speed <= 1);
        assertTrue(game.carPos.posX > game.roadCenter[game.roadIndex] - game.roadSpan[game.roadIndex] / 2);
    }

    @Test
    public void trafficComesAndPushesOrStopsTheCar() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        boolean hit = false;
        // A hit is either a push, carState 1 or 2, or a stop: speed falling from above 0 to 0
        // while carState stays 0. Up to 900 frames are tried.
        for (int frame = 0; frame < 900 && !hit; frame++) {
            int speed = game.speed;
            phone.frames(1);
            hit = game.carState == 1 || game.carState == 2 || (game.carState == 0 && speed > 0 && game.speed == 0);
        }
        assertTrue(hit);
        // Stage 1 traffic uses no kind above 1.
        for (int slot = 0; slot < game.maxObstacles; slot++)
            assertTrue(game.obstacleKind[slot] <= 1);
        assertTrue(game.activeObstacles > 0);
    }

    @Test
    public void pauseStopsTheGameAndResumesOrReturnsToTheMenu() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        // The pound key pauses the race, and the next frame draws Pause.
        phone.press(35);
        phone.frames(1);
        assertTrue(phone.texts.contains("Pause"));
        int frame = game.frameCounter;
        // The resume goes straight to the canvas rather than through press, so no halt follows and
        // the game's own timer keeps running. The frame counter must therefore advance in real
        // time.
        phone.canvas.keyPressed(Phone.LEFT_SOFT);
        for (int wait = 0; wait < 40 && game.frameCounter == frame; wait++)
            Thread.sleep(50);
        assertTrue(game.frameCounter > frame);
        assertFalse(game.paused);
        // The right soft key during the race stops the frames again, checked in real time, and the
        // pound key then leads back to the menu.
        phone.canvas.keyPressed(Phone.RIGHT_SOFT);
        assertTrue(phone.framesStop());
        phone.press(35);
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
    }

    @Test
    public void stageClearStartsTheNextStageWithTheScoreCarried() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        // A drive that meets too much traffic runs out of time; Continue gives the stage another try.
        for (int tries = 0; !phone.drive(1200, () -> game.stageClear || game.gameOver) || game.gameOver; tries++) {
            // Three failed drives fail the test. Each race call takes Continue and runs the
            // countdown again.
            assertTrue(tries < 3);
            phone.race();
        }
        phone.frames(1);
        assertTrue(phone.texts.contains("Stage Clear!"));
        int score = game.score;
        // The 5 key moves on from Stage Clear straight to stage 2, already at the countdown,
        // subPhase 1.
        phone.press(53);
        assertEquals(2, game.stage);
        assertEquals(1, game.subPhase);
        phone.frames(1);
        assertTrue(phone.texts.contains("Stage 2"));
        assertTrue(phone.framesUntil(200, () -> game.phase == 1));
        phone.frames(1);
        // The carried score is not lowered once the new race runs.
        assertTrue(game.score >= score);
    }

    @Test
    public void gameOverContinuesWithScoreZeroOrExitsToTheNameInput() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        // timeOut holds the brake until the time runs out, then steps three more frames so that
        // Game Over is drawn.
        phone.timeOut();
        assertTrue(game.gameOver);
        assertTrue(phone.texts.contains("Game Over"));
        // The left soft key is Continue: the score goes to 0, and stage 1 starts again at car
        // selection, subPhase 0.
        phone.press(Phone.LEFT_SOFT);
        phone.frames(1);
        assertFalse(game.gameOver);
        assertEquals(0, game.score);
        assertEquals(1, game.stage);
        assertEquals(0, game.subPhase);
        // countdown takes the car shown at the selection and steps until the race runs.
        phone.countdown();
        phone.timeOut();
        assertTrue(game.gameOver);
        // The right soft key is Exit, and two frames later the name input is shown.
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(2);
        assertSame(phone.canvas.nameInput, phone.canvas.screen);
        assertTrue(phone.texts.contains("INPUT NAME:"));
    }

    @Test
    public void enteredNameGoesIntoTheTableShownByTheMenu() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.exitToNameInput();
        // Two presses of the 2 key inside the window give b, and nine frames close the window. The
        // 3 key then adds d, the 7 key adds a letter that Left deletes, and star enters the name.
        phone.press(50);
        phone.press(50);
        phone.frames(9);
        phone.press(51);
        phone.press(55);
        phone.press(Phone.LEFT);
        phone.press(42);
        HighScores scores = phone.canvas.menuScreen.scores;
        // The name keeps its leading space and takes first place with the race score, and the menu
        // then draws it.
        assertEquals(" bd", scores.names[0]);
        assertEquals(game.score, scores.scores[0]);
        assertEquals("2.", scores.names[1]);
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
        phone.frames(1);
        assertTrue(phone.texts.contains(" bd"));
    }

    @Test
    public void scoresAreKeptInTheRecordStoreAcrossStarts() throws Exception {
        // With the file store, the table lasts across starts. The store is deleted and the game
        // quit, so the next start begins from the default table.
        Phone earlier = Phone.start("file");
        RecordStore.deleteRecordStore("DRrocketcar4");
        earlier.press(Phone.UP);
        earlier.press(Phone.LEFT_SOFT);
        Phone phone = Phone.start("file");
        assertEquals("1.", phone.canvas.menuScreen.scores.names[0]);
        RenbeLorCanvas game = phone.exitToNameInput();
        // Four frames pass the window in which cancel is ignored, and the pound key then enters NO
        // NAME, which the store already holds.
        phone.frames(4);
        phone.press(35);
        HighScores stored = new HighScores();
        stored.load();
        assertEquals("NO NAME", stored.names[0]);
        // The store is deleted again before the host ends the MIDlet, so the table found by the
        // next start can only have been written while ending it.
        RecordStore.deleteRecordStore("DRrocketcar4");
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        HighScores kept = Phone.start("file").canvas.menuScreen.scores;
        assertEquals("NO NAME", kept.names[0]);
        assertEquals(game.score, kept.scores[0]);
        assertEquals("2.", kept.names[1]);
    }

    @Test
    public void hostPauseAndResumeShowTheSameRaceWithOneTimer() throws Exception {
        Phone phone = Phone.start();
        RenbeLorCanvas game = phone.race();
        // Pausing and then resuming straight on the canvas leaves the game's own timer running.
        phone.press(35);
        phone.canvas.keyPressed(Phone.LEFT_SOFT);
        Thread.sleep(200);
        int roadY = game.roadY;
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        // After the host pauses and resumes the MIDlet, the same canvas and race come back, still
        // running, with the road not moved back.
        host.pauseApp();
        host.startApp();
        Thread.sleep(200);
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        assertSame(game, phone.canvas.screen);
        assertEquals(1, game.phase);
        assertTrue(game.roadY >= roadY);
        // The pound key pauses again and the frames must stop, so no second timer keeps ticking
        // after the host resume.
        phone.canvas.keyPressed(35);
        assertTrue(phone.framesStop());
    }
}
