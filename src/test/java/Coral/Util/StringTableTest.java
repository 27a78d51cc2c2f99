/*
 * Exercises StringTable's stepwise loading. load queues a list of ids, each step advances the job,
 * and getStatus reads 1 while the job runs and 2 when it is done. A handler set for a scene is
 * ticked with the ids of its group, and it may queue more ids that then join the running job.
 * Further tests cover clearing by group, cutting a frame, the static language strings and
 * ByteString.replace.
 */
package Coral.Util;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import Coral.Headless;

public class StringTableTest
{
    /**
     * An entry GROUP + n in a load list starts group n. The ids after it are ticked to the handler
     * set with setScene(n) and are dropped by clear(n).
     */
    static final long GROUP = -4294967296L;
    static final long FONT = 20949574420L, LOGO = 888333681995818L, FLAGS = 892532591152954L;

    @BeforeClass
    public static void host()
    {
        Headless.start();
    }

    static StringTable open()
    {
        StringTable table = new StringTable();
        table.open(224435, 768, 39090, "motogp");
        return table;
    }

    static class Recorder extends TickHandler
    {
        final Vector ids = new Vector();

        public void tick(long id)
        {
            ids.addElement(new Long(id));
        }
    }

    @Test
    public void loadListReachesDoneAndTicksGroupHandler() throws Exception
    {
        StringTable table = open();
        Recorder two = new Recorder();
        table.setScene(2, two);
        // The list has six entries, but the test expects three steps to finish. After the first
        // step progress is 33, one third in whole percent, LOGO is loaded and group 2 has not been
        // ticked yet.
        table.load(new long[] {GROUP, LOGO, GROUP + 2, FONT, 0L, FLAGS});
        assertEquals(1, table.getStatus());
        assertEquals(0, table.getProgress());
        table.step();
        assertEquals(33, table.getProgress());
        assertNotNull(table.getImage(LOGO));
        assertEquals(0, two.ids.size());
        table.step();
        table.step();
        assertEquals(2, table.getStatus());
        assertEquals(100, table.getProgress());
        assertEquals(FONT, ((Long) two.ids.elementAt(0)).longValue());
        assertEquals(FLAGS, ((Long) two.ids.elementAt(1)).longValue());
        assertEquals(1009, table.getData(FONT).length);
        assertEquals(1009, table.getSlice(FONT).getLength());
    }

    @Test
    public void idsLoadedByAHandlerJoinTheRunningJob() throws Exception
    {
        final StringTable table = open();
        table.setScene(1, new TickHandler() {
            public void tick(long id)
            {
                if (id == FONT)
                    table.load(new long[] {LOGO});
            }
        });
        table.load(new long[] {GROUP + 1, FONT});
        table.step();
        assertEquals(1, table.getStatus());
        // The handler queued LOGO while FONT ticked, so the job now holds two items. One step
        // leaves it at 50 percent and still running.
        assertEquals(50, table.getProgress());
        table.step();
        assertEquals(2, table.getStatus());
        assertNotNull(table.getImage(LOGO));
    }

    @Test
    public void clearDropsOnlyThatGroup() throws Exception
    {
        StringTable table = open();
        table.setMode(5);
        table.load(new long[] {GROUP, LOGO, GROUP + 1, FONT});
        table.step();
        table.clear(1);
        assertNull(table.getData(FONT));
        assertEquals(0, table.getSlice(FONT).getLength());
        assertNotNull(table.getImage(LOGO));
    }

    @Test
    public void frameIsCutFromTheSheet()
    {
        assertEquals(4, open().loadFrame(894959799354178L, 899178196553085L).getWidth());
    }

    @Test
    public void languageTableHasKeyboardAndLapLabel()
    {
        StringTable table = open();
        table.setLanguage(3);
        assertTrue(StringTable.strings.length >= 208);
        assertEquals("#", new String(StringTable.strings[20].getData(), 0, 1));
        assertEquals('0', StringTable.strings[187].getData()[0]);
        assertEquals(1, StringTable.strings[0].length());
    }

    @Test
    public void replaceFindsTheNameAfterARepeatedLeadingByte()
    {
        ByteString text = new ByteString("MMIDENIX");
        // The second argument is the text sought and the first is its replacement. The first 'M'
        // starts a match that fails on the second 'M', so the search must restart at index 1,
        // where "MIDENIX" is found, leaving "M$".
        text.replace("$".getBytes(), "MIDENIX".getBytes());
        assertEquals("M$", text.toString());
    }
}
