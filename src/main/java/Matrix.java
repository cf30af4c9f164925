import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fixed-point (Q16.16) 4x4 matrix for column vectors: a point p maps to M * p.
 * Stored row-major as matrix[row][col], with the translation in column 3 and
 * the projective row in row 3 (see Vector3.transformPoint and Vector4.transform).
 * Angles are 16.16 fixed-point radians (411774 is a full turn).
 */
public final class Matrix
{
	/** The elements, [row][col], in fixed-point format. */
	public int /*fix*/ [][] matrix;

	// Scratch for multiply, so the result may be one of its own operands. Shared by every
	// instance, so multiply must not run on two threads at once.
	private static int[] product = new int[16];

	/**
	 * Creates a new instance of Matrix. All elements start at zero; callers set it before use.
	 */
	public Matrix()
	{
		this.matrix = new int[4][4];
	}

	/** Sets this matrix to the identity. */
	public final void setIdentity()
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				this.matrix[row][col] = (row == col) ? 65536 : 0;
	}

	/**
	 * Copies all sixteen elements from another matrix.
	 * @param source Matrix the matrix to copy
	 */
	public final void copyFrom(final Matrix source)
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				this.matrix[row][col] = source.matrix[row][col];
	}

	/**
	 * Sets this matrix to the product a * b, so b is applied to a point first, then a.
	 * Either operand may be this matrix.
	 * @param a Matrix the left operand
	 * @param b Matrix the right operand
	 */
	public final void multiply(final Matrix a, final Matrix b)
	{
		// The full 4x4 product, so the projective row of the projection matrix is kept. Results go
		// to the scratch array first, because a or b may be this.
		final int[][] ma = a.matrix;
		final int[][] mb = b.matrix;
		final int[] result = product;
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				result[(row << 2) + col] =
					BaseGameCanvas.fixedMul(ma[row][0], mb[0][col])
					+ BaseGameCanvas.fixedMul(ma[row][1], mb[1][col])
					+ BaseGameCanvas.fixedMul(ma[row][2], mb[2][col])
					+ BaseGameCanvas.fixedMul(ma[row][3], mb[3][col]);
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				this.matrix[row][col] = result[(row << 2) + col];
	}

	/**
	 * Sets this matrix to a rotation about the X axis (Y turns toward Z for a positive angle).
	 * @param angle int the angle in fixed-point radians
	 */
	public final void rotateX(final int /*fix*/ angle)
	{
		final int /*fix*/ c = GameCanvas.cosFixed(angle);
		final int /*fix*/ s = GameCanvas.sinFixed(angle);
		this.setIdentity();
		this.matrix[1][1] = c;
		this.matrix[1][2] = -s;
		this.matrix[2][1] = s;
		this.matrix[2][2] = c;
	}

	/**
	 * Sets this matrix to a rotation about the Y axis (Z turns toward X for a positive angle).
	 * @param angle int the angle in fixed-point radians
	 */
	public final void rotateY(final int /*fix*/ angle)
	{
		// A quarter turn maps (1, 0, 0) to (0, 0, -1).
		final int /*fix*/ c = GameCanvas.cosFixed(angle);
		final int /*fix*/ s = GameCanvas.sinFixed(angle);
		this.setIdentity();
		this.matrix[0][0] = c;
		this.matrix[0][2] = s;
		this.matrix[2][0] = -s;
		this.matrix[2][2] = c;
	}

	/**
	 * Sets this matrix to a rotation about the Z axis (X turns toward Y for a positive angle).
	 * @param angle int the angle in fixed-point radians
	 */
	public final void rotateZ(final int /*fix*/ angle)
	{
		final int /*fix*/ c = GameCanvas.cosFixed(angle);
		final int /*fix*/ s = GameCanvas.sinFixed(angle);
		this.setIdentity();
		this.matrix[0][0] = c;
		this.matrix[0][1] = -s;
		this.matrix[1][0] = s;
		this.matrix[1][1] = c;
	}

	/**
	 * Sets this matrix to the rotation Ry(angles.y) * Rz(angles.z) * Rx(angles.x): the X turn is
	 * applied first, then Z, then Y. There is no translation.
	 * @param angles Vector3 the three angles in fixed-point radians
	 */
	public final void compose(final Vector3 angles)
	{
		final int /*fix*/ cx = GameCanvas.cosFixed(angles.x);
		final int /*fix*/ sx = GameCanvas.sinFixed(angles.x);
		final int /*fix*/ cy = GameCanvas.cosFixed(angles.y);
		final int /*fix*/ sy = GameCanvas.sinFixed(angles.y);
		final int /*fix*/ cz = GameCanvas.cosFixed(angles.z);
		final int /*fix*/ sz = GameCanvas.sinFixed(angles.z);
		// Products shared by rows 0 and 2.
		final int /*fix*/ szcx = BaseGameCanvas.fixedMul(sz, cx);
		final int /*fix*/ szsx = BaseGameCanvas.fixedMul(sz, sx);
		this.setIdentity();
		this.matrix[0][0] = BaseGameCanvas.fixedMul(cy, cz);
		this.matrix[0][1] = BaseGameCanvas.fixedMul(sy, sx) - BaseGameCanvas.fixedMul(cy, szcx);
		this.matrix[0][2] = BaseGameCanvas.fixedMul(cy, szsx) + BaseGameCanvas.fixedMul(sy, cx);
		this.matrix[1][0] = sz;
		this.matrix[1][1] = BaseGameCanvas.fixedMul(cz, cx);
		this.matrix[1][2] = -BaseGameCanvas.fixedMul(cz, sx);
		this.matrix[2][0] = -BaseGameCanvas.fixedMul(sy, cz);
		this.matrix[2][1] = BaseGameCanvas.fixedMul(sy, szcx) + BaseGameCanvas.fixedMul(cy, sx);
		this.matrix[2][2] = BaseGameCanvas.fixedMul(cy, cx) - BaseGameCanvas.fixedMul(sy, szsx);
	}

	/**
	 * Adds an offset to the translation column. For an affine matrix this is T * M: the offset
	 * is applied after the existing transform, in its output space.
	 * @param x int x offset, in fixed-point format
	 * @param y int y offset, in fixed-point format
	 * @param z int z offset, in fixed-point format
	 */
	public final void translate(final int /*fix*/ x, final int /*fix*/ y, final int /*fix*/ z)
	{
		this.matrix[0][3] += x;
		this.matrix[1][3] += y;
		this.matrix[2][3] += z;
	}

	/**
	 * Adds a vector to the translation column, as translate(x, y, z).
	 * @param offset Vector3 the offset
	 */
	public final void translate(final Vector3 offset)
	{
		this.translate(offset.x, offset.y, offset.z);
	}

	/**
	 * Replaces the translation column, leaving the rest of the matrix unchanged.
	 * @param x int x translation, in fixed-point format
	 * @param y int y translation, in fixed-point format
	 * @param z int z translation, in fixed-point format
	 */
	public final void setTranslation(final int /*fix*/ x, final int /*fix*/ y, final int /*fix*/ z)
	{
		this.matrix[0][3] = x;
		this.matrix[1][3] = y;
		this.matrix[2][3] = z;
	}

	/**
	 * Reads the translation column, which is where the matrix maps the origin.
	 * @param dst Vector3 receives the translation
	 */
	public final void getTranslation(final Vector3 dst)
	{
		dst.set(this.matrix[0][3], this.matrix[1][3], this.matrix[2][3]);
	}

	/**
	 * Scales columns 0 to 2, which is M * S: points are scaled before the existing transform,
	 * so the translation column is unchanged.
	 * @param x int x factor, in fixed-point format
	 * @param y int y factor, in fixed-point format
	 * @param z int z factor, in fixed-point format
	 */
	public final void scale(final int /*fix*/ x, final int /*fix*/ y, final int /*fix*/ z)
	{
		for (int row = 0; row < 4; row++)
		{
			this.matrix[row][0] = BaseGameCanvas.fixedMul(this.matrix[row][0], x);
			this.matrix[row][1] = BaseGameCanvas.fixedMul(this.matrix[row][1], y);
			this.matrix[row][2] = BaseGameCanvas.fixedMul(this.matrix[row][2], z);
		}
	}

	/**
	 * Sets this matrix to the inverse of an affine matrix (row 3 taken as 0, 0, 0, 1). The 3x3
	 * part need not be orthonormal, so scaled or blended matrices invert correctly. The source
	 * may be this matrix. A singular source makes fixedDiv throw ArithmeticException.
	 * @param source Matrix the matrix to invert
	 */
	public final void invert(final Matrix source)
	{
		// Everything is read into locals first, because source may be this.
		final int[][] m = source.matrix;
		final int m00 = m[0][0], m01 = m[0][1], m02 = m[0][2], tx = m[0][3];
		final int m10 = m[1][0], m11 = m[1][1], m12 = m[1][2], ty = m[1][3];
		final int m20 = m[2][0], m21 = m[2][1], m22 = m[2][2], tz = m[2][3];

		// Adjugate of the 3x3 part.
		final int a00 = BaseGameCanvas.fixedMul(m11, m22) - BaseGameCanvas.fixedMul(m12, m21);
		final int a01 = BaseGameCanvas.fixedMul(m02, m21) - BaseGameCanvas.fixedMul(m01, m22);
		final int a02 = BaseGameCanvas.fixedMul(m01, m12) - BaseGameCanvas.fixedMul(m02, m11);
		final int a10 = BaseGameCanvas.fixedMul(m12, m20) - BaseGameCanvas.fixedMul(m10, m22);
		final int a11 = BaseGameCanvas.fixedMul(m00, m22) - BaseGameCanvas.fixedMul(m02, m20);
		final int a12 = BaseGameCanvas.fixedMul(m02, m10) - BaseGameCanvas.fixedMul(m00, m12);
		final int a20 = BaseGameCanvas.fixedMul(m10, m21) - BaseGameCanvas.fixedMul(m11, m20);
		final int a21 = BaseGameCanvas.fixedMul(m01, m20) - BaseGameCanvas.fixedMul(m00, m21);
		final int a22 = BaseGameCanvas.fixedMul(m00, m11) - BaseGameCanvas.fixedMul(m01, m10);
		final int det = BaseGameCanvas.fixedMul(m00, a00) + BaseGameCanvas.fixedMul(m01, a10) + BaseGameCanvas.fixedMul(m02, a20);

		final int[][] r = this.matrix;
		r[0][0] = BaseGameCanvas.fixedDiv(a00, det);
		r[0][1] = BaseGameCanvas.fixedDiv(a01, det);
		r[0][2] = BaseGameCanvas.fixedDiv(a02, det);
		r[1][0] = BaseGameCanvas.fixedDiv(a10, det);
		r[1][1] = BaseGameCanvas.fixedDiv(a11, det);
		r[1][2] = BaseGameCanvas.fixedDiv(a12, det);
		r[2][0] = BaseGameCanvas.fixedDiv(a20, det);
		r[2][1] = BaseGameCanvas.fixedDiv(a21, det);
		r[2][2] = BaseGameCanvas.fixedDiv(a22, det);
		// The translation is minus the inverted 3x3 applied to the old translation.
		r[0][3] = -(BaseGameCanvas.fixedMul(r[0][0], tx) + BaseGameCanvas.fixedMul(r[0][1], ty) + BaseGameCanvas.fixedMul(r[0][2], tz));
		r[1][3] = -(BaseGameCanvas.fixedMul(r[1][0], tx) + BaseGameCanvas.fixedMul(r[1][1], ty) + BaseGameCanvas.fixedMul(r[1][2], tz));
		r[2][3] = -(BaseGameCanvas.fixedMul(r[2][0], tx) + BaseGameCanvas.fixedMul(r[2][1], ty) + BaseGameCanvas.fixedMul(r[2][2], tz));
		r[3][0] = 0;
		r[3][1] = 0;
		r[3][2] = 0;
		r[3][3] = 65536;
	}

	/**
	 * Sets each element to b + (a - b) * fraction: 65536 (1.0) gives a, 0 gives b. The camera
	 * blend passes the target as a and the current view as b.
	 * @param a Matrix the matrix reached at fraction 1.0
	 * @param b Matrix the matrix kept at fraction 0
	 * @param fraction int the weight of a, in fixed-point format
	 */
	public final void interpolate(final Matrix a, final Matrix b, final int /*fix*/ fraction)
	{
		// Element by element, so either operand may be this. The blend of two rotations is not
		// orthonormal, which invert allows for.
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
			{
				final int from = b.matrix[row][col];
				this.matrix[row][col] = from + BaseGameCanvas.fixedMul(a.matrix[row][col] - from, fraction);
			}
	}

	/**
	 * Writes the sixteen elements row by row, 64 bytes in all.
	 * @param out DataOutputStream the stream to write to
	 * @throws IOException if the stream fails
	 */
	public final void saveState(final DataOutputStream out) throws IOException
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				out.writeInt(this.matrix[row][col]);
	}

	/**
	 * Reads back the sixteen elements in the order saveState wrote them.
	 * @param in DataInputStream the stream to read from
	 * @throws IOException if the stream fails or ends early
	 */
	public final void loadState(final DataInputStream in) throws IOException
	{
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				this.matrix[row][col] = in.readInt();
	}
}
