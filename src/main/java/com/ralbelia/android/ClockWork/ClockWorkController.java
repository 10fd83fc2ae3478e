/*
 * Drives a clockwork live wallpaper with libGDX, from first setup through each frame's update and
 * drawing to teardown. create loads the shaders, meshes, textures and audio probe, then sets
 * isReady so that render starts. Each render calls updateScene first: it rebuilds the gears when
 * resetScene is set, advances them, and moves the light and camera. The frame is then drawn with
 * optional bloom. A background Timer samples music energy into static fields, and the frame loop
 * reads those fields to pulse the glow and the wave and to start the camera wandering.
 */
package com.ralbelia.android.ClockWork;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;

import bloom.Bloom;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.livewallpaper.InputProcessorLW;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.eightbitmage.gdxlw.LibdgxWallpaperListener;

import java.util.Timer;
import java.util.TimerTask;

public class ClockWorkController implements InputProcessorLW, ApplicationListener, LibdgxWallpaperListener {

	public static final String TAG = "ClockWorkController";
	
	private Context context;
	static {
		try {
			EnergyProbe.checkAvailable();
			canUseEnergyProbe = true;
		}catch(Throwable e){
			canUseEnergyProbe = false;
		}
	}

	private PerspectiveCamera camera;
	
	private Bloom bloom = null;
	private int bloomWidth, bloomHeight;
	
	private Hardware hardware;
	private Clock clock;	
	/**
	 * Holds one transmission per gear layer, with index 0 as the base layer. It is replaced
	 * wholesale on every scene reset.
	 */
	public Transmission[] transmissions = null;
	private Pixmap hardwarePM, wavePM;
	private Texture hardwareTex, waveTex;
	private WaveMesh wave;

	// shader programs
	private ShaderProgram gearShader;
	private ShaderProgram clockShader;
	private ShaderProgram waveShader;
	
	// bounds stuff
	private Vector3 gearBoundsVec = new Vector3();
	
	private Vector3 cameraLook = new Vector3(), cameraLookGoal = new Vector3(), cameraPos = new Vector3(),
	cameraPosGoal = new Vector3();
	/**
	 * Takes one of the CAMERA_LOOK_* values and is changed only when a new wander shot is picked.
	 */
	private int cameraLookType = 0;
	
	public static float time = 0;
	/**
	 * Keeps render a no-op until create has finished loading every resource.
	 */
	public static boolean isReady = false;
	
	public static final int CAMERA_LOOK_STARE = 0;
	public static final int CAMERA_LOOK_ORIGIN = 1;
	public static final int CAMERA_LOOK_TRACK_SEC = 2;
	public static final int CAMERA_LOOK_RIDE_SEC = 3;	
	
    /**
     * Setting this from any thread makes the next updateScene rebuild the gears and the clock.
     */
    public static boolean resetScene = false;
    public static float screenOffset = 0f;
    public static float screenOffsetEased = 0f;
	
    public static final float MIN_GEAR_SPEED = 0.1f;
    public static final float ADD_GEAR_SPEED = 15f;
	private static final float CAMERA_DISTANCE = 3f;
	
	private static final float ZOOM_DISTANCE = 10f;
	private static final float CLAMP_ANGLE = 10f;
	
	private static final float CLOCK_FADE_SCREEN = 0.3f;
	
    public static int frameRateLimit = 0;
    public static float gearSpeed = 0f;
    public static int gearMovement = 0;
    public static int handMovement = 0;
    public static int colorScheme = 0;
    public static boolean secondLayer = false;
    public static boolean showClock = true;    
    public static int clockBackType = 0;
    public static int clockHandsType = 0;
    public static int pendulumType = 0;
    public static boolean tapChangeView = true;
    public static boolean drawGlow = true;
    public static boolean tiltSwipe = true;
    public static int cameraWander = ClockWorkController.WANDER_MUSIC;
    public static float viewZoom = 1f;
    public static int lightMovement = 0;
    public static boolean useMusicViz = true;
    private static boolean usingGingerbread;

	public static final String PREFERENCE_FRAMERATE_LIMIT = "preference_fr_limit";

	public static final String PREFERENCE_GEAR_SPEED = "preference_gear_speed";
	public static final String PREFERENCE_GEAR_MOVEMENT = "preference_gear_movement";

	public static final String PREFERENCE_HAND_MOVEMENT = "preference_hand_movement";

	public static final String PREFERENCE_COLOR_SCHEME = "preference_color_scheme";
	public static final String PREFERENCE_SECOND_LAYER = "preference_second_layer";
	
	public static final String PREFERENCE_SHOW_CLOCK = "preference_show_clock";
	public static final String PREFERENCE_CLOCK_BACK = "preference_clock_back";
	public static final String PREFERENCE_CLOCK_HANDS = "preference_clock_hands";
	public static final String PREFERENCE_PENDULUM_TYPE = "preference_pendulum_type";

	public static final String PREFERENCE_TAP_CHANGE_VIEW = "preference_tap_change_view";
	public static final String PREFERENCE_TILT_SWIPE = "preference_tilt_swipe";
	public static final String PREFERENCE_DRAW_GLOW = "preference_draw_glow";
	public static final String PREFERENCE_CAMERA_WANDER = "preference_camera_wander";
	public static final String PREFERENCE_VIEW_ZOOM = "preference_view_zoom";
	public static final String PREFERENCE_VIEW_POSITION = "preference_view_position";
	public static final String PREFERENCE_LIGHT_MOVEMENT = "preference_light_movement";
	public static final String PREFERENCE_MUSIC_VISUALIZATION = "preference_music_visualization";

	private static final int WANDER_NEVER = 0;
	private static final int WANDER_MUSIC = 1;
	private static final int WANDER_ALWAYS = 2;
	
	// massive block of colors defining preset metal colors
	public static final int COLOR_LIGHT_BRASS = 0xFFC685;
	public static final int COLOR_LIGHT_SILVER = 0xCFDFFF;
	public static final int[] BRASS_METAL_COLORS_DARK =
			new int[] { 0x2b130c, 0x2b240c, 0x2b1c0c, 0x241e18, 0x1f1a14 };
	public static final int[] BRASS_METAL_COLORS_LIGHT =
			new int[] { 0x523c1a, 0x453325, 0x4d401a, 0x301c19, 0x614900 };
	public static final int[] SILVER_METAL_COLORS_DARK =
			new int[] { 0x1d2026, 0x1b262b, 0x20292e, 0x282a2b, 0x383838 };
	public static final int[] SILVER_METAL_COLORS_LIGHT =
			new int[] { 0x535863, 0x727678, 0x4d5559, 0x555a5c, 0x616161 };
	public static final int[] BLACK_METAL_COLORS_DARK =
			new int[] { 0x242424, 0x1c1e21, 0x1d1724, 0x1a1b1c, 0x24171b };

	public static float viewPosition;
	
    public static float pitch = 0f, roll = 0f;
	public static float phoneNormalRotateX = 0f, phoneNormalRotateY = 0f;

	public static long lastTapTime = 0;
	
	/**
	 * Timer periods in milliseconds: fast sampling while music plays, slow polling while it is
	 * silent.
	 */
	private static final int VIZ_PERIOD_ACTIVE = 10, VIZ_PERIOD_IDLE = 500;
	
	public static Vector3 shineLight = new Vector3(); // light position
	public static Circle lightCircle = new Circle(1, 0, 0);
	public static Circle testCircle = new Circle(0, 0, 0);
	/**
	 * cameraTime and cameraDT both start at 0, so the first wandering frame always picks a new
	 * shot.
	 */
	private float cameraTime; // duration of the current camera wander move
	private float cameraDT;
	public static Color specColor = new Color(); // specular color
	public static Matrix4 matA  = new Matrix4();
	public static Matrix4 matB  = new Matrix4();
	public static Matrix3 mat3 = new Matrix3();
	
	private static SensorManager sensorManager = null;
	private static Sensor sensor = null;
	
	/**
	 * The static fields from here down are written by the Timer thread in doMusicViz and read by
	 * the render thread.
	 */
	private static int bassIndex, trebleIndex;
	private static float bassAmp, trebleAmp, pulse;
	private static float timeColorShift = 0;
	private static boolean musicPlayedLastFrame = false, musicPlaying = false;
	private static Timer waveTimer;
	private static TimerTask waveTask;
	private static int waveTimerPeriod = VIZ_PERIOD_IDLE;
	
	private static final long TIME_TAP = 300; // how quickly taps must be to register as a 'tap'
	private static boolean canUseEnergyProbe;
	private static EnergyProbe energyProbe = null;
	private static float bassHi = 1, trebleHi = 1;
	
	public ClockWorkController(Context context) {
		this.context = context;
	}
	
	@Override
	public void create() {
		Gdx.app.log("controller", "create called");
		
		// handle input
		Gdx.input.setInputProcessor(this);
	    
		// The 60 degree field of view is the portrait value; resize sets 30 degrees in landscape.
		camera = new PerspectiveCamera(60.0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		resetCameraPos();
		
		camera.near = 1.0f;
		camera.far = 1000.0f;
	    
	    // load shaders
	    Resources res = context.getResources();
	    String gearVShader = res.getString(R.string.gear_vert);
	    String clockVShader = res.getString(R.string.clock_vert);
	    String fragmentShader = res.getString(R.string.gear_frag);
	    String waveVShader = res.getString(R.string.wave_vert);
	    String waveFShader = res.getString(R.string.wave_frag);
	    
	    gearShader = new ShaderProgram(gearVShader, fragmentShader);
	    // A shader that fails to compile ends the process after its log is written, because
	    // nothing could be drawn without it.
	    if (!gearShader.isCompiled()) {
			Gdx.app.log("ShaderTest", gearShader.getLog());
	    	System.exit(0);
	    }
	    
	    clockShader = new ShaderProgram(clockVShader, fragmentShader);
	    if (!clockShader.isCompiled()) {
			Gdx.app.log("ShaderTest", clockShader.getLog());
	    	System.exit(0);
	    }
	    
	    waveShader = new ShaderProgram(waveVShader, waveFShader);
	    if (!waveShader.isCompiled()) {
			Gdx.app.log("ShaderTest", waveShader.getLog());
	    	System.exit(0);
	    }
		
		// specular color
	    setSpecColor();
	    
	    // load meshes
		hardware = new Hardware(Gdx.files.internal("models/hardware.dat").readBytes());
		clock = new Clock();
		
		// create pixmaps
		hardwarePM = new Pixmap(Gdx.files.internal("textures/hardware.png"));
		wavePM = new Pixmap(Gdx.files.internal("textures/wave.png"));
		
		// create textures
		this.loadTextures();
		
		setupEnergyProbe();

		// set up wave
		wave = new WaveMesh(64);
				
		// Requests a gear build on the first frame instead of building here, so the build runs
		// inside updateScene.
		resetScene = true;
		screenOffset = 0;
		screenOffsetEased = 0;
		
		isReady = true;
		
	}

	private void setSpecColor () {
	    Color.rgb888ToColor(specColor, COLOR_LIGHT_BRASS);
	}
	
	@Override
	public void dispose() {
		Gdx.app.log("controller", "dispose called");
		
		killVizTimer();
		if (energyProbe != null) energyProbe.release();
		
		hardwarePM.dispose();
		wavePM.dispose();
		hardwareTex.dispose();
		waveTex.dispose();
		if (bloom != null) bloom.dispose();
		
		// Layers are reset before the meshes and shaders they draw with are released.
		if (transmissions != null) {
			for (int i=0; i<transmissions.length; i++) {
				if (transmissions[i] != null) {
					transmissions[i].reset();
				}
			}
		}
		
		hardware.dispose();
		wave.dispose();
		
		gearShader.dispose();
		clockShader.dispose();
		waveShader.dispose();
	}

	private void resetScene () {
		resetScene = false;
		// Runs one camera step first so the position and gearBoundsVec, which bound the gears when
		// the clock is hidden, are current before the gears are placed.
		moveCamera(0.1f);
		generateMechanicalSystem();
		clock.setColor(getRandomMetalColor(0, 0));
		
		// A value of -1 in a preference means random: the clock back is 0 or 1, the hands 0 to 4,
		// and the pendulum 0 or 1. A pendulum value of -2 passes a null mesh, which means no
		// pendulum.
		int backset = clockBackType, handset = clockHandsType, pend = pendulumType;
		
		if (backset == -1) backset = MathUtils.random(1);
		if (handset == -1) handset = MathUtils.random(4);
		if (pend == -1) pend = MathUtils.random(1);
		
		clock.setMeshes(
				hardware.getMesh("clockback" + backset),
				hardware.getMesh("hand_hour" + handset),
				hardware.getMesh("hand_min" + handset),
				hardware.getMesh("hand_sec" + handset),
				pend == -2 ? null : hardware.getMesh("pendulum" + pend)
			);
		
		clock.setPendulumType(pend);
		
		clock.setMovement(handMovement);
	}
	
	/**
	 * Linear interpolation on x and y only, and target.z is left alone. For example, base x 2,
	 * goal x -2 and d 0.5 give x 0.
	 */
	protected void transVec (Vector3 target, Vector3 base, Vector3 goal, float d) {
		target.x = base.x + (goal.x - base.x) * d;
		target.y = base.y + (goal.y - base.y) * d;
	}
	
	/**
	 * CAMERA_LOOK_STARE is left out on purpose, because its direction is fixed once when the shot
	 * starts.
	 */
	private void pointWanderingCamera () {
			switch (cameraLookType) {
				case CAMERA_LOOK_ORIGIN:
				case CAMERA_LOOK_RIDE_SEC:
					camera.lookAt(0, 0, 0);
					break;
				case CAMERA_LOOK_TRACK_SEC:
					camera.lookAt(waveStart.x, waveStart.y, 0);
					break;
			}
		
	}

	private void resetCameraPos () {
			camera.position.set(0, 0, CAMERA_DISTANCE);
	}
	
	public void moveCamera (float dt) {
				
		// The camera wanders all the time, or only while music is detected, depending on the
		// cameraWander preference.
		boolean wander = cameraWander == WANDER_ALWAYS ||
		(musicPlaying && cameraWander == WANDER_MUSIC);
		
		// During wander or tilt-swipe, the offset moves 25% of the remaining gap each call.
		// Otherwise it maps viewPosition from 0..1 to -1..1, so 0.75 becomes 0.5.
		if (wander || tiltSwipe)
			screenOffsetEased += (screenOffset - screenOffsetEased) * 0.25f;
		else
			screenOffsetEased = (viewPosition - 0.5f) * 2f;
			
    	if (wander) {
    		// A shot runs for cameraTime seconds. Ride shots follow waveStart at 1.5 times scale,
    		// and the other shots slide from cameraPos toward cameraPosGoal.
    		if (cameraDT < cameraTime) {
    			cameraDT += dt;
    			float d = Math.min(cameraDT / cameraTime, 1);
    			
    			if (cameraLookType == CAMERA_LOOK_RIDE_SEC) {
    				camera.position.set(waveStart.x * 1.5f,
    						waveStart.y * 1.5f,
    						1.5f);
    			} else {
    				transVec(camera.position,
    					cameraPos,
    					cameraPosGoal,
    					d);
    			}
    			
    			pointWanderingCamera();
    		} else {
     			// Picks a new shot that lasts a whole number of seconds from 8 to 12, with a look
     			// type that differs from the last one.
     			cameraTime = MathUtils.random(8, 12);
     			cameraDT = 0;
     			
     			int lookType;
    			do {
    				lookType = MathUtils.random(3);
    			} while (lookType == cameraLookType);    			
    			
    			cameraLookType = lookType;

    			float amt = 4f;
    			if (cameraLookType == CAMERA_LOOK_STARE) {
    				amt = 2f;
    			}

    			// x and y fall within plus or minus amt, and z falls between 2 and 4. The goal
    			// mirrors x and y through the z axis, so the shot sweeps across the clock face.
    			cameraPos.set(
    					MathUtils.random(2 * amt) - amt,
    					MathUtils.random(2 * amt) - amt,
    					MathUtils.random(2f) + 2);
    			
    			cameraPosGoal.set(-cameraPos.x, -cameraPos.y, cameraPos.z);

    			camera.position.set(cameraPos);
    			
    			// Riding the second hand looks down toward the origin, so world z is used as up.
    			if (cameraLookType == CAMERA_LOOK_RIDE_SEC){
    				camera.up.set(0, 0, 1);
    			} else {
    				camera.up.set(0, 1, 0);
    			}
    			
    			if (cameraLookType == CAMERA_LOOK_STARE) {
    				// The midpoint of the start and the mirrored goal is (0, 0, z), so the stare
    				// direction works out to (x, y, -z) normalized, the goal's view of the origin,
    				// so the shot slides in to end looking at the centre.
    				Vector3 t = cameraPosGoal.cpy().sub(cameraPos);
    				t.scl(0.5f).add(cameraPos);
    				camera.direction.set(t.x, t.y, 0f).sub(cameraPosGoal).nor();
    			} else {
    				pointWanderingCamera();
    			}
    		}
    		
    	} else {
    		// When the camera is not wandering, x follows the eased swipe offset. The distance
    		// runs from 5 at viewZoom 0 to 13 at viewZoom 1.
    		camera.position.x = screenOffsetEased * 3;
    		camera.position.z = ZOOM_DISTANCE * (0.2f + 0.8f * viewZoom) + CAMERA_DISTANCE;
    		camera.lookAt(0, 0, 0);
    	}
    	    	
    	camera.update();
    	// Unprojects the top-right screen corner at depth 0.5 to find the world extent that the
    	// rectangle gear bounds use.
    	camera.unproject(gearBoundsVec.set(camera.viewportWidth, camera.viewportHeight, 0.5f));
    }
    
    
    private void generateMechanicalSystem () {
    	
    	// This uses gearBoundsVec from the most recent moveCamera, so those bounds follow the last
    	// camera setup.
    	if (!showClock) {
    		rectBounds.set(gearBoundsVec.y, -gearBoundsVec.x, -2f * gearBoundsVec.y, 2f * gearBoundsVec.x);
    	}
		
    	if (transmissions != null) {
			for (int i=0; i<transmissions.length; i++) {
				if (transmissions[i] != null) {
					transmissions[i].reset();
				}
			}
		}
    	
    	// setup transmissions
		transmissions = new Transmission[secondLayer ? 2 : 1];
    	
		for (int j=0; j<transmissions.length; j++) {
			boolean hasDriver = j > 0;
			
			transmissions[j] = new Transmission();
			if (colorScheme == 0) {
				transmissions[j].colorScheme(Transmission.COLOR_SCHEME_BRASS);
			} else {
				transmissions[j].colorScheme(Transmission.COLOR_SCHEME_SILVER);
			}
			
			// Upper layers hook onto the layer below. The gear returned by connect sets pos, the
			// shared position that gearDef is built from.
			if (hasDriver) {
				Gear gear = transmissions[j].connect(transmissions[j - 1]);
				if (gear != null) pos.set(gear.position);
			}
			
		    float toothSize = 0.08f;
		    int gearsPerLayer = 12;
			int fails = 0;

			// Tries to place 12 gears per layer. Each failure repeats the same slot by undoing
			// i++, and the layer stops early after 31 placements in a row fail.
			for (int i=0; i<gearsPerLayer && fails <= 30; i++) {
				int c = getRandomMetalColor(colorScheme, j);
				
				float depth = 0.25f;
				
				// Layer 0 gets 8 to 32 teeth and layer 1 gets 8 to 28. The first gear is always 8
				// teeth on layer 0 and 24 to 32 teeth on upper layers.
				int t = MathUtils.random((4 - j) * 4 + 8) + 8;
				if (i == 0) {
					if (j == 0) {
						t = 8;
					} else {
						t = MathUtils.random(8) + 24;
					}
				}
				
				float umin, umax, vmin, vmax;
				double r = MathUtils.random.nextDouble();
				
				// Picks a quarter-by-quarter region of the hardware texture by gear size: one of
				// two for more than 24 teeth, one of three for 17 to 24, and a single fixed one
				// for smaller gears.
				if (t > 16) {
					if (t > 24) {
						if (r > 0.5) {
							umin = 0.5f;
							umax = 0.75f;
							vmin = 0;
							vmax = 0.25f;
						} else {
							umin = 0;
							umax = 0.25f;
							vmin = 0.25f;
							vmax = 0.5f;
						}
					} else {
						if (r > 0.6) {
							umin = 0.75f;
							umax = 1f;
							vmin = 0;
							vmax = 0.25f;
						} else if (r > 0.3) {
							umin = 0;
							umax = 0.25f;
							vmin = 0.25f;
							vmax = 0.5f;
						} else {
							umin = 0.75f;
							umax = 1f;
							vmin = 0.25f;
							vmax = 0.5f;
						}
					}
 				} else {
					umin = 0;
					umax = 0.25f;
					vmin = 0;
					vmax = 0.25f;
				}
				
				gearDef.set(
						
						t,
						toothSize,
						t > 6 ? toothSize * 2f : toothSize,
				
						depth,
						new Color((c >> 16) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f),
						umin,
						umax,
						vmin,
						vmax,
						pos
				);
				
				Gear gear;
				
				if (showClock) {
					// Shrinks the allowed circle by the gear's root radius so the new gear stays
					// inside the clock face.
					circleBounds.radius = 2.3f - gearDef.rootRadius();
					gear = transmissions[j].addGear(gearDef, null, circleBounds);
				} else {
					gear = transmissions[j].addGear(gearDef, rectBounds, null);
				}
				
				if (gear != null) {
					fails = 0;
					// A screw on the axle, on the front face, inside the root of the smallest gear
					Screw screw = new Screw(0.1f, 0.05f, 8, gear.color, umin, umax, vmin, vmax);
					screw.position.set(gear.position.x, gear.position.y, gear.position.z + gear.depth());
					transmissions[j].addScrew(screw);
				} else {
					fails++;
					i--;
				}
			}
			
			
		}
	}

	
	
	/**
	 * Type 0 picks brass and type 1 picks silver. Layer 0 draws from the light palette and higher
	 * layers from the dark one. Any other type draws from the dark black palette, and every
	 * palette holds five entries.
	 */
	private int getRandomMetalColor (int type, int layer) {
		
		if (type == 0) {
			if (layer == 0) {
				return BRASS_METAL_COLORS_LIGHT[MathUtils.random(BRASS_METAL_COLORS_LIGHT.length - 1)];
			}
			
			return BRASS_METAL_COLORS_DARK[MathUtils.random(BRASS_METAL_COLORS_DARK.length - 1)];
		}
		
		if (type == 1) {
			if (layer == 0) {
				return SILVER_METAL_COLORS_LIGHT[MathUtils.random(SILVER_METAL_COLORS_LIGHT.length - 1)];
			}
			
			return SILVER_METAL_COLORS_DARK[MathUtils.random(SILVER_METAL_COLORS_DARK.length - 1)];
		}
		
		return	BLACK_METAL_COLORS_DARK[MathUtils.random(BLACK_METAL_COLORS_DARK.length - 1)];
	}
	/**
	 * Restores the non-music look: brass specular color, light overhead, default bloom levels, and
	 * a fresh camera shot next time it wanders.
	 */
	private void resetFromViz () {
		setSpecColor();
		shineLight.set(0, 0, 10);
		
		// Passing false only resets the bloom levels, so a Bloom instance must already exist.
		if (drawGlow) setupBloom(false);
		
		// Setting cameraDT equal to cameraTime makes the next wandering moveCamera pick a new
		// shot.
		cameraDT = cameraTime;
		camera.up.set(0, 1, 0);
		resetCameraPos();
	}

	/**
	 * Scratch objects shared by generateMechanicalSystem and reused for every gear.
	 * circleBounds.radius is overwritten before each placement.
	 */
	Vector3 pos = new Vector3();
	GearDef gearDef = new GearDef();
	Rectangle rectBounds = new Rectangle();
	Circle circleBounds = new Circle(0, 0, 2.3f);

	public void updateScene () {
		
		if (resetScene) {
			resetScene ();
		}
		
		float dt = Gdx.graphics.getDeltaTime();
		
		time += dt;
		
		updateMechanicalSystem(dt);
		
		if (useMusicViz) {
			// The viz timer exists only on SDK 9 and above. When doMusicViz kills it to change its
			// period, this line starts it again on the next frame.
			if (waveTimer == null && usingGingerbread) {
				setupVizTimer(waveTimerPeriod);
			}
		} else if (waveTimer != null) {
			killVizTimer();
			musicPlaying = false;
			resetFromViz();
		}
		
		if (musicPlaying) {
			updateMusicViz(dt);
		} else if (musicPlayedLastFrame) {
			musicPlayedLastFrame = false;
			resetFromViz();
		}
		
		if (clock != null) {
			// waveStart and waveEnd are passed to the clock here and read afterward by the light,
			// the camera and the wave mesh.
			clock.update(System.currentTimeMillis(), waveStart, waveEnd);
		}
		
		if (showClock && useMusicViz && musicPlaying) {

			// Places the light half a unit from waveStart, toward waveEnd lifted to z 1, and then
			// raises it to z 10.
			shineLight.set(waveEnd.x, waveEnd.y, 1).sub(waveStart.x, waveStart.y, 0);
			
			float l = shineLight.len();
			shineLight.scl(0.5f / l).add(waveStart.x, waveStart.y, 0);
			
			shineLight.z = 10;
			
		} else {

			if (lightMovement == 1) {
				// A 60 degree field of view means portrait, so pitch and roll swap in landscape to
				// follow the device's axes. A NaN reading falls back to the default of -5.
				if (camera.fieldOfView == 60f) {
					pitch = Gdx.input.getPitch(); roll = -Gdx.input.getRoll();
				} else {
					pitch = Gdx.input.getRoll(); roll = Gdx.input.getPitch();
				}
				
				if (Float.isNaN(pitch)) pitch = -5;
				if (Float.isNaN(roll)) roll = -5;
			} else if (lightMovement == 2) {
				// These are slow sine sweeps of plus or minus 10 degrees, with a period of 10
				// seconds for pitch and 20 seconds for roll.
				pitch = (float)Math.sin(0.6283185400806344 * (1 + time)) * 10;
				roll = (float)Math.sin(0.3141592700403172 * time) * 10;
			} else {
				pitch = -5;
				roll = -5;
			}
			
			// Limits the tilt to plus or minus 10 degrees and then eases halfway toward it each
			// frame.
			float p = Math.max(-CLAMP_ANGLE, Math.min(CLAMP_ANGLE, pitch));
			float r = Math.max(-CLAMP_ANGLE, Math.min(CLAMP_ANGLE, roll));		
			
			phoneNormalRotateX += (p - phoneNormalRotateX) * 0.5f;
			phoneNormalRotateY += (r - phoneNormalRotateY) * 0.5f;
			
			shineLight.set(0, 10, 0);
			
			// Starts from a light straight above at (0, 10, 0) and tips it by the eased tilt. The
			// 90 degree pitch offset aims the resting light along the z axis.
			matA.setFromEulerAngles(phoneNormalRotateY, 90 + phoneNormalRotateX, 0);
			shineLight.rot(matA);
		}
    	moveCamera(dt);
    }
	
	public void updateMechanicalSystem(float dt) {
		float ratchetX = 0;
		
		if (gearMovement == 1) {
			// In ratchet mode the factor 1 + ratchetX swings from -0.6 to 2.6 once per second, so
			// the driver briefly runs backwards.
			ratchetX = (float)Math.sin(Math.PI * 2 * time) * 1.6f;
		}
		if (transmissions != null) {
			for (int i=0; i<transmissions.length; i++) {
				transmissions[i].driverSpeed(-gearSpeed * (1 + ratchetX));
				transmissions[i].update(dt);
			}
		}
	}
	
	private static Vector2 waveStart = new Vector2();
	private static Vector2 waveEnd = new Vector2();
	
	private void updateMusicViz (float dt) {
		
		// Amplitudes decay by 10% each frame between samples. The peaks decay more slowly and
		// never drop below 1, so pulse stays a ratio against recent loudness.
		bassAmp *= 0.9f;
		bassHi *= 0.95f;
		
		if (bassHi < 1) {
			bassHi = 1;
		}
		
		trebleAmp *= 0.9f;
		trebleHi *= 0.99f;

		if (trebleHi < 1) {
			trebleHi = 1;
		}
		
		// For example, bassAmp 3 against bassHi 4 gives a pulse of 0.75, which sits just at the
		// color-change threshold without passing it.
		pulse = bassAmp / bassHi;

		timeColorShift -= dt;
		
		// Strong beats pick a random specular color with each channel at least 0.15, at most once
		// per second.
		if (pulse > 0.75f && timeColorShift <= 0) {
			specColor.set(
					MathUtils.random(0.85f) + 0.15f,
					MathUtils.random(0.85f) + 0.15f,
					MathUtils.random(0.85f) + 0.15f,
					1);
			
			timeColorShift = 1;
		}
		
		if (drawGlow) {
			// Louder beats raise the glow and lower the threshold. At pulse 1 the intensity is 2
			// and the threshold is 0.
			bloom.setBloomIntesity(pulse * 2f);
			bloom.setTreshold((1 - pulse) * 0.3f);
		}
	}

	public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
        	long time = event.getEventTime();

        	// Two ACTION_UP events less than 300 ms apart count as a double tap. lastTapTime is
        	// updated only on a non-double tap, so taps at 1000, 1200 and 1400 ms trigger once and
        	// then record 1400.
        	if (time - lastTapTime < TIME_TAP) {
        		if (tapChangeView)
            		resetScene = true;
        	} else {
        		lastTapTime = time;
        	}
        }
	}
	
	@Override
	public void render () {
		// An exception thrown mid-frame is printed and the frame is dropped, and the next frame
		// tries again.
		if (isReady) try {
			updateScene();
			
			GL20 gl = Gdx.graphics.getGL20();
			
			gl.glClearColor(0f, 0f, 0f, 1f);
			gl.glDepthMask(true);
		
			gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			
			// enable depth testing
			gl.glEnable(GL20.GL_DEPTH_TEST);
			
			gl.glDisable(GL20.GL_CULL_FACE);

			// blend first
			gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			
			hardwareTex.bind();

			// Everything drawn between capture and bloom.render goes into the bloom buffer.
			if (drawGlow)bloom.capture();

			if (showClock) {				
				clockShader.begin();
				clockShader.setUniformf("u_lightSource", shineLight.x, shineLight.y, shineLight.z);
				clockShader.setUniformi("u_diffuseMap", 0);
				clockShader.setUniformf("u_specColor", specColor.r, specColor.g, specColor.b);
				// The clock draws with blending off, and blending is turned back on for the gears.
				gl.glDisable(GL20.GL_BLEND);
				clock.render(clockShader, camera);
				gl.glEnable(GL20.GL_BLEND);
				clockShader.end();
			}
			
			gearShader.begin();
			gearShader.setUniformf("u_lightSource", shineLight.x, shineLight.y, shineLight.z);
			gearShader.setUniformi("u_diffuseMap", 0);
			gearShader.setUniformf("u_specColor", specColor.r, specColor.g, specColor.b);
			
			// Drawn from the top layer down.
			for (int i=transmissions.length-1; i>=0; i--) {
				transmissions[i].render(gearShader, camera);
			}
			
			gearShader.end();
			
			if (showClock && useMusicViz && musicPlaying) {
				// The wave still depth-tests against the gears but writes no depth.
				gl.glDepthMask(false);
				
				waveTex.bind();
				
				wave.setPoints(energyProbe.wavePoints(), waveStart, waveEnd, pulse);

				wave.render(waveShader, camera, specColor);
			
			}

			if (drawGlow) bloom.render();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	@Override
	public void resize(int width, int height) {
		// The bloom buffer's short side is 120 px and keeps the screen's aspect. For 1080x1920,
		// 120*1080/1920 is 67 by integer division.
		if (width > height) {
			camera.fieldOfView = 30f;
			bloomWidth = 120;
			bloomHeight = bloomWidth * height / width;
		} else {
			camera.fieldOfView = 60f;
			bloomHeight = 120;
			bloomWidth = bloomHeight * width / height;
		}
		
		if (drawGlow) {
			setupBloom(true);

		} else {
			if (bloom != null) bloom.dispose();
			bloom = null;

		}
		
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
		
		Gdx.graphics.getGL20().glViewport(0, 0, width, height);
	}
	
	public void loadTextures () {
		// Called again on resume, where the GL textures have to be rebuilt from the retained
		// pixmaps.
		hardwareTex = new Texture(hardwarePM, true);
		hardwareTex.setFilter(Texture.TextureFilter.MipMapNearestNearest, Texture.TextureFilter.Linear);
		
		waveTex = new Texture(wavePM, true);
		waveTex.setFilter(Texture.TextureFilter.MipMapNearestNearest, Texture.TextureFilter.Linear);
		// The wave texture repeats along u and clamps along v.
		waveTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
	}

	@Override
	public void pause() {
		// The textures are freed while the GL context is still there; resume makes them again.
		hardwareTex.dispose();
		waveTex.dispose();
	}

	@Override
	public void resume() {
		loadTextures();
		
		if (drawGlow) {
			if (bloom != null) bloom.resume();
			else this.setupBloom(true);
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	public boolean touchMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public void touchDrop(int x, int y) {}

	@Override
	public void touchTap(int x, int y) { }

	private void setupBloom (boolean resize) {

		// Passing true recreates the buffer at the current bloom size. Passing false only resets
		// the levels on the existing instance.
		if (resize){
			if (bloom != null) bloom.dispose();
			bloom = new Bloom(bloomWidth, bloomHeight, true, false, true);
		}
		
		bloom.setTreshold(0.3f);
		bloom.setOriginalIntesity(1);
		bloom.setBloomIntesity(2);
		
	}

	@Override
	public void offsetChange(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		screenOffset = (xOffset - 0.5f) * 2f;
	}
	
	public void setupVizTimer (int period) {
		killVizTimer();
		try {
			waveTask = new TimerTask() {
				@Override
				public void run() {
					doMusicViz();
				}
			};
			waveTimer = new Timer();
			// Runs doMusicViz on the timer's own thread, once right away and then every period
			// milliseconds.
			waveTimer.schedule(waveTask, 0, period);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void killVizTimer () {
		if (waveTimer != null) {
			waveTimer.cancel();
			waveTimer.purge();
			waveTimer = null;
		}
	}
	
	private void doMusicViz () {
		try {
			// capture reports whether music is playing. Each band's peak is raised to any new
			// higher sample.
			musicPlaying = energyProbe.capture();
			bassAmp = energyProbe.getEnergy(bassIndex);
			if (bassAmp > bassHi) bassHi = bassAmp;
			
			trebleAmp = energyProbe.getEnergy(trebleIndex);
			if (trebleAmp > trebleHi) trebleHi = trebleAmp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (musicPlaying) {
			// When the playing state flips, the timer is killed, and updateScene starts it again
			// at the new period.
			if (waveTimerPeriod != VIZ_PERIOD_ACTIVE) {
				waveTimerPeriod = VIZ_PERIOD_ACTIVE;
				killVizTimer();
			}
		} else {
			if (waveTimerPeriod != VIZ_PERIOD_IDLE) {
				waveTimerPeriod = VIZ_PERIOD_IDLE;
				killVizTimer();
			}
		}
		
		// The flag latches true here and is cleared only on the render thread, once music has
		// stopped.
		musicPlayedLastFrame = musicPlayedLastFrame || musicPlaying;
	}
	public void setupEnergyProbe() {
		usingGingerbread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		
		if (canUseEnergyProbe && usingGingerbread) {
			if (energyProbe != null) {
				energyProbe.release();
			}
			// Releases any earlier probe before making a new one. The two returned frequency
			// indices are what doMusicViz reads as bass and treble.
			energyProbe = new EnergyProbe(context, 0);
			energyProbe.trackWave(64);
			bassIndex = energyProbe.addFrequency(10);
			trebleIndex = energyProbe.addFrequency(1200);
		}
	}

	@Override
	public void setIsPreview(boolean isPreview) {
		Mesh.invalidateAllMeshes(Gdx.app); // reload meshes for the current GL context
	}
}
