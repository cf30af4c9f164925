/**
 * Cubic spline through keys on three axes. Key times must strictly increase, since differences
 * between them are divisors.
 */
public final class Spline
{

	public static final class Key
	{
		public Vector3	value = new Vector3();
		public Vector3	tangent = new Vector3();
		public int	time;
	}
	


	public int		keyCount = 0;
	public Key[]	keys = null;
	public int		startSlope;
	public int		endSlope;


	/**
	 * Create a spline with the given number of key-frames.
	 **/
	public final void allocate( int keyCount, int dimensions )
	{
		// Create keys
		this.keyCount = keyCount;
		keys = new Key[ keyCount ];

		for ( int i = 0; i < keyCount; i++ )
		{
			keys[i] = new Key();
		}
	}


	/**
	 * Pre-compute tangents to be used in spline interpolation.
	 **/
	public final void computeTangents()
	{
		int[] cache = new int[ keyCount ];

		// Compute tangent on each component axis
		for ( int k = 0; k < 3; k++ )
		{
			// Calculate local times and slopes between keys
			int t0 = 0;
			int t1 = keys[1].time - keys[0].time;
			int f0, f1 = BaseGameCanvas.fixedDiv( keys[1].value.getComponent( k ) - keys[0].value.getComponent( k ), t1 );

			// Determine what type of terminator to use at the start
			if ( startSlope == Integer.MAX_VALUE )
			{
				// Enforce no tangent direction
				keys[0].tangent.setComponent( k, 0 );
				cache[ 0 ] = 0;
			}
			else
			{
				// Enforce starting slope
				keys[0].tangent.setComponent( k, -32768 );
				cache[ 0 ] = BaseGameCanvas.fixedMul( BaseGameCanvas.fixedDiv( 196608, t1 ), f1 - startSlope );
			}

			// Compute tangents for the keys in the spline
			for ( int j = 1; j < keyCount - 1; j++ )
			{
				// Calculate local times and slopes between keys
				t0 = t1;
				t1 = keys[ j + 1 ].time - keys[j].time;
				f0 = f1;
				// Kept as a raw difference until e and d are formed, then turned into a slope; f0
				// must hold the previous segment's slope.
				f1 = keys[ j + 1 ].value.getComponent( k ) - keys[j].value.getComponent( k );

				// Use Gaussian elimination to determine the tangent at each key
				int e = BaseGameCanvas.fixedDiv( t0, t0 + t1 );
				int d = BaseGameCanvas.fixedMul( e, keys[ j - 1 ].tangent.getComponent( k ) ) + 131072;
				keys[j].tangent.setComponent( k, BaseGameCanvas.fixedDiv( e - 65536, d ) );

				// Calculate iterative cache value for this component-wise blend
				f1 = BaseGameCanvas.fixedDiv( f1, t1 );
				cache[j] = BaseGameCanvas.fixedDiv( BaseGameCanvas.fixedDiv( BaseGameCanvas.fixedMul( 393216, f1 - f0 ), keys[ j + 1 ].time - keys[ j - 1 ].time ) - BaseGameCanvas.fixedMul( e, cache[ j - 1 ] ), d );
			}

			// Determine what type of terminator to use at the end
			if ( endSlope == Integer.MAX_VALUE )
			{
				// Enforce no tangent direction
				f1 = 0;
				f0 = 0;
			}
			else
			{
				// Enforce ending slope
				f0 = 32768;
				f1 = BaseGameCanvas.fixedMul( BaseGameCanvas.fixedDiv( 196608, t1 ), endSlope - f1 );
			}

			// Work backwards to determine tangent coefficients
			keys[ keyCount - 1 ].tangent.setComponent( k, BaseGameCanvas.fixedDiv( f1 - BaseGameCanvas.fixedMul( f0, cache[ keyCount - 2 ] ), BaseGameCanvas.fixedMul( f0, keys[ keyCount - 2 ].tangent.getComponent( k ) ) + 65536 ) );
			// The last key is solved first; the loop then substitutes back down to key 0.
			for ( int i = keyCount - 2; i >= 0; i-- )
			{
				keys[i].tangent.setComponent( k, BaseGameCanvas.fixedMul( keys[i].tangent.getComponent( k ), keys[ i + 1 ].tangent.getComponent( k ) ) + cache[i] );
			}
		}
	}


	/**
	 * Evaluate the value of an the spline's curve at the given time.
	 **/
	public final Vector3 evaluate( int time )
	{
		// Allocate a point to return
		Vector3 v = new Vector3();

		// Perform a binary search to determine the segment the given time falls
		int lo = 0;
		int hi = keyCount - 1;
		int mid;
		while ( hi - lo > 1 )
		{
			mid = ( hi + lo ) >> 1;
			if ( keys[mid].time > time )
			{
				hi = mid;
			}
			else
			{
				lo = mid;
			}
		}

		// Interpolate location using a cubic spline
		Key kHi = keys[hi];
		Key kLo = keys[lo];
		int s = kHi.time - kLo.time;
		int dHi = kHi.time - time;
		int dLo = time - kLo.time;
		int tHi = BaseGameCanvas.fixedDiv( dHi, s );
		int tLo = BaseGameCanvas.fixedDiv( dLo, s );
		// Forms (A³ − A)·s²/6 with sixth below, where A = tHi. At the midpoint tHi = 0.5, so h0 =
		// −0.75·s/2.
		int h0 = BaseGameCanvas.fixedMul( BaseGameCanvas.fixedMul( tHi, tHi ) - 65536, dHi );
		int h1 = BaseGameCanvas.fixedMul( BaseGameCanvas.fixedMul( tLo, tLo ) - 65536, dLo );
		// One sixth of the segment length
		int sixth = BaseGameCanvas.fixedMul( s, 10923 );
		for ( int k = 0; k < 3; k++ )
		{
			v.setComponent( k, BaseGameCanvas.fixedMul( tHi, kLo.value.getComponent( k ) ) + BaseGameCanvas.fixedMul( tLo, kHi.value.getComponent( k ) ) + BaseGameCanvas.fixedMul( BaseGameCanvas.fixedMul( h0, kLo.tangent.getComponent( k ) ) + BaseGameCanvas.fixedMul( h1, kHi.tangent.getComponent( k ) ), sixth ) );
		}

		return v;
	}
}
