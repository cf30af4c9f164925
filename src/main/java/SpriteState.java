/**
 * Per-sprite mutable state: transform matrix, vectors, integer properties
 * and flags.
 */
public final class SpriteState
{
	public int id;

	public Matrix transform;

	public Vector3 direction;
	public Vector3 location;
	public Vector3 acceleration;
	public Vector3 rotation;
	public Vector3[] vectors;
	public int width;
	public int yaw;
	public int mode;
	public int nextMode;
	public int speed;
	public int bearing;
	public int energy;
	public int[] pair;
	public int layer;
	public int group;
	public int scale;
	public int distance;
	public int delay;
	public int count;
	public int cursor;

	public int offsetX;
	public int offsetY;
	public int hitPoints;
	public int sharkType;
	public int angle;
	public int tint;
	public int alpha;

	public boolean visible;
	public boolean active;
	public boolean dirty;
	public boolean looping;
	public boolean paused;
	public boolean hidden;
	public boolean flipped;
	public boolean collides;
	public boolean inUse;
	public boolean airborne;
	public boolean enabled;
	public boolean ready;

	/**
	 * The constructor allocates every object field, so transform, the four named vectors, the
	 * five-slot vectors array and the two-slot pair are never null on a new instance; every int
	 * field stays at Java's default of zero.
	 */
	public SpriteState()
	{
		this.transform = new Matrix();
		this.direction = new Vector3();
		this.location = new Vector3();
		this.acceleration = new Vector3();
		this.rotation = new Vector3();
		this.pair = new int[2];
		// Each of the five slots gets its own Vector3, so writing through one slot never changes
		// another.
		this.vectors = new Vector3[5];
		for (int i = 0; i < 5; i++)
			this.vectors[i] = new Vector3();
		// Only enabled and ready start true; every other flag keeps Java's default of false.
		this.enabled = true;
		this.ready = true;
	}
}
