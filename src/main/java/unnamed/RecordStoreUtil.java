package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreUtil
{
    /**
    **
    @return the data stored in the one and only record in the given record store, null if the store
    cannot be read or does not hold exactly one record
    **/
    public static byte[] readRecordStore(String recordStoreName)
    {
        RecordStore rms = null;
        byte[] data = null;
        try
        {
            // With false, a missing store throws RecordStoreNotFoundException instead of being
            // created empty.
            rms = RecordStore.openRecordStore(recordStoreName, false);

            RecordEnumeration re = rms.enumerateRecords(null, null, false);

            int numRecords = re.numRecords();
            // only a store holding exactly one record is read
            if (numRecords != 1)
            {
                // Returning here still runs finally, so the store is closed.
                return null;
            }

            // Runs exactly once, since the count was checked to be 1.
            while (re.hasNextElement())
            {
                byte[] raw = re.nextRecord();

                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                DataInputStream      dais = new DataInputStream(bais);

                // On a ByteArrayInputStream, available() is the number of remaining bytes, so the
                // whole record is copied.
                data = new byte[dais.available()];
                dais.readFully(data);
            }

        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            data = null;
        }
        catch (RecordStoreException rse)
        {
            data = null;
        }
        catch (IOException ioe)
        {
            data = null;
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the result already computed.
            try
            {
                if (rms != null)
                    rms.closeRecordStore();
            } catch (Exception e) { }
        }
        return data;
    }


    /**
    @return 0 on success, 1 on failure
    **/
    public static int writeRecordStore(String recordStorePath, byte[] raw)
    {
        try
        {
            // Deleting first leaves the new store with a single record, which readRecordStore
            // requires. A store that does not exist yet is not an error.
            RecordStore.deleteRecordStore(recordStorePath);
        }
        catch (RecordStoreNotFoundException rsnfe)    { }
        catch (RecordStoreException rse)              { return 1; }

        RecordStore rms = null;

        try
        {
            rms = RecordStore.openRecordStore(recordStorePath, true);
            rms.addRecord(raw, 0, raw.length);
        }
        catch (IllegalArgumentException iae)          { return 1; }
        catch (RecordStoreException rse)              { return 1; }
        finally
        {
            try
            {
                if (rms != null)
                    rms.closeRecordStore();
            } catch (Exception e) { }
        }
        return 0;
    }

}
