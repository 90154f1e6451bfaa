/*
 * MIDlet lifecycle for the game: the first start creates a GameCanvas and shows it, a later start
 * reshows the current screen, and destroy saves the menu's scores before exiting.
 */
package renbelor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet {
    public GameCanvas gameCanvas;
    
    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        Displayable disp = Display.getDisplay(this).getCurrent();
        if(disp==null) {
            gameCanvas = new GameCanvas(this);   
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
        else{
            Display.getDisplay(this).setCurrent(disp);
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Requires startApp to have run first, because gameCanvas is only created there.
        gameCanvas.menuScreen.scores.save();
        gameCanvas=null;
        notifyDestroyed();
    }
}
