package Coral.Util;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * This is a collection of helper functions for various tasks you may execute in the course of setting up your 3D scene.
 * 
 */
public class MeshUtil {
    /**
     * Unit quad corners on the y = 0 plane, x and z at -1 or 1; createQuad scales them by half the
     * requested size.
     */
    private static final short[] shapeCoords = new short[] { -1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1 };
    /**
     * Texture coordinates, one pair per corner, in the same order as shapeCoords.
     */
    private static final byte[] texCoords = new byte[] { 1, 0, 1, 1, 0, 0, 0, 1 };
    /**
     * The four corners are drawn as a single strip, so stripLengths holds one strip length equal to
     * indices.length.
     */
    public static final int[] indices = new int[] { 0, 1, 2, 3 };
    
    public static final int[] stripLengths = new int[] { indices.length };

    public static final void init() {
    }

    /**
     * Loads an image asset into an Image2D.
     * 
     * @param imageAsset
     *          id of the image asset
     * @param imageFormat
     *          the Image2D format
     * @return the image, or null when the asset can't be loaded
     */
    public static final Image2D createImage2D(final long imageAsset, final int imageFormat) {
        // A missing asset gives null here, and the method then returns null rather than throwing.
        Image image = Coral.CoralCanvas.resources.getImage(imageAsset);

        if (image != null) {
            return new Image2D(imageFormat, image);
        }

        return null;
    }

    /**
     * Three floats per point, scale taken for the short range (precision 2).
     */
    public static final float computeScale3(final float[] points, final int numItems, final float[] sharedHalf) {
        return computeScale(3, 2, points, numItems, sharedHalf);
    }

    /**
     * Offsets the points by half their extent and computes a scale factor for them.
     * 
     * @param stride
     *          size of each element in the points array
     * @param precision
     *          2 selects the short range, any other value the byte range
     * @param points
     *          the coordinates, offset in place
     * @param numItems
     *          the number of floats to process
     * @param exportHalfDims
     *          receives the half extents
     * @return a scaling factor to apply to the weights in the VertexArray
     */

    public static final float computeScale(final int stride, final int precision, final float[] points,
            final int numItems, final float[] exportHalfDims) {

        // Bounds start at plus or minus 1000, so a coordinate beyond that range never replaces
        // them. With numItems 0 every half extent comes out as -1000.
        float maxX = -1000.0f;
        float minX = 1000.0f;
        float maxY = -1000.0f;
        float minY = 1000.0f;
        float maxZ = -1000.0f;
        float minZ = 1000.0f;
        int i;

        // numItems should be a multiple of stride, because each pass reads up to index i + stride
        // - 1.
        for (i = 0; i < numItems; i += stride) {
            if (points[i] < minX) {
                minX = points[i];
            }
            if (points[i] > maxX) {
                maxX = points[i];
            }

            if (points[i + 1] < minY) {
                minY = points[i + 1];
            }
            if (points[i + 1] > maxY) {
                maxY = points[i + 1];
            }

            if (stride == 3) {
                if (points[i + 2] < minZ) {
                    minZ = points[i + 2];
                }
                if (points[i + 2] > maxZ) {
                    maxZ = points[i + 2];
                }
            }
        }

        // Each point is shifted by half the extent, not by the centre. Example: x from 0 to 4
        // gives halfWidth 2 and shifts x to -2 .. 2.
        float halfWidth = (maxX - minX) / 2.0f;
        float halfHeight = (maxY - minY) / 2.0f;
        float halfLength = 0.0f;

        if (stride == 3) {
            halfLength = (maxZ - minZ) / 2.0f;
        }

        for (i = 0; i < numItems; i += stride) {
            points[i] -= halfWidth;
            points[i + 1] -= halfHeight;
            if (stride == 3) {
                points[i + 2] -= halfLength;
            }
        }

        exportHalfDims[0] = halfWidth;
        exportHalfDims[1] = halfHeight;
        if (stride == 3) {
            exportHalfDims[2] = halfLength;
        }

        // The largest magnitude is taken from the bounds before the shift. For the same example it
        // is max(0, 4) = 4.
        float checkMinZ = 0.0f;

        float checkMinX = (-(minX) > maxX) ? -(minX) : maxX;
        float checkMinY = (-(minY) > maxY) ? -(minY) : maxY;
        if (stride == 3) {
            checkMinZ = (-(minZ) > maxZ) ? -(minZ) : maxZ;
        }

        float bestMove = checkMinX;
        if (checkMinY > bestMove)
            bestMove = checkMinY;
        if (stride == 3)
            if (checkMinZ > bestMove)
                bestMove = checkMinZ;

        // Example: a largest magnitude of 4 gives 16383 / 4 = 4095.75 for shorts and 63 / 4 =
        // 15.75 for bytes. If every coordinate is 0, the float division returns Infinity.
        if (precision == 2) {
            bestMove = 16383.0f / bestMove;
            
            return bestMove;
        } else {
            bestMove = 63.0f / bestMove;

            return bestMove;
        }
    }

    /**
     * Creates a textured quad of the given size.
     * 
     * @param width
     * @param height
     * @return
     */
    public static final Coral.Graphics3D.Mesh createTexturedQuad(final float width, final float height,
            final long imageAsset, final int imageFormat) {
        // createQuad supplies positions, indices and scale; this method adds texture coordinates
        // and an enabled textured appearance.
        Coral.Graphics3D.Mesh mesh = createQuad(width, height);

        mesh.setTexCoords(texCoords, 0, 4);

        Coral.Graphics3D.Appearance app = new Coral.Graphics3D.Appearance();
        app.setTexture(imageAsset, imageFormat);
        app.setEnabled(true);

        mesh.setAppearance(app);
        
        return mesh;
    }

    public static final Coral.Graphics3D.Mesh createQuad(float width, final float height) {
        Coral.Graphics3D.Mesh mesh = new Coral.Graphics3D.Mesh(4, true, null, 1.0f, false,
                null, 1.0f);
        mesh.setIndices(indices, stripLengths);
        mesh.setPositions(shapeCoords, 0, 4);
        // The unit corners span -1 .. 1, so halving width and height makes the quad exactly width
        // by height in the x-z plane.
        mesh.setScale(width / 2.0f, 1.0f, height / 2.0f);

        return mesh;
    }

    /**
     * In-place quicksort over the inclusive range left .. right.
     */
    public static final void sortInts(int[] array, int left, int right) {
        int i = left;
        int j = right;

        // Use the value in the middle of the array as the pivot.
        int pivot = array[(left + right) / 2];

        int[] localArr = array;
        int p = pivot;
        int temp;

        // highestLeft and lowestRight mark the edges of the parts still to be sorted; the loop
        // runs until they meet.
        int highestLeft = right + 1;
        int lowestRight = left - 1;

        while (lowestRight + 1 < highestLeft) {
            // Skip values on the left that are already below the pivot.
            int leftVal = localArr[i];

            while ((i < highestLeft) && (leftVal < p)) {
                lowestRight = i++;
                leftVal = localArr[i];
            }

            // Skip values on the right that are already above the pivot.
            int rightVal = localArr[j];

            while ((lowestRight <= j) && (rightVal > p)) {
                highestLeft = j--;
                rightVal = localArr[j];
            }

            // When both scans stop on the same slot, that slot ends the left part.
            if (i == j) {
                lowestRight = i;
            } else if ((i < j) && (leftVal >= rightVal)) {
                temp = leftVal;
                localArr[i] = rightVal;
                localArr[j] = temp;

                highestLeft = j;
                lowestRight = i++;
                --j;
            }
        }

        // Do any of the parts of the array need sorting now?
        if (left < lowestRight) {
            // Recursion covers only the unsettled parts on each side.
            sortInts(array, left, lowestRight);
        }

        if (highestLeft < right) {
            sortInts(array, highestLeft, right);
        }
    }

    /**
     * Same algorithm as sortInts, applied to long values.
     */
    public static final void sortLongs(long[] array, int left, int right) {
        int i = left;
        int j = right;

        // Use the value in the middle of the array as the pivot.
        long pivot = array[(left + right) / 2];

        long[] localArr = array;
        long p = pivot;
        long temp;

        int highestLeft = right + 1;
        int lowestRight = left - 1;

        while (lowestRight + 1 < highestLeft) {
            // Skip values on the left that are already below the pivot.
            long leftVal = localArr[i];

            while ((i < highestLeft) && (leftVal < p)) {
                lowestRight = i++;
                leftVal = localArr[i];
            }

            // Skip values on the right that are already above the pivot.
            long rightVal = localArr[j];

            while ((lowestRight <= j) && (rightVal > p)) {
                highestLeft = j--;
                rightVal = localArr[j];
            }

            if (i == j) {
                lowestRight = i;
            } else if ((i < j) && (leftVal >= rightVal)) {
                temp = leftVal;
                localArr[i] = rightVal;
                localArr[j] = temp;

                highestLeft = j;
                lowestRight = i++;
                --j;
            }
        }

        // Do any of the parts of the array need sorting now?
        if (left < lowestRight) {
            sortLongs(array, left, lowestRight);
        }

        if (highestLeft < right) {
            sortLongs(array, highestLeft, right);
        }
    }


	/**
	 * Reads two bytes, low byte first. Masking with 0xFF stops sign extension, so bytes 0x34, 0x12
	 * give 0x1234.
	 */
	public static final short readShortLE(byte[] buf, int offs) {
		return (short) ((buf[offs]&0xFF) | (buf[offs+1]&0xFF)<<8);
	}

    public static final short readShortBE(byte[] buf, int offs) {
        return (short) ((buf[offs+1]&0xFF) | (buf[offs]&0xFF)<<8);
    }

    /**
     * Reads four bytes, high byte first. Example: 00 00 01 02 gives 258.
     */
    public static final int readIntBE(byte[] buf, int offs) {
        return (buf[offs+3]&0xFF) | (buf[offs+2]&0xFF)<<8 |
                (buf[offs+1]&0xFF)<<16 | (buf[offs]&0xFF)<<24;
    }

    public static final boolean testBit(int n, int bit) {
        if ((n & (1<<bit)) != 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Counts up from bit 0. Example: 12 gives 2. An input of 0 also returns 0, the same as an odd
     * number.
     */
    public static final int lowestSetBit(int n) {
        for (int i=0; i < 32; i++) {
            if (((n >> i)&1) != 0) {
                return i;
            }
        }
        
        return 0;
    }

    /**
     * Shifts left until bit 31 is set. Example: 12 gives 3. An input of 0 returns 0.
     */
    public static final int highestSetBit(int n) {
        for (int i=0; i < 32; i++) {
            if (((n << i)&0x80000000) != 0) {
                return 31-i;
            }
        }
        
        return 0;
    }

    public static final float readVertexFloat(ByteSlice bs, int vertIdx) {
        // vertIdx is counted in 4-byte floats and added to the slice's byte offset.
        return readFloatBE(bs.getData(), bs.getLength(), bs.getOffset() + vertIdx * 4);
    }

    /**
     * The middle argument is not read; vertIdx is a byte offset into data.
     */
    public static final float readFloatBE(byte[] data, int nVertices, int vertIdx) {
        return Float.intBitsToFloat(readIntBE(data, vertIdx));
    }

}
