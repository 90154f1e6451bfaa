/*
 * Runs a top-down driving game in two phases: an intro where the player picks a car and sees a
 * countdown (phase 0), then a race (phase 1) along a randomly generated track, dodging traffic
 * before a timer runs out. update draws and advances one frame per call. The key handlers only set
 * flags such as steerDir, brakeOn, paused and gameOverChoice, and the next update acts on them.
 * resetGame rebuilds the stage through generateRoad, which fills per-row arrays that drawing,
 * collision and obstacle code index through roadY. enter must run before resetGame, and
 * loadSprites before any drawing.
 */
package renbelor;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A GameScreen whose methods talk to each other almost only through these fields, not through
 * parameters or return values, so the order in which update calls them decides what each one sees.
 */
public class RenbeLorCanvas extends GameScreen {

    final int neutralState;
    GameCanvas display;
    /**
     * Read only at game over, where the entry at index 4 of its scores decides whether name entry
     * starts.
     */
    HighScores highScores;
    final int maxHealth;
    int roadWidth;
    final int maxTicks;
    final int scrollStep;
    /**
     * Rows travelled plus previousScore, recomputed by drawTrack on every race frame rather than
     * added to.
     */
    int score;
    /**
     * Score carried from earlier stages: keyPressed sets it when a cleared stage is left, and it
     * is zeroed at stage 1 and on Continue.
     */
    int previousScore;
    /**
     * Counts down one unit every 10 race frames from 100; a negative value ends the run unless the
     * stage is already cleared.
     */
    int timeLeft;
    boolean gameOver;
    int gameOverTicks;
    /**
     * 0 while nothing is chosen, 1 after the right-hand key during game over, 2 after Continue.
     */
    int gameOverChoice;
    final int minMode;
    final int startMode;
    /**
     * 0 for the intro (car select and countdown), 1 for the race; keyPressed, keyReleased and
     * update all branch on it.
     */
    int phase;
    boolean stageClear;
    boolean paused;
    int pauseTicks;
    final int unusedMode;
    final int initialStage;
    /**
     * Read only in phase 0: 0 shows car selection, 1 shows the countdown.
     */
    int subPhase;
    int scrollOffset;
    /**
     * Pixels per frame for the intro road in drawRoad; animateCarRise lowers it and finally sets
     * it to 0.
     */
    int scrollSpeed;
    int hitTicks;
    /**
     * Position of the shown car during selection, later reused for the car that moves down and for
     * the countdown.
     */
    Position playerPos;
    Position incomingPos;
    ImageSprite playerSprite;
    ImageSprite playerAltSprite;
    ImageSprite playerBackSprite;
    ImageSprite incomingSprite;
    boolean slideUp;
    boolean slideDown;
    /**
     * Car number 1 to 5 currently shown; incomingCar is the one sliding in and wraps the same way.
     */
    int selectedCar;
    int incomingCar;
    /**
     * Frame count of the current slide; positions move by its square, so the slide speeds up.
     */
    int slideTicks;
    boolean introDone;
    int selectTicks;
    int countdownTicks;
    Position titlePos;
    final int stateIdle;
    final int stateReset;
    final int stateSkip;
    final int stateStep;
    final int frameDelay;
    /**
     * 0 steers left and 1 steers right in steerCar; 4 means no steering and is set on key release
     * and at reset.
     */
    int steerDir;
    final int alignLeft;
    final int alignCenter;
    final int alignRight;
    final int alignEnd;
    /**
     * 0 normal driving, 1 pushed right, 2 pushed left, 3 crashed; updateCar draws and moves the
     * car by it.
     */
    int carState;
    /**
     * Ranges 0 to 6 and is the number of pixels roadY grows per frame.
     */
    int speed;
    boolean brakeOn;
    /**
     * Ticks since a crash; updateCar ends the crash state when it reaches 30.
     */
    int stunTimer;
    /**
     * Track row under the car's top edge, set by updateCar and used by checkCollisions and the
     * progress meter.
     */
    int roadIndex;
    Position explosionPos;
    int zeroState;
    final int typeNone;
    final int typeSingle;
    final int typeDouble;
    final int typeTriple;
    final int typeQuad;
    final int maxObstacles;
    /**
     * Parallel per-slot arrays: the same index describes one obstacle in each. A kind of 0 means
     * the slot is free.
     */
    int[] obstacleKind;
    /**
     * Each entry is set to 3 in resetGame; updateObstacles subtracts it from the player's speed to
     * get the obstacle's screen motion.
     */
    int[] obstacleSpeed;
    final int kindNone;
    final int kindOne;
    final int kindTwo;
    int[] obstacleLane;
    /**
     * Count of filled slots, kept in step with the kinds by spawnObstacle and updateObstacles.
     */
    int activeObstacles;
    Position[] obstaclePos;
    int[] obstacleRoad;
    int[] obstacleOffset;
    /**
     * One sway direction shared by every kind-4 obstacle, not one per slot.
     */
    int swayDir;
    int[] obstacleWidth;
    ImageSprite[] obstacleSprite;
    int stage;
    int[] unusedSlots;
    /**
     * Per-row road center x and width, indexed by track row; generateRoad fills both, and the
     * width array is named roadSpan.
     */
    int[] roadCenter;
    int[] roadSpan;
    int roadLength;
    boolean curveActive;
    boolean narrowing;
    int roadRow;
    int visibleRows;
    /**
     * Per-row decoration data: a flag of 1 if the row has one, the side it is drawn on, and which
     * of ten sprites it uses.
     */
    int[] rowHasDecoration;
    int[] rowSide;
    int[] rowKind;
    int maxDecorations;
    int decorationCount;
    /**
     * Rows since the last decoration; generateRoad uses it to keep decorated rows apart.
     */
    int rowGap;
    int narrowTarget;
    Position carPos;
    /**
     * Track scroll position in pixels. Row r is drawn at y = roadY - 10r, so a larger roadY means
     * more of the track has passed.
     */
    int roadY;
    /**
     * Incremented once per update; the timer, acceleration, braking and obstacle spawning all step
     * on multiples of it.
     */
    int frameCounter;
    /**
     * Three points along the car's top edge (left, right, middle) tested against obstacle boxes in
     * checkCollisions.
     */
    Position hitPointA;
    Position hitPointB;
    Position hitPointC;
    Bounds hitBox;
    /**
     * Reused objects for the check where an obstacle's top corners touch the car's box.
     */
    Position probeA;
    Position probeB;
    Bounds carBox;
    private ImageSprite currentCarSprite;
    private ImageSprite carLeftSprite;
    private ImageSprite carRightSprite;
    private ImageSprite carSprite11;
    private ImageSprite carSprite13;
    private ImageSprite carSprite12;
    private ImageSprite carSprite21;
    private ImageSprite carSprite22;
    private ImageSprite carSprite23;
    private ImageSprite carSprite31;
    private ImageSprite carSprite32;
    private ImageSprite carSprite33;
    private ImageSprite carSprite41;
    private ImageSprite carSprite42;
    private ImageSprite carSprite43;
    private ImageSprite carSprite51;
    private ImageSprite carSprite52;
    private ImageSprite carSprite53;
    private ImageSprite blowSprite;
    private ImageSprite stoneSprite;
    private ImageSprite advert1Sprite;
    private ImageSprite advert2Sprite;
    private ImageSprite flowerSprite;
    private ImageSprite house1Sprite;
    private ImageSprite house2Sprite;
    private ImageSprite house3Sprite;
    private ImageSprite roadSignSprite;
    private ImageSprite treeSprite;
    private ImageSprite waterSprite;
    Random random;

    // Returns a pseudo-random value between min and max, both inclusive.
    public int randomRange(int min, int max) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        // Negating a negative nextInt folds the result onto non-negative values before the modulo.
        // Example: min 20, max 30 gives nextInt % 11 + 20, which lands in 20..30.
        return (nextInt % ((max + 1) - min)) + min;
    }

    /**
     * Sets only fixed values and allocates the per-slot arrays. The obstaclePos entries stay null
     * until resetGame fills them. The display, the sprites and the track come later, through
     * enter, loadSprites and resetGame.
     */
    public RenbeLorCanvas() {
        this.neutralState = 0;
        this.maxHealth = 10;
        this.roadWidth = 0;
        this.maxTicks = 500;
        this.scrollStep = 6;
        this.minMode = 0;
        this.startMode = 1;
        this.phase = 0;
        this.unusedMode = 0;
        this.initialStage = 1;
        this.scrollOffset = 0;
        this.stateIdle = 0;
        this.stateReset = 1;
        this.stateSkip = 2;
        this.stateStep = 3;
        this.frameDelay = 4;
        this.steerDir = 4;
        this.alignLeft = 0;
        this.alignCenter = 1;
        this.alignRight = 2;
        this.alignEnd = 3;
        this.carState = 0;
        this.speed = 0;
        this.brakeOn = false;
        this.explosionPos = new Position(0, 0);
        this.zeroState = 0;
        this.typeNone = 0;
        this.typeSingle = 1;
        this.typeDouble = 2;
        this.typeTriple = 3;
        this.typeQuad = 4;
        this.maxObstacles = 2;
        // maxObstacles sizes every per-slot array, so it caps how many obstacles are active at
        // once.
        this.obstacleKind = new int[this.maxObstacles];
        this.obstacleSpeed = new int[this.maxObstacles];
        this.kindNone = 0;
        this.kindOne = 1;
        this.kindTwo = 2;
        this.obstacleLane = new int[this.maxObstacles];
        this.activeObstacles = 0;
        this.obstaclePos = new Position[this.maxObstacles];
        this.obstacleRoad = new int[this.maxObstacles];
        this.obstacleOffset = new int[this.maxObstacles];
        this.swayDir = 0;
        this.obstacleWidth = new int[this.maxObstacles];
        this.obstacleSprite = new ImageSprite[this.maxObstacles];
        this.stage = 1;
        this.curveActive = false;
        this.narrowing = false;
        this.carPos = new Position(0, 0);
        this.hitBox = new Bounds(0, 0, 0, 0);
        this.probeA = new Position(0, 0);
        this.probeB = new Position(0, 0);
        this.carBox = new Bounds(0, 0, 0, 0);
        this.random = new Random();
    }

    /**
     * Keeps the canvas that every draw and key path uses and starts its timer at 50. It has to
     * come before resetGame, because generateRoad reads display.width.
     */
    public void enter(GameCanvas display) {
        this.display = display;
        this.display.startTimer(50);
    }

    /**
     * Each car number has three images. The N1 image is the one drawn on the select screen, in the
     * countdown grid and for obstacles. N3 and N2 become the player's sprites for carState 1 and 2
     * once a car is confirmed. blow.png holds two explosion frames side by side, and updateCar
     * draws it half at a time.
     */
    void loadSprites() {
        this.carSprite11 = new ImageSprite("/renbelor/car11.png");
        this.carSprite12 = new ImageSprite("/renbelor/car12.png");
        this.carSprite13 = new ImageSprite("/renbelor/car13.png");
        this.carSprite21 = new ImageSprite("/renbelor/car21.png");
        this.carSprite22 = new ImageSprite("/renbelor/car22.png");
        this.carSprite23 = new ImageSprite("/renbelor/car23.png");
        this.carSprite31 = new ImageSprite("/renbelor/car31.png");
        this.carSprite32 = new ImageSprite("/renbelor/car32.png");
        this.carSprite33 = new ImageSprite("/renbelor/car33.png");
        this.carSprite41 = new ImageSprite("/renbelor/car41.png");
        this.carSprite42 = new ImageSprite("/renbelor/car42.png");
        this.carSprite43 = new ImageSprite("/renbelor/car43.png");
        this.carSprite51 = new ImageSprite("/renbelor/car51.png");
        this.carSprite52 = new ImageSprite("/renbelor/car52.png");
        this.carSprite53 = new ImageSprite("/renbelor/car53.png");
        this.blowSprite = new ImageSprite("/renbelor/blow.png");
        this.stoneSprite = new ImageSprite("/renbelor/stone.png");
        this.advert1Sprite = new ImageSprite("/renbelor/adv1.png");
        this.advert2Sprite = new ImageSprite("/renbelor/adv2.png");
        this.flowerSprite = new ImageSprite("/renbelor/flower.png");
        this.house1Sprite = new ImageSprite("/renbelor/house1.png");
        this.house2Sprite = new ImageSprite("/renbelor/house2.png");
        this.house3Sprite = new ImageSprite("/renbelor/house3.png");
        this.roadSignSprite = new ImageSprite("/renbelor/roadsign.png");
        this.treeSprite = new ImageSprite("/renbelor/tree.png");
        this.waterSprite = new ImageSprite("/renbelor/water.png");
    }

    /**
     * Resets every per-run field for the current stage and rebuilds the track. Stage 1 starts at
     * car selection (subPhase 0) with the score zeroed. Later stages go straight to the countdown
     * (subPhase 1) with the car already at its driving row and keep score and previousScore, so
     * points carry over.
     */
    void resetGame(GameCanvas canvas) {
        this.gameOverTicks = 0;
        this.gameOver = false;
        this.gameOverChoice = 0;
        this.timeLeft = 100;
        this.narrowTarget = 0;
        this.hitTicks = 0;
        this.scrollOffset = 0;
        // The next car waits just below the bottom edge until a slide brings it in.
        this.incomingPos = new Position((canvas.width / 2) - 5, canvas.height + 15);
        // Only stage 1 sets default sprites; later stages keep the sprites last chosen in
        // drawCarSelect.
        if (this.stage == 1) {
            this.playerSprite = this.carSprite11;
            this.incomingSprite = this.carSprite21;
        }
        this.selectedCar = 1;
        this.slideUp = false;
        this.slideDown = false;
        this.slideTicks = 0;
        this.introDone = false;
        this.countdownTicks = 0;
        this.titlePos = new Position((canvas.width / 2) - 18, (canvas.height / 2) - 50);
        // The track is rebuilt on every reset, so replaying a stage after Continue gives a new
        // random layout of the same length.
        generateRoad(this.stage);
        this.carPos.setPosition((canvas.width / 2) - 5, canvas.height - 25);
        // Starting roadY at the screen height keeps drawTrack's lowest drawn row, roadY/10 + 1 -
        // visibleRows + 1, at 0 or above, since roadY never shrinks.
        this.roadY = canvas.height;
        // Rows are 10 px tall, and two extra rows cover the partly visible rows at the edges; a
        // height of 200 gives 22.
        this.visibleRows = (canvas.height / 10) + 2;
        // Each slot is parked at y -50. spawnObstacle relies on this, because it derives a new
        // obstacle's row from that y before moving it.
        for (int slot = 0; slot < this.maxObstacles; slot++) {
            this.obstacleKind[slot] = 0;
            this.obstacleLane[slot] = 0;
            this.obstaclePos[slot] = new Position(0, -50);
            this.obstacleRoad[slot] = 0;
            this.obstacleOffset[slot] = 0;
            this.obstacleSpeed[slot] = 3;
            this.maxDecorations = 0;
            this.decorationCount = 0;
            this.rowGap = 0;
            this.swayDir = 0;
        }
        this.phase = 0;
        if (this.stage == 1) {
            this.subPhase = 0;
            this.scrollSpeed = 4;
            // At stage 1 the car starts mid-screen for the select animation; animateCarRise later
            // moves it down to the driving row.
            this.playerPos = new Position((canvas.width / 2) - 8, canvas.height / 2);
            this.score = 0;
            this.previousScore = 0;
        } else {
            this.subPhase = 1;
            this.scrollSpeed = 0;
            this.playerPos = new Position((canvas.width / 2) - 5, canvas.height - 25);
        }
        this.speed = 0;
        this.carState = 0;
        this.steerDir = 4;
        this.activeObstacles = 0;
        this.zeroState = 0;
        this.frameCounter = 0;
        this.roadRow = 0;
        this.stunTimer = 0;
        this.curveActive = false;
        this.narrowing = false;
        this.roadRow = 0;
        this.stageClear = false;
        this.paused = false;
        this.pauseTicks = 0;
        this.hitPointA = new Position(0, 0);
        this.hitPointB = new Position(0, 0);
        this.hitPointC = new Position(0, 0);
        this.selectTicks = 0;
    }

    // Builds the track row by row: width changes, curves and roadside decorations.
    void generateRoad(int level) {
        // Every stage starts 80 px wide and centered; the width changes only through the narrowing
        // steps below.
        this.roadWidth = 80;
        if (this.roadWidth < 50) {
            this.roadWidth = 50;
        }
        // Length grows by 50 rows for every 5 levels: levels 1 to 4 give 500 rows, and levels 5 to
        // 9 give 550.
        this.roadLength = ((level / 5) * 50) + 500;
        this.roadCenter = new int[this.roadLength];
        this.roadSpan = new int[this.roadLength];
        this.roadSpan[0] = this.roadWidth;
        this.roadCenter[0] = this.display.width / 2;
        int curveTicks = 0;
        int curveSide = 0;
        int sideStep = 2;
        this.maxDecorations = 500;
        this.rowHasDecoration = new int[this.roadLength];
        this.rowSide = new int[this.roadLength];
        this.rowKind = new int[this.roadLength];
        this.decorationCount = 0;
        this.rowHasDecoration[0] = 0;
        this.rowSide[0] = 0;
        this.rowKind[0] = 0;
        for (int row = 1; row < this.roadLength; row++) {
            // difficulty raises the low end of roll, so a roll of 100, which starts a curve, gets
            // more likely. Level 1 draws from 15..100 (1 chance in 86); level 6 and up draw from
            // 90..100 (1 in 11).
            int difficulty = level * 15;
            if (difficulty > 90) {
                difficulty = 90;
            }
            int roll = randomRange(difficulty, 100);
            // About one row in 51 past row 30 starts a width change, unless one is already
            // running. At level 1 the target range is 80..80, so the width stays 80. Level 2
            // allows 70..80, level 3 allows 60..80, and level 4 and up allow 40..80.
            if (randomRange(0, 50) == 10 && !this.narrowing && row > 30) {
                this.narrowing = true;
                if (level < 4) {
                    this.narrowTarget = randomRange(40 + ((5 - level) * 10), 80);
                } else {
                    this.narrowTarget = randomRange(40, 80);
                }
            }
            // The width moves one pixel per row toward the target, so going from 80 to 50 takes 30
            // rows. The change ends on the row where the two are equal.
            if (this.narrowing) {
                if (this.roadWidth > this.narrowTarget) {
                    this.roadWidth--;
                }
                if (this.roadWidth < this.narrowTarget) {
                    this.roadWidth++;
                }
                if (this.roadWidth == this.narrowTarget) {
                    this.narrowing = false;
                }
            }
            this.roadSpan[row] = this.roadWidth;
            // Curves, like width changes, are kept off the first 30 rows, so every track starts
            // straight and full width.
            if (roll == 100 && !this.curveActive && row > 30) {
                this.curveActive = true;
                curveSide = randomRange(1, 2);
                curveTicks = randomRange(20, 30);
            }
            // curveTicks is decremented before the shift, so a curve of 20 shifts 20 rows by
            // sideStep. That moves the center 40 px unless the clamp holds it at the screen edge.
            if (this.curveActive) {
                curveTicks--;
                if (curveTicks == 0) {
                    this.curveActive = false;
                }
                if (curveSide == 1) {
                    this.roadCenter[row] = this.roadCenter[row - 1] + sideStep;
                    // Uses this row's span so the road's right edge stops at the screen's right
                    // side. With a width of 176 and a span of 80, the center cannot pass 136.
                    if (this.roadCenter[row] + (this.roadSpan[row] / 2) > this.display.width) {
                        this.roadCenter[row] = this.display.width - (this.roadSpan[row] / 2);
                    }
                } else {
                    this.roadCenter[row] = this.roadCenter[row - 1] - sideStep;
                    if (this.roadCenter[row] - (this.roadSpan[row] / 2) < 0) {
                        this.roadCenter[row] = this.roadSpan[row] / 2;
                    }
                }
            } else {
                this.roadCenter[row] = this.roadCenter[row - 1];
            }
            // A decoration needs a roll of 1 (one in three), a row past 30, fewer than 500 placed
            // so far and rowGap above 1. rowGap is 0 right after a placement and 1 on the next
            // row, so decorated rows are at least two rows apart.
            int decorationRoll = randomRange(0, 2);
            this.rowGap++;
            if (decorationRoll == 1 && row > 30 && this.decorationCount < this.maxDecorations && this.rowGap > 1) {
                // Side 1 means the road leans right; drawTrack then puts the decoration at x =
                // 0. Side 0 puts it at width - 20, so decorations sit on the side away from the
                // road's lean.
                if (this.roadCenter[row] > this.display.width / 2) {
                    this.rowSide[row] = 1;
                } else {
                    this.rowSide[row] = 0;
                }
                this.rowHasDecoration[row] = 1;
                this.rowGap = 0;
                // 50 of the 101 possible values fall below 50, so just under half the decorations
                // are trees (kind 0). The rest pick kinds 1 to 9 evenly.
                if (randomRange(0, 100) < 50) {
                    this.rowKind[row] = 0;
                } else {
                    this.rowKind[row] = randomRange(1, 9);
                }
                this.decorationCount++;
            }
        }
    }

    public void exit() {
    }

    /**
     * While name entry is active it takes every key. Otherwise, a key pressed after a stage clear
     * first starts the next stage and keeps the score as previousScore. That same key is then
     * handled by phase 0, which resetGame has just set.
     */
    public void keyPressed(int key) {
        if (this.display.nameInput.active) {
            this.display.nameInput.keyPressed(key);
            return;
        }
        if (this.stageClear) {
            this.stage++;
            this.previousScore = this.score;
            resetGame(this.display);
        }
        switch (this.phase) {
            case 0:
                handleKeySelect(key);
                return;
            case 1:
                handleKeyGame(key);
                return;
            default:
                return;
        }
    }

    /**
     * Select-screen keys only set flags; drawCarSelect animates the change and updates the car
     * numbers over the next frames.
     */
    void handleKeySelect(int key) {
        switch (key) {
            // Confirming copies the shown car's three sprites into the ones updateCar and
            // checkCollisions draw and measure. introDone then lets animateCarRise take over.
            case -6:
            case Canvas.KEY_STAR:
                this.introDone = true;
                this.currentCarSprite = this.playerSprite;
                this.carLeftSprite = this.playerAltSprite;
                this.carRightSprite = this.playerBackSprite;
                return;
            // Sets which car will slide in; it wraps from 1 to 5 here and from 5 to 1 for the
            // opposite key.
            case -2:
            case Canvas.KEY_NUM8:
                this.slideDown = true;
                this.incomingCar = this.selectedCar - 1;
                if (this.incomingCar < 1) {
                    this.incomingCar = 5;
                    return;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                this.slideUp = true;
                this.incomingCar = this.selectedCar + 1;
                if (this.incomingCar > 5) {
                    this.incomingCar = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    void handleKeyGame(int key) {
        switch (key) {
            // The first press pauses, and a second press while paused leaves for the menu. During
            // game over, once the overlay has shown for more than two frames, it also picks option
            // 1, which update turns into high-score entry if the score qualifies.
            case -7:
            case Canvas.KEY_POUND:
                if (this.paused) {
                    exitToMenu();
                } else {
                    this.paused = true;
                }
                if (this.gameOver && this.gameOverTicks > 2) {
                    this.gameOverChoice = 1;
                }
                return;
            // Resuming restarts the timer that update stopped during the pause and clears
            // pauseTicks, so the next pause again stops it after two frames. During game over this
            // picks Continue (option 2).
            case -6:
            case Canvas.KEY_STAR:
                if (this.paused) {
                    this.paused = false;
                    this.display.startTimer(50);
                    this.pauseTicks = 0;
                }
                if (this.gameOver) {
                    this.gameOverChoice = 2;
                }
                return;
            // In normal driving this steers right. If the car is being pushed right (state 1), it
            // cancels the push instead of steering.
            case -4:
            case Canvas.KEY_NUM6:
                switch (this.carState) {
                    case 0:
                        this.steerDir = 1;
                        return;
                    case 1:
                        this.carState = 0;
                        return;
                    default:
                        return;
                }
            // Mirrors the right key: it steers left in normal driving, or cancels a leftward push
            // (state 2).
            case -3:
            case Canvas.KEY_NUM4:
                switch (this.carState) {
                    case 0:
                        this.steerDir = 0;
                        return;
                    case 2:
                        this.carState = 0;
                        return;
                    default:
                        return;
                }
            // Braking lasts until the key is released; updateCar checks brakeOn every frame.
            case -2:
            case Canvas.KEY_NUM8:
                this.brakeOn = true;
                return;
            default:
                return;
        }
    }

    /**
     * Releases are routed like presses, but only the race phase reacts to them.
     */
    public void keyReleased(int key) {
        if (this.display.nameInput.active) {
            this.display.nameInput.keyReleased(key);
            return;
        }
        switch (this.phase) {
            case 0:
                releaseSelect(key);
                return;
            case 1:
                releaseGame(key);
                return;
            default:
                return;
        }
    }

    void releaseSelect(int key) {
    }

    /**
     * Releasing any direction key, including the up keys that handleKeyGame ignores, sets steerDir
     * back to 4, which steerCar treats as no movement.
     */
    void releaseGame(int key) {
        switch (key) {
            case -4:
            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                this.steerDir = 4;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                this.brakeOn = false;
                return;
            default:
                return;
        }
    }

    /**
     * Draws and advances one frame of the current phase. In the race the order matters: steering
     * and the track come first, then obstacles, then the car. The car is drawn on top and tested
     * against this frame's obstacle positions.
     */
    public void update() {
        try {
            this.frameCounter++;
            // During game over only this overlay is drawn, and the background is not cleared, so
            // it sits over the last race frame. Continue is on the left and Exit on the right,
            // matching the two soft keys in handleKeyGame.
            if (this.gameOver) {
                this.display.graphics.setColor(255, 255, 255);
                this.display.graphics.drawString("Game Over", (this.display.width / 2) - 40, (this.display.height / 2) - 10, 0);
                this.display.graphics.fillRect(0, this.display.height - 15, this.display.width, 15);
                this.display.graphics.setColor(0, 0, 0);
                this.display.graphics.drawString("Continue", 0, this.display.height - 15, 0);
                // Anchored RIGHT | TOP, so the label ends at the right screen edge. Anchor 0
                // elsewhere draws from the top left.
                this.display.graphics.drawString("Exit", this.display.width, this.display.height - 15, Graphics.RIGHT | Graphics.TOP);
                this.gameOverTicks++;
                // Name entry starts only when the score beats the entry at index 4 of
                // highScores.scores and option 1 has been picked.
                if (this.highScores.scores[4] < this.score && this.gameOverChoice == 1) {
                    enterHighScore();
                }
                // Continue zeroes the score and its carried base before resetting. stage is left
                // unchanged, so the same stage is played again.
                if (this.gameOverChoice == 2) {
                    this.score = 0;
                    this.previousScore = 0;
                    resetGame(this.display);
                }
                return;
            }
            // pauseTicks grows at the end of each paused frame, so the overlay is drawn twice
            // before stopTimer is called on the third paused frame. The star key restarts the
            // timer.
            if (this.pauseTicks > 1) {
                this.display.stopTimer();
            }
            // Skipping the green fill after a stage clear leaves the last track frame under the
            // flashing Stage Clear text.
            if (!this.stageClear) {
                this.display.graphics.setColor(0, 255, 0);
                this.display.graphics.fillRect(0, 0, this.display.width, this.display.height);
            }
            switch (this.phase) {
                case 0:
                    switch (this.subPhase) {
                        case 0:
                            drawRoad();
                            drawCarSelect();
                            animateCarRise();
                            break;
                        case 1:
                            drawRoad();
                            drawCountdown();
                            break;
                    }
                    break;
                case 1:
                    // One time unit passes every 10 frames. From 100, the 101st decrement makes
                    // timeLeft negative and ends the run; a cleared stage cannot time out.
                    if (this.frameCounter % 10 == 0) {
                        this.timeLeft--;
                    }
                    if (this.timeLeft < 0 && !this.stageClear) {
                        this.gameOver = true;
                        return;
                    }
                    // Each group has its own catch, so a runtime exception in one group skips only
                    // the rest of that group for this frame.
                    try {
                        steerCar();
                        drawTrack();
                    } catch (RuntimeException ignored) {
                    }
                    // drawTrack may have just set stageClear. From then on, each frame stops here
                    // and the text alternates between two yellows on even and odd frames.
                    if (this.stageClear) {
                        if (this.frameCounter % 2 == 0) {
                            this.display.graphics.setColor(255, 255, 0);
                        } else {
                            this.display.graphics.setColor(230, 230, 0);
                        }
                        this.display.graphics.drawString("Stage Clear!", (this.display.width / 2) - 40, (this.display.height / 2) - 10, 0);
                        return;
                    }
                    try {
                        spawnObstacle();
                        drawObstacleSprites();
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        updateCar();
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        drawRightMeter();
                        drawLeftMeter();
                    } catch (RuntimeException ignored) {
                    }
                    this.display.graphics.setColor(255, 255, 0);
                    String scoreText = String.valueOf(this.score);
                    this.display.graphics.drawString(scoreText, 0, 0, 0);
                    this.display.graphics.setColor(255, 255, 0);
                    String timeText = String.valueOf(this.timeLeft);
                    // Right-aligns the time at about 10 px per character, so "100" starts 30 px
                    // from the right edge.
                    this.display.graphics.drawString(timeText, this.display.width - (timeText.length() * 10), 0, 0);
                    break;
            }
            if (this.paused) {
                this.display.graphics.setColor(255, 255, 255);
                this.display.graphics.drawString("Pause", (this.display.width / 2) - 15, this.display.height / 2, 0);
                this.display.graphics.fillRect(0, this.display.height - 15, this.display.width, 15);
                this.display.graphics.setColor(0, 0, 0);
                this.display.graphics.drawString("Continue", 0, this.display.height - 15, 0);
                this.display.graphics.drawString("Exit", this.display.width, this.display.height - 15, Graphics.RIGHT | Graphics.TOP);
                this.pauseTicks++;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Draws the straight road shown behind car selection and the countdown: 80 px wide and
     * centered, with edge lines and a dashed middle. It moves by scrollSpeed pixels per frame.
     */
    void drawRoad() {
        this.roadWidth = 80;
        this.scrollOffset += this.scrollSpeed;
        // Only the position within one 10 px row matters, so the stripes shift and repeat.
        // Starting at row -1 fills the gap the shift opens at the top.
        int offset = this.scrollOffset % 10;
        this.display.graphics.setColor(200, 200, 200);
        for (int rowIndex = -1; rowIndex < this.visibleRows; rowIndex++) {
            this.display.graphics.fillRect((this.display.width / 2) - (this.roadWidth / 2), (rowIndex * 10) + offset, this.roadWidth, 10);
        }
        this.display.graphics.setColor(255, 255, 255);
        for (int rowIndex = -1; rowIndex < this.visibleRows; rowIndex++) {
            this.display.graphics.fillRect((this.display.width / 2) - (this.roadWidth / 2), (rowIndex * 10) + offset, 5, 10);
            this.display.graphics.fillRect((this.display.width / 2) - 2, (rowIndex * 10) + offset, 5, 5);
            this.display.graphics.fillRect(((this.display.width / 2) + (this.roadWidth / 2)) - 5, (rowIndex * 10) + offset, 5, 10);
        }
    }

    /**
     * Animates switching cars and turns the car numbers 1 to 5 into sprites. Once a car is
     * confirmed it returns at once, provided it has already drawn three frames since the reset.
     */
    void drawCarSelect() {
        if (this.introDone && this.selectTicks > 2) {
            return;
        }
        // Both cars move up by slideTicks squared, so they speed up. With a height of 200 the
        // shown car passes y -15 when slideTicks reaches 11 (100 - 121). Positions then reset and
        // both numbers step forward, wrapping from 5 to 1.
        if (this.slideUp) {
            this.playerPos.posY = (this.display.height / 2) - (this.slideTicks * this.slideTicks);
            this.incomingPos.posY = (this.display.height + 15) - (this.slideTicks * this.slideTicks);
            this.slideTicks++;
            if (this.playerPos.posY < -15) {
                this.slideTicks = 0;
                this.slideUp = false;
                this.playerPos.setPosition((this.display.width / 2) - 7, this.display.height / 2);
                this.incomingPos.setPosition((this.display.width / 2) - 7, this.display.height + 15);
                this.selectedCar++;
                this.incomingCar++;
                if (this.selectedCar > 5) {
                    this.selectedCar = 1;
                }
                if (this.incomingCar > 5) {
                    this.incomingCar = 1;
                }
            }
        }
        // Mirrors the upward slide: the shown car drops below the screen while the incoming car
        // enters from y -15, and both numbers step back with wrap-around.
        if (this.slideDown) {
            this.playerPos.posY = (this.display.height / 2) + (this.slideTicks * this.slideTicks);
            this.incomingPos.posY = (this.slideTicks * this.slideTicks) - 15;
            this.slideTicks++;
            if (this.playerPos.posY > this.display.height) {
                this.slideTicks = 0;
                this.slideDown = false;
                this.playerPos.setPosition((this.display.width / 2) - 7, this.display.height / 2);
                this.incomingPos.setPosition((this.display.width / 2) - 7, this.display.height + 15);
                this.selectedCar--;
                this.incomingCar--;
                if (this.selectedCar < 1) {
                    this.selectedCar = 5;
                }
                if (this.incomingCar < 1) {
                    this.incomingCar = 5;
                }
            }
        }
        // The N3 and N2 images become playerAltSprite and playerBackSprite. Confirming copies them
        // into the sprites updateCar draws for the pushed-right and pushed-left states.
        switch (this.selectedCar) {
            case 1:
                this.playerSprite = this.carSprite11;
                this.playerAltSprite = this.carSprite13;
                this.playerBackSprite = this.carSprite12;
                break;
            case 2:
                this.playerSprite = this.carSprite21;
                this.playerAltSprite = this.carSprite23;
                this.playerBackSprite = this.carSprite22;
                break;
            case 3:
                this.playerSprite = this.carSprite31;
                this.playerAltSprite = this.carSprite33;
                this.playerBackSprite = this.carSprite32;
                break;
            case 4:
                this.playerSprite = this.carSprite41;
                this.playerAltSprite = this.carSprite43;
                this.playerBackSprite = this.carSprite42;
                break;
            case 5:
                this.playerSprite = this.carSprite51;
                this.playerAltSprite = this.carSprite53;
                this.playerBackSprite = this.carSprite52;
                break;
        }
        switch (this.incomingCar) {
            case 1:
                this.incomingSprite = this.carSprite11;
                break;
            case 2:
                this.incomingSprite = this.carSprite21;
                break;
            case 3:
                this.incomingSprite = this.carSprite31;
                break;
            case 4:
                this.incomingSprite = this.carSprite41;
                break;
            case 5:
                this.incomingSprite = this.carSprite51;
                break;
        }
        this.display.drawSprite(this.playerPos.posX, this.playerPos.posY, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 0, 0, this.playerSprite);
        this.display.drawSprite(this.incomingPos.posX, this.incomingPos.posY, this.incomingSprite.getWidth(), this.incomingSprite.getHeight(), 0, 0, this.incomingSprite);
        this.display.graphics.setColor(150, 150, 150);
        this.display.graphics.fillRect((this.display.width / 2) - 40, 10, 80, 20);
        this.display.graphics.setColor(255, 255, 0);
        this.display.graphics.drawString("Select Car", (this.display.width / 2) - 30, 10, 0);
        this.selectTicks++;
    }

    /**
     * After a confirm, the car moves down 3 px per frame while the intro road slows by 1 every 8
     * frames. With a height of 200 it starts at y 100 and passes 175 after 26 frames (y 178). Then
     * subPhase 1 starts the countdown and the road stops.
     */
    void animateCarRise() {
        if (this.introDone) {
            this.playerPos.posY += 3;
            if (this.frameCounter % 8 == 0) {
                this.scrollSpeed--;
            }
            if (this.playerPos.posY > this.display.height - 25) {
                this.subPhase = 1;
                this.scrollSpeed = 0;
            }
            this.display.drawSprite(this.playerPos.posX, this.playerPos.posY, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 0, 0, this.playerSprite);
        }
    }

    /**
     * Driven by countdownTicks. Frames 1 to 19 show the stage number, and frame 20 shows only the
     * cars. Frames 21 to 60 show 3, 2, 1 and Go! for 10 frames each. From frame 61 the grid of car
     * sprites moves up 6 px a frame.
     */
    void drawCountdown() {
        this.countdownTicks++;
        if (this.countdownTicks < 20) {
            this.display.drawSprite(this.playerPos.posX, this.playerPos.posY, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 0, 0, this.playerSprite);
            // Six car sprites form a 2 by 3 grid 25 px apart, anchored at titlePos.
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY, this.carSprite21.getWidth(), this.carSprite21.getHeight(), 0, 0, this.carSprite21);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 25, this.carSprite31.getWidth(), this.carSprite31.getHeight(), 0, 0, this.carSprite31);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 25, this.carSprite41.getWidth(), this.carSprite41.getHeight(), 0, 0, this.carSprite41);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 50, this.carSprite51.getWidth(), this.carSprite51.getHeight(), 0, 0, this.carSprite51);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 50, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            this.display.graphics.setColor(150, 150, 150);
            String stageText = String.valueOf(this.stage);
            this.display.graphics.drawString("Stage ".concat(stageText), (this.display.width / 2) - 30, (this.display.height / 2) - 10, 0);
            this.display.graphics.setColor(255, 255, 0);
            this.display.graphics.drawString("Stage ".concat(stageText), (this.display.width / 2) - 30, (this.display.height / 2) - 10, 0);
        }
        if (this.countdownTicks >= 20 && this.countdownTicks <= 60) {
            this.display.drawSprite(this.playerPos.posX, this.playerPos.posY, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 0, 0, this.playerSprite);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY, this.carSprite21.getWidth(), this.carSprite21.getHeight(), 0, 0, this.carSprite21);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 25, this.carSprite31.getWidth(), this.carSprite31.getHeight(), 0, 0, this.carSprite31);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 25, this.carSprite41.getWidth(), this.carSprite41.getHeight(), 0, 0, this.carSprite41);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 50, this.carSprite51.getWidth(), this.carSprite51.getHeight(), 0, 0, this.carSprite51);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 50, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            if (this.countdownTicks > 20 && this.countdownTicks <= 30) {
                this.display.graphics.setColor(150, 150, 150);
                // The gray copy, one pixel up and to the left, sits as a shadow under the yellow
                // digit.
                this.display.graphics.drawString("3", ((this.display.width / 2) - 10) + 5 - 1, ((this.display.height / 2) - 10) - 1, 0);
                this.display.graphics.setColor(255, 255, 0);
                this.display.graphics.drawString("3", ((this.display.width / 2) - 10) + 5, (this.display.height / 2) - 10, 0);
            }
            if (this.countdownTicks > 30 && this.countdownTicks <= 40) {
                this.display.graphics.setColor(150, 150, 150);
                this.display.graphics.drawString("2", ((this.display.width / 2) - 10) + 5 - 1, ((this.display.height / 2) - 10) - 1, 0);
                this.display.graphics.setColor(255, 255, 0);
                this.display.graphics.drawString("2", ((this.display.width / 2) - 10) + 5, (this.display.height / 2) - 10, 0);
            }
            if (this.countdownTicks > 40 && this.countdownTicks <= 50) {
                this.display.graphics.setColor(150, 150, 150);
                this.display.graphics.drawString("1", ((this.display.width / 2) - 10) + 5 - 1, ((this.display.height / 2) - 10) - 1, 0);
                this.display.graphics.setColor(255, 255, 0);
                this.display.graphics.drawString("1", ((this.display.width / 2) - 10) + 5, (this.display.height / 2) - 10, 0);
            }
            if (this.countdownTicks > 50 && this.countdownTicks <= 60) {
                this.display.graphics.setColor(150, 150, 150);
                this.display.graphics.drawString("Go!", ((this.display.width / 2) - 10) - 1, ((this.display.height / 2) - 10) - 1, 0);
                this.display.graphics.setColor(255, 255, 0);
                this.display.graphics.drawString("Go!", (this.display.width / 2) - 10, (this.display.height / 2) - 10, 0);
            }
        }
        if (this.countdownTicks > 60) {
            this.titlePos.posY -= 6;
            this.display.drawSprite(this.playerPos.posX, this.playerPos.posY, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 0, 0, this.playerSprite);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY, this.carSprite21.getWidth(), this.carSprite21.getHeight(), 0, 0, this.carSprite21);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 25, this.carSprite31.getWidth(), this.carSprite31.getHeight(), 0, 0, this.carSprite31);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 25, this.carSprite41.getWidth(), this.carSprite41.getHeight(), 0, 0, this.carSprite41);
            this.display.drawSprite(this.titlePos.posX, this.titlePos.posY + 50, this.carSprite51.getWidth(), this.carSprite51.getHeight(), 0, 0, this.carSprite51);
            this.display.drawSprite(this.titlePos.posX + 25, this.titlePos.posY + 50, this.carSprite11.getWidth(), this.carSprite11.getHeight(), 0, 0, this.carSprite11);
            // titlePos starts at height/2 - 50, which is 50 for a height of 200. It drops below
            // -100 after 26 steps, and then the race phase begins.
            if (this.titlePos.posY < -100) {
                this.phase = 1;
            }
        }
    }

    /**
     * roadRow is the row at the top edge. With roadY 200 it is 21 (drawn at y -10), and the loops
     * draw rows 21 down to 0. The three passes draw the asphalt, then the white lines, then the
     * decorations on top.
     */
    void drawTrack() {
        this.roadRow = (this.roadY / 10) + 1;
        // Score is rows travelled plus the earlier stages' total. roadY 500 gives a roadRow of 51
        // and a score of previousScore + 38.
        this.score = (this.previousScore + this.roadRow) - 13;
        // Getting within two rows of the end clears the stage and sets speed to 0. Nothing is
        // drawn on that frame, so the previous frame stays on screen.
        if (this.roadRow >= this.roadLength - 2) {
            this.roadRow = this.roadLength - 2;
            this.speed = 0;
            this.stageClear = true;
            return;
        }
        this.display.graphics.setColor(200, 200, 200);
        for (int row = this.roadRow; row > this.roadRow - this.visibleRows; row--) {
            this.display.graphics.fillRect(this.roadCenter[row] - (this.roadSpan[row] / 2), -(row * 10) + this.roadY, this.roadSpan[row], 10);
        }
        this.display.graphics.setColor(255, 255, 255);
        for (int row = this.roadRow; row > this.roadRow - this.visibleRows; row--) {
            this.display.graphics.fillRect(this.roadCenter[row] - (this.roadSpan[row] / 2), -(row * 10) + this.roadY, 5, 10);
            this.display.graphics.fillRect(this.roadCenter[row] - 2, -(row * 10) + this.roadY, 5, 5);
            this.display.graphics.fillRect((this.roadCenter[row] + (this.roadSpan[row] / 2)) - 5, -(row * 10) + this.roadY, 5, 10);
            // Row roadLength - 12 is painted solid white across the road as a finish line, ten
            // rows before the row that triggers the clear.
            if (row == this.roadLength - 12) {
                this.display.graphics.fillRect(this.roadCenter[row] - (this.roadSpan[row] / 2), -(row * 10) + this.roadY, this.roadSpan[row], 10);
            }
        }
        for (int row = this.roadRow; row > this.roadRow - this.visibleRows; row--) {
            if (this.rowHasDecoration[row] == 1) {
                int edgeX;
                if (this.rowSide[row] == 0) {
                    edgeX = this.display.width - 20;
                } else {
                    edgeX = 0;
                }
                // A decoration uses its row's y, so it scrolls with the road; its x is fixed by
                // the side chosen in generateRoad.
                int rowY = -(row * 10) + this.roadY;
                drawRoadside(this.rowKind[row], edgeX, rowY);
            }
        }
    }

    /**
     * Finds the track row under the car, checks collisions, then draws and moves the car according
     * to carState. States 0 to 2 advance roadY by speed; a crash does not.
     */
    void updateCar() {
        // The car's top edge lies roadY - carPos.posY pixels above row 0. With roadY 200 and the
        // car at y 175, this is row 2.
        this.roadIndex = (this.roadY - this.carPos.posY) / 10;
        if (this.carState != 3) {
            checkCollisions();
        }
        switch (this.carState) {
            case 0:
                this.display.drawSprite(this.carPos.posX, this.carPos.posY, this.currentCarSprite.getWidth(), this.currentCarSprite.getHeight(), 0, 0, this.currentCarSprite);
                this.roadY += this.speed;
                // Holds the scroll at the end of the track; the stage clear in drawTrack happens
                // before this limit.
                if (this.roadY > this.roadLength * 10) {
                    this.roadY = this.roadLength * 10;
                    break;
                }
                break;
            case 1:
                // States 1 and 2 slide the car 2 px a frame. They last until the key for the same
                // direction cancels them or the car leaves the road and crashes.
                this.display.drawSprite(this.carPos.posX, this.carPos.posY, this.carLeftSprite.getWidth(), this.currentCarSprite.getHeight(), 0, 0, this.carLeftSprite);
                this.roadY += this.speed;
                this.carPos.posX += 2;
                break;
            case 2:
                this.display.drawSprite(this.carPos.posX, this.carPos.posY, this.carRightSprite.getWidth(), this.currentCarSprite.getHeight(), 0, 0, this.carRightSprite);
                this.roadY += this.speed;
                this.carPos.posX -= 2;
                break;
            case 3:
                // The first 10 ticks alternate between the two halves of the explosion image.
                // Ticks 10 to 29 blink the car on even ticks. At 30, control returns with speed 0.
                // checkCollisions has already moved the car back onto the road.
                if (this.stunTimer < 10) {
                    if (this.stunTimer % 2 == 0) {
                        this.display.drawSprite(this.explosionPos.posX, this.explosionPos.posY, this.blowSprite.getWidth() / 2, this.blowSprite.getHeight(), 0, 0, this.blowSprite);
                    } else {
                        this.display.drawSprite(this.explosionPos.posX, this.explosionPos.posY, this.blowSprite.getWidth() / 2, this.blowSprite.getHeight(), this.blowSprite.getWidth() / 2, 0, this.blowSprite);
                    }
                }
                if (this.stunTimer >= 10 && this.stunTimer < 30 && this.stunTimer % 2 == 0) {
                    this.display.drawSprite(this.carPos.posX, this.carPos.posY, this.currentCarSprite.getWidth(), this.currentCarSprite.getHeight(), 0, 0, this.currentCarSprite);
                }
                this.stunTimer++;
                if (this.stunTimer >= 30) {
                    this.stunTimer = 0;
                    this.carState = 0;
                    this.speed = 0;
                    break;
                }
                break;
        }
        // Speed rises by one every 5 frames when not braking or crashed, so going from 0 to the
        // top speed of 6 takes 30 frames. Braking lowers it by one every 3 frames, down to 0.
        // Speed is never negative, so roadY only grows.
        if (this.speed < 6 && this.carState != 3 && !this.brakeOn && this.frameCounter % 5 == 0) {
            if (this.speed < 6) {
                this.speed++;
            }
        }
        if (this.brakeOn && this.frameCounter % 3 == 0 && this.speed > 0) {
            this.speed--;
        }
    }

    /**
     * A crashed car ignores steering. Values 0 and 1 move the car 3 px sideways per frame, 2 and 3
     * move it 2 px vertically, and 4 leaves it in place.
     */
    void steerCar() {
        if (this.carState == 3) {
            return;
        }
        switch (this.steerDir) {
            case 0:
                this.carPos.posX -= 3;
                return;
            case 1:
                this.carPos.posX += 3;
                return;
            case 2:
                this.carPos.posY -= 2;
                return;
            case 3:
                this.carPos.posY += 2;
                return;
            default:
                return;
        }
    }

    /**
     * Runs two checks. Leaving the road's edges at the car's row causes a crash. Touching an
     * obstacle either pushes the car aside, when the obstacle is ahead, or pushes the obstacle up,
     * when it is behind.
     */
    void checkCollisions() {
        if (this.carState == 3) {
            return;
        }
        // The car may sit from the left edge up to the right edge minus its own width. With a
        // center of 88 and a span of 80, posX must stay within 48 and 128 minus the width.
        if (this.carPos.posX < this.roadCenter[this.roadIndex] - (this.roadSpan[this.roadIndex] / 2) || this.carPos.posX > (this.roadCenter[this.roadIndex] + (this.roadSpan[this.roadIndex] / 2)) - this.currentCarSprite.getWidth()) {
            this.carState = 3;
            this.explosionPos.setPosition(this.carPos.posX, this.carPos.posY);
            // The crash sets the car near the road center, just above the bottom of the screen, so
            // it restarts on the road after the stun.
            this.carPos.setPosition(this.roadCenter[this.roadIndex] - (this.carSprite11.getWidth() / 6), this.display.height - this.carSprite11.getHeight() - 10);
            this.speed = 0;
        }
        this.hitPointA.setPosition(this.carPos.posX, this.carPos.posY);
        this.hitPointB.setPosition(this.carPos.posX + this.currentCarSprite.getWidth(), this.carPos.posY);
        this.hitPointC.setPosition(this.carPos.posX + (this.currentCarSprite.getWidth() / 2), this.carPos.posY);
        for (int slot = 0; slot < this.maxObstacles; slot++) {
            // Only a car in state 0 reacts. The first hit that changes the state makes the
            // remaining slots skip this check for the frame.
            if (this.obstacleKind[slot] != 0 && this.carState == 0) {
                // Obstacle ahead of the car: a hit on either side pushes the car away.
                if (this.obstaclePos[slot].posY < this.carPos.posY) {
                    this.hitBox.setBounds(this.obstaclePos[slot].posX, this.obstaclePos[slot].posY, this.obstacleSprite[slot].getWidth(), this.obstacleSprite[slot].getHeight());
                    if (this.display.pointInside(this.hitPointA, this.hitBox)) {
                        this.carState = 1;
                    }
                    if (this.display.pointInside(this.hitPointB, this.hitBox)) {
                        this.carState = 2;
                    }
                    // The middle point is tested last, so a hit on it overrides a corner hit: the
                    // car stops dead and stays in state 0.
                    if (this.display.pointInside(this.hitPointC, this.hitBox)) {
                        this.speed = 0;
                        this.carState = 0;
                    }
                }
                // Obstacle behind the car: it is pushed back.
                if (this.obstaclePos[slot].posY > this.carPos.posY) {
                    // Uses the obstacle's top corners, so only a car overlapping the obstacle's
                    // top edge pushes it. An obstacle at exactly the car's y falls in neither
                    // branch.
                    this.probeA.setPosition(this.obstaclePos[slot].posX, this.obstaclePos[slot].posY);
                    this.probeB.setPosition(this.obstaclePos[slot].posX + this.obstacleWidth[slot], this.obstaclePos[slot].posY);
                    this.carBox.setBounds(this.carPos.posX, this.carPos.posY, this.currentCarSprite.getWidth(), this.currentCarSprite.getHeight());
                    if (this.display.pointInside(this.probeA, this.carBox) || this.display.pointInside(this.probeB, this.carBox)) {
                        this.obstaclePos[slot].posY -= 10;
                    }
                }
            }
        }
    }

    /**
     * Progress marker: a 50 px white bar with a red dot that climbs as roadIndex grows. Row 250 of
     * 500 puts the dot 25 px above its starting y of height - 10.
     */
    void drawRightMeter() {
        this.display.graphics.setColor(255, 255, 255);
        this.display.graphics.fillRect(this.display.width - 10, this.display.height - 55, 5, 50);
        this.display.graphics.setColor(255, 0, 0);
        int meterY = (this.roadIndex * 50) / this.roadLength;
        this.display.graphics.fillRect(this.display.width - 10, (this.display.height - 10) - meterY, 5, 5);
    }

    /**
     * Speed gauge: a white fill from the bar's bottom at height - 5, 50 * speed / 6 px tall. Speed
     * 3 fills 25 px and speed 6 fills the whole bar.
     */
    void drawLeftMeter() {
        this.display.graphics.setColor(0, 0, 255);
        this.display.graphics.fillRect(10, this.display.height - 55, 5, 50);
        this.display.graphics.setColor(255, 255, 255);
        int meterY = (this.speed * 50) / 6;
        this.display.graphics.fillRect(11, (this.display.height - 5) - meterY, 3, meterY);
    }

    /**
     * Every 70 frames, if the counter shows a free slot, fills the first slot whose kind is 0 with
     * an obstacle above the screen. The kind sets its motion in updateObstacles: 1 follows the
     * road, 2 drifts left, 3 drifts right, 4 weaves.
     */
    void spawnObstacle() {
        int spawnTick = this.frameCounter % 70;
        if (this.activeObstacles < this.maxObstacles && spawnTick == 0) {
            int slot = 0;
            while (this.obstacleKind[slot] != 0 && ++slot < this.maxObstacles) {
            }
            int roll = randomRange(0, 100);
            // Stage 1 spawns only kind 1. roll takes 101 values. At stage 2, kind 1 gets 60 of
            // them, kind 2 gets 20 and kind 3 gets 21. From stage 3 on, kinds 1 to 4 get 40, 20,
            // 20 and 21.
            switch (this.stage) {
                case 1:
                    this.obstacleKind[slot] = 1;
                    break;
                case 2:
                    if (roll < 60) {
                        this.obstacleKind[slot] = 1;
                    }
                    if (roll >= 60 && roll < 80) {
                        this.obstacleKind[slot] = 2;
                    }
                    if (roll >= 80 && roll <= 100) {
                        this.obstacleKind[slot] = 3;
                    }
                    break;
                default:
                    if (roll < 40) {
                        this.obstacleKind[slot] = 1;
                    }
                    if (roll >= 40 && roll < 60) {
                        this.obstacleKind[slot] = 2;
                    }
                    if (roll >= 60 && roll < 80) {
                        this.obstacleKind[slot] = 3;
                    }
                    if (roll >= 80 && roll <= 100) {
                        this.obstacleKind[slot] = 4;
                    }
                    break;
            }
            // Kind 1 shows car11 or car21 at random. Kinds 2 to 4 replace it with car31, car41 or
            // car51, so each kind has its own look.
            switch (randomRange(1, 2)) {
                case 1:
                    this.obstacleSprite[slot] = this.carSprite11;
                    this.obstacleWidth[slot] = this.carSprite11.getWidth();
                    break;
                case 2:
                    this.obstacleSprite[slot] = this.carSprite21;
                    this.obstacleWidth[slot] = this.carSprite21.getWidth();
                    break;
            }
            switch (this.obstacleKind[slot]) {
                case 2:
                    this.obstacleSprite[slot] = this.carSprite31;
                    this.obstacleWidth[slot] = this.carSprite31.getWidth();
                    break;
                case 3:
                    this.obstacleSprite[slot] = this.carSprite41;
                    this.obstacleWidth[slot] = this.carSprite41.getWidth();
                    break;
                case 4:
                    this.obstacleSprite[slot] = this.carSprite51;
                    this.obstacleWidth[slot] = this.carSprite51.getWidth();
                    break;
            }
            this.obstacleLane[slot] = randomRange(0, 2);
            // The slot still sits at y -50 from the reset or its last despawn. This is therefore
            // the row drawn at y -50, about five rows above the top edge. The spawn x follows that
            // row's center, shifted by -10 to 10.
            this.obstacleRoad[slot] = (this.roadY - this.obstaclePos[slot].posY) / 10;
            this.obstacleOffset[slot] = randomRange(-10, 10);
            int spawnX = this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot];
            this.obstaclePos[slot].setPosition(spawnX, -50);
            this.activeObstacles++;
        }
    }

    /**
     * Positions are updated before drawing, so what is drawn matches what updateCar then tests for
     * collisions in the same frame.
     */
    void drawObstacleSprites() {
        updateObstacles();
        for (int slot = 0; slot < this.maxObstacles; slot++) {
            if (this.obstacleKind[slot] != 0) {
                this.display.drawSprite(this.obstaclePos[slot].posX, this.obstaclePos[slot].posY, this.obstacleWidth[slot], this.obstacleSprite[slot].getHeight(), 0, 0, this.obstacleSprite[slot]);
            }
        }
    }

    /**
     * Recomputes each active obstacle's row from its y, capped at the last row, and moves it by
     * speed minus obstacleSpeed. At the player's top speed of 6 an obstacle falls 3 px a frame; at
     * speed 0 it climbs 3. Either way it moves along the track at 3 px a frame.
     */
    void updateObstacles() {
        for (int slot = 0; slot < this.maxObstacles; slot++) {
            if (this.obstacleKind[slot] != 0) {
                this.obstacleRoad[slot] = (this.roadY - this.obstaclePos[slot].posY) / 10;
                if (this.obstacleRoad[slot] > this.roadLength - 1) {
                    this.obstacleRoad[slot] = this.roadLength - 1;
                }
                switch (this.obstacleKind[slot]) {
                    case 1:
                        this.obstaclePos[slot].posY += this.speed - this.obstacleSpeed[slot];
                        this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot];
                        break;
                    case 2:
                        // Kind 2 starts drifting left, one pixel a frame, once it is less than
                        // three sprite heights above the car; the test also passes when it is
                        // below the car. It drifts while its offset stays inside half the span.
                        // With a span of 80 the offset stops at -40 and x is pinned to the left
                        // edge.
                        if (this.carPos.posY - this.obstaclePos[slot].posY < this.obstacleSprite[slot].getHeight() * 3 && this.obstacleOffset[slot] < this.roadSpan[this.obstacleRoad[slot]] / 2 && this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                            this.obstacleOffset[slot]--;
                        }
                        this.obstaclePos[slot].posY += this.speed - this.obstacleSpeed[slot];
                        if (this.obstacleOffset[slot] < this.roadSpan[this.obstacleRoad[slot]] / 2 && this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                            this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot];
                            break;
                        } else {
                            this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] - (this.roadSpan[this.obstacleRoad[slot]] / 2);
                            break;
                        }
                    case 3:
                        // Kind 3 mirrors kind 2 toward the right. It subtracts its width, so its
                        // right side tracks the offset and stops at the right edge.
                        if (this.carPos.posY - this.obstaclePos[slot].posY < this.obstacleSprite[slot].getHeight() * 3 && this.obstacleOffset[slot] < this.roadSpan[this.obstacleRoad[slot]] / 2 && this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                            this.obstacleOffset[slot]++;
                        }
                        this.obstaclePos[slot].posY += this.speed - this.obstacleSpeed[slot];
                        if (this.obstacleOffset[slot] < this.roadSpan[this.obstacleRoad[slot]] / 2 && this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                            this.obstaclePos[slot].posX = (this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot]) - this.obstacleWidth[slot];
                            break;
                        } else {
                            this.obstaclePos[slot].posX = (this.roadCenter[this.obstacleRoad[slot]] + (this.roadSpan[this.obstacleRoad[slot]] / 2)) - this.obstacleWidth[slot];
                            break;
                        }
                    case 4:
                        if (this.carPos.posY - this.obstaclePos[slot].posY < this.obstacleSprite[slot].getHeight() * 3 && this.obstacleOffset[slot] < this.roadSpan[this.obstacleRoad[slot]] / 2 && this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                            // Near the car, kind 4 flips direction with a 1 in 11 chance per frame
                            // and shifts one pixel that way. swayDir is a single field, so all
                            // kind-4 obstacles share one direction and flip together.
                            if (randomRange(0, 10) == 10) {
                                if (this.swayDir == 0) {
                                    this.swayDir = 1;
                                } else {
                                    this.swayDir = 0;
                                }
                            }
                            if (this.swayDir == 0) {
                                this.obstacleOffset[slot]++;
                            }
                            if (this.swayDir == 1) {
                                this.obstacleOffset[slot]--;
                            }
                        }
                        this.obstaclePos[slot].posY += this.speed - this.obstacleSpeed[slot];
                        // Clamps against the edge the obstacle is heading toward: the left edge
                        // when swaying left, and the right edge minus its width when swaying
                        // right.
                        if (this.swayDir == 1) {
                            if (this.obstacleOffset[slot] > (-(this.roadSpan[this.obstacleRoad[slot]] / 2))) {
                                this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot];
                            } else {
                                this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] - (this.roadSpan[this.obstacleRoad[slot]] / 2);
                            }
                        }
                        if (this.swayDir == 0) {
                            if (this.obstacleOffset[slot] < (this.roadSpan[this.obstacleRoad[slot]] / 2) - this.obstacleWidth[slot]) {
                                this.obstaclePos[slot].posX = this.roadCenter[this.obstacleRoad[slot]] + this.obstacleOffset[slot];
                            } else {
                                this.obstaclePos[slot].posX = (this.roadCenter[this.obstacleRoad[slot]] + (this.roadSpan[this.obstacleRoad[slot]] / 2)) - this.obstacleWidth[slot];
                            }
                        }
                        break;
                }
                // Once an obstacle is fully below the screen, its slot is freed. Kind 0 marks it
                // empty for spawnObstacle, y -50 readies the next spawn, and the counter is kept
                // from going below zero.
                if (this.obstaclePos[slot].posY > this.display.height + this.obstacleSprite[slot].getHeight()) {
                    if (this.activeObstacles > 0) {
                        this.activeObstacles--;
                    }
                    this.obstaclePos[slot].posY = -50;
                    this.obstacleKind[slot] = 0;
                }
            }
        }
    }

    /**
     * Maps decoration kinds 0 to 9 from generateRoad to their sprites, drawn with the top left at
     * the given point; any other kind draws nothing.
     */
    void drawRoadside(int kind, int x, int y) {
        switch (kind) {
            case 0:
                this.display.drawSprite(x, y, this.treeSprite.getWidth(), this.treeSprite.getHeight(), 0, 0, this.treeSprite);
                return;
            case 1:
                this.display.drawSprite(x, y, this.advert1Sprite.getWidth(), this.advert1Sprite.getHeight(), 0, 0, this.advert1Sprite);
                return;
            case 2:
                this.display.drawSprite(x, y, this.advert2Sprite.getWidth(), this.advert2Sprite.getHeight(), 0, 0, this.advert2Sprite);
                return;
            case 3:
                this.display.drawSprite(x, y, this.house1Sprite.getWidth(), this.house1Sprite.getHeight(), 0, 0, this.house1Sprite);
                return;
            case 4:
                this.display.drawSprite(x, y, this.house2Sprite.getWidth(), this.house2Sprite.getHeight(), 0, 0, this.house2Sprite);
                return;
            case 5:
                this.display.drawSprite(x, y, this.house3Sprite.getWidth(), this.house3Sprite.getHeight(), 0, 0, this.house3Sprite);
                return;
            case 6:
                this.display.drawSprite(x, y, this.stoneSprite.getWidth(), this.stoneSprite.getHeight(), 0, 0, this.stoneSprite);
                return;
            case 7:
                this.display.drawSprite(x, y, this.waterSprite.getWidth(), this.waterSprite.getHeight(), 0, 0, this.waterSprite);
                return;
            case 8:
                this.display.drawSprite(x, y, this.flowerSprite.getWidth(), this.flowerSprite.getHeight(), 0, 0, this.flowerSprite);
                return;
            case 9:
                this.display.drawSprite(x, y, this.roadSignSprite.getWidth(), this.roadSignSprite.getHeight(), 0, 0, this.roadSignSprite);
                return;
            default:
                return;
        }
    }

    /**
     * Stops this screen's timer before switching display.screen to the menu, then starts it again,
     * so the switch happens between stopTimer and startTimer.
     */
    void exitToMenu() {
        this.display.stopTimer();
        this.display.screen = this.display.menuScreen;
        this.display.startTimer(50);
    }

    /**
     * Hands the score to name entry and starts it with this screen. While it is active, keyPressed
     * and keyReleased forward every key to it.
     */
    void enterHighScore() {
        this.display.nameInput.score = this.score;
        this.display.nameInput.start(this);
    }
}
