/*
 * Reads the archive index from /res0 once, when the object is built. Each name is looked up by
 * linear search to get its data file /res<n>, its byte offset and its size. readBytes reads
 * exactly that many bytes. openStream hands back a stream positioned at the entry's start, and
 * loadImage decodes readBytes' output. Failures are caught and give null.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
    private int entryCount;
    private String[] names;
    private byte[] resourceIds;
    private short[] sizes;
    private int[] offsets;

    public ResourceArchive()
    {
        loadIndex();
    }

    // Index in /res0: per entry its name, archive file number, size and offset.
    private void loadIndex()
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res0"));
            // Names are at most 255 bytes long, since their length is an unsigned byte, so 256
            // bytes always fit.
            byte[] buffer = new byte[256];
            // The first two header bytes are read and discarded.
            stream.readShort();
            entryCount = stream.readUnsignedByte();
            names = new String[entryCount];
            resourceIds = new byte[entryCount];
            sizes = new short[entryCount];
            offsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++)
            {
                int nameLength = stream.readUnsignedByte();
                stream.readFully(buffer, 0, nameLength);
                names[i] = new String(buffer, 0, nameLength);
                // The file number becomes part of the resource path in decimal; for example, 3
                // opens "/res3".
                resourceIds[i] = (byte)stream.readUnsignedByte();
                sizes[i] = stream.readShort();
                offsets[i] = stream.readInt();
            }
            stream.close();
        }
        catch (Exception e) { }
    }

    private int findIndex(String name)
    {
        for (int i = 0; i < entryCount; i++)
        {
            if (names[i].equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    // skipBytes may skip fewer bytes than asked, so go on until the offset is reached;
    // readByte throws at the end of the stream.
    private static void skipFully(DataInputStream stream, int count) throws java.io.IOException
    {
        while (count > 0)
        {
            int skipped = stream.skipBytes(count);
            if (skipped == 0)
            {
                stream.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public final byte[] readBytes(String name)
    {
        try
        {
            // An unknown name gives -1, so resourceIds[-1] throws and the catch returns null.
            int index = findIndex(name);
            DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("/res" + resourceIds[index])
            );
            skipFully(stream, offsets[index]);
            // A stored size above 32767 reads back negative; allocating the array then throws, and
            // null is returned.
            byte[] buffer = new byte[sizes[index]];
            stream.readFully(buffer);
            stream.close();
            GameCanvas.afterLoad();
            return buffer;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final DataInputStream openStream(String name)
    {
        try
        {
            int index = findIndex(name);
            DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("/res" + resourceIds[index])
            );
            skipFully(stream, offsets[index]);
            // The caller owns this stream and must close it, and nothing stops reads past the
            // entry's size.
            return stream;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final Image loadImage(String name)
    {
        byte[] data = readBytes(name);
        // If readBytes returns null, data.length throws a NullPointerException to the caller.
        return Image.createImage(data, 0, data.length);
    }
}
