/*
 * Checks the name entry shown after Exit at Game Over: multi-tap letters on the digit keys, the
 * length limit, deleting, and cancel, which enters NO NAME. Each test first plays a race until the
 * time runs out, then takes Exit.
 */
package renbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class NameInputScreenTest {
    private Phone phone;
    private NameInputScreen input;

    @Before
    public void openTheNameInputAfterAGameOver() throws Exception {
        phone = Phone.start();
        phone.exitToNameInput();
        input = phone.canvas.nameInput;
        assertSame(input, phone.canvas.screen);
    }

    private void type(int... keys) throws InterruptedException {
        for (int key : keys)
            phone.press(key);
    }

    @Test
    public void aDigitCyclesWithinTheWindowAndAppendsAfterIt() throws Exception {
        // Seven presses of the 2 key inside the window cycle it to 2, and the eighth wraps back to
        // a.
        type(50, 50, 50, 50, 50, 50, 50);
        assertEquals(" 2", input.text);
        type(50);
        assertEquals(" a", input.text);
        // After eight frames the window is still open, so the next press still cycles. After nine
        // frames it has closed, so a press appends a new character, and a different key appends at
        // once.
        phone.frames(8);
        type(50);
        assertEquals(" b", input.text);
        phone.frames(9);
        type(50, 51);
        assertEquals(" bad", input.text);
    }

    @Test
    public void theNameStopsAtNineCharacters() throws Exception {
        // Alternating keys append at once, giving nine letters after the leading space. Once the
        // window closes, a tenth key is ignored.
        type(50, 51, 50, 51, 50, 51, 50, 51, 50);
        phone.frames(9);
        type(51);
        assertEquals(" adadadada", input.text);
    }

    @Test
    public void deleteStopsAtTheFirstCharacter() throws Exception {
        // The second Left finds only the leading space and leaves it in place.
        type(50, Phone.LEFT, Phone.LEFT);
        assertEquals(" ", input.text);
        type(50);
        assertEquals(" a", input.text);
    }

    @Test
    public void cancelIsIgnoredInTheFirstFramesThenEntersNoName() throws Exception {
        int score = input.score;
        // The pound key at once and the right soft key after three frames are both ignored. One
        // frame later the pound key cancels.
        type(35);
        phone.frames(3);
        type(Phone.RIGHT_SOFT);
        assertTrue(input.active);
        phone.frames(1);
        type(35);
        assertFalse(input.active);
        // Cancel stores NO NAME with the race score at the top, then returns to the menu with the
        // score table open.
        assertEquals("NO NAME", phone.canvas.menuScreen.scores.names[0]);
        assertEquals(score, phone.canvas.menuScreen.scores.scores[0]);
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
        assertTrue(phone.canvas.menuScreen.scoresVisible);
    }
}
