package renbelor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Five-entry score table, highest first, kept as one record in a record store. Unfilled slots hold
 * score 0 with a rank label as the name.
 */
public class HighScores {
    
    private static final String STORE_NAME = "DRrocketcar4";
    
    String[] names ;
    int[] scores ;
    int capacity=5;
    
    /** Creates a new instance of HighScores
     */
    public HighScores() {
        names = new String[capacity];
        scores = new int[capacity];
        
        names[0]="1.";
        scores[0]=0;
        names[1]="2.";
        scores[1]=0;
        names[2]="3.";
        scores[2]=0;
        names[3]="4.";
        scores[3]=0;
        names[4]="5.";
        scores[4]=0;
        
    }

    /**
    * Loads the saved scores from the record store.
    * If the load fails, calls save() method to save a default scores.
    */
    public void load() {
        RecordStore rs = null;
        byte[] record;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            // An empty store is handled like a missing one: the current table, which is the
            // defaults if nothing has loaded, is written back.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                save();
                return;
            }
            // save() always recreates the store with exactly one record, so the table is at record
            // id 1.
            record = rs.getRecord(1);
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            save();
            return;
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        
        try {
            // Must read in the order save() writes: a UTF name and then an int score, five times.
            // A short or corrupt record makes the store be overwritten with the table as it
            // stands, which may be partly loaded.
            for(int j=0;j<5;j++){
                names[j] = dis.readUTF();
                scores[j] = dis.readInt();
            }
        }
        catch (IOException ex) {
            save();
            return;
        }
    }

    /**
    * Saves the scores to the records store.
    * This is called at exit and also when the value changes.
    */
    public void save() {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);
        
        try {
            // The count of 5 here and in load() defines the record layout.
            for(int j=0;j<5;j++){
                dos.writeUTF(names[j]);
                dos.writeInt(scores[j]);
            }
        }
        catch (IOException ex) {
            return;
        }
        byte[] record = bas.toByteArray();
        
        try {
            // Deleting first leaves a single record after every save. The exception is ignored, as
            // when no store exists yet.
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreException ex) {
        }
        
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            return;
        }
    }
    
    /**
      * Method called to insert new entry into the ranking
      * @param playerName New players name.
      * @param points New points amount.
      */
    public void insertEntry(String playerName,int points){
        // Puts the score above the first entry it strictly beats and shifts the rest down one,
        // dropping the last. A score that ties or is below every entry is not added.
        int i=0;
        while(i<capacity){
            if(points>scores[i]){
                for(int j=capacity-1;j>i;j--){
                    scores[j]=scores[j-1];
                    // Names move only with a nonzero score, so rank labels like "3." stay in slots
                    // that still score 0.
                    if(scores[j-1]!=0){
                      names[j] = names[j-1];
                    }
                }
                names[i]=playerName;
                scores[i]=points;
                break;
            }
            i++;
        }
        
        //then save the table
        save();
    }
}
