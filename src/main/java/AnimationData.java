import java.io.DataInputStream;
import java.io.IOException;

/**
 * Mesh and keyframe tables read from a stream. Each attribute is stored as a separate array rather
 * than as interleaved records.
 */
public final class AnimationData {
    public short[] vertexX;
    public short[] vertexY;
    public short[] vertexZ;
    public short[] normalX;
    public short[] normalY;
    public short[] normalZ;
    public short[] uvU;
    public short[] uvV;
    public short[] colorR;
    public short[] colorG;
    public short[] keyframeTime;
    public short[] keyframeX;
    public short[] keyframeY;
    public short[] keyframeZ;
    public byte[] keyframeFlagsA;
    public byte[] keyframeFlagsB;
    public byte[][] partA;
    public byte[][] partB;
    public byte[][] partC;
    public byte[][] partD;
    public byte vertexCount;
    public byte keyframeCount;

    public AnimationData(DataInputStream stream, int animID, int gameState)
            throws IOException {
        // three header bytes are skipped
        stream.readByte();
        stream.readByte();
        stream.readByte();
        // a zero flag byte means the shorts need their bytes swapped
        int swapEndian = stream.readByte() == 0 ? 1 : 0;

        // Both counts are signed bytes, so at most 127. A negative count makes the array
        // allocations throw.
        this.vertexCount = stream.readByte();
        this.keyframeCount = stream.readByte();

        this.vertexX = new short[this.vertexCount];
        this.vertexY = new short[this.vertexCount];
        this.vertexZ = new short[this.vertexCount];
        this.normalX = new short[this.vertexCount];
        this.normalY = new short[this.vertexCount];
        this.normalZ = new short[this.vertexCount];
        this.uvU = new short[this.vertexCount];
        this.uvV = new short[this.vertexCount];
        this.colorR = new short[this.vertexCount];
        this.colorG = new short[this.vertexCount];

        int k;
        // The file stores whole columns in turn: all X values, then all Y values, and so on. Loop
        // order must match it exactly.
        for (k = 0; k < this.vertexCount; k++) {
            this.vertexX[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.vertexY[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.vertexZ[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.normalX[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.normalY[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.normalZ[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.uvU[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.uvV[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.colorR[k] = stream.readShort();
        }
        for (k = 0; k < this.vertexCount; k++) {
            this.colorG[k] = stream.readShort();
        }

        // Swapping happens only after every column is read, so the byte layout consumed is the
        // same either way.
        if (swapEndian != 0) {
            for (k = 0; k < this.vertexCount; k++) {
                this.vertexX[k] = BaseGameCanvas.swapShortBytes(this.vertexX[k]);
                this.vertexY[k] = BaseGameCanvas.swapShortBytes(this.vertexY[k]);
                this.vertexZ[k] = BaseGameCanvas.swapShortBytes(this.vertexZ[k]);
                this.normalX[k] = BaseGameCanvas.swapShortBytes(this.normalX[k]);
                this.normalY[k] = BaseGameCanvas.swapShortBytes(this.normalY[k]);
                this.normalZ[k] = BaseGameCanvas.swapShortBytes(this.normalZ[k]);
                this.uvU[k] = BaseGameCanvas.swapShortBytes(this.uvU[k]);
                this.uvV[k] = BaseGameCanvas.swapShortBytes(this.uvV[k]);
                this.colorR[k] = BaseGameCanvas.swapShortBytes(this.colorR[k]);
                this.colorG[k] = BaseGameCanvas.swapShortBytes(this.colorG[k]);
            }
        }

        // With a count of zero or below, all keyframe and part arrays stay null, so users must
        // check for null.
        if (this.keyframeCount > 0) {
            this.keyframeTime = new short[this.keyframeCount];
            this.keyframeX = new short[this.keyframeCount];
            this.keyframeY = new short[this.keyframeCount];
            this.keyframeZ = new short[this.keyframeCount];
            this.keyframeFlagsA = new byte[this.keyframeCount];
            this.keyframeFlagsB = new byte[this.keyframeCount];

            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeTime[k] = stream.readShort();
            }
            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeX[k] = stream.readShort();
            }
            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeY[k] = stream.readShort();
            }
            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeZ[k] = stream.readShort();
            }
            // The flag columns are single bytes and need no swapping.
            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeFlagsA[k] = stream.readByte();
            }
            for (k = 0; k < this.keyframeCount; k++) {
                this.keyframeFlagsB[k] = stream.readByte();
            }

            if (swapEndian != 0) {
                for (k = 0; k < this.keyframeCount; k++) {
                    this.keyframeTime[k] = BaseGameCanvas.swapShortBytes(this.keyframeTime[k]);
                    this.keyframeX[k] = BaseGameCanvas.swapShortBytes(this.keyframeX[k]);
                    this.keyframeY[k] = BaseGameCanvas.swapShortBytes(this.keyframeY[k]);
                    this.keyframeZ[k] = BaseGameCanvas.swapShortBytes(this.keyframeZ[k]);
                }
            }
            // Part bytes follow all keyframe columns and are grouped per keyframe.
            this.partA = new byte[this.keyframeCount][];
            this.partB = new byte[this.keyframeCount][];
            this.partC = new byte[this.keyframeCount][];
            this.partD = new byte[this.keyframeCount][];

            for (k = 0; k < this.keyframeCount; k++) {
                // keyframeFlagsA[k] is the length of each of the four parts. A value of 3 reads 12
                // bytes: 3 for A, then B, C and D. Zero gives empty arrays and a negative value
                // throws. With 2 vertices and one such keyframe the record is 6 + 40 + 8 + 2 + 12
                // = 68 bytes.
                int j = this.keyframeFlagsA[k];
                this.partA[k] = new byte[j];
                this.partB[k] = new byte[j];
                this.partC[k] = new byte[j];
                this.partD[k] = new byte[j];

                for (int l = 0; l < j; l++) {
                    this.partA[k][l] = stream.readByte();
                }
                for (int l = 0; l < j; l++) {
                    this.partB[k][l] = stream.readByte();
                }
                for (int l = 0; l < j; l++) {
                    this.partC[k][l] = stream.readByte();
                }
                for (int l = 0; l < j; l++) {
                    this.partD[k][l] = stream.readByte();
                }
            }
        }
    }
}
