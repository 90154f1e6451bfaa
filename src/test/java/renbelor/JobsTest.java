package renbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of the game, each through the MIDlet as MicroEmulator starts it. */
public class JobsTest {

    @Test
    public void startShowsTheMenuWithTheTableLoaded() throws Exception {
        Phone phone = Phone.start();
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        assertSame(phone.canvas.menuScreen, phone.canvas.screen);
        assertEquals(0, phone.canvas.menuScreen.selection);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("DRrocketcar4"));
        assertEquals("1.", phone.canvas.menuScreen.scores.names[0]);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.menuScreen.selection);
    }
}
