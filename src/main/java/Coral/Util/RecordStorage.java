package Coral.Util;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Named records in the MIDP record store: each name is a record store holding one record.
 */
public class RecordStorage
{
    /** The record's bytes, or null when there is none. */
    public byte[] load(String name)
    {
        try
        {
            // With false, a store that does not exist throws a RecordStoreException and load
            // returns null instead of creating one.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                // Only record 1 is used: the first record added to a new store gets id 1.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            }
            finally
            {
                // Closing in finally keeps the open count balanced even when the read throws.
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    /** Writes the record, replacing the one saved before. */
    public void save(String name, byte[] bytes) throws IOException
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                // An empty store takes its first record as id 1; after that, record 1 is
                // overwritten in place.
                if (store.getNumRecords() == 0)
                    store.addRecord(bytes, 0, bytes.length);
                else
                    store.setRecord(1, bytes, 0, bytes.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            // Callers see store failures only as IOException.
            throw new IOException(e.toString());
        }
    }

    public boolean exists(String name)
    {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite owns no store.
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (names[i].equals(name))
                return true;
        }
        return false;
    }
}
