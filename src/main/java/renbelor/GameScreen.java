/*
 * Base screen with empty tick, key, entry and exit hooks.
 */
package renbelor;

class GameScreen {
    public void update() {
    }

    public void keyPressed(int code) {
    }

    public void keyReleased(int code) {
    }

    public void enter(GameCanvas c) {
    }

    public void exit() {
    }
}
