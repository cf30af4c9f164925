import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * 3D rendering wrapper around JSR-184 {@link Graphics3D}: owns the world,
 * camera, a small matrix stack, and the projection/frustum bookkeeping used
 * for culling. Renders into a 2D clip-region so it can bind to a 2D canvas.
 */
public final class SceneRenderer
{
	/**
	 * Depth limit per stack. pushMatrix has no bounds check, so a ninth push without a pop indexes
	 * past the array and throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_MATRIX_STACK = 8;

	/** Which serial matrix stack a matrix belongs to. */
	public static final int MATRIX_VIEWPORT = 0;
	public static final int MATRIX_PROJECTION = 1;
	public static final int MATRIX_MODELVIEW = 2;
	public static final int MATRIX_TEXTURE = 3;

	private static final int MATRIX_TYPE_COUNT = 4;

	/**
	 * One dirty bit per matrix type. flushMatrices clears all four together.
	 */
	private static final byte MATRIX_DIRTY_VP = 1 << 0;
	private static final byte MATRIX_DIRTY_PROJ = 1 << 1;
	private static final byte MATRIX_DIRTY_MV = 1 << 2;
	private static final byte MATRIX_DIRTY_TC = 1 << 3;

	private static final int FRUSTUM_LEFT = 0;
	private static final int FRUSTUM_RIGHT = 1;
	private static final int FRUSTUM_BOTTOM = 2;
	private static final int FRUSTUM_TOP = 3;
	private static final int FRUSTUM_NEAR = 4;
	private static final int FRUSTUM_FAR = 5;

	/**
	 * 1.0 in 16.16 fixed point.
	 */
	private static final int /*fix*/ FP_ONE = 65536;
	/**
	 * 512 / 65536 = 1/128. project() replaces any w of smaller magnitude by this, so 1/w never
	 * exceeds 128.0.
	 */
	private static final int /*fix*/ FP_MIN_W_VALUE = 512;

	public World world;
	public Graphics3D graphics3D;
	public Camera camera;
	public Background background;
	public Transform transform;
	public float[] transformBuffer = new float[16];

	public Matrix[][] stacks = new Matrix[MATRIX_TYPE_COUNT][MAX_MATRIX_STACK];
	public Matrix[] currentMatrices = new Matrix[MATRIX_TYPE_COUNT];
	public int[] stackDepths = new int[MATRIX_TYPE_COUNT];
	public Matrix combined = new Matrix();
	public Matrix modelView = new Matrix();
	public Matrix screenMatrix = new Matrix();
	/**
	 * Everything starts dirty so the first flushMatrices builds every product and the frustum.
	 */
	public int dirtyFlags = MATRIX_DIRTY_VP | MATRIX_DIRTY_PROJ | MATRIX_DIRTY_MV | MATRIX_DIRTY_TC;

	public FrustumPlane[] frustumPlanes = new FrustumPlane[6];

	public Rect viewport = new Rect();

	public Rect savedClip = new Rect();
	public ClipPainter target;
	public int bindDepth;

	public Vector4 projectionResult = new Vector4();
	/**
	 * Scratch matrix. init, setViewport, setPerspective, the model-view case of setMatrix and
	 * computeFrustum all overwrite it, so it never holds a lasting projection; the real one lives
	 * in currentMatrices.
	 */
	public Matrix scratch = new Matrix();
	public Matrix viewProjection = new Matrix();

	public SceneRenderer()
	{
		for (int i = 0; i < MATRIX_TYPE_COUNT; i++)
		{
			this.stackDepths[i] = 0;
			this.currentMatrices[i] = new Matrix();
		}
		for (int i = 0; i < MATRIX_TYPE_COUNT; i++)
			for (int j = 0; j < MAX_MATRIX_STACK; j++)
				this.stacks[i][j] = new Matrix();
		for (int i = 0; i < 6; i++)
			this.frustumPlanes[i] = new FrustumPlane();

		this.graphics3D = null;
		this.camera = null;
		this.transform = null;
		this.background = null;
	}

	/**
	 * Sets up M3G objects
	 */
	public final void init()
	{
		// Create world
		this.world = new World();
		// Create a graphics 3d
		this.graphics3D = Graphics3D.getInstance();
		// Create a camera
		this.camera = new Camera();
		// Add camera
		this.world.addChild(this.camera);
		// Set active camera
		this.world.setActiveCamera(this.camera);
		// Set background
		this.background = new Background();
		// Create a transformation
		this.transform = new Transform();
		// Identity model-view and texture matrices
		this.scratch.setIdentity();
		// Must follow the setup above, because the model-view case of setMatrix calls
		// graphics3D.setCamera with this camera and transform.
		this.setMatrix(MATRIX_MODELVIEW, this.scratch);
		this.setMatrix(MATRIX_TEXTURE, this.scratch);
	}

	/**
	 * Sets current viewport
	 * @param viewport Rect the viewport
	 */
	public final void setViewport(final Rect viewport)
	{
		this.viewport.set(viewport);
		this.scratch.setIdentity();
		// Maps [-1, 1] to pixels as x' = x * w/2 + (x0 + w/2). With x0 = 0 and width 240, -1 goes
		// to 0 and +1 goes to 240.
		this.scratch.matrix[0][0] = BaseGameCanvas.intToFixed(this.viewport.width >> 1);
		// The negative scale flips y because screen rows grow downward. With y0 = 0 and height
		// 320, +1 maps to row 0 and -1 to row 320. The z and w rows stay identity.
		this.scratch.matrix[1][1] =  -BaseGameCanvas.intToFixed(this.viewport.height >> 1);
		this.scratch.matrix[0][3] = BaseGameCanvas.intToFixed(this.viewport.x + (this.viewport.width >> 1));
		this.scratch.matrix[1][3] = BaseGameCanvas.intToFixed(this.viewport.y + (this.viewport.height >> 1));
		this.setMatrix(MATRIX_VIEWPORT, this.scratch);
	}

	/**
	 * Sets perspective projection
	 * @param fovy int the field-of-view in the y direction, in degrees
	 * @param aspectRatio int the aspect ratio of the viewing frustum (x/y)
	 * @param nearDist int the distance to the near clipping plane, in world space
	 * @param farDist int the distance to the far clipping plane, in world space
	 */
	public final void setPerspective(final int /*fix*/ fovy, final int /*fix*/ aspectRatio, final int /*fix*/ nearDist, final int /*fix*/ farDist)
	{
		// Convert to floats
		final float floatFovy = BaseGameCanvas.fixedToFloat(fovy);
		// Arguments are 16.16 fixed point and the camera takes floats. The projection it builds is
		// read back and converted, so the fixed-point pipeline uses the camera's own matrix.
		// Requires init() first.
		final float floatAspectRatio = BaseGameCanvas.fixedToFloat(aspectRatio);
		final float floatNearDist = BaseGameCanvas.fixedToFloat(nearDist);
		final float floatFarDist = BaseGameCanvas.fixedToFloat(farDist);
		// Set perspective projection
		this.camera.setPerspective(floatFovy, floatAspectRatio, floatNearDist, floatFarDist);
		// Retrieve projection
		this.camera.getProjection(this.transform);
		// Convert back to a fixed point matrix
		this.fromTransform(this.transform, this.scratch);
		// Store as the projection matrix
		this.setMatrix(MATRIX_PROJECTION, this.scratch);
	}

	/**
	 * Pushes the current matrix onto the appropriate stack.
	 * @param which the stack to push onto
	 */
	public final void pushMatrix(int which)
	{
		// Post-increment: the depth counts saved matrices and is also the next free slot. The
		// current matrix and dirty flags are unchanged.
		Matrix storedMatrix = this.stacks[which][this.stackDepths[which]++];
		storedMatrix.copyFrom(this.getMatrix(which));
	}

	/**
	 * Pops a matrix from the appropriate stack.
	 * @param which the stack to pop from
	 */
	public final void popMatrix(int which)
	{
		// Pre-decrement pairs with pushMatrix; popping an empty stack indexes -1 and throws. The
		// restore goes through setMatrix, so dirty flags and, for model-view, the camera are
		// updated.
		Matrix storedMatrix = this.stacks[which][--this.stackDepths[which]];
		this.setMatrix(which, storedMatrix);
	}

	/**
	 * Copies the current matrix into the destination matrix
	 * @param which the stack to return
	 * @param destination Matrix the destination for the current matrix of the requested stack
	 */
	public final void loadMatrix(final int which, final Matrix destination)
	{
		destination.copyFrom(this.getMatrix(which));
	}

	/**
	 * Returns the current matrix
	 * @param which the stack to return
	 * @return Matrix the current matrix of the requested stack
	 */
	public final Matrix getMatrix(final int which)
	{
		// Returns the live matrix. Editing it directly skips the dirty flags and the camera
		// update, so changes must go through setMatrix.
		return (this.currentMatrices[which]);
	}

	/**
	 * Sets matrix.
	 * (Use VIEWPORT, PROJECTION, MODELVIEW and TEXTURE)
	 * @param whichMatrix int the matrix
	 * @param value Matrix the matrix
	 */
	public final void setMatrix(int whichMatrix, Matrix value)
	{
		// value is copied, so the caller may reuse it afterwards.
		this.currentMatrices[whichMatrix].copyFrom(value);
		switch (whichMatrix)
		{
		case MATRIX_VIEWPORT:
			{
				this.dirtyFlags |= MATRIX_DIRTY_VP;
				break;
			}
		case MATRIX_PROJECTION:
			{
				this.dirtyFlags |= MATRIX_DIRTY_PROJ;
				break;
			}
		case MATRIX_MODELVIEW:
			{
				// A bit of strangeness here, we need to set the model view matrix
				// as the camera transform, which actually wants the inverse of
				// the matrix we have
				scratch.invert(value);
				// this.scratch receives the inverse and is overwritten. The camera transform
				// changes immediately, not at flushMatrices.
				this.toTransform(scratch, this.transform);
				this.graphics3D.setCamera(this.camera, this.transform);
				this.dirtyFlags |= MATRIX_DIRTY_MV;
				break;
			}
		case MATRIX_TEXTURE:
			{
				this.dirtyFlags |= MATRIX_DIRTY_TC;
				break;
			}
		}
	}

	/**
	 * Recombines the dirty matrices and re-computes the frustum.
	 */
	public final void flushMatrices()
	{
		if (this.dirtyFlags != 0)
		{
			if ((this.dirtyFlags & (MATRIX_DIRTY_VP | MATRIX_DIRTY_PROJ)) != 0)
			{
				// combined = viewport * projection. A change here invalidates everything built on
				// it, so model-view is forced dirty.
				this.combined.multiply(this.getMatrix(MATRIX_VIEWPORT), this.getMatrix(MATRIX_PROJECTION));
				this.dirtyFlags |= MATRIX_DIRTY_MV;
			}
			if ((this.dirtyFlags & MATRIX_DIRTY_MV) != 0)
			{
				// Each level cascades into the next. A change at any level rebuilds every later
				// product, so screenMatrix always ends as viewport * projection * model-view *
				// texture.
				this.modelView.multiply(this.combined, this.getMatrix(MATRIX_MODELVIEW));
				this.dirtyFlags |= MATRIX_DIRTY_TC;
			}
			if ((this.dirtyFlags & MATRIX_DIRTY_TC) != 0)
			{
				this.screenMatrix.multiply(this.modelView, this.getMatrix(MATRIX_TEXTURE));
			}
			// The cast keeps the mask at 0x0F, and its complement clears just the four bits.
			this.dirtyFlags &= ~((byte) (MATRIX_DIRTY_VP | MATRIX_DIRTY_PROJ | MATRIX_DIRTY_MV | MATRIX_DIRTY_TC));
			// The frustum is rebuilt whenever anything was dirty, from the current matrices rather
			// than the cached products.
			this.computeFrustum();
		}
	}

	/**
	 * Transforms a point by the combined matrix and applies the perspective divide.
	 * @return true if the projected z lies within [-1, 1]
	 * @param src the point to be transformed
	 * @param dst the point to receive the transformation
	 **/
	public final boolean project(Vector3 src, Vector4 dst)
	{
		// screenMatrix holds the full chain, so flushMatrices must run after any setMatrix for
		// this result to be current.
		this.projectionResult.transform(src, this.screenMatrix);
		int w = this.projectionResult.w;
		// Avoid dividing by a w that is too close to zero
		if ((w < FP_MIN_W_VALUE) && (w > -FP_MIN_W_VALUE))
			w = FP_MIN_W_VALUE;
		// Both signs of a too-small w become +512, so persp is at most 128.0 (8388608 in 16.16).
		final int /*fix*/ persp = BaseGameCanvas.fixedDiv(FP_ONE, w);
		// The viewport's z and w rows are identity, so z/w is still clip depth and is tested
		// against [-1, 1], while x/w and y/w come out in pixels.
		dst.z = BaseGameCanvas.fixedMul(this.projectionResult.z, persp);
		// No point projecting if out of z range
		if ((dst.z >= -FP_ONE) && (dst.z <= FP_ONE))
		{
			// Only on success are x, y and w written. On a false return dst keeps its earlier x, y
			// and w, and only z changes. dst.w receives 1/w.
			dst.x = BaseGameCanvas.fixedMul(this.projectionResult.x, persp);
			dst.y = BaseGameCanvas.fixedMul(this.projectionResult.y, persp);
			dst.w = persp;
			return (true);
		}
		else
			return (false);
	}

	public final void computeFrustum()
	{
		// Local pointers
		final Matrix scratch = this.scratch;
		final Matrix viewProjection = this.viewProjection;

		// Multiply projection by model view, then by the texture matrix
		scratch.multiply(this.getMatrix(MATRIX_PROJECTION), this.getMatrix(MATRIX_MODELVIEW));
		// The viewport is left out, so isVisible positions are in the space these matrices take as
		// input.
		viewProjection.multiply(scratch, this.getMatrix(MATRIX_TEXTURE));

		// Calculate the six clipping planes of the frustum, as normals
		FrustumPlane plane;

		// Each plane is row 3 plus or minus one other row, i.e. w ± x, w ± y or w ± z >= 0, so a
		// positive distance means inside. isVisible tests all six, so which label gets which sign
		// does not change its result.
		plane = this.frustumPlanes[FRUSTUM_LEFT];
		plane.normal.x = viewProjection.matrix[3][0] + viewProjection.matrix[0][0];
		plane.normal.y = viewProjection.matrix[3][1] + viewProjection.matrix[0][1];
		plane.normal.z = viewProjection.matrix[3][2] + viewProjection.matrix[0][2];
		plane.distance = viewProjection.matrix[3][3] + viewProjection.matrix[0][3];
		// update() normalises the normal and scales distance with it, so distanceTo gives true
		// distances comparable to a radius.
		plane.update();

		plane = this.frustumPlanes[FRUSTUM_RIGHT];
		plane.normal.x = viewProjection.matrix[3][0] - viewProjection.matrix[0][0];
		plane.normal.y = viewProjection.matrix[3][1] - viewProjection.matrix[0][1];
		plane.normal.z = viewProjection.matrix[3][2] - viewProjection.matrix[0][2];
		plane.distance = viewProjection.matrix[3][3] - viewProjection.matrix[0][3];
		plane.update();

		plane = this.frustumPlanes[FRUSTUM_BOTTOM];
		plane.normal.x = viewProjection.matrix[3][0] - viewProjection.matrix[1][0];
		plane.normal.y = viewProjection.matrix[3][1] - viewProjection.matrix[1][1];
		plane.normal.z = viewProjection.matrix[3][2] - viewProjection.matrix[1][2];
		plane.distance = viewProjection.matrix[3][3] - viewProjection.matrix[1][3];
		plane.update();

		plane = this.frustumPlanes[FRUSTUM_TOP];
		plane.normal.x = viewProjection.matrix[3][0] + viewProjection.matrix[1][0];
		plane.normal.y = viewProjection.matrix[3][1] + viewProjection.matrix[1][1];
		plane.normal.z = viewProjection.matrix[3][2] + viewProjection.matrix[1][2];
		plane.distance = viewProjection.matrix[3][3] + viewProjection.matrix[1][3];
		plane.update();

		plane = this.frustumPlanes[FRUSTUM_NEAR];
		plane.normal.x = viewProjection.matrix[3][0] - viewProjection.matrix[2][0];
		plane.normal.y = viewProjection.matrix[3][1] - viewProjection.matrix[2][1];
		plane.normal.z = viewProjection.matrix[3][2] - viewProjection.matrix[2][2];
		plane.distance = viewProjection.matrix[3][3] - viewProjection.matrix[2][3];
		plane.update();

		plane = this.frustumPlanes[FRUSTUM_FAR];
		plane.normal.x = viewProjection.matrix[3][0] + viewProjection.matrix[2][0];
		plane.normal.y = viewProjection.matrix[3][1] + viewProjection.matrix[2][1];
		plane.normal.z = viewProjection.matrix[3][2] + viewProjection.matrix[2][2];
		plane.distance = viewProjection.matrix[3][3] + viewProjection.matrix[2][3];
		plane.update();
	}

	/**
	 * Tests whether a position is visible on the frustum
	 * @param position Vector3 the position
	 * @param radius int the bounding radius
	 * @return boolean true if visible
	 **/
	public final boolean isVisible(final Vector3 position, final int /*fix*/ radius)
	{
		// Local pointers
		final FrustumPlane[] frustumPlanes = this.frustumPlanes;
		// Test each plane
		for (int i = 0; i < 6; i++)
		{
			// Sphere test: a sphere is rejected only when its centre lies at least radius outside
			// some plane, so spheres straddling a plane count as visible. With radius 0 a centre
			// exactly on a plane is rejected.
			final int distanceToPlane = frustumPlanes[i].distanceTo(position);
			// As soon as it is outside one of the planes, no point continuing
			if (distanceToPlane <= -radius)
				return (false);
		}
		// Must be in all planes so we are visible
		return (true);
	}

	// ===========================================================

	/**
	 * Binds the 3D graphics to the target's 2D graphics, clipped to the viewport.
	 * Nested calls only increase the binding depth.
	 * @param target ClipPainter the painter holding the 2D graphics
	 * @param mode int clear flags (0x10 clears colour, 0x20 clears depth), 0 for no clear
	 * @param color int the background clear colour
	 * @return boolean true if bound successfully, false on any error
	 */
	public final boolean beginFrame(ClipPainter target, int mode, int color)
	{
		// Only the outermost call saves the clip and binds. Nested calls ignore their target
		// argument and reuse the bound one, but still clear when mode is non-zero.
		if (bindDepth++ == 0)
		{
			this.target = target;
			Graphics graphics = target.graphics;
			savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
			// The 2D clip is narrowed to the viewport so 3D output stays inside it; endFrame
			// restores the saved clip.
			graphics.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
			try
			{
				// Binds with a depth buffer and no hints.
				this.graphics3D.bindTarget(graphics, true, 0);
			}
			catch (Exception e)
			{
				// The depth, clip and target are undone on failure, so a false return must not be
				// followed by endFrame.
				bindDepth--;
				graphics.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
				this.target = null;
				return (false);
			}
		}
		// Optionally clear the colour and/or depth buffers
		if (mode != 0)
		{
			this.background.setColor(color);
			// The two bits are independent, and 0x30 clears both. A mode with neither bit set
			// still calls clear, with both clears disabled.
			this.background.setColorClearEnable((mode & 0x10) != 0);
			this.background.setDepthClearEnable((mode & 0x20) != 0);
			this.graphics3D.clear(this.background);
		}

		return (true);
	}

	/**
	 * Renders the root node of a scene.
	 * @param scene Scene3D the scene to render
	 * @param matrix Matrix the transform to use, or null for none
	 */
	public final void renderNode(final Scene3D scene, final Matrix matrix)
	{
		// A null matrix renders the node with the identity transform, which is how M3G treats
		// null.
		if (matrix != null)
		{
			this.toTransform(matrix, this.transform);
			this.graphics3D.render(scene.root, this.transform);
		}
		else
			this.graphics3D.render(scene.root, null);
	}

	public final void renderWorld(final Scene3D scene)
	{
		// root must be a World, or the cast throws ClassCastException. Rendering a World uses that
		// world's own active camera and background.
		this.graphics3D.render((World)scene.root);
	}

	public final void endFrame()
	{
		// Must pair with a successful beginFrame. Only the outermost call releases the target and
		// restores the clip saved there.
		if (--this.bindDepth == 0)
		{
			this.graphics3D.releaseTarget();
			// Revert to saved clip settings
			Graphics graphics = target.graphics;
			graphics.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
			this.target = null;
		}
	}

	/**
	 * Loads a scene
	 * @param name String the scene name and path
	 * @param requireNode boolean whether to throw if the root is not a node
	 * @return Scene3D the loaded scene
	 */
	public final Scene3D loadScene(final String name, boolean requireNode) throws IOException
	{
		Scene3D scene = null;

		final Object3D[] objects = Loader.load(name);

		// Only the first root is kept. An empty result throws ArrayIndexOutOfBoundsException here,
		// and extra roots are reported and dropped.
		Object3D model = objects[0];
		if (objects.length > 1)
			System.out.println(new StringBuffer().append("WARNING : file <").append(name).append("> has > 1 roots --> ").append(objects.length).toString());
		scene = new Scene3D();
		scene.animationCount = 0;
		scene.scene = model;
		// scene is always set, but root is assigned only when the first root is a Node. With
		// requireNode false, a non-Node root is returned without root being assigned.
		if (model instanceof Node)
			scene.root = (Node)model;
		else
			if (requireNode)
				throw new IOException(
						new StringBuffer().append("WARNING: no node found in file <").append(name).append(">").toString());

		return (scene);
	}

	/**
	 * Duplicates a scene
	 * @param scene Scene3D the scene to clone
	 * @param index int the clone index
	 * @return Scene3D the clone, or null if duplication failed
	 */
	public final Scene3D cloneNode(Scene3D scene, int index)
	{
		Scene3D clonedScene = null;
		clonedScene = new Scene3D();
		// scene.scene must be a Node, because the copy is cast to Node below.
		clonedScene.scene = scene.scene.duplicate();

		if (clonedScene.scene != null)
		{
			final int userId = scene.scene.getUserID();
			// Clone IDs are offset by index, so source ID 100 with index 3 gives 103.
			// cloneAnimations uses the same rule for tracks and controllers.
			clonedScene.scene.setUserID(userId + index);
			clonedScene.root = (Node)clonedScene.scene;
			clonedScene.animationCount = 0;
			// Rebuilds the tracks reachable from the copy so they run on controllers owned by this
			// Scene3D.
			cloneAnimations(clonedScene.scene, clonedScene, index);
		}
		else
			return (null);

		return (clonedScene);
	}

	/**
	 * Clones and adds animations to a scene
	 * @param asset Object3D the object whose references get their animations cloned
	 * @param scene Scene3D the scene
	 * @param index int the clone index
	 * @return boolean false if a track could not be duplicated
	 */
	public final boolean cloneAnimations(Object3D asset, Scene3D scene, int index)
	{
		// Holds up to 64 direct references per object.
		final int maxReferences = 64;
		final Object3D[] referencedObjects = new Object3D[maxReferences];

		final int nbObjects = asset.getReferences(referencedObjects);
		for (int i = 0; i < nbObjects; i++)
		{
			final Object3D referencedObject = referencedObjects[i];
			final int animCount = referencedObject.getAnimationTrackCount();
			// Tracks are copied out first because the loop below removes and re-adds tracks, which
			// shifts the indices getAnimationTrack uses.
			final AnimationTrack[] listTracks = new AnimationTrack[animCount];
			for (int k = 0; k < animCount; k++)
				listTracks[k] = referencedObject.getAnimationTrack(k);

			for (int k = 0; k < animCount; k++)
			{
				final AnimationTrack curTrack = listTracks[k];
				final boolean[] trackFlag = (boolean[])curTrack.getUserObject();
				// The user object is a per-clone-index marker array. A track already marked for
				// this index was made by this pass and is skipped, so objects reached through
				// several references are not processed twice.
				if ((trackFlag == null) || (trackFlag[index] == false))
				{
					// This is a new animation in clone...
					final int userId = curTrack.getUserID();
					final KeyframeSequence curKeyframeSequence = curTrack.getKeyframeSequence();
					final int curDuration = curKeyframeSequence.getDuration();
					// Animation controller
					final AnimationController refController = curTrack.getController();
					// Every track reached here must have a controller, whose user ID keys the
					// lookup below.
					final int refControllerUserId = refController.getUserID();
					// Duplicate animation
					final AnimationTrack newTrack = (AnimationTrack)curTrack.duplicate();
					referencedObject.removeAnimationTrack(curTrack);
					if (newTrack != null)
					{
						// Link controller
						AnimationController currentController = null;
						int lookUpIndex = -1;
						// Each slot of sourceControllerIds holds a source controller's user ID, so
						// every source controller maps to one new controller per Scene3D.
						for (int thisIndex = 0; thisIndex < scene.animationCount; thisIndex++)
							if (scene.sourceControllerIds[thisIndex] == refControllerUserId)
							{
								lookUpIndex = thisIndex;
								break;
							}
						if (lookUpIndex >= 0)
							currentController = scene.animationControllers[lookUpIndex];
						if (currentController == null)
						{
							currentController = new AnimationController();
							// New controllers follow the same ID offset as clones.
							currentController.setUserID(refControllerUserId + index);
							lookUpIndex = scene.animationCount;
							scene.animationControllers[scene.animationCount] = currentController;
							scene.sourceControllerIds[scene.animationCount] = refControllerUserId;
							scene.animationDurations[scene.animationCount] = 0;
							++scene.animationCount;
						}
						// Misc properties
						boolean[] newTrackFlag = (boolean[])newTrack.getUserObject();
						// New marker arrays hold 30 entries, so index must stay below 30.
						if (newTrackFlag == null)
							newTrackFlag = new boolean[30];
						newTrackFlag[index] = true;
						newTrack.setUserObject(newTrackFlag);
						// Each slot of animationDurations keeps the longest keyframe duration among
						// the tracks on that controller.
						if (curDuration > scene.animationDurations[lookUpIndex])
							scene.animationDurations[lookUpIndex] = curDuration;
						newTrack.setUserID(userId + index);
						newTrack.setController(currentController);
						referencedObject.addAnimationTrack(newTrack);
					}
					else
						return (false);
				}
			}
			// Recurses depth-first into each reference after its tracks are handled; any failure
			// aborts the whole pass.
			if (cloneAnimations(referencedObject, scene, index) == false)
				return (false);
		}

		return (true);
	}

	/**
	 * Converts a fixed point matrix to a float transform
	 * @param matrix Matrix the matrix to convert
	 * @param transform Transform the destination transform
	 */
	public final void toTransform(final Matrix matrix, Transform transform)
	{
		// Row-major, matching the 16-float layout of Transform.set and get, so row r, column c
		// goes to index 4r + c.
		transformBuffer[0] = BaseGameCanvas.fixedToFloat(matrix.matrix[0][0]);
		transformBuffer[1] = BaseGameCanvas.fixedToFloat(matrix.matrix[0][1]);
		transformBuffer[2] = BaseGameCanvas.fixedToFloat(matrix.matrix[0][2]);
		transformBuffer[3] = BaseGameCanvas.fixedToFloat(matrix.matrix[0][3]);
		transformBuffer[4] = BaseGameCanvas.fixedToFloat(matrix.matrix[1][0]);
		transformBuffer[5] = BaseGameCanvas.fixedToFloat(matrix.matrix[1][1]);
		transformBuffer[6] = BaseGameCanvas.fixedToFloat(matrix.matrix[1][2]);
		transformBuffer[7] = BaseGameCanvas.fixedToFloat(matrix.matrix[1][3]);
		transformBuffer[8] = BaseGameCanvas.fixedToFloat(matrix.matrix[2][0]);
		transformBuffer[9] = BaseGameCanvas.fixedToFloat(matrix.matrix[2][1]);
		transformBuffer[10] = BaseGameCanvas.fixedToFloat(matrix.matrix[2][2]);
		transformBuffer[11] = BaseGameCanvas.fixedToFloat(matrix.matrix[2][3]);
		transformBuffer[12] = BaseGameCanvas.fixedToFloat(matrix.matrix[3][0]);
		transformBuffer[13] = BaseGameCanvas.fixedToFloat(matrix.matrix[3][1]);
		transformBuffer[14] = BaseGameCanvas.fixedToFloat(matrix.matrix[3][2]);
		transformBuffer[15] = BaseGameCanvas.fixedToFloat(matrix.matrix[3][3]);

		transform.set(transformBuffer);
	}

	/**
	 * Converts a float transform to a fixed point matrix.
	 * @param transform Transform the transform to convert
	 * @param matrix Matrix the destination matrix
	 */
	public final void fromTransform(Transform transform, final Matrix matrix)
	{
		transform.get(transformBuffer);

		// Inverse of toTransform. 16.16 only spans about ±32768, so larger entries cannot be
		// represented.
		matrix.matrix[0][0] = BaseGameCanvas.floatToFixed(transformBuffer[0]);
		matrix.matrix[0][1] = BaseGameCanvas.floatToFixed(transformBuffer[1]);
		matrix.matrix[0][2] = BaseGameCanvas.floatToFixed(transformBuffer[2]);
		matrix.matrix[0][3] = BaseGameCanvas.floatToFixed(transformBuffer[3]);
		matrix.matrix[1][0] = BaseGameCanvas.floatToFixed(transformBuffer[4]);
		matrix.matrix[1][1] = BaseGameCanvas.floatToFixed(transformBuffer[5]);
		matrix.matrix[1][2] = BaseGameCanvas.floatToFixed(transformBuffer[6]);
		matrix.matrix[1][3] = BaseGameCanvas.floatToFixed(transformBuffer[7]);
		matrix.matrix[2][0] = BaseGameCanvas.floatToFixed(transformBuffer[8]);
		matrix.matrix[2][1] = BaseGameCanvas.floatToFixed(transformBuffer[9]);
		matrix.matrix[2][2] = BaseGameCanvas.floatToFixed(transformBuffer[10]);
		matrix.matrix[2][3] = BaseGameCanvas.floatToFixed(transformBuffer[11]);
		matrix.matrix[3][0] = BaseGameCanvas.floatToFixed(transformBuffer[12]);
		matrix.matrix[3][1] = BaseGameCanvas.floatToFixed(transformBuffer[13]);
		matrix.matrix[3][2] = BaseGameCanvas.floatToFixed(transformBuffer[14]);
		matrix.matrix[3][3] = BaseGameCanvas.floatToFixed(transformBuffer[15]);
	}
}
