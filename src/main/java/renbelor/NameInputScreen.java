/*
 * Bottom-of-screen panel for typing a high-score name with phone-keypad multi-tap, then recording
 * the score and returning to the menu. enter binds the canvas and sets up the edit state. start
 * activates the panel and makes it the canvas's current screen. keyReleased edits text or
 * finishes, and update draws the panel each frame while counting frames and the multi-tap window.
 * The shared caretTick links the two: a key release sets it to 0 and update counts it back up to
 * 9, and only while it is below 9 does a repeat press cycle the last character instead of
 * appending.
 */
package renbelor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class NameInputScreen extends GameScreen{
    /**
     * Set by enter; start, exit, update and showNextScreen all dereference it, so enter must run
     * first.
     */
    private GameCanvas canvas;
    /**
     * Number of update calls since the last editing key, capped at 9; 9 means no multi-tap window
     * is open and the caret underscore is drawn.
     */
    int caretTick;
    /**
     * While false, key releases and update return at once; while true, start refuses to restart.
     */
    boolean active = false;
    /**
     * Only posX (0) and posY (canvas height minus 45, the panel top) are used, as the origin for
     * the text drawn at offset (20, 18).
     */
    Position cursor;
    /**
     * Cap on text length, counting the initial single space from enter, so with 10 at most nine
     * typed characters fit.
     */
    int maxLength;
    String text;
    /**
     * One-element buffer refreshed at the top of each keyReleased with the current last character;
     * the multi-tap switches compare it to decide between cycling and appending.
     */
    char[] lastChar;
    
    /**
     * Holds the highScores table that receives the finished entry; set by start.
     */
    RenbeLorCanvas gameData;
    
    MenuScreen returnScreen;
    
    /**
     * Points passed to insertEntry together with the entered name or the default name.
     */
    int score;
    /**
     * Update calls since start; the cancel branch ignores releases until this exceeds 3.
     */
    int frameCount;
    
    public Graphics graphics;
    
    /**
     * Resets the editing state only when bound to a different canvas, so entering again with the
     * same canvas keeps the previous text, cursor and maxLength.
     */
    public void enter(GameCanvas canvas) {
        if(this.canvas != canvas) {
            this.canvas = canvas;
            cursor = new Position(0,0);
            // Puts the panel's top edge 45 pixels above the bottom, matching the rectangles that
            // update fills.
            cursor.posY = canvas.height-45;
            // Starts with one space, so text is never empty and keyReleased can always read its
            // last character.
            text = " ";
            lastChar = new char[1];
            maxLength = 10;
        }
    }
    
    /** Starts the name input.
    * @param gameData RenbeLorCanvas whose score table receives the entered name
    */
    public void start (RenbeLorCanvas gameData) {
        // A second start while active is ignored, leaving gameData and frameCount untouched.
        if(active){
            return;
        }
        this.gameData=gameData;
        // A value of 9 closes the multi-tap window, so the first key press appends a fresh
        // character and the caret shows at once.
        caretTick = 9;
        active = true;
        // Makes this the canvas's current screen; canvas must already be set by enter, or this
        // throws NullPointerException.
        canvas.screen = this;
        // Restarts the frame count that gates the cancel key.
        frameCount = 0;
    }
    
    /**
     * Leaves active and text unchanged.
     */
    public void exit(){
        graphics=null;
        canvas.stopTimer();
    }
    
    /**
     * Presses change nothing; every action is taken in keyReleased.
     */
    public void keyPressed(int key){
        if(!active) return;
    }
    
    /** Multi-tap text entry: repeated presses of a number key cycle through its characters. */
    public void keyReleased(int key){
        if(!active) return;
        int length = text.length();
        // Safe because text always holds at least one character. It is read before the switch so
        // each branch compares against the character that was last before this key.
        lastChar[0] = text.charAt(length-1);
        // Releases of keys not listed fall through the switch and change nothing, not even
        // caretTick.
        switch (key) {
            // Cancel stores the score under the literal name NO NAME rather than discarding it,
            // then returns to the menu.
            case Canvas.KEY_POUND :
            case -7:
                // Ignores cancel during the first three update calls after start. frameCount is 0
                // at start and reaches 4 on the fourth update, the first value that passes.
                if(frameCount > 3){
                    gameData.highScores.insertEntry("NO NAME", score);
                    // Clearing active before leaving stops any further key release or update from
                    // acting on this panel.
                    active = false;
                    showNextScreen();
                }
                break;
                
            // Unlike cancel, this branch has no frame guard and commits text as it is, including
            // its leading space, even when nothing was typed.
            case -6:
            case Canvas.KEY_STAR:
                gameData.highScores.insertEntry(text, score);
                active = false;
                showNextScreen();
                break;
                
            // Deletes the last character but never the initial space. Resetting caretTick to 9
            // makes the next key append rather than cycle the character now exposed at the end.
            case -3 :
                if (text.length() > 1)
                    text = text.substring(0,text.length()-1);
                caretTick = 9;
                break;
                
            // Key 0 toggles the last character between space and 0 while the window is open;
            // otherwise it appends a space.
            case Canvas.KEY_NUM0:
                // A caretTick below 9 means fewer than nine update calls since the last editing
                // key, so a repeat press edits the last character in place. Example: press 2 to
                // add 'a' and press 2 again two frames later (caretTick 2), and 'a' becomes 'b';
                // wait nine frames and the next 2 appends another 'a'.
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case ' ':
                            // Replacing the last character keeps the length the same, so no
                            // maxLength check is needed in these cycling cases.
                            text = text.substring(0,length-1);
                            text = text + "0";
                            break;
                            
                        case '0':
                            text = text.substring(0,length-1);
                            text = text + " ";
                            break;
                            
                        default :
                            // Uses length read before the switch; text has not changed yet, so it
                            // equals text.length().
                            if(length < maxLength)
                                text = text + " ";
                            break;
                    }
                }
                else{
                    // With the window closed, the key appends only below maxLength; at the cap the
                    // key is dropped but caretTick is still reset to 0.
                    if(text.length() < maxLength)
                        text = text + " ";
                }
                // Opens the multi-tap window for this key, even when nothing was appended.
                caretTick = 0;
                break;
                
            // Key 1 cycles . @ & 1 and back to '.', and the first press appends '.'.
            case Canvas.KEY_NUM1:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case '1':
                            text = text.substring(0,length-1);
                            text = text + ".";
                            break;
                            
                        case '.':
                            text = text.substring(0,length-1);
                            text = text + "@";
                            break;
                            
                        case '@':
                            text = text.substring(0,length-1);
                            text = text + "&";
                            break;
                            
                        case '&':
                            text = text.substring(0,length-1);
                            text = text + "1";
                            break;
                            
                        // Any last character outside this key's cycle starts a new character
                        // instead, if there is room.
                        default:
                            if(text.length()<maxLength)
                                text = text + ".";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + ".";
                }
                caretTick=0;
                break;
                
            // Key 2 cycles a b c A B C 2 and back to 'a': lowercase first, then uppercase, then
            // the digit.
            case Canvas.KEY_NUM2:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 'a':
                            text = text.substring(0,length-1);
                            text = text + "b";
                            break;
                            
                        case 'b':
                            text = text.substring(0,length-1);
                            text = text + "c";
                            break;
                            
                        case 'c':
                            text = text.substring(0,length-1);
                            text = text + "A";
                            break;
                            
                        case 'A':
                            text = text.substring(0,length-1);
                            text = text + "B";
                            break;
                            
                        case 'B':
                            text = text.substring(0,length-1);
                            text = text + "C";
                            break;
                            
                        case 'C':
                            text = text.substring(0,length-1);
                            text = text + "2";
                            break;
                            
                        case '2':
                            text = text.substring(0,length-1);
                            text = text + "a";
                            break;
                            
                        // Only the last character is compared, not which key was pressed last. A
                        // 'b' typed with key 2 followed quickly by key 3 makes 3 append 'd', while
                        // a quick second key 2 turns it into 'c'.
                        default :
                            if(text.length()<maxLength)
                                text = text + "a";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + "a";
                }
                caretTick=0;
                break;
                
            // Key 3 cycles d e f D E F 3 and back to 'd'.
            case Canvas.KEY_NUM3:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 'd':
                            text = text.substring(0,length-1);
                            text = text + "e";
                            break;
                            
                        case 'e':
                            text = text.substring(0,length-1);
                            text = text + "f";
                            break;
                            
                        case 'f':
                            text = text.substring(0,length-1);
                            text = text + "D";
                            break;
                            
                        case 'D':
                            text = text.substring(0,length-1);
                            text = text + "E";
                            break;
                            
                        case 'E':
                            text = text.substring(0,length-1);
                            text = text + "F";
                            break;
                            
                        case 'F':
                            text = text.substring(0,length-1);
                            text = text + "3";
                            break;
                            
                        case '3':
                            text = text.substring(0,length-1);
                            text = text + "d";
                            break;
                            
                        default :
                            if(text.length()<maxLength)
                                text = text + "d";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + "d";
                }
                caretTick=0;
                break;
                
            // Key 4 cycles g h i G H I 4 and back to 'g'.
            case Canvas.KEY_NUM4:
                if(caretTick<9){
                    switch (lastChar[0]){
                        case 'g':
                            text = text.substring(0,length-1);
                            text = text + "h";
                            break;
                            
                        case 'h':
                            text = text.substring(0,length-1);
                            text = text + "i";
                            break;
                            
                        case 'i':
                            text = text.substring(0,length-1);
                            text = text + "G";
                            break;
                            
                        case 'G':
                            text = text.substring(0,length-1);
                            text = text + "H";
                            break;
                            
                        case 'H':
                            text = text.substring(0,length-1);
                            text = text + "I";
                            break;
                            
                        case 'I':
                            text = text.substring(0,length-1);
                            text = text + "4";
                            break;
                            
                        case '4':
                            text = text.substring(0,length-1);
                            text = text + "g";
                            break;
                            
                        default :
                            if(text.length() < maxLength)
                                text = text + "g";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + "g";
                }
                caretTick=0;
                break;
                
            // Key 5 cycles j k l J K L 5 and back to 'j'.
            case Canvas.KEY_NUM5:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 'j':
                            text = text.substring(0,length-1);
                            text = text + "k";
                            break;
                            
                        case 'k':
                            text = text.substring(0,length-1);
                            text = text + "l";
                            break;
                            
                        case 'l':
                            text = text.substring(0,length-1);
                            text = text + "J";
                            break;
                            
                        case 'J':
                            text = text.substring(0,length-1);
                            text = text + "K";
                            break;
                            
                        case 'K':
                            text = text.substring(0,length-1);
                            text = text + "L";
                            break;
                            
                        case 'L':
                            text = text.substring(0,length-1);
                            text = text + "5";
                            break;
                            
                        case '5':
                            text = text.substring(0,length-1);
                            text = text + "j";
                            break;
                            
                        default :
                            if(text.length() < maxLength)
                                text = text + "j";
                            break;
                    }
                }
                else{
                    if(text.length() < maxLength)
                        text = text + "j";
                }
                caretTick=0;
                break;
                
            // Key 6 cycles m n o M N O 6 and back to 'm'.
            case Canvas.KEY_NUM6:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 'm':
                            text = text.substring(0,length-1);
                            text = text + "n";
                            break;
                            
                        case 'n':
                            text = text.substring(0,length-1);
                            text = text + "o";
                            break;
                            
                        case 'o':
                            text = text.substring(0,length-1);
                            text = text + "M";
                            break;
                            
                        case 'M':
                            text = text.substring(0,length-1);
                            text = text + "N";
                            break;
                            
                        case 'N':
                            text = text.substring(0,length-1);
                            text = text + "O";
                            break;
                            
                        case 'O':
                            text = text.substring(0,length-1);
                            text = text + "6";
                            break;
                            
                        case '6':
                            text = text.substring(0,length-1);
                            text = text + "m";
                            break;
                            
                        default :
                            if(text.length() < maxLength)
                                text = text + "m";
                            break;
                    }
                }
                else{
                    if(text.length() < maxLength)
                        text = text + "m";
                }
                caretTick=0;
                break;
                
            // Key 7 has four letters, cycling p q r s P Q R S 7 and back to 'p'.
            case Canvas.KEY_NUM7:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 'p':
                            text = text.substring(0,length-1);
                            text = text + "q";
                            break;
                            
                        case 'q':
                            text = text.substring(0,length-1);
                            text = text + "r";
                            break;
                            
                        case 'r':
                            text = text.substring(0,length-1);
                            text = text + "s";
                            break;
                            
                        case 's':
                            text = text.substring(0,length-1);
                            text = text + "P";
                            break;
                            
                        case 'P':
                            text = text.substring(0,length-1);
                            text = text + "Q";
                            break;
                            
                        case 'Q':
                            text = text.substring(0,length-1);
                            text = text + "R";
                            break;
                            
                        case 'R':
                            text = text.substring(0,length-1);
                            text = text + "S";
                            break;
                            
                        case 'S':
                            text = text.substring(0,length-1);
                            text = text + "7";
                            break;
                            
                        case '7':
                            text = text.substring(0,length-1);
                            text = text + "p";
                            break;
                            
                        default :
                            if(text.length() < maxLength)
                                text = text + "p";
                            break;
                    }
                }
                else{
                    if(text.length() < maxLength)
                        text = text + "p";
                }
                caretTick=0;
                break;
                
            // Key 8 cycles t u v T U V 8 and back to 't'.
            case Canvas.KEY_NUM8:
                if(caretTick < 9){
                    switch (lastChar[0]){
                        case 't':
                            text = text.substring(0,length-1);
                            text = text + "u";
                            break;
                            
                        case 'u':
                            text = text.substring(0,length-1);
                            text = text + "v";
                            break;
                            
                        case 'v':
                            text = text.substring(0,length-1);
                            text = text + "T";
                            break;
                            
                        case 'T':
                            text = text.substring(0,length-1);
                            text = text + "U";
                            break;
                            
                        case 'U':
                            text = text.substring(0,length-1);
                            text = text + "V";
                            break;
                            
                        case 'V':
                            text = text.substring(0,length-1);
                            text = text + "8";
                            break;
                            
                        case '8':
                            text = text.substring(0,length-1);
                            text = text + "t";
                            break;
                            
                        default :
                            if(text.length()<maxLength)
                                text = text + "t";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + "t";
                }
                caretTick=0;
                break;
                
            // Key 9 has four letters, cycling w x y z W X Y Z 9 and back to 'w'.
            case Canvas.KEY_NUM9:
                if(caretTick<9){
                    switch (lastChar[0]){
                        case 'w':
                            text = text.substring(0,length-1);
                            text = text + "x";
                            break;
                            
                        case 'x':
                            text = text.substring(0,length-1);
                            text = text + "y";
                            break;
                            
                        case 'y':
                            text = text.substring(0,length-1);
                            text = text + "z";
                            break;
                            
                        case 'z':
                            text = text.substring(0,length-1);
                            text = text + "W";
                            break;
                            
                        case 'W':
                            text = text.substring(0,length-1);
                            text = text + "X";
                            break;
                            
                        case 'X':
                            text = text.substring(0,length-1);
                            text = text + "Y";
                            break;
                            
                        case 'Y':
                            text = text.substring(0,length-1);
                            text = text + "Z";
                            break;
                            
                        case 'Z':
                            text = text.substring(0,length-1);
                            text = text + "9";
                            break;
                            
                        case '9':
                            text = text.substring(0,length-1);
                            text = text + "w";
                            break;
                            
                        default :
                            if(text.length()<maxLength)
                                text = text + "w";
                            break;
                    }
                }
                else{
                    if(text.length()<maxLength)
                        text = text + "w";
                }
                caretTick=0;
                break;
        }
    }
    
    /**
     * Redraws the input panel every frame and advances frameCount and caretTick; does nothing while
     * inactive.
     */
    public void update(){
        if(!active) return;
        // Counted before drawing, so the first update after start makes frameCount 1.
        frameCount++;
        canvas.graphics.setColor(199,189,186);
        // Light outer panel, 45 pixels tall at the bottom and inset 2 pixels from each side. The
        // gray fill below sits 2 pixels further in at the left, top and right, leaving a border
        // there.
        canvas.graphics.fillRect(2,canvas.height-45,canvas.width-4,45);
        canvas.graphics.setColor(128,128,128);
        canvas.graphics.fillRect(4,canvas.height-43,canvas.width-8,43);
        canvas.graphics.setColor(255,255,255);
        // Labels sit at fixed offsets: the title near the panel top, OK at the left and CANCEL 50
        // pixels from the right edge, both 14 pixels above the bottom.
        canvas.graphics.drawString("INPUT NAME:",10,canvas.height-43,Graphics.LEFT|Graphics.TOP);
        canvas.graphics.drawString("OK",4,canvas.height-14,Graphics.LEFT|Graphics.TOP);
        canvas.graphics.drawString("CANCEL",canvas.width-50,canvas.height-14,Graphics.LEFT|Graphics.TOP);
        canvas.graphics.setColor(255,255,255);
        // The caret underscore shows only when the window is closed and another character fits. It
        // is appended just for drawing and then stripped, so text itself never keeps it.
        if((text.length()<maxLength)&&(caretTick==9)){
            text = text + "_";
            // The text origin is the cursor plus (20, 18); with posX 0 and posY at height minus
            // 45, a 200-pixel-high screen draws it at (20, 173).
            canvas.graphics.drawString(text,cursor.posX+20,cursor.posY+18,Graphics.LEFT|Graphics.TOP);
            text = text.substring(0,text.length()-1);
        }
        else{
            canvas.graphics.drawString(text,cursor.posX+20,cursor.posY+18,Graphics.LEFT|Graphics.TOP); 
        }
        // Counts the multi-tap window up: nine updates after a key press caretTick is back at 9
        // and stops there, so it never exceeds 9.
        if(caretTick<9){
            caretTick++;
        }
    }
    
    /**
     * Hands control back to the canvas menu screen and asks it to show its scores.
     */
    public void showNextScreen(){
        returnScreen = canvas.menuScreen;
        canvas.screen = returnScreen;
        returnScreen.scoresVisible = true;
    }
}
