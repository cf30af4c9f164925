/*
 * Parses one animation resource from a DataInputStream into column arrays, all within the
 * constructor. The layout is a six-byte header (three skipped bytes, an endianness flag, the image
 * count and the sequence count), then ten short columns for images, then four short and two byte
 * columns for sequences, then each sequence's frame bytes. The stream is consumed front to back
 * with no seeking, so each column must be read in full and in this order before the next. Image
 * arrays are indexed by image number and sequence arrays by sequence number. Frame arrays add a
 * second index for the frame within a sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite sheet image and sequence tables read from a stream. Each attribute is stored as a
 * separate array rather than as interleaved records.
 */
public final class AnimationData {
    /**
     * Each of the ten image columns from here to anchorY holds one entry per image. All of them
     * have length imageCount and share the same index.
     */
    public short[] imageX;
    public short[] imageY;
    public short[] imageWidth;
    public short[] imageHeight;
    public short[] imageOffsetX;
    public short[] imageOffsetY;
    public short[] boxWidth;
    public short[] boxHeight;
    public short[] anchorX;
    public short[] anchorY;
    public short[] sequenceBoxWidth;
    public short[] sequenceBoxHeight;
    public short[] sequenceAnchorX;
    public short[] sequenceAnchorY;
    /**
     * frameCounts[k] gives the length of all four frame arrays for sequence k.
     */
    public byte[] frameCounts;
    public byte[] frameRates;
    /**
     * These arrays are jagged: row k of each is allocated with frameCounts[k] entries, so rows can
     * differ in length between sequences.
     */
    public byte[][] frameImages;
    public byte[][] frameFlips;
    public byte[][] frameOffsetX;
    public byte[][] frameOffsetY;
    /**
     * Both counts are signed bytes, so a stored value above 127 reads as negative. For imageCount
     * that makes the array allocations below throw NegativeArraySizeException.
     */
    public byte imageCount;
    public byte sequenceCount;

    public AnimationData(DataInputStream stream, int animID, int resourceSize)
            throws IOException {
        // three header bytes are skipped
        stream.readByte();
        stream.readByte();
        stream.readByte();
        // a zero flag byte means the shorts need their bytes swapped
        int swapEndian = stream.readByte() == 0 ? 1 : 0;

        this.imageCount = stream.readByte();
        this.sequenceCount = stream.readByte();

        this.imageX = new short[this.imageCount];
        this.imageY = new short[this.imageCount];
        this.imageWidth = new short[this.imageCount];
        this.imageHeight = new short[this.imageCount];
        this.imageOffsetX = new short[this.imageCount];
        this.imageOffsetY = new short[this.imageCount];
        this.boxWidth = new short[this.imageCount];
        this.boxHeight = new short[this.imageCount];
        this.anchorX = new short[this.imageCount];
        this.anchorY = new short[this.imageCount];

        int k;
        // readShort takes two big-endian bytes, so each column consumes 2 * imageCount bytes and
        // the ten columns 20 * imageCount in all. For example, 3 images take 60 bytes before the
        // sequence data.
        for (k = 0; k < this.imageCount; k++) {
            this.imageX[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.imageY[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.imageWidth[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.imageHeight[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.imageOffsetX[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.imageOffsetY[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.boxWidth[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.boxHeight[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.anchorX[k] = stream.readShort();
        }
        for (k = 0; k < this.imageCount; k++) {
            this.anchorY[k] = stream.readShort();
        }

        // The swap runs only after every column is read, so it changes the values but not how many
        // bytes are consumed.
        if (swapEndian != 0) {
            for (k = 0; k < this.imageCount; k++) {
                this.imageX[k] = BaseGameCanvas.swapShortBytes(this.imageX[k]);
                this.imageY[k] = BaseGameCanvas.swapShortBytes(this.imageY[k]);
                this.imageWidth[k] = BaseGameCanvas.swapShortBytes(this.imageWidth[k]);
                this.imageHeight[k] = BaseGameCanvas.swapShortBytes(this.imageHeight[k]);
                this.imageOffsetX[k] = BaseGameCanvas.swapShortBytes(this.imageOffsetX[k]);
                this.imageOffsetY[k] = BaseGameCanvas.swapShortBytes(this.imageOffsetY[k]);
                this.boxWidth[k] = BaseGameCanvas.swapShortBytes(this.boxWidth[k]);
                this.boxHeight[k] = BaseGameCanvas.swapShortBytes(this.boxHeight[k]);
                this.anchorX[k] = BaseGameCanvas.swapShortBytes(this.anchorX[k]);
                this.anchorY[k] = BaseGameCanvas.swapShortBytes(this.anchorY[k]);
            }
        }

        // With a count of zero or below, all sequence and frame arrays stay null, so users must
        // check for null.
        if (this.sequenceCount > 0) {
            this.sequenceBoxWidth = new short[this.sequenceCount];
            this.sequenceBoxHeight = new short[this.sequenceCount];
            this.sequenceAnchorX = new short[this.sequenceCount];
            this.sequenceAnchorY = new short[this.sequenceCount];
            this.frameCounts = new byte[this.sequenceCount];
            this.frameRates = new byte[this.sequenceCount];

            // Sequence columns take 10 bytes per sequence: four shorts, then two single bytes. For
            // example, 2 sequences take 20 bytes before the frame data.
            for (k = 0; k < this.sequenceCount; k++) {
                this.sequenceBoxWidth[k] = stream.readShort();
            }
            for (k = 0; k < this.sequenceCount; k++) {
                this.sequenceBoxHeight[k] = stream.readShort();
            }
            for (k = 0; k < this.sequenceCount; k++) {
                this.sequenceAnchorX[k] = stream.readShort();
            }
            for (k = 0; k < this.sequenceCount; k++) {
                this.sequenceAnchorY[k] = stream.readShort();
            }
            for (k = 0; k < this.sequenceCount; k++) {
                this.frameCounts[k] = stream.readByte();
            }
            for (k = 0; k < this.sequenceCount; k++) {
                this.frameRates[k] = stream.readByte();
            }

            // Only the four short sequence columns are swapped, because frameCounts and frameRates
            // are single bytes and have no byte order.
            if (swapEndian != 0) {
                for (k = 0; k < this.sequenceCount; k++) {
                    this.sequenceBoxWidth[k] = BaseGameCanvas.swapShortBytes(this.sequenceBoxWidth[k]);
                    this.sequenceBoxHeight[k] = BaseGameCanvas.swapShortBytes(this.sequenceBoxHeight[k]);
                    this.sequenceAnchorX[k] = BaseGameCanvas.swapShortBytes(this.sequenceAnchorX[k]);
                    this.sequenceAnchorY[k] = BaseGameCanvas.swapShortBytes(this.sequenceAnchorY[k]);
                }
            }
            // Frame bytes follow all sequence columns and are grouped per sequence.
            this.frameImages = new byte[this.sequenceCount][];
            this.frameFlips = new byte[this.sequenceCount][];
            this.frameOffsetX = new byte[this.sequenceCount][];
            this.frameOffsetY = new byte[this.sequenceCount][];

            for (k = 0; k < this.sequenceCount; k++) {
                // frameCounts[k] is the length of each of the four frame arrays. A value of 3 reads
                // 12 bytes: 3 for frameImages, then frameFlips, frameOffsetX and frameOffsetY. Zero
                // gives empty arrays and a negative value throws. With 2 images and one such
                // sequence the record is 6 + 40 + 8 + 2 + 12 = 68 bytes.
                int frameCount = this.frameCounts[k];
                this.frameImages[k] = new byte[frameCount];
                this.frameFlips[k] = new byte[frameCount];
                this.frameOffsetX[k] = new byte[frameCount];
                this.frameOffsetY[k] = new byte[frameCount];

                for (int l = 0; l < frameCount; l++) {
                    this.frameImages[k][l] = stream.readByte();
                }
                for (int l = 0; l < frameCount; l++) {
                    this.frameFlips[k][l] = stream.readByte();
                }
                for (int l = 0; l < frameCount; l++) {
                    this.frameOffsetX[k][l] = stream.readByte();
                }
                for (int l = 0; l < frameCount; l++) {
                    this.frameOffsetY[k][l] = stream.readByte();
                }
            }
        }
    }
}
