/**
 * Sample points are in local space and are compared pairwise after each shape's matrix is applied.
 */
public final class CollisionShape
{
	/** Sample points of this object's collision geometry */
	public Vector3[] points = new Vector3[8];
	public int pointRadius;
	public int boundingRadius;
	public int pointCount;

	/**
	 * Shared by every call, so collides must not run on two threads at once.
	 */
	public static Vector3 scratchA = new Vector3();
	public static Vector3 scratchB = new Vector3();
	public static Vector3 scratchDelta = new Vector3();


	public CollisionShape()
	{
		for ( int i = 0; i < points.length; i++ )
		{
			points[i] = new Vector3();
		}
	}


	public static final boolean collides( CollisionShape shapeA, Matrix matA, int scaleA, CollisionShape shapeB, Matrix matB, int scaleB )
	{
		// Compute squared sum of the scaled shape radii
		int radiusSum = BaseGameCanvas.fixedMul( shapeA.boundingRadius, scaleA ) + BaseGameCanvas.fixedMul( shapeB.boundingRadius, scaleB );
		int radiusSumSquared = BaseGameCanvas.fixedMul( radiusSum, radiusSum );

		// Perform trivial rejection check of bounding spheres
		matA.getTranslation( scratchA );
		matB.getTranslation( scratchB );
		scratchDelta.setDifference( scratchA, scratchB );
		int distanceSquared = scratchDelta.lengthSquared();
		// Squared distances are compared to squared radius sums, so no square root is needed. The
		// test uses >, so touching bounding spheres are not rejected.
		if ( distanceSquared > radiusSumSquared )
		{
			// Trivially rejected
			return false;
		}

		// Squared sum of the scaled point radii
		int girthSum = BaseGameCanvas.fixedMul( shapeA.pointRadius, scaleA ) + BaseGameCanvas.fixedMul( shapeB.pointRadius, scaleB );
		int girthSumSquared = BaseGameCanvas.fixedMul( girthSum, girthSum );

		// Check the distance between every pair of points
		for ( int i = 0; i < shapeA.pointCount; i++ )
		{
			// B's points are transformed again for every A point: pointCount A × pointCount B
			// transforms in the worst case. A pointCount of 0 yields false.
			scratchA.transformPoint( shapeA.points[i], matA );
			for ( int j = 0; j < shapeB.pointCount; j++ )
			{
				scratchB.transformPoint( shapeB.points[j], matB );
				scratchDelta.setDifference( scratchA, scratchB );
				distanceSquared = scratchDelta.lengthSquared();
				if ( distanceSquared < girthSumSquared )
				{
					// Shapes intersect
					return true;
				}
			}
		}

		// Shapes do not intersect
		return false;
	}
}
