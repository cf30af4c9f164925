/**
 * Fixed-point 3-D vector (Q16.16) with arithmetic, normalisation and matrix
 * transform helpers.
 */
public final class Vector3
{
	public int /*fix*/ x;
	public int /*fix*/ y;
	public int /*fix*/ z;
	
	// Scratch fixed-point array for conversion routines
	private static int[] scratch = new int[3];

	/**
	 * Creates a new instance of Vector3
	 */
	public Vector3()
	{
	}

	/**
	 * Creates a new instance of Vector3
	 * @param x int x value, in fixed-point format
	 * @param y int y value, in fixed-point format
	 * @param z int z value, in fixed-point format
	 */
	public Vector3(int /*fix*/ x, int /*fix*/ y, int /*fix*/ z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Initialise the members of the vector.
	 *
	 * @param x int x value, in fixed-point format
	 * @param y int y value, in fixed-point format
	 * @param z int z value, in fixed-point format
	 */
	public final void set(int /*fix*/ x, int /*fix*/ y, int /*fix*/ z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Set the value of a component of the vector.
	 *
	 * @param index int the component of the vector x = 0, y = 1, z = 2
	 * @param value int the new component values in fixed point
	 */
	public final void setComponent(int index, int /*fix*/ value)
	{
		// Any index other than 0 or 1 selects z; there is no range check.
		if (index == 0)
			this.x = value;
		else
			if (index == 1)
				this.y = value;
			else
				this.z = value;
	}

	/**
	 * Get the value of a component of the vector.
	 * @param index int the component of the vector x = 0, y = 1, z = 2
	 * @return int the requested component value in fixed point
	 */
	public final int /*fix*/ getComponent(int index)
	{
		// As in setComponent, any other index reads z.
		if (index == 0)
			return (this.x);
		else 
			if (index == 1)
				return (this.y);
			else
				return (this.z);
	}

	/**
	 * Copy values from a specified vector.
	 *
	 * @param v Vector3 the vector from which the values are set
	 */
	public final void copy(final Vector3 v)
	{
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	/** Sets the members of this vector to zero. */
	public final void clear()
	{
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}

	/*
	 * Summation / Difference
	 * These operations return the result of the operation as an instance of Vector3.
	 */

	/** Adds a vector to this one
	 * @param v the vector
	 */
	public final Vector3 add(final Vector3 v)
	{
		// Plain int addition, so components wrap on overflow. Returns this for chaining.
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return (this);
	}

	/** Sets this vector to the sum of two vectors
	 * @param v1 the first vector
	 * @param v2 the second vector
	 */
	public final Vector3 setSum(final Vector3 v1, final Vector3 v2)
	{
		this.x = v1.x + v2.x;
		this.y = v1.y + v2.y;
		this.z = v1.z + v2.z;
		return (this);
	}

	/** Subtracts a vector from this one
	 * @param v the vector
	 */
	public final Vector3 subtract(final Vector3 v)
	{
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		return (this);
	}

	/** Sets this vector to the difference of two vectors
	 * @param v1 the first vector
	 * @param v2 the second vector
	 */
	public final Vector3 setDifference(final Vector3 v1, final Vector3 v2)
	{
		this.x = v1.x - v2.x;
		this.y = v1.y - v2.y;
		this.z = v1.z - v2.z;
		return (this);
	}

	/** Scales the vector by a fixed point factor
	 * @param scale the factor
	 */
	public final Vector3 scale(final int /*fix*/ scale)
	{
		// x = 3.0 (196608) scaled by 0.5 (32768) gives 1.5 (98304).
		this.x = BaseGameCanvas.fixedMul(this.x, scale);
		this.y = BaseGameCanvas.fixedMul(this.y, scale);
		this.z = BaseGameCanvas.fixedMul(this.z, scale);
		return (this);
	}
	
	/** Sets this vector to another vector scaled by a fixed point factor
	 * @param vector the vector
	 * @param scale the factor
	 */
	public final Vector3 setScaled(final Vector3 vector, final int scale)
	{
		this.x = BaseGameCanvas.fixedMul(vector.x, scale);
		this.y = BaseGameCanvas.fixedMul(vector.y, scale);
		this.z = BaseGameCanvas.fixedMul(vector.z, scale);
		return (this);
	}
	

	/**
	 * Calculates the dot product of two vectors.
	 *
	 * @param v1 First vector
	 * @param v2 Second vector
	 *
	 * @return int the dot product of the two vectors
	 */
	public final static int /*fix*/ dot(final Vector3 v1, final Vector3 v2)
	{
			// Each product is rounded separately before summing. (2.0, 0, 0)·(0.5, 0, 0) =
			// fixedMul(131072, 32768) = 65536, i.e. 1.0.
			return ((BaseGameCanvas.fixedMul(v1.x, v2.x) + BaseGameCanvas.fixedMul(v1.y, v2.y)) + BaseGameCanvas.fixedMul(v1.z, v2.z));
	}

	/**
	 * Returns the length of this vector.
	 * @return int the length of the current vector in fixed point format
	 */
	public final int /*fix*/ length()
	{
		return (BaseGameCanvas.fixedLength3(this.x, this.y, this.z));
	}

	/**
	 * Returns the square of the length of the 3d vector specified. It avoids the need to calculate the square root
	 * where only the length relative to another vector is required.
	 * @return int The square of the length of this vector.
	 */
  public final int lengthSquared()
  {
  	return ((int)BaseGameCanvas.squaredLength(this.x, this.y, this.z));
  }

	/**
	 * Normalizes this vector in place.
	 * @return int the length before normalisation
	 */
	public final int /*fix*/ normalize()
	{
		// The normalised components arrive through the static scratch array shared by every
		// instance, so normalize calls must not run on two threads at once. Returns the length
		// before scaling.
		final int /*fix*/ length = BaseGameCanvas.normalize(this.x, this.y, this.z, scratch);
		this.x = scratch[0];
		this.y = scratch[1];
		this.z = scratch[2];
		return (length);
	}

	/**
	 * Sets this vector to the input point transformed by the matrix, including translation.
	 * @param input the fixed vector
	 * @param matrix Matrix the matrix
	 */
	public final void transformPoint(final Vector3 input, final Matrix matrix)
	{
		// Row-major with translation in column 3; row 3 is ignored, so there is no perspective
		// divide. input must not be this, because x is overwritten before y and z read input.x.
		// The identity with [0][3] = 2.0 maps (1.0, 0, 0) to (3.0, 0, 0).
		this.x = BaseGameCanvas.fixedMul(input.x, matrix.matrix[0][0]) + BaseGameCanvas.fixedMul(input.y, matrix.matrix[0][1]) + BaseGameCanvas.fixedMul(input.z, matrix.matrix[0][2]) + matrix.matrix[0][3];
		this.y = BaseGameCanvas.fixedMul(input.x, matrix.matrix[1][0]) + BaseGameCanvas.fixedMul(input.y, matrix.matrix[1][1]) + BaseGameCanvas.fixedMul(input.z, matrix.matrix[1][2]) + matrix.matrix[1][3];
		this.z = BaseGameCanvas.fixedMul(input.x, matrix.matrix[2][0]) + BaseGameCanvas.fixedMul(input.y, matrix.matrix[2][1]) + BaseGameCanvas.fixedMul(input.z, matrix.matrix[2][2]) + matrix.matrix[2][3];
	}
}
