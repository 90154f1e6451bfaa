/*
 * Checks the five-entry high score table: how entries are ranked and inserted, and how the table
 * is saved to and loaded from the record store DRrocketcar4. Each test starts the emulator host so
 * the record store API works, then deletes that store so no earlier table leaks in. Empty slots
 * hold the rank labels "1." to "5." with score 0.
 */
package renbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class HighScoresTest {
    /**
     * These are the labels a fresh table holds in its five empty slots.
     */
    private static final String[] DEFAULT_NAMES = {"1.", "2.", "3.", "4.", "5."};

    @Before
    public void startTheHostForItsRecordStore() throws Exception {
        Phone.start();
        // Deleting the store before each test means every test starts with no store.
        RecordStore.deleteRecordStore("DRrocketcar4");
    }

    @Test
    public void insertEntryKeepsTheOrderDropsTheLastAndLeavesRankLabelsInEmptySlots() {
        HighScores table = new HighScores();
        table.insertEntry("A", 50);
        table.insertEntry("B", 70);
        assertArrayEquals(new String[] {"B", "A", "3.", "4.", "5."}, table.names);
        // C ties A at 50 and lands after it, so an equal score goes below the entries already
        // there.
        table.insertEntry("C", 50);
        table.insertEntry("D", 20);
        table.insertEntry("E", 10);
        // With five entries, F ties E at 10 and falls off the end. G at 60 then goes into second
        // place and pushes E out.
        table.insertEntry("F", 10);
        table.insertEntry("G", 60);
        assertArrayEquals(new String[] {"B", "G", "A", "C", "D"}, table.names);
        assertArrayEquals(new int[] {70, 60, 50, 50, 20}, table.scores);
    }

    @Test
    public void anEntryIsSavedAndLoadsAsTheSameTable() {
        HighScores table = new HighScores();
        // Inserting is enough to write the table, because the second table reads the same entries
        // without any save call.
        table.insertEntry("A", 50);
        table.insertEntry("B", 70);
        HighScores loaded = new HighScores();
        loaded.load();
        assertArrayEquals(table.names, loaded.names);
        assertArrayEquals(table.scores, loaded.scores);
    }

    @Test
    public void aMissingOrEmptyStoreGivesTheDefaultTableAndWritesIt() throws Exception {
        HighScores table = new HighScores();
        // With no store, load fills the defaults and creates the store holding exactly one record.
        table.load();
        assertArrayEquals(DEFAULT_NAMES, table.names);
        RecordStore store = RecordStore.openRecordStore("DRrocketcar4", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // This is the second case: the store exists but holds no records, and load writes its one
        // record.
        RecordStore.deleteRecordStore("DRrocketcar4");
        RecordStore.openRecordStore("DRrocketcar4", true).closeRecordStore();
        new HighScores().load();
        store = RecordStore.openRecordStore("DRrocketcar4", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void aShortRecordKeepsWhatItReadAndWritesTheTableBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        // The record is cut short: one full name and score, then a name with no score after it.
        record.writeUTF("X");
        record.writeInt(9);
        record.writeUTF("Y");
        RecordStore store = RecordStore.openRecordStore("DRrocketcar4", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        HighScores table = new HighScores();
        table.load();
        // Y is kept with score 0 even though its int was never written, and the remaining slots
        // keep their labels.
        assertArrayEquals(new String[] {"X", "Y", "3.", "4.", "5."}, table.names);
        assertArrayEquals(new int[] {9, 0, 0, 0, 0}, table.scores);
        // A second load reads the table back unchanged, so the first load rewrote the short
        // record.
        HighScores reloaded = new HighScores();
        reloaded.load();
        assertArrayEquals(table.names, reloaded.names);
    }
}
