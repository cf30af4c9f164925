/*
 * Parses one binary level record from a DataInputStream into parallel public arrays, all inside
 * the constructor. After three ignored bytes, a flag byte decides whether every short read is
 * passed through BaseCanvas.fixEndian. Two signed bytes then give the entry count and the link
 * count, which size the tables. Entry fields are stored column by column, ten short tables in
 * turn. When linkCount is positive, four short link tables and two byte tables follow, then four
 * byte lists per link whose length comes from that link's linkCounts entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a level record: per-entry short tables and optional link
 * tables with per-link byte lists.
 */
public final class LevelData
{
	public short[] xs;
	public short[] ys;
	public short[] widths;
	public short[] heights;
	public short[] startTimes;
	public short[] endTimes;
	public short[] sprites;
	public short[] frames;
	public short[] shapes;
	public short[] colors;
	public byte count;
	public short[] linkX;
	public short[] linkY;
	public short[] linkW;
	public short[] linkH;
	public byte[] linkCounts;
	public byte[] linkTypes;
	public byte[][] linkSpriteA;
	public byte[][] linkSpriteB;
	public byte[][] linkSpriteC;
	public byte[][] linkSpriteD;
	public byte linkCount;

	/** Reads the level data from the stream, applying endian fix if needed. */
	public LevelData(DataInputStream in) throws IOException
	{
		// Skip the three header bytes
		in.readByte();
		in.readByte();
		in.readByte();
		// A zero flag byte turns the fix on (fix = 1); any other value keeps the shorts exactly as
		// read.
		int fix = (in.readByte() == 0) ? 1 : 0;
		// Both counts are signed bytes, so a stored byte above 127 reads as a negative number; a
		// negative count makes the array allocations below throw NegativeArraySizeException.
		count = in.readByte();
		linkCount = in.readByte();

		xs = new short[count];
		ys = new short[count];
		widths = new short[count];
		heights = new short[count];
		startTimes = new short[count];
		endTimes = new short[count];
		sprites = new short[count];
		frames = new short[count];
		shapes = new short[count];
		colors = new short[count];

		int i;
		// Each table is read in full before the next starts, so the stream holds all x values,
		// then all y values, and so on, rather than one record per entry.
		for (i = 0; i < count; i++)
			xs[i] = in.readShort();
		for (i = 0; i < count; i++)
			ys[i] = in.readShort();
		for (i = 0; i < count; i++)
			widths[i] = in.readShort();
		for (i = 0; i < count; i++)
			heights[i] = in.readShort();
		for (i = 0; i < count; i++)
			startTimes[i] = in.readShort();
		for (i = 0; i < count; i++)
			endTimes[i] = in.readShort();
		for (i = 0; i < count; i++)
			sprites[i] = in.readShort();
		for (i = 0; i < count; i++)
			frames[i] = in.readShort();
		for (i = 0; i < count; i++)
			shapes[i] = in.readShort();
		for (i = 0; i < count; i++)
			colors[i] = in.readShort();

		// Apply endian fix if needed
		if (fix != 0)
		{
			// The swap runs only after all ten tables are read, because the bytes consumed do not
			// depend on the flag.
			for (i = 0; i < count; i++)
			{
				xs[i] = BaseCanvas.fixEndian(xs[i]);
				ys[i] = BaseCanvas.fixEndian(ys[i]);
				widths[i] = BaseCanvas.fixEndian(widths[i]);
				heights[i] = BaseCanvas.fixEndian(heights[i]);
				startTimes[i] = BaseCanvas.fixEndian(startTimes[i]);
				endTimes[i] = BaseCanvas.fixEndian(endTimes[i]);
				sprites[i] = BaseCanvas.fixEndian(sprites[i]);
				frames[i] = BaseCanvas.fixEndian(frames[i]);
				shapes[i] = BaseCanvas.fixEndian(shapes[i]);
				colors[i] = BaseCanvas.fixEndian(colors[i]);
			}
		}

		// Link tables
		if (linkCount > 0)
		{
			// With linkCount zero or negative every link field stays null, so callers must check
			// linkCount before touching them.
			linkX = new short[linkCount];
			linkY = new short[linkCount];
			linkW = new short[linkCount];
			linkH = new short[linkCount];
			linkCounts = new byte[linkCount];
			linkTypes = new byte[linkCount];

			for (i = 0; i < linkCount; i++)
				linkX[i] = in.readShort();
			for (i = 0; i < linkCount; i++)
				linkY[i] = in.readShort();
			for (i = 0; i < linkCount; i++)
				linkW[i] = in.readShort();
			for (i = 0; i < linkCount; i++)
				linkH[i] = in.readShort();
			// linkCounts and linkTypes are single bytes, so they get no endian fix.
			for (i = 0; i < linkCount; i++)
				linkCounts[i] = in.readByte();
			for (i = 0; i < linkCount; i++)
				linkTypes[i] = in.readByte();

			// Apply endian fix to the link tables
			if (fix != 0)
			{
				for (i = 0; i < linkCount; i++)
				{
					linkX[i] = BaseCanvas.fixEndian(linkX[i]);
					linkY[i] = BaseCanvas.fixEndian(linkY[i]);
					linkW[i] = BaseCanvas.fixEndian(linkW[i]);
					linkH[i] = BaseCanvas.fixEndian(linkH[i]);
				}
			}

			// Per-link byte lists, sized by linkCounts
			linkSpriteA = new byte[linkCount][];
			linkSpriteB = new byte[linkCount][];
			linkSpriteC = new byte[linkCount][];
			linkSpriteD = new byte[linkCount][];

			for (i = 0; i < linkCount; i++)
			{
				// For example, linkCounts[i] = 3 reads 3 bytes into each of A, B, C and D in that
				// order, 12 bytes for this link.
				byte numConnections = linkCounts[i];
				linkSpriteA[i] = new byte[numConnections];
				linkSpriteB[i] = new byte[numConnections];
				linkSpriteC[i] = new byte[numConnections];
				linkSpriteD[i] = new byte[numConnections];

				int j;
				for (j = 0; j < numConnections; j++)
					linkSpriteA[i][j] = in.readByte();
				for (j = 0; j < numConnections; j++)
					linkSpriteB[i][j] = in.readByte();
				for (j = 0; j < numConnections; j++)
					linkSpriteC[i][j] = in.readByte();
				for (j = 0; j < numConnections; j++)
					linkSpriteD[i][j] = in.readByte();
			}
		}
	}
}
