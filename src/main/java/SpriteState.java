/**
 * Per-sprite mutable state: transform matrix, vectors, integer properties
 * and flags.
 */
public final class SpriteState
{
	public int id;

	public Matrix transform;

	public Vector3 position;
	public Vector3 velocity;
	public Vector3 acceleration;
	public Vector3 rotation;
	public Vector3[] vectors;
	public int width;
	public int height;
	public int frame;
	public int hitPoints;
	public int speed;
	public int health;
	public int energy;
	public int[] pair;
	public int layer;
	public int group;
	public int priority;
	public int lifetime;
	public int delay;
	public int count;
	public int cursor;

	public int offsetX;
	public int offsetY;
	public int scaleX;
	public int scaleY;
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
	public boolean grounded;
	public boolean airborne;
	public boolean enabled;
	public boolean ready;

	public SpriteState()
	{
		// Every reference field is allocated here, so none starts null; vectors always has 5
		// entries and pair has 2. enabled and ready start true, other booleans false, and ints 0.
		this.transform = new Matrix();
		this.position = new Vector3();
		this.velocity = new Vector3();
		this.acceleration = new Vector3();
		this.rotation = new Vector3();
		this.pair = new int[2];
		this.vectors = new Vector3[5];
		for (int i = 0; i < 5; i++)
			this.vectors[i] = new Vector3();
		this.enabled = true;
		this.ready = true;
	}
}
