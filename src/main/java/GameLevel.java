import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;

/**
 * The playing screen. loadStep loads it in steps, onFrame runs the swim clock, sharks, spears
 * and mines, and draw paints the 3D view and the HUD. Values are 16.16 fixed point, so 65536 is
 * 1.0. Angles run 0..411775 for one full turn; 102944, 205887 and 308831 are the quarter, half and
 * three-quarter marks that angleBetween returns. Multiplying a millisecond count in fixed point by
 * 66 gives about seconds, since 66/65536 ≈ 1/1000.
 */
public final class GameLevel extends LayoutGroup
{
	/** Per mission: min and max starting sharks, spawn interval in ms, type chances in percent
	 *  and, in the last column, how many sharks may attack at once. */
	public static final int[][] SHARK_TABLE = {
		{ 0, 0, 0,     0,   0, 0, 0 },
		{ 1, 3, 45000, 80,  20, 0, 1 },
		{ 1, 3, 30000, 60,  40, 0, 2 },
		{ 1, 3, 20000, 20,  60, 20, 3 },
		{ 1, 3, 20000, 20,  40, 40, 3 },
		{ 1, 3, 20000, 0,   20, 80, 3 },
		{ 1, 3, Integer.MAX_VALUE, 0, 0, 100, 3 },
	};

	/** Shark swim speed per mission */
	public static final int[] SPEED_TABLE    = { 143917, 169672, 182517, 195362, 208273, 221184, 221184 };

	/** Hit points per shark type */
	public static final int[] HIT_POINTS_TABLE    = { 150, 300, 450, 5000 };
	/** Oxygen lost per bite, by shark type */
	public static final int[] BITE_COST_TABLE    = { 12, 25, 37, 56 };


	public SceneRenderer renderer;

	public GameCanvas host;
	public GameState state;
	public GameState save;
	public LayoutGroup activeSub;
	public LayoutGroup hudRoot;
	public CarouselMenu overlay;
	public TextLabel messageBox;
	public ChoiceGroup weaponSelector;
	public Font smallFont;
	public Font font;
	public Image sonarImage;
	public Image gaugeBar;
	public Image topBar;
	public AnimatedSprite targetGaugeFull;
	public AnimatedSprite targetGaugeEmpty;
	public Image reticleIdle;
	public Image reticleLocked;

	public AnimatedSprite oxygenDigits;
	public AnimatedSprite rightArrow;
	public AnimatedSprite leftArrow;

	/**
	 * Key presses before this time are discarded and onFrame does nothing. It is set 150 ms after
	 * loading and 100 ms after a resume.
	 */
	public int nextTickTime;
	/**
	 * save.clock, the level clock, is elapsedMs() minus this. Pauses and long frames are cut out
	 * of the clock by moving this offset.
	 */
	public int clockOffset;
	public int lastTime;
	/** Remaining oxygen as a 16.16 fraction, drawn as the gauge fill */
	public int gaugeRatio;
	/**
	 * Cosine and sine of state.yaw, cached by updateCamera for rotating the sonar blips.
	 */
	public int cosYaw;
	public int sinYaw;
	/**
	 * Top-left corner of the sonar image; meterOrigin is the sweep centre, 17 and 13 pixels inside
	 * it.
	 */
	public int[] sonarPos = new int[2];
	public int[] meterOrigin = new int[2];
	/** 0 while playing, 1 while the pause menu is open */
	public int inputMode;

	public boolean paused;
	public boolean wasInFront = false;

	public Scene3D tankModel, mineModel, spearGunModel, cageModel, scratchModel;
	public Scene3D[] spearModels = new Scene3D[4];
	public Scene3D[] sharkDamageScenes = new Scene3D[4];
	public Image2D[] sharkImages = new Image2D[4];
	public Scene3D[] sharkMeshes = new Scene3D[3];
	public Scene3D distantShark;
	public AnimationTrack2[] sharkBodyFx = new AnimationTrack2[3];
	public AnimationTrack2[] sharkBiteFx = new AnimationTrack2[3];
	public AnimationTrack2[][] sharkTailFx = new AnimationTrack2[3][2];
	public AnimationTrack2[] sharkSinkFx = new AnimationTrack2[3];
	public AnimationTrack2[] sharkTurnFx = new AnimationTrack2[3];
	public AnimationTrack2[] sharkHitFx = new AnimationTrack2[3];
	public AnimationTrack2[] sharkDeathFx = new AnimationTrack2[3];
	public Scene3D[] explosionMeshes = new Scene3D[16];
	public AnimationTrack2[] explosionFx = new AnimationTrack2[16];

	public Matrix headingMatrix = new Matrix();
	public Matrix yawMatrix = new Matrix();
	public Matrix baseRotation = new Matrix();
	/**
	 * 0 is the normal view. 3 is entered on a shot when postActionReturn is set, and left when the
	 * last spear expires or a bite lands.
	 */
	public int phase;
	public Spline[] pathSplines = new Spline[3];
	/**
	 * Hit-test shapes. spearShape is used with spear body matrices, sharkShape with shark
	 * transforms scaled by the shark's scale, and mineShape with mines.
	 */
	public CollisionShape spearShape = new CollisionShape();
	public CollisionShape sharkShape = new CollisionShape();
	public CollisionShape mineShape = new CollisionShape();


	/**
	 * Milliseconds since the last shot. It advances only while spears are in flight (updateCells)
	 * and drives both the recoil drawing and the 500 ms refire rule in updateSpear.
	 */
	public int idleTimer;
	/**
	 * The damage texture level last applied, shared by all three sharks.
	 */
	public int damageLevel;
	/**
	 * Scales shark hit points by 1.5 per tier in spawnShark and doubles the bite cost per tier.
	 */
	public int difficultyTier;
	/**
	 * Milliseconds of reloading per round.
	 */
	public int reloadTime;
	public Rect labelRect = new Rect();
	public Cell aimProbe = new Cell();
	public boolean postActionReturn;

	/**
	 * Shared static scratch objects. Many methods overwrite them (updateSpearPose and
	 * updateSharkPose both write mtxWorld and scratchA), so use a result before calling another
	 * method that writes the same one.
	 */
	public static Vector3 scratchA = new Vector3();
	public static Vector3 scratchB = new Vector3();
	public static Vector3 scratchC = new Vector3();
	public static Matrix mtxWorld = new Matrix(), mtxCam = new Matrix(), mtxTmp = new Matrix();

	public static Matrix mtxYaw = new Matrix(), mtxPitch = new Matrix();

	public static Matrix mtxFrame = new Matrix();

	public static Matrix mtxCombined = new Matrix();
	public static Matrix mtxSpear = new Matrix();

	/** Rounds remembered per weapon when switching away from it */
	public int[] savedRounds = new int[6];
	public boolean autoAdvance;


	public GameLevel(GameCanvas canvas)
	{
		super(canvas, 0);
		canvas.saveGameState();
		canvas.stopSound();

		for (int i= 0; i < 3; i++)
		{
			this.pathSplines[i] = new Spline();
		}

		for (int i= 0; i < 6; i++)
		{
			// Every weapon starts out remembering a full load of 3 rounds.
			savedRounds[i] = 3;
		}
		this.paused = false;
		this.host = canvas;
		this.save = this.host.gameData;
		this.state = this.save;
		this.activeSub = null;
		// 1002 is this screen's index; onFrame closes screen 1002 and the pause overlay posts 1005
		// and 1006 back to it.
		this.index = 1002;
		this.tankModel = null;
		this.mineModel = null;
		this.spearGunModel = null;
		this.cageModel = null;
		this.scratchModel = null;
		for (int i= 0; i < 16; i++)
		{
			this.explosionMeshes[i] = null;
			this.explosionFx[i] = null;
		}
		for (int i= 0; i < 4; i++)
		{
			this.spearModels[i] = null;
		}
		for (int i= 0; i < 4; i++)
		{
			this.sharkDamageScenes[i] = null;
			this.sharkImages[i] = null;
		}
		for (int i= 0; i < 3; i++)
		{
			this.sharkMeshes[i] = null;
			this.sharkBodyFx[i] = null;
			this.sharkBiteFx[i] = null;
			this.sharkTailFx[i][0] = null;
			this.sharkTailFx[i][1] = null;
			this.sharkSinkFx[i] = null;
			this.sharkTurnFx[i] = null;
			this.sharkHitFx[i] = null;
			this.sharkDeathFx[i] = null;
		}
		this.postActionReturn = false;
	}

	public final void onStart() throws IOException
	{
		super.onStart();
	}


	public final int loadStep(int step) throws IOException
	{
		// Each call runs one loading step and returns the progress reached, rising from 5 to 100.
		// A step past 7 only reports 100.
		switch (step)
		{
		case 0:
			System.gc();
			engine.setLabelTexts(-1, -1);
			// Mission 6 opens with the boss: spawnShark consumes this flag to make the first shark
			// type 3.
			this.save.dirty = this.save.missionIndex == 6;
			{
				// Values outside 0..2 keep the previous setting.
				switch (this.save.difficulty)
				{
				case 0: this.difficultyTier = 0; break;
				case 1: this.difficultyTier = 1; break;
				case 2: this.difficultyTier = 2; break;
				default: break;
				}
				switch (this.save.spearGunLevel)
				{
				case 0: this.reloadTime = 500; break;
				case 1: this.reloadTime = 250; break;
				case 2: this.reloadTime = 0; break;
				default: break;
				}
			}
			// A quarter turn about X, applied last in every shark transform by updateSharkPose.
			this.baseRotation.rotateX(-102944);

			this.smallFont = this.engine.getFont(0);
			this.font = this.engine.getFont(0);

			this.targetGaugeFull = engine.loadSprite(144, 5, -1, -1, 144, 6);
			this.targetGaugeEmpty = engine.loadSprite(144, 7, -1, -1, 144, 8);
			return (5);
		case 1:
			{
				this.renderer = new SceneRenderer();
				this.renderer.init();

				Rect viewport= new Rect(0, 0, getWidth(), getHeight());
				// Width over height in 16.16; a 240 by 320 view gives 49152 (0.75).
				int aspect= BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(viewport.width), BaseGameCanvas.intToFixed(viewport.height));
				this.renderer.setViewport(viewport);
				// The near plane is 0.25 (16384) and the far plane 200.
				this.renderer.setPerspective(BaseGameCanvas.intToFixed(70), aspect, 16384, BaseGameCanvas.intToFixed(200));

				mtxWorld.setIdentity();
				this.renderer.setMatrix(SceneRenderer.MATRIX_MODELVIEW, mtxWorld);
				this.renderer.setMatrix(SceneRenderer.MATRIX_TEXTURE, mtxWorld);

				this.yawMatrix.rotateY(-this.state.yaw + 102944);
				this.headingMatrix.rotateX(-this.state.pitch);
				mtxWorld.multiply(this.headingMatrix, this.yawMatrix);
				// The same camera offset onFrame applies every frame in phase 0.
				mtxWorld.translate(0, -3000, -12000);
				// 65536 places the camera at once instead of easing toward it.
				applyCamera(mtxWorld, 65536);

				return (15);
			}
		case 2:
			{
				this.tankModel = this.renderer.loadScene("/Tank.m3g", true);
				this.mineModel = this.renderer.loadScene("/MineModel.m3g", true);
				this.cageModel = this.renderer.loadScene("/CageModel.m3g", true);
				this.spearGunModel = this.renderer.loadScene("/SpearGunModel.m3g", true);
				this.spearModels[0] = this.renderer.loadScene("/SpearModel.m3g", true);
				this.spearModels[1] = this.renderer.loadScene("/SpearModelTranquil.m3g", true);
				this.spearModels[2] = this.renderer.loadScene("/SpearModel_Barbed.m3g", true);
				this.spearModels[3] = this.renderer.loadScene("/SpearModel_Explosive.m3g", true);

				String[] sharkFiles= { "/SharkTMLoResBAKED.m3g", "/SharkDamageTM_L1.m3g", "/SharkDamageTM_L2.m3g", "/SharkDamageTM_L3.m3g" };
				for (int i= 0; i < 4; i++)
				{
					// These four are loaded with false and their scene is used as a texture. The
					// index matches the level from updateDamageTexture, from 0 (undamaged) to 3.
					this.sharkDamageScenes[i] = this.renderer.loadScene(sharkFiles[i], false);
					this.sharkImages[i] = (Image2D)this.sharkDamageScenes[i].scene;
				}
				return (30);
			}
		case 3:
			{
				this.scratchModel = this.renderer.loadScene("/xplosion_dart.m3g", true);
				// The template's own track is muted; only its clones are shown.
				AnimationTrack2 track= this.scratchModel.getAnimation(265843173);
				track.setWeight(0.0F);

				int sum= 0;
				for (int i= 0; i < 16; i++)
				{
					int copyId= i + 1;
					// Clone i uses a track id offset by the running sum 1, 3, 6, 10 …, that is
					// (i+1)(i+2)/2. The shark clones below use copyId directly.
					sum += i + 1;
					this.explosionMeshes[i] = this.renderer.cloneNode(this.scratchModel, copyId);
					this.explosionFx[i] = this.explosionMeshes[i].getAnimation(265843173 + sum);
					// Each copy's animation clock is staggered by 1000 ms.
					this.explosionMeshes[i].timeOffset = copyId * 1000;
				}
				// The template is dropped once it has been cloned.
				this.scratchModel = null;
				return (40);
			}
		case 4:
			{
				System.gc();
				this.distantShark = this.renderer.loadScene("/SharkModelDistant.m3g", true);
				this.scratchModel = this.renderer.loadScene("/SharkModel.m3g", true);
				// Culling is turned off so the inside of the shark mesh stays visible. A missing
				// or differently typed node only skips this setting.
				try
				{
					PolygonMode mode= new PolygonMode();
					mode.setCulling(PolygonMode.CULL_NONE);
					SkinnedMesh mesh= (SkinnedMesh)this.scratchModel.scene.find(1031403164);
					mesh.getAppearance(0).setPolygonMode(mode);
				}
				catch (Throwable ignored)
				{
				}
				int sum= 0;
				for (int i= 0; i < 3; i++)
				{
					int copyId= i + 1;
					this.sharkMeshes[i] = this.renderer.cloneNode(this.scratchModel, copyId);
					// Track ids are offset by copyId 1..3. The tail, sink, turn, hit and death
					// tracks are used without null checks here and in setSharkAnim, so every clone
					// must carry them.
					this.sharkBodyFx[i] = this.sharkMeshes[i].getAnimation(1012744589 + copyId);
					this.sharkBiteFx[i] = this.sharkMeshes[i].getAnimation(546361013 + copyId);
					this.sharkTailFx[i][0] = this.sharkMeshes[i].getAnimation(857789055 + copyId);
					this.sharkTailFx[i][1] = this.sharkMeshes[i].getAnimation(587652445 + copyId);
					this.sharkSinkFx[i] = this.sharkMeshes[i].getAnimation(73337061 + copyId);
					this.sharkTurnFx[i] = this.sharkMeshes[i].getAnimation(717806707 + copyId);
					this.sharkHitFx[i] = this.sharkMeshes[i].getAnimation(573864610 + copyId);
					this.sharkDeathFx[i] = this.sharkMeshes[i].getAnimation(129555712 + copyId);

					if (this.sharkBodyFx[i] != null) this.sharkBodyFx[i].setWeight(1.0F);
					if (this.sharkBiteFx[i] != null) this.sharkBiteFx[i].setWeight(0.0F);

					this.sharkTailFx[i][0].setWeight(0.0F);
					if (this.sharkTailFx[i][1] != null) this.sharkTailFx[i][1].setWeight(0.0F);

					this.sharkSinkFx[i].setWeight(0.0F);
					this.sharkTurnFx[i].setWeight(0.0F);
					this.sharkHitFx[i].setWeight(0.0F);
					this.sharkDeathFx[i].setWeight(0.0F);

					this.sharkMeshes[i].timeOffset = copyId * 1000;
					this.sharkBodyFx[i].seekTo(0, true);
				}
				this.scratchModel = null;

				// The spear shape is four points along X, from 0.125 to 0.5.
				this.spearShape.boundingRadius = 40960;
				this.spearShape.pointRadius = 4096;
				this.spearShape.pointCount = 4;
				this.spearShape.points[0].set(8192, 0, 0);
				this.spearShape.points[1].set(16384, 0, 0);
				this.spearShape.points[2].set(24576, 0, 0);
				this.spearShape.points[3].set(32768, 0, 0);
				this.sharkShape.boundingRadius = 65536;
				this.sharkShape.pointRadius = 16384;
				this.sharkShape.pointCount = 7;
				this.sharkShape.points[0].set(0, 0, 0);
				this.sharkShape.points[1].set(32768, 0, 0);
				this.sharkShape.points[2].set(-32768, 0, 0);
				this.sharkShape.points[3].set(65536, 0, 0);
				this.sharkShape.points[4].set(-65536, 0, 0);
				this.sharkShape.points[5].set(0, -16384, -16384);
				this.sharkShape.points[6].set(0, 16384, -16384);
				this.mineShape.boundingRadius = 17384;
				this.mineShape.pointRadius = 16384;
				this.mineShape.pointCount = 1;
				this.mineShape.points[0].set(0, 0, 0);

				for (int i= 0; i < 3; i++)
				{
					// Five keys over 0..1966080 (30.0), the distance range a shark moves in.
					// buildSharkPath spaces keys 491520 apart, so four gaps reach exactly 30.0.
					this.pathSplines[i].allocate(5, 1966080);
				}
				this.hudRoot = (LayoutGroup)findChildById(1730873498);
				this.weaponSelector = (ChoiceGroup)findChildById(1224433799);
				this.messageBox = (TextLabel)findChildById(1987561043);
				return (90);
			}
		case 5:
			System.gc();
			buildHud();
			return (95);
		case 6:
			{
				int[] slots= { 1, 2, 3, 4, 5, 6, 7, 8, 0 };
				for (int i= 0; i < 9; i++)
				{
					this.engine.loadSound(146, slots[i], i, false);
				}

				this.phase = 0;
				this.damageLevel = 0;
				this.idleTimer = 0;
				this.inputMode = 0;

				// -1 marks a fresh level. setState only acts when the state changes, so this is
				// what makes state 0 run loadSubState.
				if (this.save.missionState == -1)
				{
					this.clockOffset = GameCanvas.elapsedMs();
					this.lastTime = 0;
					this.save.clock = 0;
					setState(this.save.clock, 0);
				}
				else
				{
					// On resume, each live shark's path is rebuilt from its saved key points. Then
					// whichever track its flags say was playing is re-sought to the saved clock.
					for (int i= 0; i < 3; i++)
					{
						SpriteState shark= this.state.sharks[i];
						if (shark.inUse)
						{
							Spline spline= this.pathSplines[i];
							Spline.Key[] keys= spline.keys;
							spline.startSlope = 0x7FFFFFFF;
							spline.endSlope = 0x7FFFFFFF;
							int pos= 0;
							for (int j= 0; j < 5; j++)
							{
								keys[j].value.copy(shark.vectors[j]);
								keys[j].time = pos;
								pos += 491520;
							}
							spline.computeTangents();
						}
					}
					for (int i= 0; i < 3; i++)
					{
						SpriteState shark= this.state.sharks[i];
						if (shark.inUse)
						{
							boolean any= false;
							if (shark.visible || shark.active)
							{
								this.sharkBiteFx[i].setWeight(1.0F);
								this.sharkBiteFx[i].seekTo(this.save.clock, false);
								any = true;
							}
							if (shark.paused)
							{
								this.sharkHitFx[i].setWeight(1.0F);
								this.sharkHitFx[i].seekTo(this.save.clock, false);
								any = true;
							}
							if (shark.hidden)
							{
								this.sharkDeathFx[i].setWeight(1.0F);
								this.sharkDeathFx[i].seekTo(this.save.clock, false);
								any = true;
							}
							if (shark.looping)
							{
								this.sharkTurnFx[i].setWeight(1.0F);
								this.sharkTurnFx[i].seekTo(this.save.clock, false);
								any = true;
							}
							if (shark.dirty)
							{
								this.sharkTailFx[i][shark.angle].setWeight(1.0F);
								this.sharkTailFx[i][shark.angle].seekTo(this.save.clock, false);
								any = true;
							}
							// The swim track is muted while another track plays or when the shark
							// is dead.
							if (any || shark.hitPoints <= 0)
							{
								this.sharkBodyFx[i].setWeight(0.0F);
							}
							updateSharkMark(shark);
						}
					}

					// Reopens the pause overlay. openPauseMenu stops the clock, and clockOffset is
					// set so the clock continues from save.clock.
					this.weaponSelector.setSelectedIndex(this.state.stageIndex);
					updateWeapon(this.state.stageIndex);
					engine.setLabelTexts(138, 137);
					this.lastTime = this.save.clock;
					this.clockOffset = GameCanvas.elapsedMs() - this.save.clock;
					openPauseMenu();
				}
				updateCamera(this.save.clock);
				updateOxygenGauge();

				this.yawMatrix.rotateY(-this.state.yaw + 102944);
				this.headingMatrix.rotateX(-this.state.pitch);

				// Autoplay refills every item stock.
				if (this.host.autoPlay)
				{
					this.state.stats[2] = 99;
					this.state.stats[3] = 99;
					this.state.stats[4] = 99;
					this.state.stats[5] = 99;
					this.state.stats[1] = 99;
				}
				return (99);
			}
		case 7:
			this.state.flagsA |= 1;
			if (this.state.radarLevel > 0)
			{
				this.state.flagsA |= 8;
			}
			// Flag 2 marks that some item stock is left.
			if (this.save.stats[2] > 0 || this.save.stats[3] > 0 || this.save.stats[4] > 0 || this.save.stats[5] > 0 || this.save.stats[1] > 0)
			{
				this.save.flagsA |= 2;
			}
			this.nextTickTime = GameCanvas.elapsedMs() + 150;
			return (100);
		default:
			return (100);
		}
	}


	public final void buildHud() throws IOException
	{
		this.gaugeBar = this.engine.loadImage(144, 9);
		this.topBar = this.engine.loadImage(144, 10);
		this.sonarImage = this.engine.loadImage(144, 22);
		this.reticleIdle = this.engine.loadImage(144, 17);
		this.reticleLocked = this.engine.loadImage(144, 18);

		this.sonarPos[0] = getWidth() - (this.sonarImage.getWidth() + 0);
		// The sonar sits above the bottom label row, which is the font height plus 4 tall.
		this.sonarPos[1] = getHeight() - (this.sonarImage.getHeight() + 0) - (this.font.getHeight() + 2 + 2);
		this.meterOrigin[0] = this.sonarPos[0] + 17;
		this.meterOrigin[1] = this.sonarPos[1] + 13;

		this.engine.loadSprite(144, 33, 144, -1, 144, 34);
		this.oxygenDigits = this.engine.loadSprite(144, 3, 144, -1, 144, 4);
		this.leftArrow = this.engine.loadSprite(144, 13, 144, -1, 144, 14);
		this.rightArrow = this.engine.loadSprite(144, 15, 144, -1, 144, 16);

		this.rightArrow.setVisible(false);
		this.rightArrow.setSequence(1, 0);
		// >> binds looser than -, so this is (height - arrow height) / 2, centring the arrow
		// vertically.
		this.rightArrow.setPosition(this.rightArrow.getWidth(), getHeight() - this.rightArrow.getHeight() >> 1);
		this.leftArrow.setVisible(false);
		this.leftArrow.setSequence(0, 0);
		this.leftArrow.setPosition(getWidth() - this.leftArrow.getWidth(), getHeight() - this.leftArrow.getHeight() >> 1);

		LayoutGroup child= (LayoutGroup)findChildById(1730873498);
		child.setLocation(0, getHeight() - (child.getHeight() + this.font.getHeight() + 2 + 2));
	}


	/** Advances the level clock, letting it jump at most 200 ms per call. */
	public final int updateClock(int time)
	{
		if (!this.paused)
		{
			int elapsed= time - this.clockOffset;
			int limit= this.save.clock + 200;
			// A 1 s stall advances the clock only 200 ms. clockOffset is moved so the rest is
			// dropped rather than caught up on later calls.
			if (elapsed > limit)
			{
				elapsed = limit;
				this.clockOffset = time - elapsed;
			}
			this.save.clock = elapsed;
		}
		return (this.save.clock);
	}

	public final void pauseLevel()
	{
		if (!this.paused)
		{
			this.paused = true;
		}
	}

	public final void resumeLevel()
	{
		if (this.paused)
		{
			this.paused = false;

			// Time spent paused is not counted.
			this.clockOffset = GameCanvas.elapsedMs() - this.save.clock;
		}
	}

	public final void setState(int time, int newState)
	{
		// Repeating the current state does nothing.
		if (this.save.missionState == newState) return;

		this.save.missionState = newState;
		// lives records the clock time of the change.
		this.save.lives = time;
		// Only state 0 does work here. State 1 (mission over) and state 2 (out of oxygen) are
		// acted on by onFrame.
		switch (this.save.missionState)
		{
		case 0:
			loadSubState(time);
			break;
		default:
			break;
		}
	}

	public final void onFrame(int time) throws IOException
	{
		if (time < this.nextTickTime) return;

		// The screen is repainted even while paused.
		invalidate();
		if (this.paused) return;

		int now= updateClock(time);
		int dt= now - this.lastTime;
		// dt in seconds; dt 50 gives 3300 (≈0.05).
		int step= BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(dt), 66);

		if (this.state.turnDirection != 0)
		{
			{
				int sinceTurn= now - this.state.cursorY;
				// During the first 300 ms of a press the view turns 25736 per second (1/16 turn),
				// then 102944 (a quarter turn).
				int turnStep= sinceTurn < 300 ? BaseGameCanvas.fixedMul(25736, step) : BaseGameCanvas.fixedMul(102944, step);
				if (this.state.turnDirection == 2)
				{
					// Yaw wraps to stay within 0..411775.
					this.state.yaw -= turnStep;
					if (this.state.yaw < 0)
					{
						this.state.yaw += 411775;
					}
				}
				else
				{
					this.state.yaw += turnStep;
					if (this.state.yaw >= 411775)
					{
						this.state.yaw -= 411775;
					}
				}
			}
			updateCamera(now);
			this.yawMatrix.rotateY(-this.state.yaw + 102944);
		}
		if (this.state.pitchDirection != 0)
		{
			{
				int sinceTilt= now - this.state.pitchStart;
				int tiltStep= sinceTilt < 300 ? BaseGameCanvas.fixedMul(25736, step) : BaseGameCanvas.fixedMul(102944, step);
				if (this.state.pitchDirection == 1)
				{
					this.state.pitch += tiltStep;
					// Pitch is clamped to ±51472, an eighth of a turn.
					if (this.state.pitch > 51472)
					{
						this.state.pitch = 51472;
					}
				}
				else
				{
					this.state.pitch -= tiltStep;
					if (this.state.pitch < -51472)
					{
						this.state.pitch = -51472;
					}
				}
			}
			this.headingMatrix.rotateX(-this.state.pitch);
		}

		if (this.phase == 0)
		{
			mtxWorld.multiply(this.headingMatrix, this.yawMatrix);

			mtxWorld.translate(0, -3000, -12000);

			// The camera moves 70% of the way toward the new view each frame.
			applyCamera(mtxWorld, 45875);
		}
		// sweepAngle holds the sonar sweep angle. It moves half a turn per second, or a quarter
		// turn with radarLevel 1.
		if (this.save.radarLevel == 1)
		{
			this.state.sweepAngle += BaseGameCanvas.fixedMul(205887, step >> 1);
		}
		else
		{
			this.state.sweepAngle += BaseGameCanvas.fixedMul(205887, step);
		}
		while (this.state.sweepAngle > 411775)
		{
			this.state.sweepAngle -= 411775;
		}
		this.state.targetIndex = findTargetShark();

		if (this.state.reloading)
		{
			// chargeTime keeps the remainder past reloadTime, so every reloadTime ms adds
			// one round, up to 3. Stages 3 and up also stop once rounds reach the stock left.
			// After a weapon switch (autoAdvance), loading stops at the count remembered for that
			// weapon.
			this.state.chargeTime += dt;
			if (this.state.chargeTime > this.reloadTime)
			{
				if (this.weaponSelector.selectedIndex >= 3 && this.state.roundsLoaded >= this.state.stats[this.weaponSelector.selectedIndex])
				{
					this.state.reloading = false;
				}
				else if (this.autoAdvance && this.state.roundsLoaded >= this.savedRounds[this.weaponSelector.selectedIndex])
				{
					this.state.reloading = false;
					this.autoAdvance = false;
				}
				else
				{
					this.state.chargeTime -= this.reloadTime;
					this.state.roundsLoaded += 1;
					if (this.state.roundsLoaded == 3)
					{
						this.state.reloading = false;
					}
					this.engine.playSound(5, 0);
				}
			}
		}
		if (this.save.missionState == 0)
		{
			spawnShark(now);
			moveMines(now, dt, step);
			updateSharks(now, dt, step);
			if (this.state.cellCount > 0)
			{
				// Spears move in 16 ms slices so a fast spear cannot pass through a shark between
				// frames. dt 50 runs slices ending at now-34, now-18 and now-2 (16 ms each), then
				// 2 ms ending at now.
				while (dt > 16)
				{
					dt -= 16;
					updateCells(now - dt, 16);
				}
				if (dt > 0)
				{
					updateCells(now, dt);
				}
			}
			{
				this.rightArrow.setVisible(false);
				this.leftArrow.setVisible(false);
				for (int i= 0; i < 3; i++)
				{
					SpriteState shark= this.state.sharks[i];
					int dir;
					// An arrow shows for a live, approaching, off-screen shark within 20.0 that is
					// more than an eighth of a turn from the view yaw. Past half a turn the
					// difference wraps, so the side is picked from which half the view yaw lies
					// in.
					if (shark.inUse && !shark.enabled && shark.hitPoints > 0 && shark.mode == 0 && shark.distance < 1310720
							&& Math.abs(dir = this.state.yaw - shark.yaw) > 51472)
					{
						if (Math.abs(dir) > 205887)
						{
							if (this.state.yaw < 205887)
							{
								this.leftArrow.setVisible(true);
							}
							else
							{
								this.rightArrow.setVisible(true);
							}
						}
						else if (dir < 0)
						{
							this.rightArrow.setVisible(true);
						}
						else
						{
							this.leftArrow.setVisible(true);
						}
					}
				}
				if (this.rightArrow.isVisible())
				{
					this.rightArrow.updateTime(now);
				}
				if (this.leftArrow.isVisible())
				{
					this.leftArrow.updateTime(now);
				}
			}
		}
		this.lastTime = now;

		if (this.host.isCurrentScreen(this))
		{
			this.host.showPendingMessages(1002);
		}

		if (this.host.isCurrentScreen(this))
		{
			// State 1 with save.bossKilled goes to screen 22. State 1 without it goes to
			// 24 and resets the mission to 0. State 2 (oxygen gone) goes to 23. dayCount counts
			// every mission that ends this way.
			if (this.save.missionState == 1 || this.save.missionState == 2)
			{
				int screen= 24;
				this.save.dayCount += 1;
				if (this.save.missionState == 1)
				{
					if (this.save.bossKilled)
					{
						screen = 22;
					}
					else
					{
						this.save.missionIndex = 0;
					}
				}
				else
				{
					screen = 23;
				}
				this.host.setScreen(screen);
			}
			else if (now > getMissionTime())
			{
				// Running out of mission time ends the mission as state 1 with flag 0x4000000.
				this.save.flagsA |= 0x4000000;
				setState(now, 1);
			}
		}
		// Labels are reset only on the frame this screen becomes current again.
		if (!this.wasInFront && this.host.frontObject == this)
		{
			if (this.save.missionState != 1 && this.save.missionState != 2)
			{
				engine.setLabelTexts(138, 137);
			}
		}
		this.wasInFront = this.host.frontObject == this;
	}


	public final boolean onMessage(int message, int param, Object data) throws IOException
	{
		switch (message)
		{
		case 4098:
			engine.setLabelTexts(133, 135);
			{
				LayoutGroup child= (LayoutGroup)data;
				if (child.index == 1005)
				{
					child.onMessage(4100, 13, null);
				}
				else if (child.index == 1006)
				{
					child.onMessage(4100, 116, null);
				}
			}
			break;
		// Overlay entry 3 ends the mission as state 1 and closes the overlay; anything else goes
		// to screen 1.
		case 4101:
			if (this.overlay.selectedIndex == 3)
			{
				setState(this.save.clock, 1);
				closePauseMenu();
				break;
			}
			this.host.setScreen(1);
			break;
		case 4102:
		case 4103:
			engine.setLabelTexts(133, 141);
			break;
		default:
			break;
		}
		return (true);
	}

	public final boolean onKeyReleased(int keyCode, int keyMask) throws IOException
	{
		if (this.paused) return (true);
		// Stops what onKeyPressed started for the same masks. Fire masks stop reloading except at
		// difficulty 0, direction masks stop turning or pitching, and diagonals stop both.
		if (keyMask == 0 && keyCode == 2048 || keyMask == 65536 || keyMask == 2097152)
		{
			if (this.save.difficulty != 0)
			{
				this.state.reloading = false;
			}
		}
		else
		{
			switch (keyMask)
			{
			case 4096:
			case 8192:
				this.state.turnDirection = 0;
				break;
			case 16384:
			case 32768:
				this.state.pitchDirection = 0;
				break;
			case 131072:
			case 262144:
			case 524288:
			case 1048576:
				this.state.pitchDirection = 0;
				this.state.turnDirection = 0;
				break;
			default:
				break;
			}
		}
		return (true);
	}


	public final boolean onKeyPressed(int keyCode, int keyMask) throws IOException
	{
		int elapsed;
		// Keys queued before nextTickTime are thrown away rather than handled late.
		if ((elapsed = GameCanvas.elapsedMs()) < this.nextTickTime)
		{
			this.host.clearKeyQueue();
			this.engine.clearKeyQueue();
			return (true);
		}
		if (this.host.loadPercent < 100) return (true);
		// The clock is brought up to date so the press time matches the clock onFrame uses for the
		// turn ramp.
		int time= updateClock(elapsed);
		if (this.inputMode == 0)
		{
			if (keyMask == 0 && keyCode == 2048)
			{
				// Reloading resumes from the current round count.
				if (!this.state.reloading && this.state.roundsLoaded < 3)
				{
					this.state.reloading = true;
					this.state.chargeTime = 0;
					this.autoAdvance = false;
				}
			}
			else if (keyMask == 0 && keyCode == 1024)
			{
				int prevStage= this.weaponSelector.selectedIndex;
				// At difficulty 0 a weapon always comes back with 3 rounds; otherwise its current
				// load is remembered.
				if (this.save.difficulty == 0)
				{
					this.savedRounds[prevStage] = 3;
				}
				else
				{
					this.savedRounds[prevStage] = this.state.roundsLoaded;
				}
				// skip weapons without ammunition
				for (;;)
				{
					// At least one stage must have a nonzero stats entry or this loop never ends.
					this.weaponSelector.selectNext();
					if (this.state.stats[this.weaponSelector.selectedIndex] == 0) continue;
					break;
				}
				// Switching to a spear weapon (0, 3, 4, 5) empties the gun and reloads it
				// automatically up to that weapon's remembered count.
				if (prevStage != this.weaponSelector.selectedIndex && (this.weaponSelector.selectedIndex == 3 || this.weaponSelector.selectedIndex == 4 || this.weaponSelector.selectedIndex == 5 || this.weaponSelector.selectedIndex == 0))
				{
					this.state.roundsLoaded = 0;
					this.state.reloading = true;
					this.autoAdvance = true;
				}
				updateWeapon(this.weaponSelector.selectedIndex);
			}
			else
			{
				switch (keyMask)
				{
				// The press time is stored so onFrame can apply the slow start.
				case 4096:
					this.state.turnDirection = 1;
					this.state.cursorY = time;
					break;
				case 8192:
					this.state.turnDirection = 2;
					this.state.cursorY = time;
					break;
				case 16384:
					this.state.pitchDirection = 1;
					this.state.pitchStart = time;
					break;
				case 32768:
					this.state.pitchDirection = 2;
					this.state.pitchStart = time;
					break;
				case 65536:
				case 2097152:
					updateSpear(time);
					break;
				case 131072:
					this.state.turnDirection = 1;
					this.state.cursorY = time;
					this.state.pitchDirection = 2;
					this.state.pitchStart = time;
					break;
				case 262144:
					this.state.turnDirection = 2;
					this.state.cursorY = time;
					this.state.pitchDirection = 2;
					this.state.pitchStart = time;
					break;
				case 524288:
					this.state.turnDirection = 1;
					this.state.cursorY = time;
					this.state.pitchDirection = 1;
					this.state.pitchStart = time;
					break;
				case 1048576:
					this.state.turnDirection = 2;
					this.state.cursorY = time;
					this.state.pitchDirection = 1;
					this.state.pitchStart = time;
					break;
				case 4194304:
					openPauseMenu();
					break;
				default:
					break;
				}
			}
		}
		else
		{
			switch (this.inputMode)
			{
			case 1:
				handleSubKey(keyCode, keyMask);
				break;
			default:
				break;
			}
		}
		return (true);
	}

	public final void requestScreen(int screen, boolean post)
	{
		this.host.setScreen(screen);
	}

	public final void handleSubKey(int keyCode, int keyMask) throws IOException
	{
		if (GameCanvas.elapsedMs() < this.nextTickTime) return;
		switch (keyMask)
		{
		// Up and down only move the selection.
		case 16384:
			this.overlay.selectPrevious();
			return;
		case 32768:
			this.overlay.selectNext();
			break;
		case 65536:
		case 2097152:
			// menuResult is remembered so openPauseMenu reopens on the same entry; entries 3 and 4
			// reset it to 0.
			this.host.menuResult = this.overlay.selectedIndex;
			switch (this.overlay.selectedIndex)
			{
			case 0:
				closePauseMenu();
				break;
			case 1:
				requestScreen(3, true);
				return;
			case 2:
				requestScreen(5, true);
				return;
			case 3:
				this.host.menuResult = 0;
				this.host.sendEvent(1005, this, false);
				break;
			case 4:
				this.host.menuResult = 0;
				this.host.sendEvent(1006, this, false);
				break;
			default:
				break;
			}
			return;
		case 4194304:
			this.host.menuResult = 0;
			closePauseMenu();
			return;
		default:
			break;
		}
	}


	public final void draw(ClipPainter painter)
	{
		boolean inRange= false;
		switch (this.phase)
		{
		case 0:
			{
				int level= this.save.clock;
				if (inRange = isInRange(level))
				{
					// camera shake after a hit
					int elapsedInCam= level - this.state.camStart;
					int span= this.state.camSpan;
					// The shake swings between the inventory and equipment offsets, reversing
					// every camSpan ms. zoom = 1 - sqrt(t / camDuration) shrinks it; t = 625 of
					// 2500 gives 0.5. camSpan must be nonzero here, and startShake sets 500.
					int segment= elapsedInCam / span;
					int segOffset= elapsedInCam % span;

					int zoom= 65536 - BaseGameCanvas.fixedSqrt(BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(elapsedInCam), BaseGameCanvas.intToFixed(this.state.camDuration)));
					int frac= BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(segOffset), BaseGameCanvas.intToFixed(span));
					Matrix world= mtxWorld;
					Vector3 posA= scratchA;
					Vector3 posB= scratchB;
					Vector3 posC= scratchC;
					if ((segment & 1) != 0)
					{
						posB.setScaled(this.state.inventory, 65536 - frac);
						posC.setScaled(this.state.equipment, frac);
					}
					else
					{
						posB.setScaled(this.state.inventory, frac);
						posC.setScaled(this.state.equipment, 65536 - frac);
					}
					posA.setSum(posB, posC);
					posA.scale(zoom);
					world.compose(posA);
					Matrix cam= mtxCam;
					Matrix tmp= mtxTmp;
					// inRange is computed once before painting, so this push is always matched by
					// the pop below.
					this.renderer.pushMatrix(SceneRenderer.MATRIX_MODELVIEW);
					this.renderer.loadMatrix(SceneRenderer.MATRIX_MODELVIEW, cam);
					tmp.multiply(cam, world);
					applyCamera(tmp, 19660);
				}
				break;
			}
		default:
			break;
		}
		paintWorld(painter, this.phase == 0);
		paintHud(painter, this.phase == 0);
		super.draw(painter);
		switch (this.phase)
		{
		case 0:
			if (inRange)
			{
				this.renderer.popMatrix(SceneRenderer.MATRIX_MODELVIEW);
				this.renderer.flushMatrices();
			}
			break;
		default:
			break;
		}
	}

	public final void paintWorld(ClipPainter painter, boolean forwardPass)
	{
		if (this.renderer.beginFrame(painter, 48, 3195056))
		{
			for (int i= 0; i < 3; i++)
			{
				SpriteState shark= this.state.sharks[i];
				// Visible sharks farther than 15.0 (ready) use the distant model; nearer ones use
				// the skinned mesh with their damage texture.
				if (!shark.inUse || !shark.enabled) continue;
				if (shark.sharkType != 0)
				{
					// Flag 4 marks that a visible shark of a type other than 0 was drawn.
					this.save.flagsA |= 4;
				}
				if (!shark.ready)
				{
					updateDamageTexture(shark);
					this.sharkMeshes[i].accept(this.renderer, shark.transform);
				}
				else
				{
					this.distantShark.accept(this.renderer, shark.transform);
				}
			}
			for (int i= 0; i < this.state.cellCount; i++)
			{
				Cell cell= this.state.cells[i];
				// Spears are culled using the spear shape's X extent as the radius.
				if (this.renderer.isVisible(cell.position, this.spearShape.boundingRadius))
				{
					if (!cell.done)
					{
						int kindIndex;
						// Cell kinds map 0, 3, 4 and any other kind to spearModels 0..3, the same
						// mapping paintWorld uses for the loaded rounds.
						if (cell.kind == 0) kindIndex = 0;
						else if (cell.kind == 3) kindIndex = 1;
						else if (cell.kind == 4) kindIndex = 2;
						else kindIndex = 3;
						if (!cell.done)
						{
							this.spearModels[kindIndex].accept(this.renderer, cell.bodyMatrix);
						}
					}
				}
			}
			for (int i= 0; i < this.state.unitCount; i++)
			{
				StyleSet unit= this.state.units[i];
				Vector3 pos= scratchA;
				// A mine is drawn at its base position plus its bobbing offset, turned by its
				// accumulated spin. Exploded mines are skipped.
				pos.setSum(unit.basePosition, unit.bobOffset);
				if (this.renderer.isVisible(pos, this.mineShape.boundingRadius) && !unit.exploded)
				{
					Matrix world= mtxWorld;
					Matrix cam= mtxCam;
					Matrix tmp= mtxTmp;
					cam.setIdentity();
					cam.translate(pos);
					tmp.compose(unit.spinAngles);
					world.multiply(cam, tmp);
					this.mineModel.accept(this.renderer, world);
				}
			}
			this.cageModel.accept(this.renderer, null);
			this.renderer.endFrame();
		}
		if (this.renderer.beginFrame(painter, 32, 0))
		{
			int stage;
			// Stage 2 (mines) shows nothing in hand, and stage 1 shows tankModel.
			if ((stage = this.weaponSelector.selectedIndex) != 2)
			{
				Matrix world= mtxWorld;
				Matrix cam= mtxCam;
				Matrix tmp= mtxTmp;
				Matrix pitchRotation= mtxYaw;
				Matrix yawRotation= mtxPitch;
				pitchRotation.rotateZ(this.state.pitch);
				yawRotation.rotateY(this.state.yaw);
				tmp.multiply(yawRotation, pitchRotation);
				if (stage == 1)
				{
					Matrix frame= mtxFrame;
					Matrix combined= mtxCombined;
					cam.setIdentity();
					cam.translate(16383, -12000, 0);
					world.multiply(tmp, cam);
					frame.rotateZ(102944);
					combined.multiply(world, frame);
					this.tankModel.accept(this.renderer, combined);
				}
				else
				{
					// recoil of the spear gun after a shot
					int tilt= 0;
					if (this.idleTimer > 0)
					{
						if (this.idleTimer < 100)
						{
							// The tilt ramps from 0 to 8192 over the first 100 ms, then eases back
							// to 0 by 600 ms. At 100 ms both formulas give 8192, so there is no
							// jump.
							tilt = this.idleTimer * 16384 / 200;
						}
						else if (this.idleTimer < 600)
						{
							tilt = (500 - (this.idleTimer - 100)) * 16384 / 1000;
						}
					}
					cam.setIdentity();
					cam.translate(4500 - tilt, -13000, 0);
					world.multiply(tmp, cam);
					this.spearGunModel.accept(this.renderer, world);
					// One spear is drawn per loaded round, up to 3.
					if (this.state.roundsLoaded > 0)
					{
						int idx;
						if (stage == 0) idx = 0;
						else if (stage == 3) idx = 1;
						else if (stage == 4) idx = 2;
						else idx = 3;
						Matrix spear= mtxSpear;
						cam.setTranslation(0, 3276, 0);
						spear.multiply(world, cam);
						this.spearModels[idx].accept(this.renderer, spear);
						if (this.state.roundsLoaded > 1)
						{
							cam.setTranslation(0, 2621, 1048);
							spear.multiply(world, cam);
							this.spearModels[idx].accept(this.renderer, spear);
						}
						if (this.state.roundsLoaded > 2)
						{
							cam.setTranslation(0, 2621, -1048);
							spear.multiply(world, cam);
							this.spearModels[idx].accept(this.renderer, spear);
						}
					}
				}
			}
			this.renderer.endFrame();
		}
	}

	/** Picks the damage texture from the remaining health. */
	public final void updateDamageTexture(SpriteState shark)
	{
		int level= 0;
		// layer is the remaining health fraction: below 0.7 gives level 1, below 0.45 level 2,
		// below 0.2 level 3.
		if (shark.layer < 45875)
		{
			if (shark.layer < 13107)
			{
				level = 3;
			}
			else if (shark.layer < 29491)
			{
				level = 2;
			}
			else
			{
				level = 1;
			}
		}
		int id= shark.id;
		// The texture is set only when the level differs from the last one this method applied,
		// for any shark.
		if (this.damageLevel != level)
		{
			this.damageLevel = level;
			this.sharkMeshes[id].setTexture(1031403164, this.sharkImages[level]);
		}
	}

	public final void updateSharkMark(SpriteState shark)
	{
		int id= shark.id;
		Scene3D mesh;
		(mesh = this.sharkMeshes[id]).setVisible(mesh.findObject(229098662), shark.flipped);
	}

	public final void moveMines(int time, int dt, int step)
	{
		for (int i= 0; i < this.state.unitCount; i++)
		{
			StyleSet unit;
			if ((unit = this.state.units[i]).exploded)
			{
				// An exploded mine is removed by shifting the rest down. Its object goes to the
				// end of the array so dropMine can reuse it, and i steps back to revisit the
				// shifted slot.
				this.state.unitCount -= 1;
				StyleSet removed= this.state.units[i];
				for (int j= i; j < this.state.unitCount; j++)
				{
					this.state.units[j] = this.state.units[j + 1];
				}
				this.state.units[this.state.unitCount] = removed;
				i -= 1;
			}
			else
			{
				Vector3 pos= scratchA;
				// The spin rate and the drift velocity are both per second
				// through step.
				pos.setScaled(unit.spinRate, step);
				Vector3 vel= scratchB;
				vel.setScaled(unit.driftVelocity, step);
				unit.spinAngles.add(pos);
				unit.bobOffset.add(vel);
				for (int j= 0; j < 3; j++)
				{
					// When an axis offset grows past the size of its velocity, the velocity flips,
					// so the offset bobs within about ±|velocity|.
					if (Math.abs(unit.bobOffset.getComponent(j)) > Math.abs(unit.driftVelocity.getComponent(j)))
					{
						unit.driftVelocity.setComponent(j, -unit.driftVelocity.getComponent(j));
					}
				}
			}
		}
	}

	public final void paintHud(ClipPainter painter, boolean forwardPass)
	{
		painter.setClipRect(0, 0, getWidth(), getHeight());
		{
			int frameBg;
			int frameBorder;
			int frameText;
			// The left label switches palette once no item stock remains.
			if (this.state.stats[3] <= 0 && this.state.stats[4] <= 0 && this.state.stats[5] <= 0 && this.state.stats[2] <= 0 && this.state.stats[1] <= 0)
			{
				frameBg = BaseGameCanvas.packRgb(20, 93, 80);
				frameBorder = BaseGameCanvas.packRgb(51, 160, 141);
				frameText = BaseGameCanvas.packRgb(72, 214, 189);
			}
			else
			{
				frameBg = BaseGameCanvas.packRgb(20, 93, 80);
				frameBorder = BaseGameCanvas.packRgb(57, 176, 55);
				frameText = BaseGameCanvas.packRgb(155, 255, 238);
			}
			String label= GameCanvas.getString(6);
			int textHeight= this.font.getHeight();
			int textWidth= this.font.stringWidth(label);
			this.labelRect.width = textWidth + 4;
			this.labelRect.height = textHeight + 2;
			this.labelRect.x = 1;
			this.labelRect.y = getHeight() - (this.labelRect.height + 1);
			int tx= this.labelRect.x + (this.labelRect.width - textWidth >> 1);
			int ty= this.labelRect.y + (this.labelRect.height - textHeight >> 1);
			painter.drawBox(this.labelRect, frameBg, frameBorder);
			painter.drawString(this.font, label, frameText, tx, ty);
		}
		{
			int rightBg;
			int rightBorder;
			int rightText;
			// The right label is red while the gun holds fewer than 3 rounds.
			if (this.state.roundsLoaded < 3)
			{
				rightBg = BaseGameCanvas.packRgb(90, 20, 20);
				rightBorder = BaseGameCanvas.packRgb(189, 64, 64);
				rightText = BaseGameCanvas.packRgb(255, 200, 9);
			}
			else
			{
				rightBg = BaseGameCanvas.packRgb(20, 93, 80);
				rightBorder = BaseGameCanvas.packRgb(51, 160, 141);
				rightText = BaseGameCanvas.packRgb(72, 214, 189);
			}
			String label2= GameCanvas.getString(7);
			int textHeight2= this.font.getHeight();
			int textWidth2= this.font.stringWidth(label2);
			this.labelRect.width = textWidth2 + 4;
			this.labelRect.height = textHeight2 + 2;
			this.labelRect.x = getWidth() - (this.labelRect.width + 1);
			this.labelRect.y = getHeight() - (this.labelRect.height + 1);
			int tx2= this.labelRect.x + (this.labelRect.width - textWidth2 >> 1);
			int ty2= this.labelRect.y + (this.labelRect.height - textHeight2 >> 1);
			painter.drawBox(this.labelRect, rightBg, rightBorder);
			painter.drawString(this.font, label2, rightText, tx2, ty2);
		}
		if (this.state.radarLevel > 0)
		{
			paintMeters(painter);
		}
		if (this.rightArrow.isVisible())
		{
			this.rightArrow.paint(painter);
		}
		if (this.leftArrow.isVisible())
		{
			this.leftArrow.paint(painter);
		}
		painter.drawImage(this.topBar, 1, 1, 0);
		// The oxygen bar is cut to gaugeRatio of its width.
		short barWidth= BaseGameCanvas.fixedToShort(BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(this.gaugeBar.getWidth()), this.gaugeRatio));
		painter.drawImageRegion(this.gaugeBar, 1, 1, barWidth, this.gaugeBar.getHeight(), 0, 0, 0);
		{
			String goldText= new StringBuffer().append("").append(this.state.gold).append(" Cr").toString();
			int goldY= this.topBar.getHeight() + 2;
			painter.drawString(this.smallFont, goldText, BaseGameCanvas.packRgb(255, 255, 255), 5, goldY);
		}
		{
			SpriteState sel;
			// An airborne target's gauge blinks on bit 0x100 of the clock: 256 ms on, 256 ms off.
			if (this.save.targetIndex != -1 && (!(sel = this.save.sharks[this.save.targetIndex]).airborne || (this.save.clock & 0x100) != 0))
			{
				int tier;
				if ((tier = sel.sharkType) > 2)
				{
					tier = 2;
				}
				this.targetGaugeFull.setFrame(tier);
				this.targetGaugeEmpty.setFrame(tier);
				while (this.targetGaugeEmpty.getWidth() > getWidth() / 2 - 10)
				{
					this.targetGaugeFull.setFrame(this.targetGaugeFull.frame - 1);
					this.targetGaugeEmpty.setFrame(this.targetGaugeEmpty.frame - 1);
				}
				int gaugeX= getWidth() - this.targetGaugeEmpty.getWidth() - 1;
				// The full gauge is painted inside a clip as wide as the health fraction, over the
				// empty gauge.
				sel.group = sel.layer;
				short gaugeW= BaseGameCanvas.fixedToShort(BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(this.targetGaugeEmpty.getWidth()), sel.group));
				this.targetGaugeEmpty.paintAt(painter, gaugeX, 2);
				painter.saveClip();
				this.labelRect.x = gaugeX;
				this.labelRect.y = 2;
				this.labelRect.width = gaugeW;
				this.labelRect.height = this.targetGaugeFull.getHeight();
				if (painter.intersectClip(this.labelRect))
				{
					this.targetGaugeFull.paintAt(painter, gaugeX, 2);
				}
				painter.restoreClip();
			}
		}
		{
			int remaining;
			if ((remaining = getMissionTime() - this.save.clock) < 0)
			{
				remaining = 0;
			}
			// Minutes get a single digit frame, so mission time must stay under 10 minutes;
			// getMissionTime returns at most 240000.
			int minutes= remaining / 60000;
			int seconds= remaining % 60000 / 1000;
			// blink during the last ten seconds
			boolean showFlag= true;
			if (minutes == 0 && seconds <= 10 && (remaining & 0x100) != 0)
			{
				showFlag = false;
			}
			// Frame 10 is drawn first as the background behind the digits.
			this.oxygenDigits.setFrame(10);
			int digitsX= getWidth() - this.oxygenDigits.frameRect.width >> 1;
			this.oxygenDigits.paintAt(painter, digitsX, 4);
			if (showFlag || seconds < 1)
			{
				int[] digits= new int[3];
				digits[0] = minutes;
				digits[1] = seconds / 10;
				digits[2] = seconds % 10;
				int[] digitOffsets= { 5, 15, 21 };
				for (int k= 0; k < 3; k++)
				{
					this.oxygenDigits.setFrame(digits[k]);
					this.oxygenDigits.paintAt(painter, digitsX + digitOffsets[k], 8);
				}
			}
		}
		if (this.phase == 0)
		{
			int zoom;
			Image reticle;
			if (this.state.targetIndex != -1)
			{
				// 2184 ≈ 1/30, so a target at 30.0 gives 1.0 and one at 15.0 gives 0.5. The probe
				// then runs 3000 × zoom ms of spear flight, putting the reticle where a spear
				// would be by then.
				zoom = BaseGameCanvas.fixedMul(this.state.sharks[this.state.targetIndex].distance, 2184);
				reticle = this.reticleLocked;
			}
			else
			{
				zoom = 65536;
				reticle = this.reticleIdle;
			}
			this.aimProbe.travel = BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(3000), zoom));
			updateCellTransform(this.aimProbe);
			updateSpearPose(this.aimProbe);
			Vector4 projected= new Vector4();
			int sx;
			int sy;
			// The reticle falls back to the screen centre when projection fails.
			if (this.renderer.project(this.aimProbe.position, projected))
			{
				sx = BaseGameCanvas.fixedToShort(projected.x);
				sy = BaseGameCanvas.fixedToShort(projected.y);
			}
			else
			{
				sx = getWidth() >> 1;
				sy = getHeight() >> 1;
			}
			painter.drawImage(reticle, sx - (reticle.getWidth() >> 1), sy - (reticle.getHeight() >> 1), 2);
		}
	}

	/** Draws the sonar sweep and the blips of nearby sharks. */
	public final void paintMeters(ClipPainter painter)
	{
		painter.drawImage(this.sonarImage, this.sonarPos[0], this.sonarPos[1], 0);

		int lineAngle= this.save.sweepAngle;
		// The trail has 8 lines. shade goes from 8 down to 1, and each line lies 5715 (about 1/72
		// turn) behind the last, fading from toRgb toward fromRgb.
		int shade= 8;
		int[] mixed= new int[3];
		int[] fromRgb= new int[3];
		int[] toRgb= new int[3];
		BaseGameCanvas.unpackRgb(2400140, fromRgb);
		BaseGameCanvas.unpackRgb(3991244, toRgb);
		for (int i= 0; i < 8; i++)
		{
			mixed[0] = fromRgb[0] + (toRgb[0] - fromRgb[0]) * shade / 8;
			mixed[1] = fromRgb[1] + (toRgb[1] - fromRgb[1]) * shade / 8;
			mixed[2] = fromRgb[2] + (toRgb[2] - fromRgb[2]) * shade / 8;
			int colour= BaseGameCanvas.packRgb(mixed[0], mixed[1], mixed[2]);
			// The sweep is an ellipse 16 pixels across and 11 pixels tall.
			int barW= BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(GameCanvas.cosFixed(lineAngle), 1048576));
			int barH= BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(GameCanvas.sinFixed(lineAngle), 720896));
			painter.drawLine(this.meterOrigin[0], this.meterOrigin[1], this.meterOrigin[0] + barW, this.meterOrigin[1] + barH, colour);
			shade--;
			if ((lineAngle -= 5715) < 0)
			{
				lineAngle += 411775;
			}
		}
		int sweepAngle= this.save.sweepAngle;
		for (int i= 0; i < 3; i++)
		{
			SpriteState sh;
			if (!(sh = this.save.sharks[i]).inUse) continue;
			int blipX;
			int blipZ;
			// offsetX is ms since the sweep last passed. A new shark starts at 1800, so it shows
			// no blip until swept; until then the last swept position is used.
			if (sh.offsetX > 1800)
			{
				blipX = sh.location.x;
				blipZ = sh.location.z;
			}
			else
			{
				blipX = sh.pair[0];
				blipZ = sh.pair[1];
			}
			// Sharks beyond 40.0 are left off; 1638 ≈ 1/40 maps that range to 1.0.
			if (Math.abs(blipX) > 2621440 || Math.abs(blipZ) > 2621440) continue;
			int scaledX= BaseGameCanvas.fixedMul(blipX, 1638);
			int scaledZ= BaseGameCanvas.fixedMul(blipZ, 1638);
			int cy= this.cosYaw;
			int sy= this.sinYaw;
			// The blip is rotated by the view yaw so the display turns with the diver.
			int rx= -(BaseGameCanvas.fixedMul(cy, scaledX) + BaseGameCanvas.fixedMul(sy, scaledZ));
			int ry= -(BaseGameCanvas.fixedMul(sy, -scaledX) + BaseGameCanvas.fixedMul(cy, scaledZ));
			int barW= BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(rx, 720896));
			int barH= BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(ry, 1048576));
			// refresh the blip when the sweep passes over the shark
			if (sh.hitPoints > 0 && Math.abs(sweepAngle - angleBetween(BaseGameCanvas.intToFixed(barW), BaseGameCanvas.intToFixed(barH))) < 25146)
			{
				sh.pair[0] = sh.location.x;
				sh.pair[1] = sh.location.z;
				sh.offsetX = 0;
			}
			if (sh.offsetX <= 1800)
			{
				int fade= 1800 - sh.offsetX;
				mixed[0] = fromRgb[0] + (toRgb[0] - fromRgb[0]) * fade / 1800;
				mixed[1] = fromRgb[1] + (toRgb[1] - fromRgb[1]) * fade / 1800;
				mixed[2] = fromRgb[2] + (toRgb[2] - fromRgb[2]) * fade / 1800;
				int colour= BaseGameCanvas.packRgb(mixed[0], mixed[1], mixed[2]);
				// barH goes to x and barW to y, matching the 16 by 11 sweep.
				int px= this.meterOrigin[0] + barH - 1;
				int py= this.meterOrigin[1] + barW + (barW > 0 ? -1 : 0);
				// The blip is a 2 by 2 square for the first 800 ms, then a single point, and fades
				// out over 1800 ms.
				if (sh.offsetX < 800)
				{
					this.labelRect.set(px - 1, py - 1, 2, 2);
					painter.fillRect(this.labelRect, colour);
				}
				else
				{
					painter.drawPoint(px, py, colour);
				}
			}
		}
	}


	public final void closePauseMenu() throws IOException
	{
		// Closes the overlay opened by openPauseMenu, returns input to play and restarts the clock.
		engine.setLabelTexts(138, 137);
		updateChildRect(this.activeSub);

		this.activeSub.visible = false;
		this.activeSub.stop();
		this.activeSub = null;
		this.inputMode = 0;
		resumeLevel();
	}


	public final void openPauseMenu() throws IOException
	{
		engine.setLabelTexts(133, 141);
		// Stops the clock and opens the pause overlay with inputMode 1.
		pauseLevel();
		this.activeSub = (LayoutGroup)findChildById(1296791682);
		updateChildRect(this.activeSub);

		this.activeSub.stop();
		this.activeSub.start();
		placePauseMenu();

		this.activeSub.visible = true;
		this.overlay = (CarouselMenu)this.activeSub.findChildById(948629543);
		this.inputMode = 1;
		this.overlay.setSelectedIndex(this.host.menuResult);
		updateChildRect(this.activeSub);
	}

	public final void placePauseMenu()
	{
		this.activeSub.setSize(this.activeSub.getWidth() + 20, this.activeSub.getHeight() + 20);
		LayoutGroup child;
		(child = (LayoutGroup)this.activeSub.findChildById(-1159027257)).setLocation(this.activeSub.getWidth() - child.getWidth() >> 1, this.activeSub.getHeight() - child.getHeight() >> 1);
	}

	public final void loadSubState(int time)
	{
		this.state.reloading = false;
		this.state.turnDirection = 0;
		this.state.pitchDirection = 0;
		this.state.targetIndex = -1;
		this.state.sharkCount = 0;
		this.state.cellCount = 0;
		this.state.unitCount = 0;
		// Zero start and duration end any running shake.
		this.state.camStart = 0;
		this.state.camDuration = 0;
		this.state.vibrate = false;
		this.state.targetIndex = -1;
		this.idleTimer = 0;
		updateCamera(time);
		updateOxygenGauge();
		for (int i= 0; i < 3; i++)
		{
			this.state.sharks[i].inUse = false;
			this.state.sharks[i].id = i;
			this.state.sharks[i].airborne = false;
		}
		this.state.bossBitten = false;
		this.state.accumulator = 0;
		// Between SHARK_TABLE columns 0 and 1 starting sharks. cursorX is cleared before each call
		// so the spawn interval does not hold them back; spawnShark still caps them at 3.
		int minCount= SHARK_TABLE[this.save.missionIndex][0];
		int maxCount= SHARK_TABLE[this.save.missionIndex][1];
		int count= minCount + this.engine.randomBelow(maxCount - minCount + 1);
		for (int i= 0; i < count; i++)
		{
			this.state.cursorX = 0;
			spawnShark(time);
		}
	}

	public final int allocSharkSlot()
	{
		// Returns the first free slot. Otherwise it returns the dead shark with the most negative
		// hitPoints, the one dead longest. It returns -1 only when all three are alive, which
		// spawnShark's sharkCount check rules out while sharkCount counts living sharks.
		for (int i= 0; i < 3; i++)
		{
			if (!this.state.sharks[i].inUse)
			{
				this.state.sharks[i].inUse = true;
				return (i);
			}
		}
		int best= 0x7FFFFFFF;
		int bestIndex= -1;
		for (int j= 0; j < 3; j++)
		{
			if (this.state.sharks[j].hitPoints <= 0 && this.state.sharks[j].hitPoints < best)
			{
				best = this.state.sharks[j].hitPoints;
				bestIndex = j;
			}
		}
		return (bestIndex);
	}

	public final void spawnShark(int time)
	{
		// cursorX is the time of the next spawn.
		if (time < this.state.cursorX) return;
		if (this.state.sharkCount >= 3) return;
		int slot= allocSharkSlot();
		SpriteState shark= this.state.sharks[slot];
		if (this.save.dirty)
		{
			this.save.dirty = false;
			shark.sharkType = 3;
			this.engine.playSound(8, -1);
		}
		else
		{
			// Type 0 below column 3, type 1 below columns 3 + 4, type 2 otherwise. Mission 3
			// (20/60/20) maps rolls 0..19, 20..79 and 80..99.
			int chance0= SHARK_TABLE[this.save.missionIndex][3];
			int chance1= SHARK_TABLE[this.save.missionIndex][4];
			int roll= this.engine.randomBelow(100);
			if (chance0 != 0 && roll < chance0)
			{
				shark.sharkType = 0;
			}
			else if (chance1 != 0 && roll < chance0 + chance1)
			{
				shark.sharkType = 1;
			}
			else
			{
				shark.sharkType = 2;
			}
		}
		int startDistance= 1966080;
		// A new shark starts circling (mode 2) at 30.0 on a random bearing. speed is a
		// random amount of turning before it tries to attack, y is within ±4.0, and energy is a
		// random target height that alpha points toward.
		shark.mode = 2;
		shark.distance = startDistance;
		shark.delay = startDistance;
		shark.tint = this.engine.randomBelow(2) == 0 ? 1 : -1;
		shark.bearing = this.engine.randomBelow(411775);
		shark.speed = this.engine.randomBelow(205887);
		shark.direction.x = BaseGameCanvas.fixedMul(GameCanvas.cosFixed(shark.bearing), startDistance);
		shark.direction.z = BaseGameCanvas.fixedMul(GameCanvas.sinFixed(shark.bearing), startDistance);
		shark.direction.y = -262144 + this.engine.randomBelow(524288);
		shark.energy = -262144 + this.engine.randomBelow(524288);
		shark.alpha = shark.energy > shark.direction.y ? 1 : -1;
		// location keeps the actual position; direction keeps only its direction.
		shark.location.copy(shark.direction);
		shark.direction.normalize();
		if (this.difficultyTier == 0)
		{
			shark.hitPoints = HIT_POINTS_TABLE[shark.sharkType];
		}
		else
		{
			// Hit points grow ×1.5 per tier: type 0 has 225 at tier 1 and 450 at tier 2. The boss
			// at tier 2 has 15000, and 5000 × 196608 still fits an int.
			shark.hitPoints = BaseGameCanvas.fixedToInt(HIT_POINTS_TABLE[shark.sharkType] * (98304 * this.difficultyTier));
		}
		// offsetY keeps full hit points for the layer fraction.
		shark.offsetY = shark.hitPoints;
		shark.layer = 65536;
		shark.visible = false;
		shark.active = false;
		shark.dirty = false;
		shark.angle = -1;
		shark.looping = false;
		shark.paused = false;
		shark.hidden = false;
		shark.collides = false;
		shark.flipped = false;
		// 1800 keeps the blip hidden until the sweep passes.
		shark.offsetX = 1800;
		shark.airborne = false;
		switch (shark.sharkType)
		{
		case 0:
			// The shark's scale: 1.0, 1.25, 1.5 or 3.0. It sets render size, collision
			// size, visibility radius and bite reach.
			shark.scale = 65536;
			break;
		case 1:
			shark.scale = 81920;
			break;
		case 2:
			shark.scale = 98304;
			break;
		case 3:
			shark.scale = 196608;
			break;
		default:
			break;
		}
		updateSharkMark(shark);
		updateSharkPose(shark);
		// The next spawn waits SHARK_TABLE column 2 ms.
		this.state.cursorX = time + SHARK_TABLE[this.save.missionIndex][2];
		this.state.sharkCount += 1;
	}


	public final void updateWeapon(int stage)
	{
		try
		{
			// stageIndex comes from the argument but the text from the current selection; callers
			// pass the selection.
			this.state.stageIndex = stage;
			if (this.state.stats[this.weaponSelector.selectedIndex] > 0)
			{
				String text= new StringBuffer().append("").append(this.state.stats[this.weaponSelector.selectedIndex]).toString();
				this.messageBox.setText(text, true);
			}
			else
			{
				this.messageBox.setText("", true);
			}
			this.hudRoot.pack();
		}
		catch (IOException ignored)
		{
		}
	}

	public final void damageShark(SpriteState shark, int amount, boolean force, int time)
	{
		int id= shark.id;
		// Autoplay kills with any hit.
		if (this.host.autoPlay)
		{
			amount = shark.hitPoints;
		}
		if (amount < shark.hitPoints)
		{
			int before= shark.hitPoints;
			shark.hitPoints -= amount;
			// The remaining fraction drives both the damage texture and the target gauge.
			shark.layer = BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(shark.hitPoints), BaseGameCanvas.intToFixed(shark.offsetY));
			int half= shark.offsetY >> 1;
			if (force)
			{
				shark.airborne = false;
			}
			// the boss only turns away after every 500 points of damage
			int flee= 1;
			if (shark.sharkType == 3)
			{
				this.state.accumulator += amount;
				flee = 0;
				while (this.state.accumulator >= 500)
				{
					this.state.accumulator -= 500;
					flee = 1;
				}
			}
			// A shark retreats only while approaching and not airborne; otherwise it just flinches
			// with a tail track.
			if (flee != 0 && shark.mode == 0 && !shark.airborne)
			{
				shark.mode = 1;
				shark.delay = nextRetreatDistance(shark, time);
				shark.distance += 1024;
				setSharkAnim(shark, 4, time);
				buildSharkPath(shark, this.pathSplines[id]);
			}
			else
			{
				setSharkAnim(shark, 2, time);
			}
			// Crossing half health without a forcing hit gives a 20% chance to go airborne, which
			// makes it faster and makes its gauge blink.
			if (before > half && shark.hitPoints <= half && !force && this.engine.randomBelow(100) < 20)
			{
				shark.airborne = true;
			}
			this.engine.playSound(6, 0);
		}
		else
		{
			switch (shark.sharkType)
			{
			case 0:
				this.state.gold += 25;
				break;
			case 1:
				this.state.gold += 50;
				break;
			case 2:
				this.state.gold += 100;
				break;
			case 3:
				if (this.save.dayCount < 34)
				{
					this.save.gold += 10000;
				}
				else
				{
					this.save.gold += 5000;
				}
				// bossKilled tells onFrame the mission was won.
				this.save.bossKilled = true;
				setState(time, 1);
				break;
			default:
				break;
			}
			// hitPoints 0 starts the death countdown; updateSharks frees the slot at -8000 ms. count
			// and cursor are random roll and yaw offsets of 1/8 to 1/4 turn, used by
			// updateSharkPose while the shark sinks. sharkCount counts living sharks only.
			shark.hitPoints = 0;
			shark.layer = 0;
			shark.count = 51472 + this.engine.randomBelow(51472);
			shark.cursor = 51472 + this.engine.randomBelow(51472);
			this.state.sharkCount -= 1;
			setSharkAnim(shark, 3, time);
			this.engine.playSound(this.engine.randomBelow(2) == 0 ? 2 : 3, 0);
		}
		updateDamageTexture(shark);
	}

	/** Ends a turn animation and switches the shark to its next mode. */
	public final void finishTurn(SpriteState shark, int index, int time)
	{
		// nextMode, the mode to take next, is set by updateSharks before it starts track 5 or 6.
		shark.mode = shark.nextMode;
		if (shark.mode == 0)
		{
			shark.direction.copy(shark.location);
			shark.direction.normalize();
			buildSharkPath(shark, this.pathSplines[index]);
		}
		setSharkAnim(shark, 0, time);
	}

	public final void applyCellDamage(Cell cell, SpriteState shark, int time)
	{
		boolean forced= false;
		int damage= 0;
		// Kind 3 makes the shark collide, which halves its speed, and counts as a forcing hit.
		if (cell.kind == 3)
		{
			shark.collides = true;
			forced = true;
		}
		if (shark.mode == 0)
		{
			// A sonar-marked (flipped) approaching shark is killed outright.
			if (shark.flipped)
			{
				damage = shark.hitPoints;
			}
			else
			{
				switch (cell.kind)
				{
				case 0:
					damage = 75;
					break;
				case 3:
					damage = 75;
					break;
				case 4:
					damage = 150;
					break;
				case 5:
					damage = 225;
					break;
				default:
					break;
				}
			}
		}
		else if (shark.sharkType != 3)
		{
			// A shark that is not approaching takes half damage, and the boss takes none then.
			switch (cell.kind)
			{
			case 0:
				damage = 75;
				break;
			case 3:
				damage = 75;
				break;
			case 4:
				damage = 150;
				break;
			case 5:
				damage = 225;
				break;
			default:
				break;
			}
			damage >>= 1;
		}
		if (damage > 0 && shark.hitPoints > 0)
		{
			// spearGunLevel 1 adds 10% and 2 adds 5%; 150 becomes 165 or 157.
			if (this.state.spearGunLevel > 0)
			{
				if (this.state.spearGunLevel == 1)
				{
					damage += damage / 10;
				}
				else
				{
					damage += damage / 20;
				}
			}
			damageShark(shark, damage, forced, time);
		}
	}

	public final void updateCells(int time, int dt)
	{
		if (this.state.cellCount == 0) return;

		this.idleTimer += dt;
		for (int i= 0; i < this.state.cellCount; i++)
		{
			Cell cell;
			if ((cell = this.state.cells[i]).done)
			{
				// Spent spears linger 2000 ms so the explosion can play. They are then removed
				// with the same pool-keeping shift as moveMines.
				if (time > cell.expireTime)
				{
					if (--this.state.cellCount == 0)
					{
						this.idleTimer = 0;
						// When the last spear is gone, phase 3 returns to 0.
						if (this.phase == 3)
						{
							this.phase = 0;
						}
					}
					else
					{
						Cell removed= this.save.cells[i];
						for (int j= i; j < this.state.cellCount; j++)
						{
							this.state.cells[j] = this.state.cells[j + 1];
						}
						this.save.cells[this.save.cellCount] = removed;
						i -= 1;
					}
				}
			}
			else
			{
				cell.travel += dt;
				updateSpearPose(cell);
				tryHitCell(cell, time, i);
			}
		}
	}

	public final boolean tryHitCell(Cell cell, int time, int index)
	{
		boolean hit;
		// A spear farther than 7680 from the origin (squared 58982400) counts as spent.
		if (cell.position.lengthSquared() <= 58982400)
		{
			hit = false;
			// One spear hits at most one target, and sharks are tested before mines.
			for (int i= 0; i < 3; i++)
			{
				SpriteState sh;
				if ((sh = this.state.sharks[i]).inUse && CollisionShape.collides(this.spearShape, cell.bodyMatrix, 65536, this.sharkShape, sh.transform, sh.scale))
				{
					applyCellDamage(cell, sh, time);
					hit = true;
					break;
				}
			}
			if (!hit && this.state.unitCount > 0)
			{
				for (int i= 0; i < this.state.unitCount; i++)
				{
					StyleSet unit;
					if (!(unit = this.state.units[i]).exploded)
					{
						Vector3 pos= scratchA;
						pos.setSum(unit.basePosition, unit.bobOffset);
						Matrix world= mtxWorld;
						Matrix cam= mtxCam;
						Matrix tmp= mtxTmp;
						cam.setIdentity();
						cam.translate(pos);
						tmp.compose(unit.spinAngles);
						world.multiply(cam, tmp);
						if (CollisionShape.collides(this.mineShape, world, 65536, this.spearShape, cell.bodyMatrix, 65536))
						{
							explodeMine(unit, time);
							hit = true;
							break;
						}
					}
				}
			}
		}
		else
		{
			hit = true;
		}
		if (hit)
		{
			cell.expireTime = time + 2000;
			cell.done = true;
			if (cell.kind == 5)
			{
				// The explosion clone is picked by slot index, always below 16 because fireSpear
				// caps cellCount at 16.
				this.explosionFx[index].seekTo(time, true);
			}
		}
		return hit;
	}

	public final boolean onEvent(int event, int param, Object data) throws IOException
	{
		switch (event)
		{
		case 0:
		case 4:
			if (this.activeSub == null && this == this.host.frontObject)
			{
				resumeLevel();
				// Input is ignored for 100 ms after a resume.
				this.nextTickTime = GameCanvas.elapsedMs() + 100;
			}
			break;
		case 1:
			this.state.reloading = false;
			this.state.turnDirection = 0;
			this.state.pitchDirection = 0;
			pauseLevel();
			break;
		case 3:
			this.state.reloading = false;
			this.state.turnDirection = 0;
			this.state.pitchDirection = 0;
			if (!this.paused)
			{
				// Event 3 opens the overlay unless the level is already paused.
				openPauseMenu();
			}
			break;
		default:
			break;
		}
		return (true);
	}

	public final void updateCellTransform(Cell cell)
	{
		Matrix world= mtxWorld;
		Matrix cam= mtxCam;
		// The aim is captured from yaw and pitch when the spear is fired.
		world.rotateZ(this.state.pitch);
		cam.rotateY(this.state.yaw);
		cell.transform.multiply(cam, world);
	}

	public final void buildSharkPath(SpriteState shark, Spline spline)
	{
		Spline.Key[] keys= spline.keys;
		spline.startSlope = 0x7FFFFFFF;
		spline.endSlope = 0x7FFFFFFF;
		// Keys sit at 0, 7.5, 15, 22.5 and 30, with key 0 at the origin where the diver is. Keys
		// within 7.5 of the shark's distance take its own position so the path passes through it.
		// The others get a random heading around the shark's heading within a cone widening
		// outward, ±3217 to ±25736 (1/128 to 1/16 turn), and a height of up to 1/4, 1/2, then all
		// of |depth|, with the sign of the current height.
		int heading= shark.bearing;
		int spacing= 491520;
		int pos= 0;
		int depth;
		if (shark.mode == 1)
		{
			// A retreating shark picks a new random depth.
			depth = -262144 + this.engine.randomBelow(524288);
		}
		else
		{
			depth = shark.location.y;
		}
		boolean placed= false;
		for (int i= 0; i < 5; i++)
		{
			if (i == 0)
			{
				keys[i].value.clear();
			}
			else if (Math.abs(pos - shark.distance) < spacing)
			{
				if (!placed || Math.abs(pos - shark.distance) < spacing << 1)
				{
					keys[i].value.copy(shark.location);
					placed = true;
				}
			}
			else
			{
				int angleRange= 0;
				int amplitude= 0;
				switch (i)
				{
				case 1:
					amplitude = Math.abs(depth) >> 2;
					angleRange = 3217;
					break;
				case 2:
					amplitude = Math.abs(depth) >> 1;
					angleRange = 6434;
					break;
				case 3:
					amplitude = Math.abs(depth) >> 0;
					angleRange = 12868;
					break;
				case 4:
					amplitude = Math.abs(depth) >> 0;
					angleRange = 25736;
					break;
				default:
					break;
				}
				int dy= this.engine.randomBelow(amplitude);
				if (shark.location.y < 0)
				{
					dy = -dy;
				}
				int angle;
				if ((angle = heading - angleRange + this.engine.randomBelow(angleRange << 1)) < 0)
				{
					angle += 411775;
				}
				if (angle > 411775)
				{
					angle -= 411775;
				}
				keys[i].value.x = BaseGameCanvas.fixedMul(GameCanvas.cosFixed(angle), pos);
				keys[i].value.y = dy;
				keys[i].value.z = BaseGameCanvas.fixedMul(GameCanvas.sinFixed(angle), pos);
			}
			// Normalising and scaling puts each key exactly its time value from the origin, so the
			// spline parameter equals the shark's distance from the diver.
			keys[i].value.normalize();
			keys[i].value.scale(pos);
			// The keys are saved so loadStep can rebuild the path on resume.
			shark.vectors[i].copy(keys[i].value);
			keys[i].time = pos;
			pos += spacing;
		}
		spline.computeTangents();
	}

	public final void startShake(Vector3 source, int time, boolean vibrate)
	{
		Vector3 v= scratchA;
		v.set(source.x, source.y, source.z);
		v.normalize();
		this.state.vibrate = vibrate;
		this.state.camStart = time;
		this.state.camDuration = 2500;
		this.state.camSpan = 500;
		// The offset is perpendicular to the direction in the horizontal plane, with length
		// 0.5..1.0. The shake swings between it and its negative for 2500 ms, reversing every 500
		// ms.
		int offsetX= BaseGameCanvas.fixedMul(-v.z, 32768 + this.engine.randomBelow(32768));
		int offsetZ= BaseGameCanvas.fixedMul(v.x, 32768 + this.engine.randomBelow(32768));
		this.state.equipment.set(offsetX, 0, offsetZ);
		this.state.inventory.set(-offsetX, 0, -offsetZ);
	}

	public final boolean isInRange(int time)
	{
		if (time < this.state.camStart + this.state.camDuration)
		{
			return (true);
		}
		return (false);
	}

	public final int sharkSpeed(SpriteState shark)
	{
		// Three quarters of the mission speed; airborne (×1.25) takes precedence over collides
		// (half).
		int speed= SPEED_TABLE[this.save.missionIndex] * 3 >> 2;
		if (shark.airborne)
		{
			return (BaseGameCanvas.fixedMul(speed, 81920));
		}
		if (shark.collides)
		{
			return (speed >> 1);
		}
		return (speed);
	}

	/** True when the shark is close enough to start its bite before reaching the diver. */
	public final boolean canStartBite(SpriteState shark)
	{
		int speed= sharkSpeed(shark);
		int bound= shark.sharkType == 3 ? 196608 : 16384;
		// Seconds to reach bite range: (distance - (0.5 + bound)) / speed, where bound is 3.0 for
		// the boss and 0.25 otherwise. The bite starts once this is at most half the bite track's
		// length; an 800 ms track gives 0.4 s.
		int dist= BaseGameCanvas.fixedDiv(shark.distance - (32768 + bound), speed);
		int id= shark.id;
		if (dist <= BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(this.sharkBiteFx[id].duration >> 1), 66))
		{
			return (true);
		}
		return (false);
	}

	public final boolean isSharkNear(SpriteState shark)
	{
		// Bite reach is 6.0 × scale: 6.0 for type 0 and 18.0 for the boss.
		if (shark.distance <= BaseGameCanvas.fixedMul(shark.scale, 393216))
		{
			return (true);
		}
		return (false);
	}

	public final void explodeMine(StyleSet unit, int time)
	{
		this.engine.playSound(4, 0);
		// The mine is marked exploded; the shake runs without vibrate.
		unit.exploded = true;
		Vector3 pos= scratchA;
		pos.setSum(unit.basePosition, unit.bobOffset);
		startShake(pos, time, false);
	}

	public final int nextRetreatDistance(SpriteState shark, int time)
	{
		int lifetime= shark.distance;
		int base;
		if (shark.sharkType != 3)
		{
			// The retreat target is 5.0 farther (10.0 for the boss) plus up to 10.0, capped at
			// 30.0.
			base = lifetime + 327680;
		}
		else
		{
			base = lifetime + 655360;
		}
		int target;
		if ((target = base + this.engine.randomBelow(655360)) > 1966080)
		{
			return (1966080);
		}
		return (target);
	}

	public final void setSharkAnim(SpriteState shark, int anim, int time)
	{
		int id= shark.id;
		// Exactly one track stays on. Flags are cleared here and set as follows: 2 sets dirty and
		// angle, 4 sets looping, 5 sets paused, 6 sets hidden; for 1, the caller sets visible.
		// loadStep re-seeks tracks from these flags on resume, so a new animation needs both a
		// track and a flag.
		this.sharkBodyFx[id].setWeight(0.0F);
		this.sharkBiteFx[id].setWeight(0.0F);
		this.sharkTailFx[id][0].setWeight(0.0F);
		this.sharkTailFx[id][1].setWeight(0.0F);
		this.sharkSinkFx[id].setWeight(0.0F);
		this.sharkTurnFx[id].setWeight(0.0F);
		this.sharkHitFx[id].setWeight(0.0F);
		this.sharkDeathFx[id].setWeight(0.0F);
		shark.visible = false;
		shark.active = false;
		shark.dirty = false;
		shark.looping = false;
		shark.paused = false;
		shark.hidden = false;
		shark.angle = -1;
		switch (anim)
		{
		case 0:
			this.sharkBodyFx[id].setWeight(1.0F);
			this.sharkBodyFx[id].seekTo(time, true);
			return;
		case 1:
			this.sharkBiteFx[id].setSpeed(2.0F, time);
			this.sharkBiteFx[id].setWeight(1.0F);
			this.sharkBiteFx[id].seekTo(time, false);
			return;
		case 2:
			shark.dirty = true;
			shark.angle = this.engine.randomBelow(2);
			this.sharkTailFx[id][shark.angle].setWeight(1.0F);
			this.sharkTailFx[id][shark.angle].seekTo(time, false);
			return;
		case 3:
			this.sharkSinkFx[id].setSpeed(1.5F, time);
			this.sharkSinkFx[id].setWeight(1.0F);
			this.sharkSinkFx[id].seekTo(time, true);
			return;
		case 4:
			shark.looping = true;
			this.sharkTurnFx[id].setWeight(1.0F);
			this.sharkTurnFx[id].seekTo(time, false);
			return;
		case 5:
			shark.paused = true;
			this.sharkHitFx[id].setWeight(1.0F);
			this.sharkHitFx[id].seekTo(time, false);
			return;
		case 6:
			shark.hidden = true;
			this.sharkDeathFx[id].setWeight(1.0F);
			this.sharkDeathFx[id].seekTo(time, false);
			break;
		default:
			break;
		}
	}

	public final void applyCamera(Matrix target, int fraction)
	{
		// A fraction below 1.0 blends from the current view toward the target.
		if (fraction < 65536)
		{
			Matrix current= mtxYaw;
			Matrix blended= mtxPitch;
			this.renderer.loadMatrix(SceneRenderer.MATRIX_MODELVIEW, current);
			blended.interpolate(target, current, fraction);
			this.renderer.setMatrix(SceneRenderer.MATRIX_MODELVIEW, blended);
		}
		else
		{
			this.renderer.setMatrix(SceneRenderer.MATRIX_MODELVIEW, target);
		}

		this.renderer.flushMatrices();
		for (int i= 0; i < 3; i++)
		{
			SpriteState sh;
			if (!(sh = this.state.sharks[i]).inUse) continue;

			sh.transform.getTranslation(scratchA);
			// enabled means in view, using the shark shape's extent × scale as the radius.
			// ready means at least 15.0 away, which selects the distant model and skips skinning.
			sh.enabled = this.renderer.isVisible(scratchA, BaseGameCanvas.fixedMul(sh.scale, this.sharkShape.boundingRadius));
			if (sh.enabled)
			{
				sh.ready = sh.distance >= 983040;
			}
		}
	}

	public final void dropMine(int time)
	{
		// At most 32 mines.
		if (this.state.unitCount >= 32) return;
		// The mine is placed 200 ms of spear flight ahead of the gun.
		this.aimProbe.travel = 200;
		updateCellTransform(this.aimProbe);
		updateSpearPose(this.aimProbe);
		int hit= 0;
		Matrix world= mtxWorld;
		world.setIdentity();
		world.translate(this.aimProbe.position);
		for (int i= 0; i < this.state.unitCount; i++)
		{
			Matrix m= mtxCam;
			m.setIdentity();
			m.translate(this.state.units[i].basePosition);
			// The drop is refused when it overlaps an existing mine's base position, including
			// exploded ones still in the list.
			if (CollisionShape.collides(this.mineShape, world, 65536, this.mineShape, m, 65536))
			{
				hit = 1;
				break;
			}
		}
		if (hit != 0) return;
		StyleSet unit;
		(unit = this.state.units[this.state.unitCount++]).basePosition.copy(this.aimProbe.position);
		unit.spinAngles.clear();
		unit.bobOffset.clear();
		// Spin up to 0.5 and drift up to 1/32 per second on each axis.
		unit.spinRate.set(this.engine.randomBelow(32768), this.engine.randomBelow(32768), this.engine.randomBelow(32768));
		unit.driftVelocity.set(this.engine.randomBelow(2048), this.engine.randomBelow(2048), this.engine.randomBelow(2048));
		unit.exploded = false;
		this.state.stats[2] -= 1;
		if (!this.host.autoPlay)
		{
			if (this.state.stats[2] == 0)
			{
				this.weaponSelector.setSelectedIndex(0);
			}
			updateWeapon(this.weaponSelector.selectedIndex);
		}
		else
		{
			this.state.stats[2] = 99;
		}
	}

	public final void updateSonar(int time)
	{
		if (--this.state.stats[1] == 0)
		{
			this.weaponSelector.setSelectedIndex(0);
		}
		updateWeapon(this.weaponSelector.selectedIndex);
		int targetSpear;
		if ((targetSpear = findTargetShark()) != -1)
		{
			SpriteState shark;
			int extra= (shark = this.state.sharks[targetSpear]).sharkType == 3 ? 196608 : 0;
			// Marks the target if it is within 2.0 (5.0 for the boss), or any target in autoplay;
			// a marked approaching shark dies to the next spear.
			if (shark.distance < 131072 + extra || this.host.autoPlay)
			{
				shark.flipped = true;
				updateSharkMark(shark);
			}
		}
	}

	public final void fireSpear(int time)
	{
		if (this.state.roundsLoaded == 0)
		{
			// Flag 0x10 records a shot with an empty gun.
			this.state.flagsA |= 0x10;
			return;
		}
		// 16 matches the size of explosionFx.
		if (this.state.cellCount >= 16) return;

		this.engine.playSound(7, 0);
		if (this.postActionReturn)
		{
			this.phase = 3;
		}
		this.idleTimer = 0;
		Cell cell;
		(cell = this.state.cells[this.state.cellCount++]).travel = 0;
		cell.expireTime = 0;
		cell.kind = this.weaponSelector.selectedIndex;
		cell.done = false;
		if (!this.host.autoPlay)
		{
			this.state.roundsLoaded -= 1;
			// At difficulty 0 an empty gun starts reloading on its own.
			if (this.save.difficulty == 0 && this.state.roundsLoaded == 0 && !this.state.reloading)
			{
				this.state.reloading = true;
				this.state.chargeTime = 0;
			}
			// Kind 0 never uses up stock.
			if (cell.kind != 0 && --this.state.stats[cell.kind] == 0)
			{
				this.weaponSelector.setSelectedIndex(0);
			}
			updateWeapon(this.weaponSelector.selectedIndex);
		}
		updateCellTransform(cell);
	}

	public final void updateSpear(int time)
	{
		// A spear can be fired only when none is in flight or 500 ms have passed since the last
		// shot.
		if (this.state.cellCount == 0 || this.idleTimer > 500)
		{
			switch (this.weaponSelector.selectedIndex)
			{
			case 0:
			case 3:
			case 4:
			case 5:
				fireSpear(time);
				break;
			case 1:
				updateSonar(time);
				return;
			case 2:
				dropMine(time);
				return;
			default:
				break;
			}
		}
	}

	public final void updateSpearPose(Cell cell)
	{
		Matrix world= mtxWorld;
		Matrix cam= mtxCam;
		Matrix tmp= mtxTmp;
		// Distance is flight seconds × (10 + 10 × spearGunLevel); 500 ms at spearGunLevel 0 gives about
		// 5.0. The spear starts at the same muzzle offset as the drawn gun, and its body is
		// stretched ×3 on Y and Z.
		int scale= BaseGameCanvas.fixedMul(BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(cell.travel), 66), 655360 + this.state.spearGunLevel * 655360);
		Vector3 pos= scratchA;
		pos.set(4500 + scale, -13000, 0);
		cell.drawScale = scale;
		cell.position.transformPoint(pos, cell.transform);
		world.setIdentity();
		world.translate(pos);
		cam.setIdentity();
		cam.scale(65536, 196608, 196608);
		tmp.multiply(world, cam);
		cell.bodyMatrix.multiply(cell.transform, tmp);
	}

	public final void updateSharkPose(SpriteState shark)
	{
		Vector3 p;
		(p = scratchA).set(shark.location.x, shark.location.y, -shark.location.z);
		// z is negated from the path coordinates for the world transform.
		if (!shark.looping)
		{
			Vector3 dir= scratchB;
			if (shark.mode == 2)
			{
				dir.copy(shark.location);
				// More than 0.5 from the target height, the shark rolls ±6434 (1/64 turn) while
				// climbing or diving.
				if (Math.abs(shark.location.y - shark.energy) > 32768)
				{
					if (shark.location.y < shark.energy)
					{
						shark.width = -6434;
					}
					else
					{
						shark.width = 6434;
					}
				}
				else
				{
					shark.width = 0;
				}
			}
			else
			{
				// The direction of travel runs from the previous path point to the current one.
				dir.copy(shark.acceleration);
				dir.subtract(shark.rotation);
				if (shark.hitPoints > 0)
				{
					int abs= Math.abs(shark.rotation.y);
					Vector3 flat= scratchC;
					flat.set(shark.rotation.x, 0, shark.rotation.z);
					shark.width = angleBetween(abs, flat.length());
					if (((shark.rotation.y < 0 ? 1 : 0) ^ (shark.mode == 1 ? 1 : 0)) != 0)
					{
						shark.width = -shark.width;
					}
				}
			}
			shark.yaw = angleBetween(dir.z, dir.x);
			int sinkFraction= 0;
			if (shark.hitPoints < 0)
			{
				// dead shark rolls over while sinking to the floor
				sinkFraction = 65536;
				// At the floor (-884737) the shark lies flat.
				if (shark.location.y <= -884737)
				{
					shark.width = 0;
				}
				else
				{
					int sinkTime;
					// sinkDepth is 2.0, half a second of sinking at 4.0 per second. Inside that
					// band, the roll and the sink track fade to 0 as the floor nears.
					int sinkDepth= BaseGameCanvas.fixedMul(sinkTime = BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(500), 66), 262144);
					if (shark.location.y - sinkDepth < -884737)
					{
						int floorFraction= BaseGameCanvas.fixedDiv(BaseGameCanvas.fixedDiv(-(-884737 - shark.location.y), 262144), sinkTime);
						shark.width = BaseGameCanvas.fixedMul(shark.count, floorFraction);
						int id= shark.id;
						this.sharkSinkFx[id].setWeight(BaseGameCanvas.fixedToFloat(floorFraction));
					}
					else if (shark.hitPoints < -500)
					{
						// After 500 ms dead, the shark holds the roll it has reached.
						shark.width = shark.count;
					}
					else
					{
						// During the first 500 ms dead, the roll grows from 0 toward count.
						int rollFraction= BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(shark.hitPoints), BaseGameCanvas.intToFixed(-500));
						shark.width = BaseGameCanvas.fixedMul(shark.count, rollFraction);
						sinkFraction = rollFraction;
					}
				}
			}
			if (shark.mode == 2)
			{
				// A circling shark's heading is turned a quarter turn to face along its circle, in
				// the direction given by tint.
				if (shark.tint > 0)
				{
					shark.yaw -= 102944;
				}
				else
				{
					shark.yaw += 102944;
				}
				if (sinkFraction > 0)
				{
					shark.yaw += BaseGameCanvas.fixedMul(shark.cursor, sinkFraction);
				}
			}
		}
		Matrix world= mtxWorld;
		Matrix cam= mtxCam;
		Matrix tmp= mtxTmp;
		Matrix tilt= mtxYaw;
		tmp.rotateY(shark.yaw);
		tilt.rotateZ(shark.width);
		cam.multiply(tmp, tilt);
		world.setIdentity();
		world.translate(p);
		world.scale(shark.scale, shark.scale, shark.scale);
		Matrix orientation;
		(orientation = mtxPitch).multiply(cam, this.baseRotation);
		shark.transform.multiply(world, orientation);
	}

	public final void updateSharks(int time, int dt, int step)
	{
		for (int i= 0; i < 3; i++)
		{
			SpriteState sh;
			if (!(sh = this.state.sharks[i]).inUse) continue;
			// Skinned animation runs only for near sharks in view.
			if (sh.enabled && !sh.ready)
			{
				this.sharkMeshes[i].animate(time);
			}
			if (sh.dirty && this.sharkTailFx[i][sh.angle].isFinished(time))
			{
				setSharkAnim(sh, 0, time);
			}
			// The hit and death tracks (anims 5 and 6) hold the shark in place until they finish;
			// finishTurn then applies nextMode.
			if (sh.paused)
			{
				if (!this.sharkHitFx[i].isFinished(time)) continue;
				finishTurn(sh, i, time);
			}
			if (sh.hidden)
			{
				if (!this.sharkDeathFx[i].isFinished(time)) continue;
				finishTurn(sh, i, time);
			}
			if (sh.looping)
			{
				// The turn carries the shark outward along its path at 2.0 per second.
				int advance= BaseGameCanvas.fixedMul(131072, step);
				sh.distance += advance;
				int c= BaseGameCanvas.clampInt(sh.distance, 0, 1966080);
				sh.location = this.pathSplines[i].evaluate(c);
				updateSharkPose(sh);
				if (!this.sharkTurnFx[i].isFinished(time)) continue;
				setSharkAnim(sh, 0, time);
			}
			sh.offsetX += dt;
			if (sh.hitPoints <= 0)
			{
				// A dead shark's hitPoints count ms below zero, and its slot is freed after 8000 ms.
				sh.hitPoints -= dt;
				if (sh.hitPoints > 0)
				{
					sh.hitPoints = -32767;
				}
				if (sh.hitPoints < -8000)
				{
					sh.inUse = false;
				}
				// It sinks 4.0 per second; at the floor it stops and the sink track is muted.
				sh.location.y -= BaseGameCanvas.fixedMul(step, 262144);
				if (sh.location.y < -884737)
				{
					this.sharkSinkFx[i].setWeight(0.0F);
					sh.location.y = -884737;
				}
				updateSharkPose(sh);
			}
			else
			{
				// Mode 0 moves inward along the path and mode 1 outward. Circling and biting
				// sharks do not follow the path. rotation and acceleration keep the current and
				// previous points for the heading.
				if (sh.mode != 2 && !sh.active)
				{
					int sw= BaseGameCanvas.fixedMul(sharkSpeed(sh), step);
					if (sh.mode == 0)
					{
						sh.distance -= sw;
					}
					else
					{
						sh.distance += sw;
					}
					int c= BaseGameCanvas.clampInt(sh.distance, 0, 1966080);
					sh.location = this.pathSplines[i].evaluate(c);
					sh.acceleration.copy(sh.rotation);
					sh.rotation.copy(sh.location);
					updateSharkPose(sh);
				}
				if (sh.mode == 0)
				{
					if (sh.active)
					{
						// After the bite track finishes, the shark retreats.
						if (this.sharkBiteFx[i].isFinished(time))
						{
							sh.mode = 1;
							sh.delay = nextRetreatDistance(sh, time);
							sh.distance += 1024;
							setSharkAnim(sh, 4, time);
							buildSharkPath(sh, this.pathSplines[i]);
						}
					}
					else
					{
						int mineHit= -1;
						// Within 5.0, live mines touching the shark explode and deal 500, and the
						// shark skips biting that frame.
						if (sh.distance < 327680)
						{
							for (int m= 0; m < this.state.unitCount; m++)
							{
								StyleSet unit;
								if ((unit = this.state.units[m]).exploded) continue;

								Matrix world= mtxWorld;
								Vector3 pos;
								(pos = scratchA).setSum(unit.basePosition, unit.bobOffset);
								world.setIdentity();
								world.translate(pos);
								if (CollisionShape.collides(this.mineShape, world, 65536, this.sharkShape, sh.transform, sh.scale))
								{
									mineHit = m;
									explodeMine(unit, time);
									if (sh.hitPoints > 0)
									{
										damageShark(sh, 500, false, time);
									}
								}
							}
						}
						if (mineHit != -1 || !sh.visible && !canStartBite(sh)) continue;

						if (!sh.visible)
						{
							setSharkAnim(sh, 1, time);
							sh.visible = true;
						}
						if (!isSharkNear(sh)) continue;

						// the bite lands
						sh.visible = false;
						sh.active = true;
						this.engine.playSound(1, 0);
						this.state.flagsA |= 0x20;
						if (!this.host.autoPlay)
						{
							// Type 1 at tier 2 costs 25 << 2 = 100.
							int cost= BITE_COST_TABLE[sh.sharkType] << this.difficultyTier;
							this.state.currentHp -= cost;
							updateOxygenGauge();
							if (this.phase == 3)
							{
								this.phase = 0;
								this.postActionReturn = false;
							}
						}
						Vector3 p= scratchA;
						sh.transform.getTranslation(p);
						startShake(p, time, true);
						if (this.state.currentHp <= 0)
						{
							// Oxygen gone ends the level as state 2.
							setState(time, 2);
						}
						else if (sh.sharkType == 3 && !this.state.bossBitten)
						{
							// The boss's first bite hands over 2 sonar charges.
							this.state.flagsA |= 0x80000;
							this.state.bossBitten = true;
							this.state.stats[1] = 2;
						}
					}
				}
				else if (sh.mode == 1)
				{
					if (sh.distance > sh.delay)
					{
						// Past its retreat distance the shark picks new circling values and turns,
						// then circles (nextMode 2).
						sh.tint = this.host.randomBelow(2) == 0 ? 1 : -1;
						sh.speed = this.engine.randomBelow(205887);
						sh.energy = -262144 + this.engine.randomBelow(524288);
						if (sh.energy > sh.location.y)
						{
							sh.alpha = 1;
						}
						else
						{
							sh.alpha = -1;
						}
						sh.nextMode = 2;
						if (sh.tint == 1)
						{
							setSharkAnim(sh, 5, time);
						}
						else
						{
							setSharkAnim(sh, 6, time);
						}
					}
				}
				else if (sh.mode == 2)
				{
					// circling around the diver
					int circumference= BaseGameCanvas.fixedMul(sh.distance << 1, 205887);
					// circumference is 2πr, and turnStep is the distance swum divided by
					// it times a full turn, so the turn rate falls as the radius grows.
					int swum;
					int turnStep= BaseGameCanvas.fixedMul(BaseGameCanvas.fixedDiv(swum = BaseGameCanvas.fixedMul(sharkSpeed(sh), step), circumference), 411775);
					if (sh.alpha > 0)
					{
						if (sh.location.y < sh.energy)
						{
							// Height eases toward its target by 1/8 of the distance swum and stops
							// there.
							sh.location.y += swum >> 3;
							if (sh.location.y > sh.energy)
							{
								sh.location.y = sh.energy;
							}
						}
					}
					else if (sh.location.y > sh.energy)
					{
						sh.location.y -= swum >> 3;
						if (sh.location.y < sh.energy)
						{
							sh.location.y = sh.energy;
						}
					}
					if (sh.tint > 0)
					{
						sh.bearing += turnStep;
						if (sh.bearing > 411775)
						{
							sh.bearing -= 411775;
						}
					}
					else
					{
						sh.bearing -= turnStep;
						if (sh.bearing < 0)
						{
							sh.bearing += 411775;
						}
					}
					// speed counts down the turning left before the shark tries to attack.
					sh.speed -= turnStep;
					if (sh.speed <= 0)
					{
						boolean turnOk= true;
						// The attack limit is SHARK_TABLE column 6 plus difficulty. The shark is
						// blocked once that many live sharks are already approaching.
						int limit= SHARK_TABLE[this.save.missionIndex][6] + this.save.difficulty;
						int count= 0;
						for (int j= 0; j < 3; j++)
						{
							SpriteState other;
							if ((other = this.state.sharks[j]).inUse && other.hitPoints > 0 && other.mode == 0 && ++count >= limit)
							{
								turnOk = false;
								break;
							}
						}
						if (turnOk)
						{
							int quarterAngle;
							// quarterAngle is the heading reduced into (0, 102944]. Headings within 13716 of
							// the middle of a quarter turn are refused.
							for (quarterAngle = sh.bearing; quarterAngle > 102944; quarterAngle -= 102944)
							{
							}
							if (Math.abs(51472 - quarterAngle) < 13716)
							{
								turnOk = false;
							}
						}
						if (turnOk)
						{
							for (int j= 0; j < 3; j++)
							{
								SpriteState other;
								int abs;
								// Refused when another approaching shark's heading is within
								// 40005, checked across the wrap (371475 = 411775 - 40300).
								if (i == j || !(other = this.state.sharks[j]).inUse || other.hitPoints <= 0 || other.mode != 0 || !((abs = Math.abs(sh.bearing - other.bearing)) < 40005 || abs > 371475)) continue;
								turnOk = false;
								break;
							}
						}
						if (turnOk)
						{
							sh.nextMode = 0;
							if (sh.tint == 1)
							{
								setSharkAnim(sh, 5, time);
							}
							else
							{
								setSharkAnim(sh, 6, time);
							}
						}
						else
						{
							// The shark waits up to another quarter turn and picks a new height.
							sh.speed = this.engine.randomBelow(102944);
							sh.energy = -262144 + this.engine.randomBelow(524288);
							if (sh.energy > sh.location.y)
							{
								sh.alpha = 1;
							}
							else
							{
								sh.alpha = -1;
							}
						}
					}
					// The shark sits on a circle of radius distance.
					sh.location.x = BaseGameCanvas.fixedMul(GameCanvas.cosFixed(sh.bearing), sh.distance);
					sh.location.z = BaseGameCanvas.fixedMul(GameCanvas.sinFixed(sh.bearing), sh.distance);
					updateSharkPose(sh);
				}
			}
		}
	}

	public final void updateCamera(int time)
	{
		this.cosYaw = GameCanvas.cosFixed(this.state.yaw);
		this.sinYaw = GameCanvas.sinFixed(this.state.yaw);
	}

	public final void updateOxygenGauge()
	{
		// The fraction is capped at 1.0.
		if (this.state.currentHp < this.state.maxHp)
		{
			this.gaugeRatio = BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(this.state.currentHp), BaseGameCanvas.intToFixed(this.state.maxHp));
			return;
		}
		this.gaugeRatio = 65536;
	}

	/** Returns the nearest living shark inside the aiming cone, or -1. */
	public final int findTargetShark()
	{
		int best= -1;
		int yaw= this.state.yaw;
		int bestLifetime= 0x7FFFFFFF;
		for (int i= 0; i < 3; i++)
		{
			SpriteState shark;
			if ((shark = this.state.sharks[i]).inUse && shark.hitPoints > 0 && shark.distance < bestLifetime)
			{
				// Yaw must be within 12868 (1/32 turn) of the view; differences near a full turn
				// also count as small.
				int yawDiff= yaw - angleBetween(shark.location.z, shark.location.x);
				int wrapLimit= 411775 - 12868;
				if (-12868 < yawDiff && yawDiff < 12868 || yawDiff < -wrapLimit || yawDiff > wrapLimit)
				{
					int angle= angleBetween(shark.location.y, shark.distance);
					int pitchDiff;
					if ((pitchDiff = this.state.pitch - angle) > 411775)
					{
						pitchDiff -= 411775;
					}
					else if (pitchDiff < -411775)
					{
						pitchDiff += 411775;
					}
					if (-12868 < pitchDiff && pitchDiff < 12868 || pitchDiff < -wrapLimit || pitchDiff > wrapLimit)
					{
						// Among matches, the nearest shark (smallest distance) wins.
						bestLifetime = shark.distance;
						best = i;
					}
				}
			}
		}
		return (best);
	}

	/** Fixed-point atan2 returning an angle in the range 0..411775. */
	public static final int angleBetween(int opposite, int adjacent)
	{
		int absAdjacent= Math.abs(adjacent);
		int absOpposite= Math.abs(opposite);
		int angle;
		// Below 256 (1/256) on either axis, the angle snaps to the nearer axis rather than
		// dividing by a tiny value.
		if (absAdjacent >= 256 && absOpposite >= 256)
		{
			int ratio;
			// Slopes above 1.0 use a quarter turn minus the result for the reciprocal, so
			// fixedAtan only receives 0..1.0.
			if ((ratio = BaseGameCanvas.fixedDiv(absOpposite, absAdjacent)) > 65536)
			{
				angle = 102944 - BaseGameCanvas.fixedAtan(BaseGameCanvas.fixedDiv(65536, ratio));
			}
			else
			{
				angle = BaseGameCanvas.fixedAtan(ratio);
			}
			// The first-quadrant angle is mirrored into the quadrant given by the signs.
			if (adjacent >= 0)
			{
				if (opposite < 0)
				{
					angle = 308831 + (102944 - angle);
				}
			}
			else if (opposite >= 0)
			{
				angle = 102944 + (102944 - angle);
			}
			else
			{
				angle += 205887;
			}
		}
		else if (absAdjacent < absOpposite)
		{
			if (opposite >= 0)
			{
				angle = 102944;
			}
			else
			{
				angle = 308831;
			}
		}
		else if (adjacent >= 0)
		{
			angle = 0;
		}
		else
		{
			angle = 205887;
		}
		return (angle);
	}

	public final int getMissionTime()
	{
		// Once the boss bites and sets bossBitten, the limit is 120000 again, and onFrame ends the
		// mission at once if the clock is already past it.
		if (this.state.tankLevel != 0 && !this.state.bossBitten)
		{
			if (this.state.tankLevel == 1)
			{
				return (180000);
			}
			return (240000);
		}
		return (120000);
	}
}
