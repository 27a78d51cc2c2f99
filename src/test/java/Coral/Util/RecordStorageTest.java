/*
 * Checks that bytes saved under a name are loaded back by a separate RecordStorage instance, and
 * that an unknown name loads as null and reports as absent.
 */
package Coral.Util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import Coral.Headless;

public class RecordStorageTest
{
    @BeforeClass
    public static void host()
    {
        Headless.start();
    }

    @Test
    public void savedRecordIsReadBackByANewStorage() throws Exception
    {
        new RecordStorage().save("T_REC", new byte[] {1, 2, 3});
        // A second save under the same name replaces the first record rather than adding to it, so
        // the load below returns only {4, 5}.
        new RecordStorage().save("T_REC", new byte[] {4, 5});
        RecordStorage storage = new RecordStorage();
        assertArrayEquals(new byte[] {4, 5}, storage.load("T_REC"));
        assertTrue(storage.exists("T_REC"));
    }

    @Test
    public void absentRecordGivesNull()
    {
        assertNull(new RecordStorage().load("T_NONE"));
        assertFalse(new RecordStorage().exists("T_NONE"));
    }
}
