/*
 * Checks the race logic by calling game methods directly on a race that is already running. Fields
 * are set by hand to build each case, then one method is called or a few frames are stepped. The
 * cases cover road generation by level, crashes at the road edges, pushes and stops by traffic,
 * traffic kinds by stage, time running out, Continue on a later stage, and Exit with no top-five
 * score.
 */
package renbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class RenbeLorCanvasTest {
    private Phone phone;
    private RenbeLorCanvas game;

    @Before
    public void startARace() throws Exception {
        phone = Phone.start();
        game = phone.race();
    }

    @Test
    public void theRoadIsLongerWiderAndMoreWindingByLevel() {
        int width = phone.canvas.width;
        // For each level these give the road length and the narrowest span allowed. Length goes
        // from 500 rows up to 600 at level 10, and the narrowest span drops from 80 at level 1 to
        // 40 from level 4.
        int[] levels = {1, 2, 4, 5, 10};
        int[] lengths = {500, 500, 500, 550, 600};
        int[] narrowest = {80, 70, 40, 40, 40};
        for (int i = 0; i < levels.length; i++) {
            boolean curved = false;
            // Roads come out differently from build to build, so each level is built 20 times and
            // every row is checked.
            for (int run = 0; run < 20; run++) {
                game.generateRoad(levels[i]);
                assertEquals(lengths[i], game.roadLength);
                for (int row = 1; row < game.roadLength; row++) {
                    int center = game.roadCenter[row];
                    assertTrue(game.roadSpan[row] >= narrowest[i] && game.roadSpan[row] <= 80);
                    // The center moves at most 2 pixels per row and keeps 20 pixels clear of each
                    // screen edge.
                    assertTrue(Math.abs(center - game.roadCenter[row - 1]) <= 2);
                    assertTrue(center >= 20 && center <= width - 20);
                    curved |= center != game.roadCenter[0];
                    // Decoration appears only after row 30 and never on two rows in a row. Its
                    // side is 1 when the road center lies right of the screen middle, else 0.
                    if (game.rowHasDecoration[row] == 1) {
                        assertTrue(row > 30);
                        assertEquals(0, game.rowHasDecoration[row - 1]);
                        assertEquals(center > width / 2 ? 1 : 0, game.rowSide[row]);
                    }
                }
            }
            // A bend is required only of level 10, somewhere among its 20 roads.
            if (levels[i] == 10)
                assertTrue(curved);
        }
    }

    @Test
    public void theCarCrashesOnlyPastEitherEdgeAndIsSetBackOnTheRoad() {
        int row = game.roadIndex;
        int left = game.roadCenter[row] - game.roadSpan[row] / 2;
        // The right limit subtracts the car width, so that with carPos at either limit the sprite
        // stays on the road.
        int right = game.roadCenter[row] + game.roadSpan[row] / 2 - game.playerSprite.getWidth();
        int[] safe = {left, right};
        for (int x : safe) {
            game.carPos.posX = x;
            game.checkCollisions();
            assertEquals(0, game.carState);
        }
        game.speed = 5;
        // One pixel past the right limit crashes the car: state 3, speed 0, and the explosion
        // placed at the crash x.
        game.carPos.posX = right + 1;
        game.checkCollisions();
        assertEquals(3, game.carState);
        assertEquals(0, game.speed);
        assertEquals(right + 1, game.explosionPos.posX);
        // The car is set back strictly between the two limits, 10 pixels above the bottom of the
        // screen.
        assertTrue(game.carPos.posX > left && game.carPos.posX < right);
        assertEquals(phone.canvas.height - game.playerSprite.getHeight() - 10, game.carPos.posY);
        game.carState = 0;
        // One pixel past the left limit crashes the car as well.
        game.carPos.posX = left - 1;
        game.checkCollisions();
        assertEquals(3, game.carState);
    }

    /**
     * Puts a car-sized obstacle in slot 0, using the player sprite for its size, and resets the
     * player to driving at speed 4.
     */
    private void obstacle(int x, int y) {
        game.obstacleKind[0] = 1;
        game.obstacleSprite[0] = game.playerSprite;
        game.obstacleWidth[0] = game.playerSprite.getWidth();
        game.obstaclePos[0].setPosition(x, y);
        game.carState = 0;
        game.speed = 4;
    }

    @Test
    public void aCarAheadPushesOrStopsThePlayerAndOneBehindIsPushedBack() throws Exception {
        int x = game.carPos.posX;
        int y = game.carPos.posY;
        // A car 10 to the left and 10 ahead gives state 1, and one update then moves the player 2
        // pixels right.
        obstacle(x - 10, y - 10);
        game.checkCollisions();
        assertEquals(1, game.carState);
        game.updateCar();
        assertEquals(x + 2, game.carPos.posX);
        game.carPos.posX = x;
        // A car 10 to the right and ahead gives state 2, and a car straight ahead stops the
        // player: state 0, speed 0.
        obstacle(x + 10, y - 10);
        game.checkCollisions();
        assertEquals(2, game.carState);
        obstacle(x, y - 10);
        game.checkCollisions();
        assertEquals(0, game.carState);
        assertEquals(0, game.speed);
        // A car 10 behind ends up level with the player, at its y.
        obstacle(x, y + 10);
        game.checkCollisions();
        assertEquals(y, game.obstaclePos[0].posY);
    }

    @Test
    public void trafficKindsWidenWithTheStage() {
        // Stage 1 spawns only kind 1, stage 2 spawns kinds 1 to 3, and stage 3 adds kind 4.
        assertEquals(new HashSet<Integer>(Arrays.asList(1)), kindsSpawnedOn(1));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3)), kindsSpawnedOn(2));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4)), kindsSpawnedOn(3));
    }

    private Set<Integer> kindsSpawnedOn(int stage) {
        game.stage = stage;
        Set<Integer> kinds = new HashSet<Integer>();
        // Each of the 300 spawns starts from an empty slot 0, no active obstacles and frame 70. No
        // kind 0 is expected in the sets, so every call must fill slot 0.
        for (int spawn = 0; spawn < 300; spawn++) {
            game.obstacleKind[0] = 0;
            game.activeObstacles = 0;
            game.frameCounter = 70;
            game.spawnObstacle();
            kinds.add(game.obstacleKind[0]);
        }
        return kinds;
    }

    @Test
    public void timeRunsOutIntoGameOverUnlessTheStageIsClear() throws Exception {
        // Time goes from 0 to -1 over ten frames, but no Game Over comes while the stage is clear
        // and Stage Clear is drawn. Once the flag drops, the next frame gives Game Over.
        game.timeLeft = 0;
        game.stageClear = true;
        phone.frames(10);
        assertEquals(-1, game.timeLeft);
        assertFalse(game.gameOver);
        assertTrue(phone.texts.contains("Stage Clear!"));
        game.stageClear = false;
        phone.frames(1);
        assertTrue(game.gameOver);
    }

    @Test
    public void continueOnALaterStageRestartsItAtTheCountdownWithScoreZero() throws Exception {
        // Restarting stage 2 with a previous score of 300 carries that score into the race.
        game.stage = 2;
        game.previousScore = 300;
        game.resetGame(phone.canvas);
        phone.framesUntil(200, () -> game.phase == 1);
        phone.frames(1);
        assertTrue(game.score >= 300);
        phone.timeOut();
        // Continue keeps stage 2 and goes back to the countdown, subPhase 1, rather than to car
        // selection. It also clears both the score and the previous score.
        phone.press(Phone.LEFT_SOFT);
        phone.frames(1);
        assertEquals(2, game.stage);
        assertEquals(1, game.subPhase);
        assertEquals(0, game.score);
        assertEquals(0, game.previousScore);
    }

    @Test
    public void exitWithoutATopFiveScoreReturnsToTheMenuOnTheSecondPress() throws Exception {
        // Five scores from 10000 down to 9996 fill the table above the race score.
        for (int entry = 0; entry < 5; entry++)
            game.highScores.insertEntry("TOP", 10000 - entry);
        phone.timeOut();
        // The first Exit keeps the game shown with no name input active, and the second returns to
        // the menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.frames(2);
        assertSame(game, phone.canvas.screen);
        assertFalse(phone.canvas.nameInput.active);
        phone.press(Phone.RIGHT_SOFT);
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
    }
}
