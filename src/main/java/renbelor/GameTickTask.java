/*
 * Timer task that drives the game loop by calling the canvas update on each tick.
 */
package renbelor;

import java.util.TimerTask;

class GameTickTask extends TimerTask { 
    private GameCanvas canvas = null;
    
    public GameTickTask(GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public void run() {
        if(canvas != null) {
            canvas.update();
        }
    }
}
