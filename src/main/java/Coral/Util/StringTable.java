package Coral.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The resource manager and the string table. A pack is a folder on the class path with an
 * index of "id file" lines; entries are loaded by id lists, a few per frame. In a list
 * -4294967296L + N starts group N and 0L is skipped; ids before the first marker are group 0. A
 * list loaded while a job runs (e.g. by a handler) joins that job. After each entry of group N
 * loads, the handler set with setScene(N, h) gets tick(id). Entries whose file ends in ".png"
 * are also decoded to an Image. The strings of the current language come from strings_lang.bin:
 * 0-terminated entries one after another.
 */
public class StringTable
{
    public static final int GROUPS = 8;
    /**
     * MARKER is -2^32, and MARKER + N for N in 0 .. 7 starts group N; -4294967292L, for example,
     * starts group 4.
     */
    private static final long MARKER = -4294967296L;

    /** The strings of the current language. */
    public static ByteString[] strings;

    private String pack;
    /**
     * Keys are Long ids: files maps them to names from the index, data to bytes, images to decoded
     * PNGs, groups to the Integer group of the last load.
     */
    private final Hashtable files = new Hashtable();
    private final Hashtable data = new Hashtable();
    private final Hashtable images = new Hashtable();
    private final Hashtable groups = new Hashtable();
    /**
     * Indexed by group, so setScene takes 0 .. GROUPS - 1.
     */
    private final TickHandler[] handlers = new TickHandler[GROUPS];
    private final Vector queue = new Vector();
    private int perStep = 1;
    private int status;
    private int loaded;
    private int total;

    /**
     * Opens the pack /name: reads its index and the strings of language 0. The three numbers
     * are not used by this pack format.
     */
    public void open(int size, int first, int count, String name)
    {
        // A pack named p reads /p/index and /p/ followed by each file name.
        pack = "/" + name + "/";
        files.clear();
        try
        {
            byte[] index = read(pack + "index");
            int start = 0;
            // i runs up to index.length inclusive so that a last line without a newline is still
            // taken.
            for (int i = 0; i <= index.length; i++)
            {
                if (i == index.length || index[i] == '\n')
                {
                    String line = new String(index, start, i - start).trim();
                    int space = line.indexOf(' ');
                    // Lines without a space after the id, or starting with '#', are skipped; an id
                    // that is not a number throws NumberFormatException out of open.
                    if (space > 0 && line.charAt(0) != '#')
                        files.put(new Long(Long.parseLong(line.substring(0, space))), line.substring(space + 1).trim());
                    start = i + 1;
                }
            }
        }
        catch (IOException e)
        {
        }
        // An unreadable index leaves files empty; the language 0 strings are still read.
        setLanguage(0);
    }

    /** Sets how many entries one step loads. */
    public void setMode(int entriesPerStep)
    {
        perStep = entriesPerStep;
    }

    /** Sets the handler that gets tick(id) after each entry of the group loads. */
    public void setScene(int group, TickHandler handler)
    {
        handlers[group] = handler;
    }

    /** Queues the ids; while a job runs they join it. */
    public void load(long[] ids)
    {
        // An idle or finished job restarts the counters; a running one keeps them, so progress
        // covers both lists.
        if (status != 1)
        {
            status = 1;
            loaded = 0;
            total = 0;
        }
        // Each list is in group 0 until its first marker.
        int group = 0;
        for (int i = 0; i < ids.length; i++)
        {
            long id = ids[i];
            if (id == 0L)
                continue;
            // Only MARKER .. MARKER + 7 are markers; other negative ids are queued as entries.
            if (id >= MARKER && id < MARKER + GROUPS)
            {
                group = (int) (id - MARKER);
                continue;
            }
            // A duplicate id is queued and loaded twice and counts twice in total.
            queue.addElement(new long[] {id, group});
            total++;
        }
    }

    /** Loads the next few queued entries and calls their group's handler. */
    public void step() throws Exception
    {
        // setMode must be given at least 1 for the queue to drain.
        for (int n = 0; n < perStep && !queue.isEmpty(); n++)
        {
            long[] entry = (long[]) queue.elementAt(0);
            queue.removeElementAt(0);
            // Entries that fail still count, so progress reaches 100.
            loaded++;
            TickHandler handler = handlers[(int) entry[1]];
            // Handlers run only for entries that were found and read; a handler that calls load
            // appends to this same queue.
            if (fetch(entry[0], (int) entry[1]) && handler != null)
                handler.tick(entry[0]);
        }
        // The job ends on the step that empties the queue; status stays 2 until the next load or
        // close.
        if (status == 1 && queue.isEmpty())
            status = 2;
    }

    /** 0 idle, 1 loading, 2 the last job is done. */
    public int getStatus()
    {
        return status;
    }

    /** Percent of the current job loaded. */
    public int getProgress()
    {
        // An empty job reports 100. Example: 3 of 8 loaded gives 37.
        return total == 0 ? 100 : loaded * 100 / total;
    }

    public void unload(long[] ids)
    {
        // Ids that were never loaded, and markers, are no-ops for the Hashtable removes.
        for (int i = 0; i < ids.length; i++)
            remove(new Long(ids[i]));
    }

    /** Drops every loaded entry of the group. */
    public void clear(int group)
    {
        Integer g = new Integer(group);
        // The ids are collected first and removed afterwards, so the table is not changed during
        // its own enumeration.
        Vector drop = new Vector();
        for (Enumeration e = groups.keys(); e.hasMoreElements();)
        {
            Object id = e.nextElement();
            if (g.equals(groups.get(id)))
                drop.addElement(id);
        }
        for (int i = 0; i < drop.size(); i++)
            remove(drop.elementAt(i));
    }

    /** Drops every entry and every queued id. */
    public void close()
    {
        // files and strings stay, so the pack can load again without open.
        queue.removeAllElements();
        data.clear();
        images.clear();
        groups.clear();
        status = 0;
    }

    public Image getImage(long id)
    {
        return (Image) images.get(new Long(id));
    }

    public void releaseImage(long id)
    {
        images.remove(new Long(id));
    }

    /** The entry's image, read now if it is not loaded. */
    public Image loadImage(long id)
    {
        // An entry read this way goes into group 0 and no handler is called.
        if (getImage(id) == null)
            fetch(id, 0);
        return getImage(id);
    }

    /** The frame of a sheet; the frame entry holds x, y, width and height as bytes. */
    public Image loadFrame(long sheet, long frame)
    {
        byte[] r = getData(frame);
        if (r == null)
        {
            fetch(frame, 0);
            r = getData(frame);
        }
        // Each of x, y, width and height is one unsigned byte, 0 .. 255; a sheet or frame the pack
        // lacks ends in a NullPointerException.
        return Image.createImage(loadImage(sheet), r[0] & 0xff, r[1] & 0xff, r[2] & 0xff, r[3] & 0xff, Sprite.TRANS_NONE);
    }

    public byte[] getData(long id)
    {
        return (byte[]) data.get(new Long(id));
    }

    /** The entry's bytes; length 0 when it is not loaded. */
    public ByteSlice getSlice(long id)
    {
        ByteSlice slice = new ByteSlice();
        byte[] bytes = getData(id);
        // An entry that is not loaded gives a slice of length 0 over null.
        slice.set(bytes, 0, bytes == null ? 0 : bytes.length);
        return slice;
    }

    /** The entry's image, else its bytes, else null. */
    public Object get(long id)
    {
        Object image = getImage(id);
        return image != null ? image : getData(id);
    }

    /** Kept for the caller; this pack has no limits to set. */
    public void setLimits(int a, int b, int c, int d)
    {
    }

    /** Loads strings_lang.bin into strings. */
    public void setLanguage(int lang)
    {
        try
        {
            // A missing strings file keeps the previous table.
            byte[] text = read(pack + "strings_" + lang + ".bin");
            Vector list = new Vector();
            int start = 0;
            for (int i = 0; i < text.length; i++)
            {
                // Bytes after the last 0 are not taken as a string.
                if (text[i] == 0)
                {
                    list.addElement(new ByteString(text, start, i - start));
                    start = i + 1;
                }
            }
            ByteString[] table = new ByteString[list.size()];
            list.copyInto(table);
            strings = table;
        }
        catch (IOException e)
        {
        }
    }

    /** Reads one entry; false when the pack has no such entry. */
    private boolean fetch(long id, int group)
    {
        Long key = new Long(id);
        String file = (String) files.get(key);
        // Ids absent from the index are skipped without error.
        if (file == null)
            return false;
        byte[] bytes;
        try
        {
            bytes = read(pack + file);
        }
        catch (IOException e)
        {
            // A listed file that cannot be read counts as absent, and nothing is stored.
            return false;
        }
        data.put(key, bytes);
        // A reload moves the entry into the group of this load.
        groups.put(key, new Integer(group));
        // Only names ending in ".png", case-sensitive, are decoded, and their bytes are kept as
        // well.
        if (file.endsWith(".png"))
            images.put(key, Image.createImage(bytes, 0, bytes.length));
        return true;
    }

    private void remove(Object id)
    {
        data.remove(id);
        images.remove(id);
        groups.remove(id);
    }

    private static byte[] read(String name) throws IOException
    {
        // getResourceAsStream gives null for a missing resource; that becomes an IOException
        // naming it.
        InputStream in = StringTable.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end; the > 0 test also stops on a read of 0 bytes.
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
