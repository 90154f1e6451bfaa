/*
 * Shows the title menu. Each update paints the cover, then either the high-score list or three
 * menu rows cut from one image, with a star marking the selected row. Keys move the selection
 * through 0..2 with wraparound, and the confirm key starts the game, shows scores or quits.
 * Starting the game hands the canvas to the shared RenbeLorCanvas and passes it this screen's
 * HighScores object.
 */
package renbelor;

import javax.microedition.lcdui.Canvas;

public class MenuScreen
        extends GameScreen {
    public GameCanvas canvas;
    RenbeLorCanvas game;
    private ImageSprite coverImage;
    private ImageSprite menuImage;
    private ImageSprite starImage;
    private ImageSprite logoImage;
    HighScores scores;
    int selection;
    int savedSelection;

    boolean pendingReset;
    boolean assetsLoaded;
    boolean scoresVisible;
    boolean started = false;

    int frameCount;

    public void enter(GameCanvas c) {
        canvas = c;
        game = canvas.carGame;
        // Assets and scores load only on the first entry, while coverImage is still null, so later
        // entries keep the current selection.
        if (coverImage == null)
            loadAssets();
        // Starts a 50 ms tick on every entry; startTimer stops the tick already running, if any.
        canvas.startTimer(50);
    }

    public void loadAssets() {
        assetsLoaded = false;
        coverImage = new ImageSprite("/renbelor/cover.png");
        menuImage = new ImageSprite("/renbelor/menu.png");
        starImage = new ImageSprite("/renbelor/star.png");
        logoImage = new ImageSprite("/renbelor/black_drlogo.png");
        selection = 0;
        pendingReset = false;
        scoresVisible = false;
        scores = new HighScores();
        if (!assetsLoaded) {
            scores.load();
            assetsLoaded = true;
        }
    }

    public void exit() {
    }

    public void keyPressed(int code) {
        // While scores are shown, any key only closes them.
        if (scoresVisible) {
            scoresVisible = false;
            return;
        }
        switch (code) {
            case Canvas.KEY_NUM2:
            // Codes -1 and -2 are taken here as up and down, alongside keys 2 and 8; selection
            // wraps, so up from 0 goes to 2.
            case -1:
                selection--;
                if (selection < 0)
                    selection = 2;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                selection++;
                if (selection > 2)
                    selection = 0;
                break;
            case Canvas.KEY_STAR:
            // Star or code -6 confirms the selected row: 0 starts the game, 1 shows scores and 2
            // quits.
            case -6:
                switch (selection) {
                    case 0:
                        startGame();
                        break;
                    case 1:
                        scoresVisible = true;
                        break;
                    case 2:
                        quitGame();
                        break;
                }
                break;
        }
    }

    public void keyReleased(int code) {
    }

    public void update() {
        canvas.drawSprite(0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, coverImage);
        if (scoresVisible) {
            drawScores();
            return;
        }
        // The menu image holds three stacked rows of equal height. Each call shows one third of
        // it, and the sy offset of 0, h/3 or 2h/3 picks the row; for a 60 px tall image the rows
        // start at source y 0, 20 and 40.
        canvas.drawSprite(20 - 8, 60 + 4 + 13, menuImage.getWidth(), menuImage.getHeight() / 3, 0, 0, menuImage);
        canvas.drawSprite(20 + 9, 60 + 32, menuImage.getWidth(), menuImage.getHeight() / 3, 0, menuImage
                .getHeight() / 3, menuImage);
        canvas.drawSprite(20 + 25, 60 + 46, menuImage.getWidth(), menuImage.getHeight() / 3, 0,
                (2 * menuImage.getHeight()) / 3, menuImage);
        // The star is drawn left of the selected row, at that row's y.
        switch (selection) {
            case 0:
                canvas.drawSprite(20 - 20, 60 + 17, starImage.getWidth(), starImage.getHeight(), 0, 0, starImage);
                break;
            case 1:
                canvas.drawSprite(20 - 3, 60 + 32, starImage.getWidth(), starImage.getHeight(), 0, 0, starImage);
                break;
            case 2:
                canvas.drawSprite(20 + 13, 60 + 46, starImage.getWidth(), starImage.getHeight(), 0, 0, starImage);
                break;
        }
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPause() {
    }

    public void startGame() {
        // The menu tick stops before the screen switches. The game's enter is called last, after
        // the game has been given the canvas, the high scores and stage 1 and has been reset.
        canvas.stopTimer();
        canvas.screen = game;
        game.highScores = this.scores;
        game.stage = 1;
        game.display = canvas;
        game.resetGame(canvas);
        game.enter(canvas);
    }

    public void quitGame() {
        canvas.app.notifyDestroyed();
    }

    public void drawScores() {
        // Each row is drawn twice: a grey copy one pixel right and up as a shadow, then yellow on
        // top. Rows are 15 px apart starting at y 50, with names at the left and scores 30 px in
        // from the right edge.
        for (int i = 0; i < scores.capacity; i++) {
            String score = String.valueOf(scores.scores[i]);
            canvas.graphics.setColor(128, 128, 128);
            canvas.graphics.drawString(scores.names[i], 5 + 1, (50) + (i * 15) - 1, 0);
            canvas.graphics.drawString(score, (canvas.width - 30) + 1, (50) + (i * 15) - 1, 0);
            canvas.graphics.setColor(242, 249, 41);
            canvas.graphics.drawString(scores.names[i], 5, (50) + (i * 15), 0);
            canvas.graphics.drawString(score, (canvas.width - 30), (50) + (i * 15), 0);
        }

    }
}
