/*
 * Runs one race from loading to the result screen. A loader calls onLoadStep with rising step
 * numbers to pick the stage, build the track, cars, sprites and minimap, and start the music. Each
 * frame, step(keyCode) drives the start countdown, the rules of the current mode, the cars and the
 * result screens, then calls updateFrame to queue sprites, and paint draws the scene and HUD. Most
 * state is static, so mode, stage, cup standings and records carry over from race to race;
 * saveGame and loadGame write and read that state as one record. The field state is 0 while racing
 * and 2 to 5 for each mode's result screen; changeState runs the exit hook of the old state and
 * then the entry hook of the new one.
 */
package game;

import app.load.LoadListener;
import app.gfx.DirtyRegion;
import app.graphics.MenuData;
import app.graphics.Sprite;
import game.track.AnimatedSprite;
import game.track.Game;
import game.track.Position;
import game.track.Screen;
import game.track.SpriteBase;
import game.track.TrackNode;
import app.util.Drawable;
import app.util.GameUtils;
import app.util.Geometry;
import app.util.ResourcePack;
import app.util.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景（赛道、计时、物理、绘制）。
 */
public final class LoadingScene extends Game implements LoadListener, Drawable, GameConfig {
	/**
	 * Cleared by endGame; step and updateFrame do nothing while it is false. The constructor sets
	 * it again for the next scene.
	 */
	public static boolean running;
	/**
	 * Reason code passed to endGame, or -1 while the scene is still running.
	 */
	public static byte exitCode;
	/**
	 * Set by restartRace and cleared again by the constructor.
	 */
	public static boolean restartRequested;
	/**
	 * Scene data file for the track and car sprites. It is loaded at step 10 only when null, and
	 * releaseResources unloads it and sets it back to null.
	 */
	public static MenuData sceneFile;
	private static MenuData uiFile;
	/**
	 * Track objects on layers 0 to 5, filled at step 40. setObjectsEnabled and the per-frame
	 * reactivation timers work on this list only.
	 */
	public static Vector trackObjects;
	/**
	 * Animated sprites that step animates and updateFrame queues when they are near the camera.
	 * releaseResources resets and empties it.
	 */
	public static Vector effects;
	/**
	 * Index 0 is the player, because setupRace passes cars[0] to setPlayer. Modes 1 and 2 build
	 * six cars and the other modes build one.
	 */
	public static Unit[] cars;
	/**
	 * Indexed by effect id through effectSpriteTable. An entry stays null where the table gives
	 * -1.
	 */
	public static Sprite[] effectSprites;
	private static Vector loadedSprites;
	private static Sprite rankIndicator;
	private static Sprite curveSprite;
	/**
	 * True while the curve warning animation plays; paint clears it when the animation ends.
	 */
	private static boolean curveShowing;
	public static Sprite overlaySprite;
	/**
	 * 0 while racing; 2, 3, 4 and 5 are the result screens of modes 1, 2, 3 and 4.
	 */
	private static int state;
	/**
	 * Stage index for the per-stage tables. stage/2 picks the background set and colours, and
	 * stage/4 picks the music track.
	 */
	public static int stage;
	/**
	 * 0, 1 or 2. setupRace maps it to speedPercent 60, 90 or 120.
	 */
	public static int difficulty;
	public static int speedPercent;
	/**
	 * Copied from RaceScreen.raceMode at step 15. Mode 0 runs the tutorial, 1 the stage layouts
	 * with dialogue, 2 a cup of four races, 3 three timed laps and 4 a timed mission.
	 */
	private static int gameMode;
	/**
	 * True while the ending sprite plays. step and paint show it before any result panel.
	 */
	private boolean endingPlaying;
	private Sprite endingSprite;
	/**
	 * Points collected during the race; mode 4 compares them with targetScore, and the rewards
	 * multiply them by the difficulty factor.
	 */
	public static int bonusPoints;
	/**
	 * setupRace resets it to 0; the rewards add 18 for each unit.
	 */
	public static int bagCount;
	/**
	 * True while a result panel waits for a key; the meaning of each page depends on state.
	 */
	private static boolean resultShown;
	/**
	 * Best cup place 0 to 2, or -1 when the player finishes fourth or lower.
	 */
	private static short podiumPlace;
	private static short earnedStars;
	/**
	 * Five item keys from itemIconTable, or -1 for an empty slot. They are copied from the
	 * equipped bag and stored with new records.
	 */
	private static int[] carModIds;
	/**
	 * Lap times in milliseconds for the three laps of mode 3.
	 */
	private static int[] bestTimes;
	private static int totalTime;
	/**
	 * Time-trial records, 18 ints for each stage and difficulty. The base is difficulty*216 +
	 * stage*18: entries 0 to 2 hold lap records and 3 the total; 4 and 5 hold the car and driver
	 * of the best lap and 6 to 10 its items; 11 to 17 repeat this for the best total.
	 */
	private static int[] savedRecords;
	private static int bestLapTime;
	private static int bestTotalTime;
	/**
	 * Frames left for flashing the latest lap time in mode 3; 100 when a lap ends.
	 */
	private static int resultTicks;
	private static boolean newBestLap;
	private static boolean newBestTotal;
	/**
	 * Current tutorial step, -1 before the first one.
	 */
	private static int tutorialStep;
	private static int tutorialTicks;
	/**
	 * While true, the tutorial holds back the energy regeneration; step 2 of the tutorial releases
	 * it.
	 */
	public static boolean tutorialLock;
	private Sprite tutorSprite;
	private Sprite keySprite;
	/**
	 * Key ids the current tutorial step asks for. A pressed key gets 5 added, which also selects
	 * the animation paint uses for it.
	 */
	private static int[] keyIds;
	/**
	 * Frames the obstacle step of the tutorial waits before it counts as done.
	 */
	private static int obstacleTicks;
	private static int unusedCounter;
	private static int modeAny;
	/**
	 * 0 for star missions and modeAny (1) for lap missions. With modeIndex it selects the row of
	 * missionRecords and RaceScreen.missionStars.
	 */
	private static int modeSelect;
	private static int modeIndex;
	/**
	 * Mission time in milliseconds. timeLeft counts down from timeLimit, and the win screen shows
	 * bestTimeLeft as the record.
	 */
	private static int timeLeft;
	private static int bestTimeLeft;
	private static int timeLimit;
	/**
	 * Points a star mission needs; setupRace sets it to 0 for all other modes.
	 */
	private static int targetScore;
	/**
	 * Outcome of a mode 4 mission, set just before state 5 is entered.
	 */
	private static boolean winFlag;
	private static int[][][] missionRecords;
	/**
	 * Next map index for each of the eight stage sets. It advances on a pass and wraps to 0 when
	 * the whole set is cleared.
	 */
	public static int[] stageProgress;
	private static int stageSelect;
	private static int mapIndex;
	/**
	 * Places counted from 0. A race passes when finishRank <= requiredRank.
	 */
	private static int requiredRank;
	private static int finishRank;
	private Sprite overlayTimer;
	private Sprite[] portraitSprites;
	/**
	 * Range of string ids in the UI file that advanceText walks through, inclusive of lastTextId.
	 */
	private static int textId;
	private static int lastTextId;
	/**
	 * True when the pass just finished the last map of the set; it selects exit code 13.
	 */
	private static boolean clearedAll;
	/**
	 * True when a result text follows the panel, so the exit waits for advanceText.
	 */
	private static boolean hasDialogue;
	/**
	 * Parts of the reward shown on the result panel; totalReward is their sum and is added to the
	 * money.
	 */
	private static int starBonus;
	private static int bagBonus;
	private static int rankBonus;
	private static int totalReward;
	/**
	 * Two 224×54 dialogue boxes; advanceText sets both to null when the text ends.
	 */
	private static Image[] textImages;
	private static Graphics[] textGraphics;
	/**
	 * Frames the goal banner of mode 1 stays on screen; messageCountdown counts them down, and -1
	 * means no banner.
	 */
	private static int messageLength;
	private static int messageCountdown;
	/**
	 * Cup data for six cars: row 0 car sprite, 1 driver sprite, 2 a random value, 3 accumulated
	 * points.
	 */
	private static int[][] cupGrid;
	/**
	 * Points from the last cup race for each car, from GameConfig.rankPoints.
	 */
	private static int[] rankRewards;
	/**
	 * A copy of the accumulated points sorted with sortIndexed, so each entry becomes that car's
	 * overall cup place.
	 */
	private static int[] finalPos;
	private static int[] bonusTotals;
	/**
	 * -1 before the first race of a cup, then 0 to 3 for the four races.
	 */
	private static int cupRace;
	/**
	 * Right edge of the scrolling taunt line in pixels; the line is drawn while it is above 0.
	 */
	private static int tauntX;
	/**
	 * Avatar index of each taunt side, or -1 when that side is empty.
	 */
	private static int leftCarIndex;
	private static int rightCarIndex;
	private static String leftTaunt;
	private static String rightTaunt;
	private static int leftTauntWidth;
	private static int rightTauntWidth;
	private Sprite hudSprite;
	private Image energyBar;
	private Image messageImage;
	/**
	 * Right shift that turns world x and z into minimap pixels; buildMinimap reads it per stage.
	 */
	private static int minimapShift;
	private Image minimapImage;
	private int minimapDotSize;
	/**
	 * World point drawn at the middle of the minimap image.
	 */
	private long minimapCenterX;
	private long minimapCenterY;
	private int minimapWidth;
	private int minimapHeight;
	/**
	 * One row per car: [0] its place, [1] the avatar's x offset in pixels, which moves toward
	 * place*40.
	 */
	private static int[][] carSlots;
	/**
	 * Progress keys of the cars; after sortIndexed each entry holds that car's place.
	 */
	private static int[] carOrder;
	private static Sprite[] avatarSprites;
	private Sprite[] itemIcons;
	private Sprite resultStars;
	private Sprite startSprite;
	/**
	 * Countdown frame that paint drew last, so paint can skip frames where it has not changed.
	 */
	private int startCounter;
	/**
	 * The countdown waits for startReady, startRunning turns on at frame 11, startDone is set when
	 * it has finished, and startAborted records that the player has launched.
	 */
	private boolean startReady;
	private boolean startRunning;
	private boolean startDone;
	private boolean startAborted;
	/**
	 * Sparks are lines between an inner and an outer radius picked at random in these ranges.
	 */
	private int sparkCount;
	private int sparkInnerMin;
	private int sparkInnerMax;
	private int sparkOuterMin;
	private int sparkOuterMax;
	private int sparkColor;
	/**
	 * Four ints per spark: inner x, inner y, outer x, outer y relative to the player.
	 */
	private int[] sparkCoords;
	private int sparkStep;
	/**
	 * Screen point that the sparks are drawn around; it is assigned outside this class.
	 */
	public static int playerScreenX;
	public static int playerScreenY;
	/**
	 * Player lap count seen in the previous frame, used to detect a finished lap.
	 */
	private static int lapCount;
	private boolean unusedFlag;
	/**
	 * Race time in milliseconds, summed from frame times. frameTicks counts race frames, and
	 * globalTicks counts every frame the scene runs.
	 */
	private static long raceTimeTicks;
	public static long frameTicks;
	/**
	 * Race time at the end of the previous lap; the lap time is the difference.
	 */
	private static long lastLapTicks;
	private static long globalTicks;
	private Sprite resultBanner;
	private Image bgTileNear;
	private Image bgTileFar;
	/**
	 * How strongly camera pitch moves the horizon of the backdrop.
	 */
	private static int skyPitchScale;
	private static int groundColor;
	private static int skyColor;
	/**
	 * When 0 or more, paint fills the whole screen with it instead of drawing sky tiles and
	 * ground.
	 */
	public static int backgroundColor;
	/**
	 * Counter advanced by player speed and wrapped to 0 above skyScrollMax.
	 */
	private static int skyScroll;
	private static int skyScrollMax;
	private Image menuBackdrop;
	private String skipLabel;
	/**
	 * Blend data passed to registerScaled for the car and effect sprites.
	 */
	private ResourcePack zoomBlend;
	public static int extraCounter;
	/**
	 * Set when the player collides; step vibrates once and clears it.
	 */
	public static boolean playerCollided;
	/**
	 * Driver sprite id followed by two extra sprite ids; lookupCarMod returns column 1 or 2.
	 */
	private static short[][] sceneTable;
	private int textLineHeight;
	/**
	 * Scratch points reused by buildMinimap.
	 */
	private static Position trackPointA;
	private static Position trackPointB;
	private static Position trackPointC;
	private static Position trackPointD;
	/**
	 * Car body sprite id to avatar sprite id in the UI file.
	 */
	private static short[][] carTable;
	private static short[] portraitIds;
	/**
	 * Car slot to body sprite id; carSlotToId and carIdToSlot search it in opposite directions.
	 */
	private static short[][] carIdTable;
	/**
	 * Driver slot to driver sprite id; every row maps a number to itself.
	 */
	private static short[][] rankTable;
	/**
	 * Car slot to default driver slot; -1 makes the caller pick a driver at random.
	 */
	private static short[][] modTable;
	/**
	 * Item key to icon sprite id; setupRace also uses it to turn equipped sprite ids back into
	 * keys.
	 */
	private static short[][] itemIconTable;
	/**
	 * Clip rectangle x, y, width, height, reused while an item icon scrolls.
	 */
	private static short[] itemClip;
	/**
	 * Effect id to scene sprite id; ids 4 and 7 map to -1 and get no sprite.
	 */
	private static short[][] effectSpriteTable;
	/**
	 * Per box: portrait index, expression and the two text lines shown.
	 */
	private int[] textSlotIds;
	private int[] textSlotArgs;
	private String[][] textSlotContent;
	/**
	 * Box that takes the next line; it flips only when a new text entry starts.
	 */
	private boolean slotToggle;
	/**
	 * Lines textCursor-2 and textCursor-1 of textLines are on screen.
	 */
	private int textCursor;
	private String[] textLines;
	/**
	 * Text x position in box 0 and box 1.
	 */
	private static final int[] textSlotX;
	/**
	 * Searched only by rankIndex.
	 */
	private static short[] rankOrder;

	static {
		// The race counters here only hold until the first race; setupRace and onLoadStep set most
		// of them again for each race.
		running = true;
		exitCode = -1;
		restartRequested = false;
		sceneFile = null;
		uiFile = null;
		trackObjects = new Vector();
		effects = new Vector();
		loadedSprites = new Vector();
		curveShowing = false;
		state = 0;
		stage = 0;
		difficulty = 1;
		speedPercent = 100;
		gameMode = 0;
		bonusPoints = 0;
		bagCount = 0;
		resultShown = false;
		podiumPlace = -1;
		earnedStars = -1;
		carModIds = new int[] { -1, -1, -1, -1, -1 };
		bestTimes = new int[3];
		totalTime = 0;
		// 3 difficulties × 12 stages × 18 ints = 648.
		savedRecords = new int[648];
		bestLapTime = 0;
		bestTotalTime = 0;
		resultTicks = 0;
		newBestLap = false;
		newBestTotal = false;
		tutorialStep = -1;
		tutorialTicks = 100;
		tutorialLock = false;
		keyIds = null;
		obstacleTicks = 0;
		unusedCounter = 0;
		modeAny = 1;
		modeSelect = 1;
		modeIndex = 0;
		timeLeft = 0;
		bestTimeLeft = 0;
		timeLimit = 0;
		targetScore = 36;
		winFlag = false;
		// Indexed [modeSelect][modeIndex][8]. The 48 rows match modeIndex =
		// (selectedTrack<<3)+missionChoice, and the 12 rows match (selectedTrack<<1)+trackVariant. Each
		// row holds the best time left, then the car slot, the driver slot and five mod ids.
		missionRecords = new int[][][] { new int[48][8], new int[12][8] };
		stageProgress = new int[8];
		stageSelect = 0;
		mapIndex = 0;
		requiredRank = 0;
		finishRank = 0;
		textId = 0;
		lastTextId = 0;
		clearedAll = false;
		hasDialogue = false;
		starBonus = 0;
		bagBonus = 0;
		rankBonus = 0;
		totalReward = 0;
		textImages = new Image[2];
		textGraphics = new Graphics[2];
		messageLength = 80;
		messageCountdown = -1;
		// Four rows of six cars; resetCup zeroes it before a new cup.
		cupGrid = new int[4][6];
		rankRewards = new int[6];
		finalPos = new int[6];
		bonusTotals = new int[6];
		cupRace = -1;
		tauntX = 0;
		leftCarIndex = 0;
		rightCarIndex = 0;
		// Only a starting value; buildMinimap replaces it with the stage's entry.
		LoadingScene.minimapShift = 17;
		carSlots = null;
		carOrder = null;
		avatarSprites = null;
		lapCount = 0;
		raceTimeTicks = 0L;
		frameTicks = 0L;
		lastLapTicks = 0L;
		globalTicks = 0L;
		LoadingScene.skyPitchScale = 600;
		LoadingScene.groundColor = 4639237;
		LoadingScene.skyColor = 3275263;
		// -1 selects the sky and ground drawing path in paint.
		LoadingScene.backgroundColor = -1;
		LoadingScene.skyScroll = 0;
		LoadingScene.skyScrollMax = 10;
		extraCounter = 0;
		playerCollided = false;
		sceneTable = new short[][] { { 0, 17, 29 }, { 1, 18, 30 }, { 2, 37, 38 }, { 3, 39, 40 }, { 4, 34, 35 }, { 5, 28, 31 },
				{ 6, 32, 33 }, { 7, 41, 42 } };
		trackPointA = new Position();
		trackPointB = new Position();
		trackPointC = new Position();
		trackPointD = new Position();
		carTable = new short[][] { { 8, 50 }, { 9, 51 }, { 10, 49 }, { 12, 55 }, { 11, 54 }, { 13, 53 }, { 14, 52 }, { 15, 48 },
				{ 16, 57 } };
		portraitIds = new short[] { 50, 51, 49, 55, 54, 53, 52, 48, 57, 59 };
		carIdTable = new short[][] { { 0, 8 }, { 1, 9 }, { 2, 10 }, { 3, 12 }, { 4, 11 }, { 5, 13 }, { 6, 14 }, { 7, 15 }, { 8, 16 } };
		rankTable = new short[][] { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 6 }, { 7, 7 } };
		modTable = new short[][] { { 0, 0 }, { 1, 6 }, { 2, 2 }, { 3, 1 }, { 4, 7 }, { 5, 3 }, { 6, 5 }, { 7, 4 }, { 8, -1 } };
		itemIconTable = new short[][] { { 0, 39 }, { 1, 40 }, { 2, 41 }, { 3, 42 }, { 4, 43 }, { 5, 44 }, { 6, 45 }, { 7, 46 } };
		itemClip = new short[4];
		effectSpriteTable = new short[][] { { 0, 25 }, { 1, 20 }, { 2, 22 }, { 3, 19 }, { 4, -1 }, { 5, 26 }, { 6, 24 }, { 7, -1 }, { 8, 82 },
				{ 9, 21 }, { 10, 23 }, { 11, 36 }, { 12, 27 }, { 13, 76 }, { 14, 83 } };
		textSlotX = new int[] { 58, 8 };
		rankOrder = new short[] { 0, 6, 2, 3, 1, 7, 5, 4 };
	}

	/**
	 * 场景构造，初始化渲染状态与镜头参数。
	 */
	public LoadingScene() {
		// The instance fields get fresh values here, and the static run flags are cleared so that
		// a scene ended by endGame can run again.
		this.messageImage = null;
		this.minimapImage = null;
		this.minimapDotSize = 8;
		this.startCounter = -1;
		this.startReady = false;
		this.startRunning = false;
		this.startDone = false;
		this.startAborted = false;
		this.sparkCount = 20;
		this.sparkInnerMin = 80;
		this.sparkInnerMax = 120;
		this.sparkOuterMin = 250;
		this.sparkOuterMax = 400;
		this.sparkColor = 15658734;
		this.sparkStep = 4;
		this.unusedFlag = false;
		this.bgTileNear = null;
		this.bgTileFar = null;
		this.menuBackdrop = null;
		this.skipLabel = "跳过";
		this.zoomBlend = new ResourcePack("zoom", false);
		this.endingPlaying = false;
		this.textLineHeight = 12;
		this.textSlotIds = new int[2];
		this.textSlotArgs = new int[2];
		this.textSlotContent = new String[2][2];
		this.slotToggle = true;
		this.textCursor = 0;
		this.textLines = null;

		LoadingScene.running = true;
		LoadingScene.exitCode = -1;
		LoadingScene.restartRequested = false;
		// Camera distance, height, pitch and field of view are set before the first frame is
		// projected.
		Game.cameraDistance = 65536L;
		cameraHeight = 163840L;
		cameraPitch = Defaults.startPitch;
		Game.setFieldOfView(170);
	}

	/**
	 * 关闭弹出菜单，请求重新开始比赛并停止音乐。
	 */
	public static void restartRace() {
		RaceScreen.pauseOpen = false;
		// Closes the pause menu and asks GameCanvas to restart the race; music is stopped and its
		// player closed.
		LoadingScene.restartRequested = true;
		SoundPlayer.stop();
		SoundPlayer.close();
	}

	/**
	 * 按加载步骤编号执行场景加载。
	 *
	 * @param step 加载步骤编号。
	 */
	public final void onLoadStep(int step) {
		// Steps run in rising order: 10 data files, 15 stage choice, 20 track and backgrounds, 25
		// sprite sizes, 30 track build, 35 and 40 track objects, 45 race setup, 50 to 81 sprites,
		// minimap, start grid, HUD and music. Later steps need earlier ones: setupRace needs
		// trackObjects from step 40, steps 55 and 65 need the cars from step 45, and step 81
		// prepares the pools after all registrations. Step numbers without a case do nothing up to
		// 81; above 81 they update the frame.
		switch (step) {
			case 1: {
				return;
			}
			case 10: {
				// The scene file is kept between races unless releaseResources has set it to null,
				// so it is read and its images and palettes loaded only once.
				if (LoadingScene.sceneFile == null) {
					(LoadingScene.sceneFile = new MenuData("scene.bin", false)).imagePool.load();
					LoadingScene.sceneFile.palettes.load();
				}
				// The UI file is shared with RaceScreen and is never unloaded by this class.
				if (LoadingScene.uiFile == null) {
					LoadingScene.uiFile = RaceScreen.menuData;
					return;
				}
				break;
			}
			case 15: {
				LoadingScene.gameMode = RaceScreen.raceMode;
				switch (LoadingScene.gameMode) {
					case 0: {
						LoadingScene.stage = 0;
						break;
					}
					case 1: {
						// stageSelect picks the stage set and stageProgress the next map in it;
						// column 6 of the layout row holds the stage.
						LoadingScene.stageSelect = RaceScreen.gearSelect;
						LoadingScene.mapIndex = LoadingScene.stageProgress[LoadingScene.stageSelect];
						LoadingScene.stage = GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][6];
						break;
					}
					case 2: {
						// After the fourth race the cup data is cleared, which sets cupRace
						// back to -1 and restarts at the class's first stage.
						if (LoadingScene.cupRace >= 3) {
							resetCup();
						}
						if (LoadingScene.cupRace < 0) {
							LoadingScene.stage = RaceScreen.selectedCup << 2;
							break;
						}
						// Cup races map to four consecutive stages per speed class. Speed 1 gives
						// stage 4 for the first race, then 5, 6 and 7 as cupRace goes from 0 to
						// 2.
						LoadingScene.stage = (RaceScreen.selectedCup << 2) + (LoadingScene.cupRace + 1);
						break;
					}
					case 3: {
						// Track 2 with variant 1 gives stage 5.
						LoadingScene.stage = (RaceScreen.selectedTrack << 1) + RaceScreen.trackVariant;
						break;
					}
					case 4: {
						// Extra content selects modeSelect 0, which uses the item definitions;
						// otherwise modeAny (1) selects the event scripts. The same value later
						// indexes missionRecords and missionStars.
						LoadingScene.modeSelect = (RaceScreen.showStarMissions ? 0 : LoadingScene.modeAny);
						if (LoadingScene.modeSelect == 0) {
							// Track 1 with mission choice 3 gives modeIndex 11, the row that
							// supplies the stage in column 2.
							LoadingScene.modeIndex = (RaceScreen.selectedTrack << 3) + RaceScreen.missionChoice;
							LoadingScene.stage = GameConfig.starMissions[LoadingScene.modeIndex][2];
							break;
						}
						if (LoadingScene.modeSelect == LoadingScene.modeAny) {
							LoadingScene.modeIndex = (RaceScreen.selectedTrack << 1) + RaceScreen.trackVariant;
							LoadingScene.stage = GameConfig.lapMissions[LoadingScene.modeIndex][0][2];
							break;
						}
						break;
					}
				}
				return;
			}
			case 20: {
				loadTrack(LoadingScene.stage);
				// Two stages share one background set: stages 4 and 5 both load bgC_2 and bgF_2
				// and the colours at index 2.
				this.bgTileNear = GameUtils.loadImage(new StringBuffer().append("bgC_").append(LoadingScene.stage / 2).toString(), GameCanvas.otherResources);
				this.bgTileFar = GameUtils.loadImage(new StringBuffer().append("bgF_").append(LoadingScene.stage / 2).toString(), GameCanvas.otherResources);
				Game.gradientTop = GameConfig.gradientPairs[LoadingScene.stage / 2][0];
				Game.gradientBottom = GameConfig.gradientPairs[LoadingScene.stage / 2][1];
				Game.borderLight = GameConfig.borderColors[LoadingScene.stage / 2][0];
				Game.borderDark = GameConfig.borderColors[LoadingScene.stage / 2][1];
				Game.shadowLight = GameConfig.shadowColors[LoadingScene.stage / 2][0];
				Game.shadowDark = GameConfig.shadowColors[LoadingScene.stage / 2][1];
				LoadingScene.groundColor = GameConfig.colorPalette[LoadingScene.stage / 2];
				LoadingScene.skyColor = GameConfig.accentColors[LoadingScene.stage / 2];
				LoadingScene.backgroundColor = -1;
				LoadingScene.curveShowing = false;
				return;
			}
			case 25: {
				// These sizes must be set before steps 35, 55 and 70, which register sprites with
				// sizeSteps and minSizePercent.
				SpriteBase.defaultTimer = 200;
				SpriteBase.minSizePercent = 30;
				SpriteBase.sizeSteps = 7;
				SpriteBase.shadowOffset = 10;
				Game.nearSegments = 15;
				Game.farSegments = 16;
				Unit.sideBias = 0;
				Unit.sideCounter = 0;
				return;
			}
			case 30: {
				// The reach is set before the track is built.
				Screen.setReach(35L);
				buildTrack();
				return;
			}
			case 35: {
				// The track list is circular, so each pass over it stops on returning to the head.
				TrackNode node = Game.trackList.head;
				final Hashtable hashtable = new Hashtable();
				do {
					final SpriteBase sprite;
					// Track objects with the same non-negative spriteId share one Sprite. Only the
					// first one is registered with the image pool, so each graphic is prepared
					// once. The do-while needs a non-empty circular list.
					if ((sprite = node.sprite).spriteId >= 0) {
						final Short key = new Short(sprite.spriteId);
						if (hashtable.containsKey(key)) {
							((AnimatedSprite) sprite).frames = (Sprite) hashtable.get(key);
						} else {
							final Sprite created = new Sprite(LoadingScene.sceneFile, sprite.spriteId);
							((AnimatedSprite) sprite).frames = created;
							hashtable.put(key, created);
							LoadingScene.sceneFile.imagePool.register(created, SpriteBase.sizeSteps, SpriteBase.minSizePercent);
						}
					}
				} while (!(node = node.next()).equals(Game.trackList.head));
				hashtable.clear();
				return;
			}
			case 40: {
				LoadingScene.trackObjects.removeAllElements();
				TrackNode node = Game.trackList.head;
				do {
					final SpriteBase sprite;
					// Only layers 0–5 go into trackObjects; setObjectsEnabled and the per-frame timers act
					// on this list only.
					if ((sprite = node.sprite).layer >= 0 && sprite.layer < 6) {
						LoadingScene.trackObjects.addElement(sprite);
					}
				} while (!(node = node.next()).equals(Game.trackList.head));
				return;
			}
			case 45: {
				setupRace();
				return;
			}
			case 50: {
				TrackNode node = Game.trackList.head;
				do {
					final SpriteBase sprite;
					AnimatedSprite anim;
					short segment;
					// Layer-6 animated sprites with more than one frame set and a segment order
					// get animation 0 or 1. The choice comes from the sign of the 2D cross product
					// of the segment direction and the offset from the segment start to the
					// sprite, both as (x, -z): a positive product picks 0, zero or negative picks
					// 1.
					if ((sprite = node.sprite).layer == 6 && sprite instanceof AnimatedSprite && (anim = (AnimatedSprite) sprite).frames != null
							&& anim.frames.getCount() > 1 && (segment = anim.order) >= 0) {
						Game.track.pointAt(segment, Game.vecA);
						Game.track.pointAt(segment + 1, Game.vecB);
						Game.vecC.set(Game.vecB.delta(Game.vecA));
						Game.vecD.set(sprite.position.delta(Game.vecA));
						Game.flatA.set(Game.vecC.x, -Game.vecC.z);
						Game.flatB.set(Game.vecD.x, -Game.vecD.z);
						if (Game.flatA.cross(Game.flatB) > 0L) {
							anim.animId = 0;
						} else {
							anim.animId = 1;
						}
					}
				} while (!(node = node.next()).equals(Game.trackList.head));
				return;
			}
			case 55: {
				// Each car registers four scaled sprites; this needs the cars that setupRace made
				// at step 45.
				for (int i = 0; i < LoadingScene.cars.length; ++i) {
					LoadingScene.sceneFile.imagePool.registerScaled(LoadingScene.cars[i].frontSprite, SpriteBase.sizeSteps, SpriteBase.minSizePercent, this.zoomBlend);
					LoadingScene.sceneFile.imagePool.registerScaled(LoadingScene.cars[i].backSprite, SpriteBase.sizeSteps, SpriteBase.minSizePercent, this.zoomBlend);
					LoadingScene.sceneFile.imagePool.registerScaled(LoadingScene.cars[i].boostSprite, SpriteBase.sizeSteps, SpriteBase.minSizePercent, this.zoomBlend);
					LoadingScene.sceneFile.imagePool.registerScaled(LoadingScene.cars[i].brakeSprite, SpriteBase.sizeSteps, SpriteBase.minSizePercent, this.zoomBlend);
				}
				return;
			}
			case 60: {
				this.buildMinimap();
				return;
			}
			case 65: {
				this.updateCarPositions();
				return;
			}
			case 70: {
				LoadingScene.effectSprites = new Sprite[LoadingScene.effectSpriteTable.length];
				for (int i = 0; i < LoadingScene.effectSprites.length; ++i) {
					final short spriteId;
					// Ids whose table entry is -1 keep a null slot, so users of effectSprites must
					// expect nulls.
					if ((spriteId = effectSpriteId((short) i)) >= 0) {
						LoadingScene.effectSprites[i] = new Sprite(LoadingScene.sceneFile, spriteId);
						LoadingScene.effectSprites[i].setIndex(0);
						LoadingScene.sceneFile.imagePool.registerScaled(LoadingScene.effectSprites[i], SpriteBase.sizeSteps, SpriteBase.minSizePercent, this.zoomBlend);
					}
				}
				(LoadingScene.rankIndicator = new Sprite(LoadingScene.sceneFile, 77)).setIndex(0);
				(LoadingScene.curveSprite = new Sprite(LoadingScene.sceneFile, 79)).setIndex(0);
				(LoadingScene.overlaySprite = new Sprite(LoadingScene.sceneFile, 81)).setIndex(0);
				return;
			}
			case 75: {
				this.menuBackdrop = GameUtils.loadOtherImage("gmenu");
				// Mode 3 and mode 4 have their own HUD sprites; all other modes use sprite 16.
				if (LoadingScene.gameMode == 3) {
					this.hudSprite = new Sprite(LoadingScene.uiFile, 14);
				} else if (LoadingScene.gameMode == 4) {
					this.hudSprite = new Sprite(LoadingScene.uiFile, 15);
				} else {
					this.hudSprite = new Sprite(LoadingScene.uiFile, 16);
				}
				this.hudSprite.setIndex(0);
				final Sprite hud = this.hudSprite;
				// Sprite positions are in 1/256 pixel, and width<<7 equals (width/2)<<8, so the
				// HUD is centred on the screen. The old and new rectangles are both marked dirty
				// before and after the move.
				final int targetX = GameUtils.width << 7;
				final int targetY = GameUtils.height << 7;
				if (hud.posX != targetX || hud.posY != targetY) {
					DirtyRegion.add((hud.posX >> 8) + hud.left, (hud.posY >> 8) + hud.top, (hud.posX >> 8) + hud.right,
							(hud.posY >> 8) + hud.bottom);
					hud.posX = targetX;
					hud.posY = targetY;
					DirtyRegion.add((hud.posX >> 8) + hud.left, (hud.posY >> 8) + hud.top, (hud.posX >> 8) + hud.right,
							(hud.posY >> 8) + hud.bottom);
				}
				this.energyBar = GameUtils.loadImage("m_eneryline0", GameCanvas.otherResources);
				// Four ints per spark, 80 for the 20 sparks.
				this.sparkCoords = new int[this.sparkCount << 2];
				this.itemIcons = new Sprite[8];
				for (int i = 0; i < 8; ++i) {
					this.itemIcons[i] = new Sprite(LoadingScene.uiFile, LoadingScene.itemIconTable[i][1]);
					this.itemIcons[i].setIndex(0);
				}
				// Only the tutorial loads the tutor and key sprites; paint uses them only in mode
				// 0.
				if (LoadingScene.gameMode == 0) {
					this.tutorSprite = new Sprite(LoadingScene.uiFile, 67);
					this.tutorSprite.setIndex(0);
					this.keySprite = new Sprite(LoadingScene.uiFile, 68);
					this.keySprite.setIndex(0);
					return;
				}
				break;
			}
			case 80: {
				this.startSprite = new Sprite(LoadingScene.uiFile, 33);
				this.startSprite.setIndex(0);
				this.startCounter = -1;
				// In mode 1, intro text loaded by setupRace keeps the countdown waiting until the
				// player has read it or skipped it.
				this.startReady = (LoadingScene.gameMode != 1 || this.textLines == null);
				this.startDone = false;
				this.startRunning = false;
				this.startAborted = false;
				// Snaps the rank avatars to the starting order; this needs carSlots from step 45
				// and the grid positions from step 65.
				syncCarOrder();
				return;
			}
			case 81: {
				// Preparing comes last, after every sprite of the race has been registered with
				// the pools.
				LoadingScene.sceneFile.imagePool.prepare();
				LoadingScene.sceneFile.palettes.prepare();
				LoadingScene.uiFile.imagePool.prepare();
				LoadingScene.uiFile.palettes.prepare();
				// Stages 0 to 3 play bgm1.mid and stages 4 to 7 play bgm2.mid; -1 is passed as the
				// loop count.
				SoundPlayer.play(new StringBuffer().append("bgm").append(1 + LoadingScene.stage / 4).append(".mid").toString(), -1);
				return;
			}
			default: {
				if (step > 81) {
					updateFrame();
				}
				break;
			}
		}
	}

	/**
	 * 把车辆摆放到起跑位置。
	 */
	private void updateCarPositions() {
		// With a single car it moves one step along the start direction: each component is scaled
		// so the step has length 4096.
		final long dirLength = startDirection.length();
		if (LoadingScene.cars.length == 1) {
			LoadingScene.cars[0].position.add((startDirection.x << 12) / dirLength, (startDirection.y << 12) / dirLength,
					(startDirection.z << 12) / dirLength);
			LoadingScene.cars[0].setHeading(startDirection);
			LoadingScene.cars[0].segmentIndex = Game.startSegment;
			return;
		}
		// Six cars fill three rows of two on the segments startSegment, +1 and +2. Without
		// sorting, cars 0 and 1 take the first row.
		placeStart(-1);
		final int[][] grid = new int[6][2];
		for (int i = 0; i < 6; ++i) {
			grid[i][0] = i;
			grid[i][1] = LoadingScene.cupGrid[3][i];
		}
		// From the second cup race on, the grid is reordered by accumulated points in cupGrid[3].
		if (LoadingScene.gameMode == 2 && LoadingScene.cupRace > 0) {
			GameUtils.sortRowsByColumn(grid, 1);
		}
		for (int i = 0; i < 3; ++i) {
			final int segment = Game.startSegment + i;
			Game.track.pointAt(segment, Game.vecB);
			Game.track.segmentEnds(segment, Game.vecA, Game.vecC);
			Game.track.pointAt(segment + 1, Game.vecE);
			// vecF spans the segment's width between its two edges and vecD points from this
			// segment's point to the next one.
			Game.vecF.set(Game.vecA.delta(Game.vecC));
			Game.vecD.set(Game.vecE.delta(Game.vecB));
			final int left = grid[i << 1][0];
			final int right = grid[(i << 1) + 1][0];
			LoadingScene.cars[left].position.set(Game.vecB);
			LoadingScene.cars[right].position.set(Game.vecB);
			final long forwardLength;
			final long half = (forwardLength = Game.vecD.length()) / 2L;
			// Both cars move half way toward the next point, then sideways by one sixth of the
			// width in opposite directions.
			LoadingScene.cars[left].position.add(Game.vecD.x * half / forwardLength, Game.vecD.y * half / forwardLength, Game.vecD.z * half / forwardLength);
			LoadingScene.cars[right].position.add(Game.vecD.x * half / forwardLength, Game.vecD.y * half / forwardLength, Game.vecD.z * half / forwardLength);
			final long sideLength;
			final long sixth = (sideLength = Game.vecF.length()) / 6L;
			LoadingScene.cars[left].position.add(Game.vecF.x * sixth / sideLength, Game.vecF.y * sixth / sideLength, Game.vecF.z * sixth / sideLength);
			LoadingScene.cars[right].position.add(-Game.vecF.x * sixth / sideLength, -Game.vecF.y * sixth / sideLength, -Game.vecF.z * sixth / sideLength);
			LoadingScene.cars[left].segmentIndex = segment;
			LoadingScene.cars[right].segmentIndex = segment;
			// Velocity starts along the segment direction in the (x, -z) plane.
			LoadingScene.cars[left].velocity.set(Game.vecD.x, -Game.vecD.z);
			LoadingScene.cars[right].velocity.set(Game.vecD.x, -Game.vecD.z);
		}
	}

	/**
	 * 根据赛道采样点构建当前关卡小地图图像。
	 */
	private void buildMinimap() {
		// The bounds start at 0, so the box always contains the world origin as well as every edge
		// point.
		LoadingScene.minimapShift = GameConfig.minimapShifts[LoadingScene.stage];
		long minX = 0L;
		long maxX = 0L;
		long minY = 0L;
		long maxY = 0L;
		for (int i = 0; i < Game.track.pointCount(); ++i) {
			Game.track.segmentEnds(i, LoadingScene.trackPointB, LoadingScene.trackPointA);
			if (LoadingScene.trackPointA.x < minX) {
				minX = LoadingScene.trackPointA.x;
			}
			if (LoadingScene.trackPointA.x > maxX) {
				maxX = LoadingScene.trackPointA.x;
			}
			if (LoadingScene.trackPointA.z < minY) {
				minY = LoadingScene.trackPointA.z;
			}
			if (LoadingScene.trackPointA.z > maxY) {
				maxY = LoadingScene.trackPointA.z;
			}
			if (LoadingScene.trackPointB.x < minX) {
				minX = LoadingScene.trackPointB.x;
			}
			if (LoadingScene.trackPointB.x > maxX) {
				maxX = LoadingScene.trackPointB.x;
			}
			if (LoadingScene.trackPointB.z < minY) {
				minY = LoadingScene.trackPointB.z;
			}
			if (LoadingScene.trackPointB.z > maxY) {
				maxY = LoadingScene.trackPointB.z;
			}
		}
		this.minimapCenterX = (minX + maxX) / 2L;
		this.minimapCenterY = (minY + maxY) / 2L;
		// The width is the x span shifted down, plus 2. A span of 8388608 with shift 17 gives 64 +
		// 2 = 66 pixels.
		this.minimapWidth = (int) (maxX - minX >> LoadingScene.minimapShift) + 2;
		this.minimapHeight = (int) (maxY - minY >> LoadingScene.minimapShift) + 2;
		this.minimapImage = Image.createImage(this.minimapWidth, this.minimapHeight);
		final Graphics graphics;
		(graphics = this.minimapImage.getGraphics()).setClip(0, 0, this.minimapWidth, this.minimapHeight);
		graphics.setColor(16711935);
		graphics.fillRect(0, 0, this.minimapWidth, this.minimapHeight);
		Game.track.segmentEnds(0, LoadingScene.trackPointA, LoadingScene.trackPointB);
		// Each segment is filled as two triangles between its edge points and those of the next
		// segment, and the two edges get black lines. The points of the next segment then become
		// the start of the following one.
		for (int i = 0; i < Game.track.pointCount(); ++i) {
			Game.track.segmentEnds(i + 1, LoadingScene.trackPointC, LoadingScene.trackPointD);
			graphics.setColor(16777215);
			graphics.fillTriangle((int) ((LoadingScene.trackPointA.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointA.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointB.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointB.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointD.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointD.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2));
			graphics.fillTriangle((int) ((LoadingScene.trackPointA.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointA.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointD.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointD.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointC.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointC.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2));
			graphics.setColor(0);
			graphics.drawLine((int) ((LoadingScene.trackPointA.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointA.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointC.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointC.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2));
			graphics.drawLine((int) ((LoadingScene.trackPointB.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointB.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2),
					(int) ((LoadingScene.trackPointD.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2),
					(int) ((LoadingScene.trackPointD.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2));
			LoadingScene.trackPointA.set(LoadingScene.trackPointC);
			LoadingScene.trackPointB.set(LoadingScene.trackPointD);
		}
		// The start point gets a black square of minimapDotSize pixels with a white square two
		// pixels smaller inside.
		Game.track.pointAt(0, LoadingScene.trackPointA);
		final int centerPx = (int) ((LoadingScene.trackPointA.x - this.minimapCenterX >> LoadingScene.minimapShift) + this.minimapWidth / 2);
		final int centerPy = (int) ((LoadingScene.trackPointA.z - this.minimapCenterY >> LoadingScene.minimapShift) + this.minimapHeight / 2);
		graphics.setColor(0);
		final int dot = this.minimapDotSize;
		graphics.fillRect(centerPx - dot / 2, centerPy - dot / 2, dot, dot);
		graphics.setColor(16777215);
		final int inner = this.minimapDotSize - 2;
		graphics.fillRect(centerPx - inner / 2, centerPy - inner / 2, inner, inner);
		// The image is read back so the key colour can become transparent and white can be
		// replaced with a second ARGB value. Other pixels keep the values getRGB returned, and
		// createRGBImage then uses the alpha.
		final int[] pixels = new int[this.minimapWidth * this.minimapHeight];
		this.minimapImage.getRGB(pixels, 0, this.minimapWidth, 0, 0, this.minimapWidth, this.minimapHeight);
		this.minimapImage = null;
		for (int pixelCount = pixels.length, p = 0; p < pixelCount; ++p) {
			final int c;
			if ((c = (pixels[p] & 0xFFFFFF)) == 16711935) {
				pixels[p] = 0;
			} else if (c == 16777215) {
				pixels[p] = 1694498815;
			}
		}
		this.minimapImage = Image.createRGBImage(pixels, this.minimapWidth, this.minimapHeight, true);
	}

	/**
	 * 根据当前关卡模式初始化车辆、难度和结算环境。
	 */
	private void setupRace() {
		// The sprite ids stay -1 for modes that build their own cars; only modes 0, 3 and 4 set
		// them for the single player car.
		int driverSpriteId = -1;
		int carSpriteId = -1;
		LoadingScene.state = 0;
		LoadingScene.bonusPoints = 0;
		LoadingScene.targetScore = 0;
		LoadingScene.bagCount = 0;
		LoadingScene.lapCount = 0;
		LoadingScene.resultTicks = 0;
		LoadingScene.raceTimeTicks = 0L;
		LoadingScene.frameTicks = 0L;
		LoadingScene.lastLapTicks = 0L;
		LoadingScene.difficulty = RaceScreen.raceSpeedIdx;
		LoadingScene.tauntX = 0;
		LoadingScene.playerCollided = false;
		// Only the tutorial holds back the energy regeneration; a tutorial left early must not
		// carry its lock into the next race.
		LoadingScene.tutorialLock = false;
		this.endingPlaying = false;
		// Modes 0, 1 and 4 fix the difficulty (0, 1 and 2); modes 2 and 3 use the class picked in
		// the menu. Mode 4 gives difficulty 2 and 120 percent speed.
		if (LoadingScene.gameMode != 3 && LoadingScene.gameMode != 2) {
			if (LoadingScene.gameMode == 0) {
				LoadingScene.difficulty = 0;
				LoadingScene.speedPercent = 60;
			} else if (LoadingScene.gameMode == 1) {
				LoadingScene.difficulty = 1;
				LoadingScene.speedPercent = 90;
			} else {
				LoadingScene.difficulty = 2;
				LoadingScene.speedPercent = 120;
			}
		} else if (LoadingScene.difficulty == 0) {
			LoadingScene.speedPercent = 60;
		} else if (LoadingScene.difficulty == 1) {
			LoadingScene.speedPercent = 90;
		} else {
			LoadingScene.speedPercent = 120;
		}
		// Each equipped sprite id becomes an item key for carModIds, and the bag slot is emptied.
		for (int i = 0; i < RaceScreen.equippedIds.length; ++i) {
			if (RaceScreen.equippedIds[i] >= 0) {
				final short id = (short) RaceScreen.equippedIds[i];
				short modId = 0;
				// Gives the key of the matching itemIconTable row, or -1 when no row matches.
				for (int j = 0; j < LoadingScene.itemIconTable.length; ++j) {
					if (LoadingScene.itemIconTable[j][1] == id) {
						modId = LoadingScene.itemIconTable[j][0];
						break;
					}
					modId = -1;
				}
				LoadingScene.carModIds[i] = modId;
			} else {
				LoadingScene.carModIds[i] = -1;
			}
			RaceScreen.equippedIds[i] = -1;
		}
		// The record keeps the bag too: the emptied bag is saved, so reading the record does not
		// give the items back.
		saveGame();
		switch (LoadingScene.gameMode) {
			case 0: {
				driverSpriteId = 0;
				carSpriteId = 8;
				LoadingScene.tutorialStep = -1;
				LoadingScene.tutorialLock = true;
				LoadingScene.tutorialTicks = 100;
				LoadingScene.obstacleTicks = 0;
				// The tutorial starts with every track object hidden; its steps show layers 0 to 4
				// one after another.
				setObjectsEnabled(-1, false);
				break;
			}
			case 1: {
				LoadingScene.cars = new Unit[6];
				for (int i = 0; i < LoadingScene.cars.length; ++i) {
					final int carSlot;
					// Columns 0 to 5 of the layout row give the car slot of each of the six cars.
					final short carSprite = carSlotToId(carSlot = GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][i]);
					short driverSlot;
					if ((driverSlot = modToSlot(carSlot)) < 0) {
						driverSlot = (short) GameUtils.randomBelow(8);
					}
					final short driverSprite = toRankSlot(driverSlot);
					LoadingScene.cars[i] = new Unit(new Position(Game.vecA.x, Game.vecA.y, Game.vecA.z), i);
					LoadingScene.cars[i].setSprites(new Sprite(LoadingScene.sceneFile, driverSprite), new Sprite(LoadingScene.sceneFile, carSprite),
							new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(driverSprite, 1)),
							new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(driverSprite, 2)));
					LoadingScene.cars[i].setSlotCount(2);
					if (i != 0) {
						// Opponents get level i*10+20, from 30 for car 1 up to 70 for car 5; the
						// player keeps the default.
						LoadingScene.cars[i].setLevel(i * 10 + 20);
					}
				}
				// Layer 5 objects are hidden in modes 1 and 2 and in lap missions.
				setObjectsEnabled(5, false);
				initCarSlots(6);
				// The layout stores the required finishing place starting at 1; requiredRank holds it
				// from 0 and is compared with the player's rank. The briefing shows requiredRank+1.
				LoadingScene.requiredRank = GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][7] - 1;
				this.messageImage = makeMessageBox(new StringBuffer().append("通过本关需获得名次【").append(LoadingScene.requiredRank + 1).append("】").toString(),
						GameUtils.width - 20, 200);
				LoadingScene.messageCountdown = -1;
				this.overlayTimer = new Sprite(LoadingScene.uiFile, 17);
				this.overlayTimer.setIndex(0);
				this.portraitSprites = new Sprite[LoadingScene.portraitIds.length];
				for (int i = 0; i < this.portraitSprites.length; ++i) {
					this.portraitSprites[i] = new Sprite(LoadingScene.uiFile, LoadingScene.portraitIds[i]);
				}
				// Columns 8 and 9 of the layout row give the first and last intro text entries; -1
				// in column 8 means no intro.
				loadTextPage(GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][8],
						GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][9]);
				break;
			}
			case 2: {
				// Column 0 of cupGrid is the player's car and driver, and it is written for every
				// race of the cup.
				carSpriteId = carSlotToId(RaceScreen.gearSelect);
				driverSpriteId = toRankSlot(RaceScreen.gearSelect2);
				LoadingScene.cars = new Unit[6];
				LoadingScene.cupGrid[0][0] = carSpriteId;
				LoadingScene.cupGrid[1][0] = driverSpriteId;
				// Only the first cup race draws opponents, and later races reuse cupGrid. The
				// player's own car and driver are removed first, so pickUnique draws five distinct
				// others. cupGrid rows: 0 car sprite, 1 driver sprite, 2 random 0–99, 3 cup
				// points.
				if (LoadingScene.cupRace == -1) {
					final Vector carPool = new Vector();
					// The pools hold car slots 0 to 8 and driver slots 0 to 7, minus the player's
					// own.
					for (int i = 0; i < 9; ++i) {
						carPool.addElement(new Integer(i));
					}
					for (int i = 0; i < carPool.size(); ++i) {
						final Integer picked;
						if ((picked = (Integer) carPool.elementAt(i)).intValue() == RaceScreen.gearSelect) {
							carPool.removeElement(picked);
							break;
						}
					}
					final Vector driverPool = new Vector();
					for (int i = 0; i < 8; ++i) {
						driverPool.addElement(new Integer(i));
					}
					for (int i = 0; i < driverPool.size(); ++i) {
						final Integer picked;
						if ((picked = (Integer) driverPool.elementAt(i)).intValue() == RaceScreen.gearSelect2) {
							driverPool.removeElement(picked);
							break;
						}
					}
					// Indexes are drawn into the pools, so carPicks has 5 of the 8 remaining cars
					// and driverPicks 5 of the 7 remaining drivers.
					final int[] carPicks = GameUtils.pickUnique(0, carPool.size() - 1, 5);
					final int[] driverPicks = GameUtils.pickUnique(0, driverPool.size() - 1, 5);
					for (int i = 1; i < LoadingScene.cupGrid[0].length; ++i) {
						final int carKey = ((Integer) carPool.elementAt(carPicks[i - 1])).intValue();
						final int j = driverPicks[i - 1];
						int driverKey;
						// While extras are locked, each opponent takes its car's default driver,
						// or a random one when there is none, and the drawn driver is not used.
						if (!RaceScreen.extrasLocked) {
							driverKey = ((Integer) driverPool.elementAt(j)).intValue();
						} else if ((driverKey = modToSlot(carKey)) < 0) {
							driverKey = GameUtils.randomBelow(8);
						}
						LoadingScene.cupGrid[0][i] = carSlotToId(carKey);
						LoadingScene.cupGrid[1][i] = toRankSlot(driverKey);
						LoadingScene.cupGrid[2][i] = GameUtils.randomBelow(100);
					}
				}
				// Incremented after the draw, so the first race runs with cupRace 0.
				LoadingScene.cupRace++;
				for (int i = 0; i < LoadingScene.cars.length; ++i) {
					LoadingScene.cars[i] = new Unit(new Position(Game.vecA.x, Game.vecA.y, Game.vecA.z), i);
					LoadingScene.cars[i].setSprites(new Sprite(LoadingScene.sceneFile, (short) LoadingScene.cupGrid[1][i]),
							new Sprite(LoadingScene.sceneFile, (short) LoadingScene.cupGrid[0][i]),
							new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(LoadingScene.cupGrid[1][i], 1)),
							new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(LoadingScene.cupGrid[1][i], 2)));
					LoadingScene.cars[i].setSlotCount(2);
					if (i != 0) {
						LoadingScene.cars[i].setLevel(i * 10 + 20);
					}
				}
				setObjectsEnabled(5, false);
				initCarSlots(6);
				break;
			}
			case 3: {
				// Time trial hides layers 1 and 5 and drives alone.
				carSpriteId = carSlotToId(RaceScreen.gearSelect);
				driverSpriteId = toRankSlot(RaceScreen.gearSelect2);
				setObjectsEnabled(1, false);
				setObjectsEnabled(5, false);
				break;
			}
			case 4: {
				if (LoadingScene.modeSelect == 0) {
					// Star mission columns: 0 driver, 1 car, 2 stage, 3 start section, 4 seconds,
					// 5 target points. 60 seconds give timeLimit 60000 ms.
					driverSpriteId = GameConfig.starMissions[LoadingScene.modeIndex][0];
					carSpriteId = GameConfig.starMissions[LoadingScene.modeIndex][1];
					final int startSection = GameConfig.starMissions[LoadingScene.modeIndex][3];
					LoadingScene.timeLimit = (LoadingScene.timeLeft = GameConfig.starMissions[LoadingScene.modeIndex][4] * 1000);
					LoadingScene.targetScore = GameConfig.starMissions[LoadingScene.modeIndex][5];
					placeStart(startSection);
					setObjectsEnabled(0, false);
				} else if (LoadingScene.modeSelect == LoadingScene.modeAny) {
					// Lap missions read the driver and car from the first row of the entry and the
					// seconds from the second.
					driverSpriteId = GameConfig.lapMissions[LoadingScene.modeIndex][0][0];
					carSpriteId = GameConfig.lapMissions[LoadingScene.modeIndex][0][1];
					LoadingScene.timeLimit = (LoadingScene.timeLeft = GameConfig.lapMissions[LoadingScene.modeIndex][1][0] * 1000);
					placeStart(0);
					setObjectsEnabled(5, false);
				}
				setObjectsEnabled(1, false);
				break;
			}
		}
		// When no branch built cars, a single player car is made from the chosen sprite ids.
		if (LoadingScene.cars == null) {
			(LoadingScene.cars = new Unit[1])[0] = new Unit(new Position(Game.vecA.x, Game.vecA.y, Game.vecA.z), 0);
			LoadingScene.cars[0].setSprites(new Sprite(LoadingScene.sceneFile, (short) driverSpriteId), new Sprite(LoadingScene.sceneFile, (short) carSpriteId),
					new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(driverSpriteId, 1)), new Sprite(LoadingScene.sceneFile, LoadingScene.lookupCarMod(driverSpriteId, 2)));
			LoadingScene.cars[0].setSlotCount(2);
		}
		Game.setPlayer(LoadingScene.cars[0]);
		((Unit) Game.player).setSlotCount(RaceScreen.shopLevel - 1);
		for (int i = 0; i < LoadingScene.carModIds.length; ++i) {
			if (LoadingScene.carModIds[i] >= 0) {
				((Unit) Game.player).addSlot((short) LoadingScene.carModIds[i], false);
			}
		}
	}

	/**
	 * 初始化六辆车的名次槽与头像。
	 *
	 * @param carCount 车辆数（未使用，固定为 6）。
	 */
	private void initCarSlots(final int carCount) {
		// Each car starts at its own index as place, with its avatar at index*40 pixels.
		LoadingScene.carSlots = new int[6][2];
		LoadingScene.carOrder = new int[6];
		for (int i = 0; i < 6; ++i) {
			LoadingScene.carSlots[i][0] = i;
			LoadingScene.carSlots[i][1] = i * 40;
		}
		LoadingScene.avatarSprites = new Sprite[6];
		for (int i = 0; i < 6; ++i) {
			// The avatar id comes from the car's body sprite through carTable; it is -1 when the
			// body is missing or not in the table.
			LoadingScene.avatarSprites[i] = new Sprite(LoadingScene.uiFile, unitCarId(LoadingScene.cars[i]));
			LoadingScene.avatarSprites[i].setIndex(0);
		}
	}

	/**
	 * 按角色编号取对应的附加 Sprite 编号。
	 */
	private static short lookupCarMod(final int driverId, final int part) {
		// part must be 1 or 2, the only columns after the id. Driver 3 with part 2 gives 40.
		if (driverId >= 0 && part > 0 && part < LoadingScene.sceneTable[0].length) {
			for (int i = 0; i < LoadingScene.sceneTable.length; ++i) {
				if (LoadingScene.sceneTable[i][0] == driverId) {
					return LoadingScene.sceneTable[i][part];
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * 设置指定图层（负数表示全部）上赛道物体的启用状态。
	 */
	private static void setObjectsEnabled(final int layer, final boolean enabled) {
		for (int i = 0; i < LoadingScene.trackObjects.size(); ++i) {
			final SpriteBase item;
			// A negative layer matches every object in trackObjects.
			if ((item = (SpriteBase) LoadingScene.trackObjects.elementAt(i)).layer == layer || layer < 0) {
				// Only the visible flag changes; the active flag and timers stay as they are.
				item.visible = enabled;
			}
		}
	}

	/**
	 * 每帧处理按键、比赛流程与结算界面。
	 *
	 * @param keyCode 当前按键编码。
	 */
	public final void step(final int keyCode) {
		// Frames are ignored unless scene 4 is current and the scene is still running.
		if (GameCanvas.currentScene == 4 && LoadingScene.running) {
			LoadingScene.globalTicks += 1L;
			switch (LoadingScene.state) {
				case 0: {
					if (this.startReady && !this.startDone) {
						try {
							// Waits 10 ms in each countdown frame, which slows the countdown
							// animation down.
							Thread.sleep(10L);
						} catch (Exception ex) {}
					}
					if (LoadingScene.gameMode == 1 && !this.startReady) {
						// Key 4 scrolls the intro text by one line, and key 5 runs advanceText
						// until it reports the end.
						if (GameCanvas.pressedKey == 4) {
							GameCanvas.clearKeys();
							if (advanceText()) {
								this.startReady = true;
							}
						}
						if (GameCanvas.pressedKey == 5) {
							GameCanvas.clearKeys();
							while (!advanceText()) {}
							this.startReady = true;
						}
					}
					if (this.startReady && !this.startDone && this.startSprite != null) {
						// play(true) reports the end of the countdown animation; the goal banner
						// of mode 1 then starts its messageLength countdown.
						if (this.startSprite.play(true)) {
							this.startSprite.release();
							this.startSprite = null;
							this.startDone = true;
							LoadingScene.messageCountdown = LoadingScene.messageLength;
						} else if (!this.startAborted && this.startSprite != null && this.startSprite.frameIndex >= 11) {
							this.startRunning = true;
							// The other cars launch while the countdown shows frame 11. The player
							// launches with key 0 or 12 from frame 11 on, and startAborted keeps
							// that from repeating.
							if (this.startSprite.frameIndex == 11) {
								for (int i = 0; i < LoadingScene.cars.length; ++i) {
									if (LoadingScene.cars[i] != null && !LoadingScene.cars[i].equals(Game.player)) {
										LoadingScene.cars[i].launch();
									}
								}
							}
							if (keyCode == 0 || keyCode == 12) {
								this.startAborted = true;
								((Unit) Game.player).launch();
								GameCanvas.clearKeys();
							}
						}
					}
					if (this.startRunning) {
						// While the pause menu is open, keys go to the menu and the race logic
						// below does not run.
						if (RaceScreen.pauseOpen) {
							GameCanvas.menuScene.handleKey(keyCode);
							break;
						}
						// Key 5 opens the pause menu, as menu state 15 in modes 0 and 2 and as 14
						// in the others, and pauses the music.
						if (keyCode == 5) {
							GameCanvas.clearKeys();
							if (LoadingScene.gameMode != 0 && LoadingScene.gameMode != 2) {
								RaceScreen.isStarted = false;
								GameCanvas.menuScene.setState((byte) 14);
							} else {
								RaceScreen.isStarted = false;
								GameCanvas.menuScene.setState((byte) 15);
							}
							RaceScreen.pauseOpen = true;
							SoundPlayer.pause();
							break;
						}
						// Keys 11 and 13 rotate the item slots in opposite directions; paint then
						// shows the scroll animation.
						if (keyCode == 11 || keyCode == 13) {
							((Unit) Game.player).rotateSlots(keyCode == 11);
							GameCanvas.clearKeys();
						}
						// A frame time of one second or more is left out of the race time, so a
						// long pause does not count.
						if (GameCanvas.elapsed < 1000L) {
							LoadingScene.raceTimeTicks += GameCanvas.elapsed;
						}
						LoadingScene.frameTicks += 1L;
						int lapChanged = 0;
						if (Game.player.lapCount != LoadingScene.lapCount) {
							LoadingScene.lapCount = Game.player.lapCount;
							lapChanged = 1;
						}
						switch (LoadingScene.gameMode) {
							case 0: {
								// tutorialTicks counts 100 frames down. Reaching 0 moves to the next
								// tutorial step, and the next frame drops it to -1. It stays there
								// while the step's task is checked, and a finished task sets it
								// back to 100.
								if (LoadingScene.tutorialTicks >= 0 && --LoadingScene.tutorialTicks == 0) {
									LoadingScene.tutorialStep++;
									LoadingScene.keyIds = null;
									this.messageImage = null;
									GameCanvas.clearKeys();
									if (LoadingScene.tutorialStep >= 0 && LoadingScene.tutorialStep < GameConfig.tipMessages.length) {
										this.messageImage = makeMessageBox(GameConfig.tipMessages[LoadingScene.tutorialStep], 156, 200);
									}
									switch (LoadingScene.tutorialStep) {
										case 0:
											LoadingScene.keyIds = new int[] { 3, 1 };
											break;
										case 1:
											LoadingScene.keyIds = new int[] { 2 };
											break;
										case 2:
											setObjectsEnabled(0, true);
											LoadingScene.tutorialLock = false;
											break;
										case 3:
											LoadingScene.keyIds = new int[] { 0 };
											break;
										case 4:
											setObjectsEnabled(2, true);
											break;
										case 5:
											LoadingScene.obstacleTicks = 100;
											setObjectsEnabled(3, true);
											setObjectsEnabled(4, true);
											break;
										case 6:
											setObjectsEnabled(1, true);
											break;
										case 7:
										case 9:
											LoadingScene.keyIds = new int[] { 4 };
											break;
										default:
											break;
									}
								}
								if (LoadingScene.tutorialTicks < 0) {
									int stepDone = 0;
									switch (LoadingScene.tutorialStep) {
										case 0:
										case 1:
										case 3:
										case 7:
										case 9: {
											int pressed;
											// Key codes are mapped to key ids 0 to 4, the
											// numbering used in keyIds. Key code 14 becomes 3,
											// which ticks off the first entry of step 0's {3, 1}.
											if ((pressed = GameCanvas.pressedKey) == 12) {
												pressed = 0;
											} else if (pressed == 18) {
												pressed = 2;
											} else if (pressed == 14) {
												pressed = 3;
											} else if (pressed == 16) {
												pressed = 1;
											} else if (pressed == 15) {
												pressed = 4;
											}
											for (int i = 0; i < LoadingScene.keyIds.length; ++i) {
												if (pressed == LoadingScene.keyIds[i]) {
													LoadingScene.keyIds[i] += 5;
												}
											}
											// The step is done once every required key has reached
											// 5 or more.
											stepDone = 1;
											for (int i = 0; i < LoadingScene.keyIds.length; ++i) {
												if (LoadingScene.keyIds[i] < 5) {
													stepDone = 0;
												}
											}
											break;
										}
										case 2:
											// 105000 is full energy; paint draws it as a 105-pixel
											// bar.
											if (((Unit) Game.player).energy == 105000) {
												stepDone = 1;
											}
											break;
										case 4:
											if (((Unit) Game.player).padBoostTimer > 0) {
												stepDone = 1;
											}
											break;
										case 5:
											if (LoadingScene.obstacleTicks > 0) {
												LoadingScene.obstacleTicks--;
												break;
											}
											stepDone = 1;
											break;
										case 6:
											if (((Unit) Game.player).countSlots() > 0) {
												stepDone = 1;
											}
											break;
										case 8:
											// Step 8 is done when the player reaches segment 0.
											if (Game.player.segmentIndex == 0) {
												stepDone = 1;
											}
											break;
										default:
											break;
									}
									if (stepDone != 0) {
										GameCanvas.clearKeys();
										LoadingScene.tutorialTicks = 100;
										// Finishing step 9 ends the tutorial with exit code 1.
										if (LoadingScene.tutorialStep == 9) {
											endGame((byte) 1);
										}
									}
								}
								break;
							}
							case 1: {
								if (LoadingScene.messageCountdown >= 0) {
									if (LoadingScene.messageCountdown == 0) {
										this.messageImage = null;
									}
									LoadingScene.messageCountdown--;
								}
								// Three laps end the race in modes 1, 2 and 3 and open result
								// states 2, 3 and 4.
								if (LoadingScene.lapCount >= 3) {
									changeState(2);
								}
								break;
							}
							case 2: {
								if (LoadingScene.lapCount >= 3) {
									changeState(3);
								}
								break;
							}
							case 3: {
								if (lapChanged != 0) {
									// A lap time is the race time minus the mark of the previous
									// lap: a lap ending at 95000 ms after a mark at 47000 ms gives
									// 48000.
									if (LoadingScene.lapCount - 1 >= 0 && LoadingScene.lapCount - 1 < LoadingScene.bestTimes.length) {
										LoadingScene.bestTimes[LoadingScene.lapCount - 1] = (int) (LoadingScene.raceTimeTicks - LoadingScene.lastLapTicks);
									}
									LoadingScene.lastLapTicks = LoadingScene.raceTimeTicks;
									LoadingScene.resultTicks = 100;
								}
								if (LoadingScene.lapCount >= 3) {
									changeState(4);
								}
								break;
							}
							case 4: {
								// Mission time counts down by the real frame time and is held at
								// 0.
								if (LoadingScene.timeLeft > 0) {
									LoadingScene.timeLeft = (int) (LoadingScene.timeLeft - GameCanvas.elapsed);
								}
								if (LoadingScene.timeLeft <= 0) {
									LoadingScene.timeLeft = 0;
								}
								if (LoadingScene.modeSelect == 0) {
									// A star mission ends when the points reach the target or the
									// time runs out.
									if (LoadingScene.bonusPoints >= LoadingScene.targetScore) {
										LoadingScene.winFlag = true;
										changeState(5);
										break;
									}
									if (LoadingScene.timeLeft <= 0) {
										LoadingScene.winFlag = false;
										changeState(5);
									}
									break;
								}
								if (LoadingScene.modeSelect == LoadingScene.modeAny) {
									// A lap mission is won when the player completes a lap before
									// the time runs out.
									if (lapChanged != 0 && LoadingScene.timeLeft >= 0) {
										LoadingScene.winFlag = true;
										changeState(5);
										break;
									}
									if (LoadingScene.timeLeft <= 0) {
										LoadingScene.winFlag = false;
										changeState(5);
									}
								}
								break;
							}
							default:
								break;
						}
						for (int i = 0; i < LoadingScene.cars.length; ++i) {
							// Each car updates with the player car and the key code of this frame.
							LoadingScene.cars[i].update(LoadingScene.cars[0], keyCode);
						}
						for (int i = 0; i < LoadingScene.trackObjects.size(); ++i) {
							final SpriteBase item;
							// Objects on layer 0 or above that were switched off count their timer
							// down and come back at 0.
							if ((item = (SpriteBase) LoadingScene.trackObjects.elementAt(i)).layer >= 0 && !item.active) {
								item.timer--;
								if (item.timer <= 0) {
									item.active = true;
								}
							}
						}
						for (int i = 0; i < LoadingScene.effects.size(); ++i) {
							final AnimatedSprite traffic = (AnimatedSprite) LoadingScene.effects.elementAt(i);
							traffic.animId = 1;
							traffic.nextFrame();
						}
						if (LoadingScene.playerCollided) {
							LoadingScene.playerCollided = false;
							if (!GameUtils.isVibrating()) {
								GameUtils.vibrate(1000);
							}
						}
					}
					if (LoadingScene.gameMode == 2 || LoadingScene.gameMode == 1) {
						// Progress is lap × pointCount + segment; on a track of 20 points, lap 1
						// at segment 5 gives 25. Cars on the same lap and segment tie.
						for (int i = 0; i < LoadingScene.carOrder.length; ++i) {
							LoadingScene.carOrder[i] = LoadingScene.cars[i].lapCount * Game.track.pointCount() + LoadingScene.cars[i].segmentIndex;
						}
						GameUtils.sortIndexed(LoadingScene.carOrder);
						for (int i = 0; i < LoadingScene.carSlots.length; ++i) {
							LoadingScene.carSlots[i][0] = LoadingScene.carOrder[i];
							final int target = LoadingScene.carSlots[i][0] * 40;
							// 头像平滑移动到新名次位置
							if (LoadingScene.carSlots[i][1] > target) {
								// Avatar offsets are multiples of 40 and move 2 pixels per frame,
								// so they stop exactly on their target.
								LoadingScene.carSlots[i][1] -= 2;
							} else if (LoadingScene.carSlots[i][1] < target) {
								LoadingScene.carSlots[i][1] += 2;
							}
							LoadingScene.cars[i].rank = LoadingScene.carOrder[i];
						}
					}
					if (LoadingScene.avatarSprites != null) {
						for (int i = 0; i < LoadingScene.avatarSprites.length; ++i) {
							// A reaction animation set by showTaunt goes back to index 0 once it
							// has finished.
							if (LoadingScene.avatarSprites[i].index != 0 && LoadingScene.avatarSprites[i].isFinished()) {
								LoadingScene.avatarSprites[i].setIndex(0);
							} else {
								LoadingScene.avatarSprites[i].play(false);
							}
						}
					}
					// Sparks are redrawn every sparkStep (4) frames, only at top speed or while the
					// pad boost, blind or turbo timer runs.
					if (Game.player.acceleration != 800L && ((Unit) Game.player).padBoostTimer <= 0 && ((Unit) Game.player).blindTimer <= 0
							&& ((Unit) Game.player).turboTimer <= 0 || LoadingScene.frameTicks % this.sparkStep != 0L) {
						break;
					}
					int idx = 0;
					for (int i = 0; i < this.sparkCount; ++i) {
						final long angle;
						// The angle is a random whole degree; shifting radius × cos and radius ×
						// sin right by 16 gives pixel offsets.
						final long cos = Geometry.cos(angle = GameUtils.randomBelow(360) * Geometry.PI / 180L);
						final long sin = Geometry.sin(angle);
						final int innerRadius = GameUtils.randomRange(this.sparkInnerMin, this.sparkInnerMax);
						final int outerRadius = GameUtils.randomRange(this.sparkOuterMin, this.sparkOuterMax);
						this.sparkCoords[idx++] = (int) (innerRadius * cos >> 16);
						this.sparkCoords[idx++] = (int) (innerRadius * sin >> 16);
						this.sparkCoords[idx++] = (int) (outerRadius * cos >> 16);
						this.sparkCoords[idx++] = (int) (outerRadius * sin >> 16);
					}
					break;
				}
				case 2: {
					// Mode 1 results: the ending plays first, then the panel, then any result
					// text. On exit, code 12 means passed with more maps left and 13 everything
					// else.
					if (this.endingPlaying) {
						updateEnding(keyCode);
						break;
					}
					if (LoadingScene.resultShown) {
						if (keyCode != 4 && keyCode != 5) {
							break;
						}
						LoadingScene.resultShown = false;
						GameCanvas.clearKeys();
						if (!LoadingScene.hasDialogue) {
							saveGame();
							endGame(!LoadingScene.clearedAll && LoadingScene.finishRank <= LoadingScene.requiredRank ? (byte) 12 : (byte) 13);
						}
						break;
					}
					if (keyCode != 4 && keyCode != 5) {
						break;
					}
					GameCanvas.clearKeys();
					if (advanceText()) {
						saveGame();
						endGame(!LoadingScene.clearedAll && LoadingScene.finishRank <= LoadingScene.requiredRank ? (byte) 12 : (byte) 13);
					}
					break;
				}
				case 3: {
					if (this.endingPlaying) {
						updateEnding(keyCode);
						break;
					}
					if (LoadingScene.resultShown) {
						// The cup banner shows race points at index 0 and then the cup standings
						// at index 1. Each page needs key 4 or 5 after its animation has finished.
						if (this.resultBanner.index == 0) {
							this.resultBanner.play(false);
							if (keyCode != 4 && keyCode != 5 || !this.resultBanner.isFinished()) {
								break;
							}
							this.resultBanner.setIndex(1);
							GameCanvas.clearKeys();
							break;
						}
						this.resultBanner.play(false);
						if (keyCode != 4 && keyCode != 5 || !this.resultBanner.isFinished()) {
							break;
						}
						GameCanvas.clearKeys();
						LoadingScene.resultShown = false;
						// Before the fourth race the scene exits with 12 and the cup continues;
						// after it, the final summary banner 37 is loaded.
						if (LoadingScene.cupRace < 3) {
							endGame((byte) 12);
							saveGame();
							break;
						}
						this.resultBanner.release();
						this.resultBanner = new Sprite(LoadingScene.uiFile, 37);
						this.resultBanner.setIndex(0);
						break;
					}
					if (keyCode != 4 && keyCode != 5 || !this.resultBanner.isFinished()) {
						break;
					}
					GameCanvas.clearKeys();
					LoadingScene.resultShown = false;
					// The summary page ends the cup with exit code 9.
					endGame((byte) 9);
					saveGame();
					break;
				}
				case 4: {
					if (this.endingPlaying) {
						updateEnding(keyCode);
						break;
					}
					if (keyCode != 4 && keyCode != 5) {
						break;
					}
					GameCanvas.clearKeys();
					// Time trial results end with exit code 10.
					endGame((byte) 10);
					break;
				}
				case 5: {
					// A won mission accepts keys 4, 5 and 6 and exits with 18 from the star list
					// or 17 otherwise. A lost one exits with 18 on key 6 and restarts on key 5.
					if (LoadingScene.winFlag) {
						if (keyCode != 4 && keyCode != 5 && keyCode != 6) {
							break;
						}
						GameCanvas.clearKeys();
						if (RaceScreen.showStarMissions) {
							endGame((byte) 18);
							break;
						}
						endGame((byte) 17);
						break;
					}
					if (keyCode == 6) {
						GameCanvas.clearKeys();
						endGame((byte) 18);
						break;
					}
					if (keyCode == 5) {
						GameCanvas.clearKeys();
						restartRace();
					}
					break;
				}
				default:
					break;
			}
			// The frame is updated after the state logic, also on result screens, so the scene
			// keeps drawing behind them.
			updateFrame();
		}
	}

	/**
	 * 更新胜利动画状态和播放流程。
	 *
	 * @param keyCode 当前按键编码。
	 */
	private void updateEnding(final int keyCode) {
		// The ending has three parts: index 0 plays once and moves to 1, index 1 loops until any
		// key is pressed, and index 2 plays once and ends the ending so the result panel appears.
		switch (this.endingSprite.index) {
			case 0: {
				if (this.endingSprite.play(false)) {
					this.endingSprite.setIndex(1);
					return;
				}
				break;
			}
			case 1: {
				this.endingSprite.play(true);
				if (keyCode != -1) {
					this.endingSprite.setIndex(2);
					GameCanvas.clearKeys();
					return;
				}
				break;
			}
			case 2: {
				if (this.endingSprite.play(false)) {
					this.endingPlaying = false;
					break;
				}
				break;
			}
		}
	}

	/**
	 * 结束场景并记录退出码。
	 *
	 * @param reason 退出码。
	 */
	public static void endGame(final byte reason) {
		// Stopping the music and closing the pause menu here means every exit path leaves no pause
		// or music behind.
		LoadingScene.running = false;
		LoadingScene.exitCode = reason;
		RaceScreen.pauseOpen = false;
		SoundPlayer.stop();
	}

	/**
	 * 同步车辆排序索引到名次槽。
	 */
	private static void syncCarOrder() {
		// Ranks the cars the same way as step, but puts the avatars straight at their targets
		// instead of moving them.
		if (LoadingScene.gameMode == 2 || LoadingScene.gameMode == 1) {
			for (int i = 0; i < LoadingScene.carOrder.length; ++i) {
				LoadingScene.carOrder[i] = LoadingScene.cars[i].lapCount * Game.track.pointCount() + LoadingScene.cars[i].segmentIndex;
			}
			GameUtils.sortIndexed(LoadingScene.carOrder);
			for (int i = 0; i < LoadingScene.carSlots.length; ++i) {
				LoadingScene.carSlots[i][0] = LoadingScene.carOrder[i];
				final int target = LoadingScene.carSlots[i][0] * 40;
				LoadingScene.carSlots[i][1] = target;
				LoadingScene.cars[i].rank = LoadingScene.carOrder[i];
			}
		}
	}

	/**
	 * 刷新赛车场景中的每帧状态。
	 */
	public final void updateFrame() {
		if (GameCanvas.currentScene == 4 && LoadingScene.running) {
			super.updateFrame();
			updateCamera();
			// The camera is updated before the cars are tested against its position.
			for (int i = 0; i < LoadingScene.cars.length; ++i) {
				// Only cars within a fixed squared distance of the camera are drawn; comparing
				// squares avoids a square root. inView records the result for the same frame.
				if (Position.distanceSq(LoadingScene.cars[i].position, Game.camera.position) < 5261334937600L) {
					LoadingScene.cars[i].inView = true;
					queueSprite(LoadingScene.cars[i]);
				} else {
					LoadingScene.cars[i].inView = false;
				}
			}
			for (int i = 0; i < LoadingScene.effects.size(); ++i) {
				final AnimatedSprite anim;
				if (Position.distanceSq((anim = (AnimatedSprite) LoadingScene.effects.elementAt(i)).position, Game.camera.position) < 5261334937600L) {
					queueSprite(anim);
				}
			}
			// commit runs after all cars and effects of the frame have been queued.
			Game.commit();
		}
	}

	/**
	 * 把传入消息文本渲染成居中弹层图像。
	 *
	 * @param message 以 '|' 分行的文本。
	 * @param maxWidth 弹层宽度。
	 * @param alpha 透明度。
	 * @return 弹层图像；文本为空或宽度过小时为 null。
	 */
	private static Image makeMessageBox(final String message, final int maxWidth, final int alpha) {
		if (message != null && maxWidth > 4) {
			// Text is split at '|' and wrapped to the width minus 8. The height is one font line
			// per line plus 8 for the border.
			final String[] lines = GameUtils.splitWrapped(message, '|', maxWidth - 8);
			final int boxHeight = GameUtils.fontHeight * lines.length + 8;
			int textWidth = 0;
			for (int i = 0; i < lines.length; ++i) {
				final int stringWidth;
				if ((stringWidth = GameUtils.font.stringWidth(lines[i])) > textWidth) {
					textWidth = stringWidth;
				}
			}
			// The widest line is centred inside the 4-pixel border: width 156 with a widest line
			// of 100 gives textX 4 + (156 - 108) / 2 = 28.
			final int textX = 4 + (maxWidth - (textWidth + 8)) / 2;
			final Image image;
			final Graphics graphics;
			(graphics = (image = Image.createImage(maxWidth, boxHeight)).getGraphics()).setFont(GameUtils.font);
			graphics.setColor(0);
			graphics.drawRect(0, 0, maxWidth - 1, boxHeight - 1);
			graphics.setColor(9628523);
			graphics.drawLine(1, 1, maxWidth - 2, 1);
			graphics.drawLine(1, 1, 1, boxHeight - 2);
			graphics.drawLine(3, boxHeight - 4, maxWidth - 4, boxHeight - 4);
			graphics.drawLine(maxWidth - 4, 3, maxWidth - 4, boxHeight - 4);
			graphics.setColor(1540106);
			graphics.drawLine(1, boxHeight - 2, maxWidth - 2, boxHeight - 2);
			graphics.drawLine(maxWidth - 2, 1, maxWidth - 2, boxHeight - 2);
			graphics.drawLine(3, 3, maxWidth - 4, 3);
			graphics.drawLine(3, 3, 3, boxHeight - 4);
			graphics.setColor(5227037);
			graphics.drawRect(2, 2, maxWidth - 5, boxHeight - 5);
			final int innerHeight;
			if ((innerHeight = boxHeight - 8) > 0) {
				// Each inner row blends from the top colour to the bottom one: red goes from 221
				// to 175, green from 239 to 210 and blue from 8 to 38.
				for (int j = 0; j < innerHeight; ++j) {
					final int g = 239 + j * -29 / innerHeight;
					graphics.setColor(221 + j * -46 / innerHeight << 16 | g << 8 | 8 + j * 30 / innerHeight);
					graphics.drawLine(4, j + 4, maxWidth - 5, j + 4);
				}
			}
			graphics.setColor(0);
			for (int k = 0; k < lines.length; ++k) {
				graphics.drawString(lines[k], textX, 4 + k * GameUtils.fontHeight, 0);
			}
			// The returned image is a tinted copy, drawn with GameUtils.tintImage at 200.
			return GameUtils.tintImage(image, 200);
		}
		return null;
	}

	/**
	 * 重置锦标赛的累计轮次、积分与成绩。
	 */
	public static void resetCup() {
		// cupRace -1 makes the next mode 2 load start at the class's first stage and draw new
		// opponents.
		LoadingScene.cupRace = -1;
		for (int i = 0; i < LoadingScene.cupGrid.length; ++i) {
			for (int j = 0; j < LoadingScene.cupGrid[i].length; ++j) {
				LoadingScene.cupGrid[i][j] = 0;
			}
		}
		for (int i = 0; i < LoadingScene.rankRewards.length; ++i) {
			LoadingScene.rankRewards[i] = 0;
		}
		for (int i = 0; i < LoadingScene.bonusTotals.length; ++i) {
			LoadingScene.bonusTotals[i] = 0;
		}
	}

	/**
	 * 切换赛车场景当前状态并触发退出、进入处理。
	 *
	 * @param newState 新状态。
	 */
	private void changeState(final int newState) {
		// The old state's exit hook runs before the new state's entry hook, and state is assigned
		// only after both; a change to the same state does nothing.
		if (newState != LoadingScene.state) {
			onStateChange(LoadingScene.state, false);
			onStateChange(newState, true);
			LoadingScene.state = newState;
		}
	}

	/**
	 * 在赛车场景状态切换时执行进入或退出处理。
	 *
	 * @param targetState 状态编号。
	 * @param entering true 为进入，false 为退出。
	 */
	private void onStateChange(final int targetState, final boolean entering) {
		// Entering state 0 needs no work.
		if (targetState < 0) {
			return;
		}
		switch (targetState) {
			case 0: {
				if (entering) {
					return;
				}
				break;
			}
			case 2: {
				if (entering) {
					LoadingScene.resultShown = true;
					// The avatar animation depends on place / 2: places 0–1 get 1, places 2–3 get
					// 0, and places 4–5 get 2.
					LoadingScene.finishRank = ((Unit) Game.player).rank;
					LoadingScene.clearedAll = false;
					for (int i = 0; i < LoadingScene.avatarSprites.length; ++i) {
						int anim;
						if ((anim = LoadingScene.cars[i].rank / 2) == 0) {
							anim = 1;
						} else if (anim == 1) {
							anim = 0;
						}
						LoadingScene.avatarSprites[i].setIndex(anim);
					}
					// A pass plays the ending, pays the reward, moves stageProgress on and saves;
					// a failure only shows the failure banner and text.
					if (LoadingScene.finishRank <= LoadingScene.requiredRank) {
						this.endingPlaying = true;
						SoundPlayer.play("win.mid", 1);
						this.endingSprite = new Sprite(LoadingScene.sceneFile, 84);
						this.endingSprite.setIndex(0);
						this.resultBanner = new Sprite(LoadingScene.uiFile, 37);
						this.resultBanner.setIndex(0);
						if (GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][10] >= 0
								&& GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][11] >= 0) {
							loadTextPage(GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][10],
									GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][11]);
							LoadingScene.hasDialogue = true;
						} else {
							LoadingScene.hasDialogue = false;
						}
						// Reward = place bonus + bagCount*18 + bonusPoints × difficulty factor.
						// Five seconds of bonus time give 90.
						LoadingScene.starBonus = LoadingScene.bonusPoints * GameConfig.difficultyLevels[LoadingScene.difficulty];
						LoadingScene.bagBonus = LoadingScene.bagCount * 18;
						LoadingScene.totalReward = (LoadingScene.rankBonus = GameConfig.placeBonuses[LoadingScene.finishRank])
								+ LoadingScene.bagBonus + LoadingScene.starBonus;
						RaceScreen.money += LoadingScene.totalReward;
						++LoadingScene.stageProgress[LoadingScene.stageSelect];
						// Sets 0 and 6 unlock a character after every second pass. A progress of 4
						// selects entry 1 of the set's storyUnlocks row, and only a locked
						// character gets the dialog.
						if (LoadingScene.stageSelect == 0 || LoadingScene.stageSelect == 6) {
							final int slotSide = (LoadingScene.stageSelect == 0) ? 0 : 1;
							if (LoadingScene.stageProgress[LoadingScene.stageSelect] % 2 == 0) {
								final int idx = LoadingScene.stageProgress[LoadingScene.stageSelect] / 2 - 1;
								if (RaceScreen.unlockedCars[GameConfig.storyUnlocks[slotSide][idx]] == 0) {
									RaceScreen.dialogLines = GameUtils.splitWrapped(
											new StringBuffer().append("新角色").append(RaceScreen.menuTexts[GameConfig.storyUnlocks[slotSide][idx]]).append("可以选了！").toString(),
											'|', RaceScreen.dialogWidth);
									RaceScreen.isConfirming = true;
									RaceScreen.dialogOpen = true;
									RaceScreen.unlockedCars[GameConfig.storyUnlocks[slotSide][idx]] = 1;
								}
							}
						}
						// Finishing the last map of a set wraps its progress to 0 and marks it
						// cleared, which gives exit code 13.
						if (LoadingScene.stageProgress[LoadingScene.stageSelect] >= GameConfig.stageLayouts[LoadingScene.stageSelect].length) {
							LoadingScene.clearedAll = true;
							LoadingScene.stageProgress[LoadingScene.stageSelect] = 0;
						}
						saveGame();
						return;
					}
					LoadingScene.clearedAll = false;
					(this.resultBanner = new Sprite(LoadingScene.uiFile, 58)).setIndex(2);
					// Column 12 gives one failure text entry, used as both the first and the last
					// id.
					if (GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][12] >= 0) {
						loadTextPage(GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][12],
								GameConfig.stageLayouts[LoadingScene.stageSelect][LoadingScene.mapIndex][12]);
						LoadingScene.hasDialogue = true;
						return;
					}
					LoadingScene.hasDialogue = false;
					return;
				} else {
					// Exit hooks release the panel sprites so the next state creates its own.
					this.resultBanner.release();
					this.resultBanner = null;
					if (this.endingSprite != null) {
						this.endingSprite.release();
						this.endingSprite = null;
					}
					if (this.resultStars != null) {
						this.resultStars.release();
						this.resultStars = null;
						return;
					}
					break;
				}
			}
			case 3: {
				if (entering) {
					this.endingPlaying = true;
					SoundPlayer.play("win.mid", 1);
					this.endingSprite = new Sprite(LoadingScene.sceneFile, 84);
					this.endingSprite.setIndex(0);
					this.resultBanner = new Sprite(LoadingScene.uiFile, 71);
					this.resultBanner.setIndex(0);
					this.resultStars = new Sprite(LoadingScene.uiFile, 73);
					this.resultStars.setIndex(0);
					for (int i = 0; i < LoadingScene.avatarSprites.length; ++i) {
						int anim;
						if ((anim = LoadingScene.cars[i].rank / 2) == 0) {
							anim = 1;
						} else if (anim == 1) {
							anim = 0;
						}
						LoadingScene.avatarSprites[i].setIndex(anim);
					}
					for (int i = 0; i < LoadingScene.cars.length; ++i) {
						// Points depend only on the place: rankPoints[rank].
						LoadingScene.rankRewards[i] = GameConfig.rankPoints[LoadingScene.cars[i].rank];
					}
					for (int i = 0; i < LoadingScene.cupGrid[3].length; ++i) {
						LoadingScene.cupGrid[3][i] += LoadingScene.rankRewards[i];
						LoadingScene.finalPos[i] = LoadingScene.cupGrid[3][i];
					}
					LoadingScene.bonusTotals[0] += LoadingScene.bonusPoints;
					LoadingScene.bonusTotals[1] += LoadingScene.bagCount;
					// bonusTotals layout: [0] summed bonus points, [1] summed bonus time, [2..5]
					// the race time of each cup race at 2+cupRace. cupRace runs 0..3 here,
					// so the four races fill slots 2..5.
					LoadingScene.bonusTotals[2 + LoadingScene.cupRace] = (int) LoadingScene.raceTimeTicks;
					// Before sorting, finalPos holds points; after sortIndexed each entry is that
					// car's cup place, and finalPos[0] is the player's.
					GameUtils.sortIndexed(LoadingScene.finalPos);
					// The cup result is computed only after the fourth race (cupRace 3).
					// Earlier races only add points and mark the game busy.
					if (LoadingScene.cupRace >= 3) {
						// The final reward uses the sums of all four races and the player's
						// overall cup place.
						LoadingScene.starBonus = LoadingScene.bonusTotals[0] * GameConfig.difficultyLevels[LoadingScene.difficulty];
						LoadingScene.bagBonus = LoadingScene.bonusTotals[1] * 18;
						LoadingScene.totalReward = (LoadingScene.rankBonus = GameConfig.placeBonuses[LoadingScene.finalPos[0]])
								+ LoadingScene.bagBonus + LoadingScene.starBonus;
						RaceScreen.money += LoadingScene.totalReward;
						final short storedPlace = RaceScreen.cupResults[LoadingScene.difficulty][RaceScreen.selectedCup][0];
						final short storedStars = RaceScreen.cupResults[LoadingScene.difficulty][RaceScreen.selectedCup][1];
						if (LoadingScene.finalPos[0] >= 3) {
							LoadingScene.podiumPlace = -1;
						} else {
							LoadingScene.podiumPlace = (short) LoadingScene.finalPos[0];
						}
						int leaderPoints;
						// Stars from the player's points: under 35 gives 0, 35–36 gives 1, 37–39
						// gives 2, and 40 or more gives 3 if every race time is at or below its
						// target. 41 points with one race over target gives 2.
						if ((leaderPoints = LoadingScene.cupGrid[3][0]) < 35) {
							LoadingScene.earnedStars = 0;
						} else if (leaderPoints < 37) {
							LoadingScene.earnedStars = 1;
						} else if (leaderPoints >= 40) {
							int allGood = 1;
							for (int k = 0; k < 4; ++k) {
								if (LoadingScene.bonusTotals[k + 2] > GameConfig.targetTimes[LoadingScene.difficulty][(RaceScreen.selectedCup << 2) + k][1]) {
									allGood = 0;
									break;
								}
							}
							if (allGood != 0) {
								LoadingScene.earnedStars = 3;
							} else {
								LoadingScene.earnedStars = 2;
							}
						} else {
							LoadingScene.earnedStars = 2;
						}
						// A cup with no stored place takes the new one, even -1; otherwise only a
						// better podium place (a lower number) replaces it.
						if (storedPlace < 0 || (LoadingScene.podiumPlace >= 0 && LoadingScene.podiumPlace < storedPlace)) {
							RaceScreen.cupResults[LoadingScene.difficulty][RaceScreen.selectedCup][0] = LoadingScene.podiumPlace;
						}
						if (LoadingScene.earnedStars > storedStars) {
							RaceScreen.cupResults[LoadingScene.difficulty][RaceScreen.selectedCup][1] = LoadingScene.earnedStars;
						}
						this.resultStars.setIndex(LoadingScene.earnedStars);
						// After a class-1 cup, extras unlock once every class-1 cup has place 0;
						// after a class-2 cup, car 8 unlocks under the same rule for class 2.
						if (RaceScreen.raceSpeedIdx == 1) {
							int allZero = 1;
							for (int k = 0; k < RaceScreen.cupResults[1].length; ++k) {
								if (RaceScreen.cupResults[1][k][0] != 0) {
									allZero = 0;
									break;
								}
							}
							if (allZero != 0) {
								RaceScreen.dialogLines = GameUtils.splitWrapped("250CC模式和任务赛开启了！", '|', RaceScreen.dialogWidth);
								RaceScreen.isConfirming = true;
								RaceScreen.dialogOpen = true;
								RaceScreen.extrasLocked = false;
							}
						} else if (RaceScreen.raceSpeedIdx == 2) {
							int allZero = 1;
							for (int k = 0; k < RaceScreen.cupResults[2].length; ++k) {
								if (RaceScreen.cupResults[2][k][0] != 0) {
									allZero = 0;
									break;
								}
							}
							if (allZero != 0) {
								RaceScreen.isDemo = true;
								RaceScreen.dialogLines = GameUtils.splitWrapped("新角色“潇洒哥”可以选择了！", '|', RaceScreen.dialogWidth);
								RaceScreen.isConfirming = true;
								RaceScreen.dialogOpen = true;
								RaceScreen.unlockedCars[8] = 1;
							}
						}
						saveGame();
						// The flag tells the menus whether the cup still has races to run.
						RaceScreen.cupInProgress = false;
					} else {
						RaceScreen.cupInProgress = true;
					}
					LoadingScene.resultShown = true;
					return;
				} else {
					this.resultBanner.release();
					this.resultBanner = null;
					if (this.endingSprite != null) {
						this.endingSprite.release();
						this.endingSprite = null;
					}
					if (this.resultStars != null) {
						this.resultStars.release();
						this.resultStars = null;
					}
					break;
				}
			}
			case 4: {
				if (entering) {
					this.endingPlaying = true;
					SoundPlayer.play("win.mid", 1);
					this.endingSprite = new Sprite(LoadingScene.sceneFile, 84);
					this.endingSprite.setIndex(0);
					this.resultStars = new Sprite(LoadingScene.uiFile, 73);
					this.resultStars.setIndex(0);
					this.resultBanner = new Sprite(LoadingScene.uiFile, 36);
					this.resultBanner.setIndex(0);
					// Difficulty 1 and stage 5 give base 216 + 90 = 306.
					final int base = LoadingScene.difficulty * 12 * 18 + LoadingScene.stage * 18;
					int recordLap;
					// A stored 0 means no record yet, so the default target from targetTimes
					// stands in for it before comparing.
					if ((recordLap = Math.min(Math.min(LoadingScene.savedRecords[base], LoadingScene.savedRecords[base + 1]), LoadingScene.savedRecords[base + 2])) == 0) {
						recordLap = GameConfig.targetTimes[LoadingScene.difficulty][LoadingScene.stage][0];
					}
					// The record lap is the lowest of the three stored laps, or the default target
					// when none is stored yet. A best lap that only equals the record is not new.
					if ((LoadingScene.bestLapTime = Math.min(Math.min(LoadingScene.bestTimes[0], LoadingScene.bestTimes[1]), LoadingScene.bestTimes[2])) < recordLap) {
						LoadingScene.newBestLap = true;
					} else {
						LoadingScene.newBestLap = false;
						LoadingScene.bestLapTime = recordLap;
					}
					int recordTotal;
					if ((recordTotal = LoadingScene.savedRecords[base + 3]) == 0) {
						recordTotal = GameConfig.targetTimes[LoadingScene.difficulty][LoadingScene.stage][1];
					}
					if ((LoadingScene.totalTime = (int) LoadingScene.raceTimeTicks) < recordTotal) {
						LoadingScene.bestTotalTime = LoadingScene.totalTime;
						LoadingScene.savedRecords[base + 3] = LoadingScene.bestTotalTime;
						LoadingScene.newBestTotal = true;
					} else {
						LoadingScene.bestTotalTime = recordTotal;
						LoadingScene.savedRecords[base + 3] = recordTotal;
						LoadingScene.newBestTotal = false;
					}
					// Each lap's record takes the default when empty, then this race's time for
					// that lap if it is lower.
					for (int i = 0; i < 3; ++i) {
						if (LoadingScene.savedRecords[base + i] == 0) {
							LoadingScene.savedRecords[base + i] = GameConfig.targetTimes[LoadingScene.difficulty][LoadingScene.stage][0];
						}
						if (LoadingScene.savedRecords[base + i] > LoadingScene.bestTimes[i]) {
							LoadingScene.savedRecords[base + i] = LoadingScene.bestTimes[i];
						}
					}
					// The car, driver and items are stored only for a record that was just set.
					if (LoadingScene.newBestLap) {
						LoadingScene.savedRecords[base + 4] = carIdToSlot(((Unit) Game.player).backSprite.getId());
						LoadingScene.savedRecords[base + 5] = fromRankSlot(((Unit) Game.player).frontSprite.getId());
						for (int i = 0; i < 5; ++i) {
							LoadingScene.savedRecords[base + 6 + i] = LoadingScene.carModIds[i];
						}
					}
					if (LoadingScene.newBestTotal) {
						LoadingScene.savedRecords[base + 11] = carIdToSlot(((Unit) Game.player).backSprite.getId());
						LoadingScene.savedRecords[base + 12] = fromRankSlot(((Unit) Game.player).frontSprite.getId());
						for (int i = 0; i < 5; ++i) {
							LoadingScene.savedRecords[base + 13 + i] = LoadingScene.carModIds[i];
						}
					}
					final short storedStars = RaceScreen.timeTrialStars[LoadingScene.difficulty][LoadingScene.stage];
					int beaten = 0;
					// Three stars when all three laps beat the lap target. Otherwise two when the
					// total beats the total target, one when at least one lap beat it, and none
					// else.
					for (int i = 0; i < 3; ++i) {
						if (GameConfig.targetTimes[LoadingScene.difficulty][LoadingScene.stage][0] > LoadingScene.bestTimes[i]) {
							++beaten;
						}
					}
					if (beaten == 3) {
						LoadingScene.earnedStars = 3;
					} else if (LoadingScene.totalTime < GameConfig.targetTimes[LoadingScene.difficulty][LoadingScene.stage][1]) {
						LoadingScene.earnedStars = 2;
					} else if (beaten > 0) {
						LoadingScene.earnedStars = 1;
					} else {
						LoadingScene.earnedStars = 0;
					}
					this.resultStars.setIndex(LoadingScene.earnedStars);
					if (LoadingScene.earnedStars > storedStars) {
						RaceScreen.timeTrialStars[LoadingScene.difficulty][LoadingScene.stage] = LoadingScene.earnedStars;
					}
					saveGame();
					return;
				} else {
					this.resultBanner.release();
					this.resultBanner = null;
					if (this.endingSprite != null) {
						this.endingSprite.release();
						this.endingSprite = null;
					}
					if (this.resultStars != null) {
						this.resultStars.release();
						this.resultStars = null;
						return;
					}
					break;
				}
			}
			case 5: {
				if (entering) {
					(this.resultBanner = new Sprite(LoadingScene.uiFile, 58)).setIndex(LoadingScene.winFlag ? 0 : 1);
					(this.resultStars = new Sprite(LoadingScene.uiFile, 73)).setIndex(0);
					if (LoadingScene.winFlag) {
						// A stored 0 means no record yet. Otherwise the record keeps the most time
						// left, and equal time keeps the old entry.
						if (LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][0] != 0
								&& LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][0] >= LoadingScene.timeLeft) {
							LoadingScene.bestTimeLeft = LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][0];
						} else {
							LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][0] = LoadingScene.timeLeft;
							LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][1] = carIdToSlot(((Unit) Game.player).backSprite.getId());
							LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][2] = fromRankSlot(((Unit) Game.player).frontSprite.getId());
							for (int i = 0; i < 5; ++i) {
								LoadingScene.missionRecords[LoadingScene.modeSelect][LoadingScene.modeIndex][i + 3] = LoadingScene.carModIds[i];
							}
							LoadingScene.bestTimeLeft = LoadingScene.timeLeft;
						}
						int pct;
						// Stars depend on the share of time used: a limit of 60000 ms with 24000
						// left is 60 percent and gives 3 stars; under 85 gives 2 and the rest 1.
						if ((pct = (LoadingScene.timeLimit - LoadingScene.timeLeft) * 100 / LoadingScene.timeLimit) < 70) {
							LoadingScene.earnedStars = 3;
						} else if (pct < 85) {
							LoadingScene.earnedStars = 2;
						} else {
							LoadingScene.earnedStars = 1;
						}
						this.resultStars.setIndex(LoadingScene.earnedStars);
						if (RaceScreen.missionStars[LoadingScene.modeSelect][LoadingScene.modeIndex] < LoadingScene.earnedStars) {
							RaceScreen.missionStars[LoadingScene.modeSelect][LoadingScene.modeIndex] = LoadingScene.earnedStars;
						}
						saveGame();
						return;
					} else {
						// The failure text is kept in messageImage, which paint draws in state 5.
						this.messageImage = makeMessageBox("一时失败，不要灰心，再尝试一次吧？", GameUtils.width * 3 / 4, 200);
						return;
					}
				} else {
					this.resultBanner.release();
					this.resultBanner = null;
					if (this.resultStars != null) {
						this.resultStars.release();
						this.resultStars = null;
						return;
					}
					break;
				}
			}
		}
	}

	/**
	 * 绘制赛车场景。
	 *
	 * @param g 目标图形上下文。
	 * @return 倒计时动画帧未变化时为 false，否则为 true。
	 */
	public final boolean paint(final Graphics g) {
		// During the countdown, nothing is drawn when the countdown frame has not changed, and
		// false is returned for that frame.
		if (this.startSprite != null && !this.startRunning && this.startReady) {
			if (this.startSprite.frameIndex == this.startCounter) {
				return false;
			}
			this.startCounter = this.startSprite.frameIndex;
		}
		if (LoadingScene.backgroundColor >= 0) {
			GameUtils.fillRectClipped(g, 0, 0, GameUtils.width, GameUtils.height, LoadingScene.backgroundColor, null);
		} else {
			// The horizon moves with camera pitch, and the far tiles sit directly above it.
			int skyTop = (int) (Game.horizonBase + LoadingScene.skyPitchScale * this.cameraPitch / Geometry.PI);
			if (this.bgTileFar != null && this.bgTileNear != null) {
				final int width = this.bgTileFar.getWidth();
				final int tileY = skyTop - this.bgTileFar.getHeight();
				int startX;
				// startX is moved to the range from -width to 0 so the tiles cover the left edge:
				// width 100 turns 250 into -50 and -250 into -50.
				if ((startX = (int) (width * Game.cameraYaw / Geometry.PI)) < 0) {
					startX += -startX / width * width;
				} else if (startX > 0) {
					startX -= (startX / width + 1) * width;
				}
				int tx = startX;
				if (tileY > 0) {
					GameUtils.fillRectClipped(g, 0, 0, GameUtils.width, tileY, LoadingScene.skyColor, null);
				}
				while (tx < GameUtils.width) {
					GameUtils.drawImageAt(g, this.bgTileFar, tx, tileY, 0);
					tx += width;
				}
				// The near layer moves twice as far with pitch and yaw as the far one.
				skyTop = (int) (Game.horizonBase + (LoadingScene.skyPitchScale * this.cameraPitch << 1) / Geometry.PI);
				int scrollX = (int) ((width * Game.cameraYaw << 1) / Geometry.PI);
				final int nearWidth = this.bgTileNear.getWidth();
				if (scrollX < 0) {
					scrollX += -scrollX / nearWidth * nearWidth;
				} else if (scrollX > 0) {
					scrollX -= (scrollX / nearWidth + 1) * nearWidth;
				}
				for (int nearX = scrollX; nearX < GameUtils.width; nearX += nearWidth) {
					GameUtils.drawImageAt(g, this.bgTileNear, nearX, skyTop - this.bgTileNear.getHeight(), 0);
				}
			}
			// The ground fill starts no higher than the projected horizon.
			if (skyTop > this.horizonY) {
				skyTop = this.horizonY;
			}
			if ((LoadingScene.skyScroll = (int) (LoadingScene.skyScroll + (Game.player.speed >> 15))) > LoadingScene.skyScrollMax) {
				LoadingScene.skyScroll = 0;
			}
			GameUtils.fillRectClipped(g, 0, skyTop, GameUtils.width, GameUtils.height - skyTop, LoadingScene.groundColor, null);
		}
		Game.drawScene(g);
		if (LoadingScene.curveShowing && LoadingScene.curveSprite != null) {
			LoadingScene.curveSprite.draw(g, GameUtils.width >> 1, 193, null);
			if (LoadingScene.curveSprite.play(true)) {
				LoadingScene.curveShowing = false;
			}
		}
		// Sparks show under the same condition under which step updates them: top speed or a
		// running boost, blind or turbo timer. The y offsets are subtracted because screen y grows
		// downward.
		if (Game.player.acceleration == 800L || ((Unit) Game.player).padBoostTimer > 0 || ((Unit) Game.player).blindTimer > 0 || ((Unit) Game.player).turboTimer > 0) {
			g.setClip(0, 0, GameUtils.width, GameUtils.height);
			g.setColor(GameUtils.identity(this.sparkColor));
			int idx = 0;
			for (int j = 0; j < this.sparkCount; ++j) {
				g.drawLine(this.sparkCoords[idx] + LoadingScene.playerScreenX, LoadingScene.playerScreenY - this.sparkCoords[idx + 1],
						this.sparkCoords[idx + 2] + LoadingScene.playerScreenX, LoadingScene.playerScreenY - this.sparkCoords[idx + 3]);
				idx += 4;
			}
		}
		if (LoadingScene.gameMode == 1 || LoadingScene.gameMode == 2) {
			LoadingScene.rankIndicator.setIndex(((Unit) Game.player).rank);
			// The rank indicator shows the player's place and moves to its next frame every second
			// frame.
			LoadingScene.rankIndicator.setFrame((int) (LoadingScene.frameTicks % (LoadingScene.rankIndicator.getFrameCount() << 1)) / 2);
			LoadingScene.rankIndicator.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
		}
		if (LoadingScene.gameMode != 0) {
			// HUD index 0 is drawn outside the tutorial only; index 1 is always drawn, and then
			// the index that equals the player's slot count.
			this.hudSprite.setIndex(0);
			this.hudSprite.drawInPlace(g);
		}
		this.hudSprite.setIndex(1);
		this.hudSprite.drawInPlace(g);
		this.hudSprite.setIndex(((Unit) Game.player).slotCount);
		this.hudSprite.drawInPlace(g);
		if (LoadingScene.gameMode != 0) {
			// The lap counter shows lap+1, held to 1 to 3, out of 3.
			GameUtils.drawNumber(g, 208, 100, 0, 0, GameCanvas.numbersImage, 9, 14, GameUtils.clampInt(Game.player.lapCount + 1, 1, 3), 1, 0, 0);
			GameUtils.drawNumber(g, 226, 100, 0, 0, GameCanvas.numbersImage, 9, 14, 3, 1, 0, 0);
		}
		if (LoadingScene.gameMode == 3 || LoadingScene.gameMode == 4) {
			long timerValue = LoadingScene.raceTimeTicks;
			if (LoadingScene.gameMode == 4) {
				timerValue = LoadingScene.timeLeft;
			}
			int timerStyle = 14;
			// Right after a lap, the timer shows that lap's time in the second digit style instead
			// of the running time.
			if (LoadingScene.resultTicks > 0) {
				--LoadingScene.resultTicks;
				timerValue = LoadingScene.bestTimes[LoadingScene.lapCount - 1];
				timerStyle = 28;
			}
			// 刚过圈时闪烁显示单圈成绩
			if (LoadingScene.resultTicks == 0 || LoadingScene.resultTicks % 6 >= 3) {
				if (LoadingScene.gameMode == 3) {
					drawTimer(g, 71, 6, (int) timerValue, timerStyle);
				} else {
					drawTimer(g, 67, 6, (int) timerValue, timerStyle);
				}
			}
		}
		if (LoadingScene.gameMode == 4) {
			GameUtils.drawNumber(g, 189, 17, 0, 28, GameCanvas.numbersImage, 9, 14, LoadingScene.bonusPoints, 1, 2, 0);
			GameUtils.drawNumber(g, 217, 4, 0, 28, GameCanvas.numbersImage, 9, 14, LoadingScene.targetScore, 1, 2, 0);
		}
		// The bar is 105 pixels at full energy; 52500 draws 52 pixels.
		final int energyWidth = ((Unit) Game.player).energy * 105 / 105000;
		GameUtils.drawImageClipped(g, this.energyBar, 68, 306, 0, 0, energyWidth, this.energyBar.getHeight(), 0, null);
		if (LoadingScene.gameMode == 2 || LoadingScene.gameMode == 1) {
			for (int k = 0; k < LoadingScene.carSlots.length; ++k) {
				final int carX = 19 + LoadingScene.carSlots[k][1];
				LoadingScene.avatarSprites[k].draw(g, carX, 20, null);
			}
		}
		// Slots stack upward 35 pixels apart from y 301, and drawing stops at the first empty
		// slot.
		for (int k = 0; k < ((Unit) Game.player).slots.length; ++k) {
			final short item = ((Unit) Game.player).slots[k][0];
			final short scroll = ((Unit) Game.player).slots[k][1];
			final int rowY = 301 - k * 35;
			if (item < 0) {
				break;
			}
			if (scroll > 0) {
				// 道具图标滚动切换动画
				LoadingScene.itemClip[0] = 208;
				LoadingScene.itemClip[1] = (short) (rowY - 13);
				LoadingScene.itemClip[2] = 27;
				LoadingScene.itemClip[3] = 27;
				// scroll is a pixel distance: 60 gives two whole icons and 6 pixels. The outgoing
				// icon is drawn above the current one, and the distance shrinks by a tenth, at
				// least 1, each frame, so 60 becomes 54.
				final int steps = scroll / 27;
				final int rem;
				if ((rem = scroll % 27) != 0) {
					final int prevIdx = (item - steps - 1 + 8) % 8;
					this.itemIcons[prevIdx].draw(g, 221, rowY + rem - 27, LoadingScene.itemClip);
				}
				final int curIdx = (item - steps + 8) % 8;
				this.itemIcons[curIdx].draw(g, 221, rowY + rem, LoadingScene.itemClip);
				int dec;
				if ((dec = scroll / 10) <= 0) {
					dec = 1;
				}
				int next;
				if ((next = scroll - dec) <= 0) {
					next = 0;
				}
				((Unit) Game.player).slots[k][1] = (short) next;
			} else {
				this.itemIcons[item].draw(g, 221, rowY, null);
			}
		}
		if (LoadingScene.tauntX > 0) {
			// tauntX starts at screen width plus the content width, so subtracting the
			// content width gives a left edge that enters from the right and moves 2 px per frame.
			int frameX = LoadingScene.tauntX;
			if (LoadingScene.leftCarIndex >= 0) {
				frameX -= 34 + LoadingScene.leftTauntWidth;
			}
			if (LoadingScene.rightCarIndex >= 0) {
				frameX -= 34 + LoadingScene.rightTauntWidth;
			}
			if (LoadingScene.leftCarIndex >= 0 && LoadingScene.rightCarIndex >= 0) {
				frameX -= 20;
			}
			// Stages 8 and up draw the taunt text in the second colour.
			final int nameColor = (LoadingScene.stage >= 8) ? 16777215 : 0;
			if (LoadingScene.leftCarIndex >= 0) {
				LoadingScene.avatarSprites[LoadingScene.leftCarIndex].draw(g, frameX + 17, 50, null);
				frameX += 34;
				GameUtils.drawTextSimple(g, LoadingScene.leftTaunt, frameX, 50, nameColor, 0);
				frameX += LoadingScene.leftTauntWidth + 20;
			}
			if (LoadingScene.rightCarIndex >= 0) {
				LoadingScene.avatarSprites[LoadingScene.rightCarIndex].draw(g, frameX + 17, 55, null);
				frameX += 34;
				GameUtils.drawTextSimple(g, LoadingScene.rightTaunt, frameX, 55, nameColor, 0);
			}
			LoadingScene.tauntX -= 2;
		}
		// The minimap is drawn at y 73; opponent dots are drawn first so the player's dot stays on
		// top.
		if (this.minimapImage != null) {
			g.setClip(0, 73, this.minimapWidth, this.minimapHeight);
			g.drawImage(this.minimapImage, 0, 73, 0);
			if (Game.track != null) {
				for (int l = 0; l < LoadingScene.cars.length; ++l) {
					if (l != 0) {
						g.setColor(GameConfig.minimapDotColors[1]);
						g.fillRect((int) ((LoadingScene.cars[l].position.x - this.minimapCenterX >> LoadingScene.minimapShift) + (this.minimapWidth >> 1)) - 2,
								(int) ((LoadingScene.cars[l].position.z - this.minimapCenterY >> LoadingScene.minimapShift) + (this.minimapHeight >> 1)) - 2 + 73, 4, 4);
					}
				}
				g.setColor(GameConfig.minimapDotColors[0]);
				g.fillRect((int) ((LoadingScene.cars[0].position.x - this.minimapCenterX >> LoadingScene.minimapShift) + (this.minimapWidth >> 1)) - 2,
						(int) ((LoadingScene.cars[0].position.z - this.minimapCenterY >> LoadingScene.minimapShift) + (this.minimapHeight >> 1)) - 2 + 73, 4, 4);
			}
		}
		// While the intro text waits, box 0 is drawn above the centre and box 1 below it.
		if (LoadingScene.gameMode == 1 && !this.startReady) {
			if (LoadingScene.textImages[0] != null && this.textSlotContent[0][0] != null) {
				GameUtils.drawImageAt(g, LoadingScene.textImages[0], (GameUtils.width - 224) / 2, GameUtils.height / 2 + 10 - 25 - 54, 0);
			}
			if (LoadingScene.textImages[1] != null && this.textSlotContent[1][0] != null) {
				GameUtils.drawImageAt(g, LoadingScene.textImages[1], (GameUtils.width - 224) / 2, GameUtils.height / 2 + 10 + 25, 0);
			}
		}
		if (this.startSprite != null && !this.startDone && this.startReady) {
			this.startSprite.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
		}
		// The tutor overlay shows only while a step waits for its task, when tutorialTicks is
		// below 0.
		if (LoadingScene.gameMode == 0 && this.messageImage != null && LoadingScene.tutorialTicks < 0) {
			this.tutorSprite.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
			GameUtils.drawImageAt(g, this.messageImage, 82, 2, 0);
			if (LoadingScene.keyIds != null) {
				// The key icons end at x 210, 36 pixels apart.
				int medalX = 210 - LoadingScene.keyIds.length * 36;
				for (int m = 0; m < LoadingScene.keyIds.length; ++m) {
					final int medalId = LoadingScene.keyIds[m];
					this.keySprite.setIndex(medalId);
					this.keySprite.setFrame((int) LoadingScene.frameTicks % this.keySprite.getFrameCount());
					this.keySprite.draw(g, medalX, 188, null);
					medalX += 36;
				}
			}
		}
		if (1 == LoadingScene.gameMode && LoadingScene.messageCountdown > 0 && this.messageImage != null) {
			// 目标提示自上方滑入，停留后滑出
			final int yBase = -this.messageImage.getHeight();
			final int yMid = GameUtils.height / 4 + this.messageImage.getHeight() / 2;
			final int quarter = LoadingScene.messageLength / 4;
			int yPos;
			// With messageLength 80 and quarter 20, countdown 80 to 61 slides in, 60 to 20 holds
			// and 19 to 1 slides out. At 70, dist is 10, so the banner has moved 100/400 of the
			// way.
			if (LoadingScene.messageCountdown >= quarter && LoadingScene.messageCountdown <= LoadingScene.messageLength - quarter || quarter <= 0) {
				yPos = yBase + yMid;
			} else {
				int dist = LoadingScene.messageLength - LoadingScene.messageCountdown;
				if (LoadingScene.messageCountdown < quarter) {
					dist = LoadingScene.messageCountdown;
				}
				yPos = yBase + dist * dist * yMid / (quarter * quarter);
			}
			GameUtils.drawImageAt(g, this.messageImage, GameUtils.width - this.messageImage.getWidth() >> 1, yPos, 0);
		}
		if (RaceScreen.pauseOpen) {
			GameCanvas.menuScene.paint(g);
		}
		switch (LoadingScene.state) {
			case 0: {
				if (1 == LoadingScene.gameMode && !this.startReady) {
					GameUtils.drawOutlinedText(g, this.skipLabel, 0, GameUtils.height, 0, 16777215, 36);
					break;
				}
				// The bottom backdrop is hidden while the pause menu is drawn.
				if (!RaceScreen.pauseOpen) {
					GameUtils.drawImage(g, this.menuBackdrop, 0, GameUtils.height - this.menuBackdrop.getHeight(), 0, 0, this.menuBackdrop.getWidth(),
							this.menuBackdrop.getHeight(), 0);
				}
				break;
			}
			case 2: {
				if (this.endingPlaying) {
					this.endingSprite.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
				} else if (LoadingScene.resultShown) {
					this.resultBanner.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
					if (LoadingScene.finishRank <= LoadingScene.requiredRank) {
						GameUtils.drawNumber(g, 124, 76, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.finishRank + 1, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 106, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.starBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 138, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.rankBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 170, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.bagBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 211, 0, 14, GameCanvas.numbersImage, 9, 14, LoadingScene.totalReward, 1, 2, 8);
					}
				} else if (LoadingScene.hasDialogue) {
					if (LoadingScene.textImages[0] != null && this.textSlotContent[0][0] != null) {
						GameUtils.drawImageAt(g, LoadingScene.textImages[0], (GameUtils.width - 224) / 2, GameUtils.height / 2 + 10 - 25 - 54, 0);
					}
					if (LoadingScene.textImages[1] != null && this.textSlotContent[1][0] != null) {
						GameUtils.drawImageAt(g, LoadingScene.textImages[1], (GameUtils.width - 224) / 2, GameUtils.height / 2 + 10 + 25, 0);
					}
				}
				RaceScreen.drawMessageBox(g);
				break;
			}
			case 3: {
				if (this.endingPlaying) {
					this.endingSprite.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
				} else {
					this.resultBanner.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
					if (LoadingScene.resultShown) {
						// While the banner animates, its frame reveals places one by one. Even
						// places go in the left column and odd ones in the right, with rows 66
						// pixels apart.
						if (this.resultBanner.index == 0) {
							for (int k = 0; k < LoadingScene.carSlots.length; ++k) {
								int pos;
								if ((pos = LoadingScene.carSlots[k][0]) <= this.resultBanner.frameIndex) {
									if (pos % 2 == 0) {
										LoadingScene.avatarSprites[k].draw(g, 59, 82 + 66 * (pos / 2), null);
										GameUtils.drawNumber(g, 108, 86 + 66 * (pos / 2), 0, 0, GameCanvas.numbersImage, 9, 14, GameConfig.rankPoints[pos], 1, 2, 8);
									} else {
										LoadingScene.avatarSprites[k].draw(g, 148, 111 + 66 * (pos / 2), null);
										GameUtils.drawNumber(g, 197, 116 + 66 * (pos / 2), 0, 0, GameCanvas.numbersImage, 9, 14, GameConfig.rankPoints[pos], 1, 2, 8);
									}
								}
							}
						} else {
							for (int k = 0; k < LoadingScene.carSlots.length; ++k) {
								int pos;
								if ((pos = LoadingScene.finalPos[k]) <= this.resultBanner.frameIndex) {
									if (pos % 2 == 0) {
										LoadingScene.avatarSprites[k].draw(g, 59, 82 + 66 * (pos / 2), null);
										GameUtils.drawNumber(g, 108, 86 + 66 * (pos / 2), 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.cupGrid[3][k], 1, 2, 8);
									} else {
										LoadingScene.avatarSprites[k].draw(g, 148, 111 + 66 * (pos / 2), null);
										GameUtils.drawNumber(g, 197, 116 + 66 * (pos / 2), 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.cupGrid[3][k], 1, 2, 8);
									}
								}
							}
						}
					} else {
						// The final cup page shows the player's overall place counted from 1, the
						// reward parts and the stars.
						GameUtils.drawNumber(g, 124, 76, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.finalPos[0] + 1, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 106, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.rankBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 138, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.starBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 170, 0, 0, GameCanvas.numbersImage, 9, 14, LoadingScene.bagBonus, 1, 2, 8);
						GameUtils.drawNumber(g, 193, 211, 0, 14, GameCanvas.numbersImage, 9, 14, LoadingScene.totalReward, 1, 2, 8);
						this.resultStars.draw(g, 66, 83, null);
					}
				}
				RaceScreen.drawMessageBox(g);
				break;
			}
			case 4: {
				if (this.endingPlaying) {
					this.endingSprite.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
				} else {
					this.resultBanner.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
					for (int i = 0; i < 3; ++i) {
						drawTimer(g, 136, 58 + i * 32, LoadingScene.bestTimes[i], 14);
					}
					drawTimer(g, 136, 154, LoadingScene.totalTime, 14);
					// A new record flashes, three frames on and three off.
					if (LoadingScene.newBestLap) {
						if (LoadingScene.globalTicks % 6L >= 3L) {
							drawTimer(g, 136, 234, LoadingScene.bestLapTime, 28);
						}
					} else {
						drawTimer(g, 136, 234, LoadingScene.bestLapTime, 14);
					}
					if (LoadingScene.newBestTotal) {
						if (LoadingScene.globalTicks % 6L >= 3L) {
							drawTimer(g, 136, 266, LoadingScene.bestTotalTime, 28);
						}
					} else {
						drawTimer(g, 136, 266, LoadingScene.bestTotalTime, 14);
					}
					this.resultStars.draw(g, 147, 29, null);
				}
				RaceScreen.drawMessageBox(g);
				break;
			}
			case 5: {
				this.resultBanner.draw(g, GameUtils.width >> 1, GameUtils.height >> 1, null);
				if (LoadingScene.winFlag) {
					drawTimer(g, 134, 138, LoadingScene.timeLeft, 14);
					drawTimer(g, 134, 170, LoadingScene.bestTimeLeft, 28);
					this.resultStars.draw(g, 41, 144, null);
				} else {
					GameUtils.drawImageAt(g, this.messageImage, GameUtils.width - this.messageImage.getWidth() >> 1, 143 - this.messageImage.getHeight(), 0);
					RaceScreen.drawHud(g);
				}
				RaceScreen.drawMessageBox(g);
				break;
			}
		}
		return true;
	}

	/**
	 * 编号不在当前关卡保留区间内时交给父类处理。
	 *
	 * @param segment 待处理的编号。
	 */
	protected final void onSegmentChange(final int segment) {
		int matched = 0;
		// A segment that falls inside any reserved range of the current stage is swallowed here
		// and never reaches the parent handler.
		for (int i = 0; i < GameConfig.reservedRanges[LoadingScene.stage].length; ++i) {
			if (GameUtils.isBetween(segment, GameConfig.reservedRanges[LoadingScene.stage][i][0], GameConfig.reservedRanges[LoadingScene.stage][i][1])) {
				matched = 1;
				break;
			}
		}
		if (matched == 0) {
			super.onSegmentChange(segment);
		}
	}

	/**
	 * 以“分:秒.百分秒”绘制毫秒时间。
	 *
	 * @param graphics 目标图形上下文。
	 * @param x 左上角横坐标。
	 * @param y 左上角纵坐标。
	 * @param millis 毫秒数。
	 * @param styleY 数字图中的样式行偏移。
	 */
	private static void drawTimer(final Graphics graphics, final int x, final int y, final int millis, final int styleY) {
		// 83456 ms draws 01, 23 and 45; the two separators are drawn from x 99 and x 101 of the
		// digit image.
		final int minutes = millis / 60000;
		final int seconds = (millis - minutes * 60000) / 1000;
		final int hundredths = (millis - minutes * 60000 - seconds * 1000) / 10;
		GameUtils.drawNumber(graphics, x, y, 0, styleY, GameCanvas.numbersImage, 9, 14, minutes, 2, 2, 0);
		GameUtils.drawNumber(graphics, x + 26, y, 0, styleY, GameCanvas.numbersImage, 9, 14, seconds, 2, 2, 0);
		GameUtils.drawNumber(graphics, x + 52, y, 0, styleY, GameCanvas.numbersImage, 9, 14, hundredths, 2, 2, 0);
		GameUtils.drawImage(graphics, GameCanvas.numbersImage, x + 22, y, 99, styleY, 2, 14, 0);
		GameUtils.drawImage(graphics, GameCanvas.numbersImage, x + 49, y, 101, styleY, 2, 14, 0);
	}

	/**
	 * 根据车辆的车身 Sprite 取名次栏头像的资源编号。
	 *
	 * @param unit 车辆。
	 * @return 资源编号，找不到时为 -1。
	 */
	private static short unitCarId(final Unit unit) {
		// Returns -1 for a car without a body sprite or with a body missing from carTable.
		if (unit == null || unit.backSprite == null) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.carTable.length; ++i) {
			if (LoadingScene.carTable[i][0] == unit.backSprite.getId()) {
				return LoadingScene.carTable[i][1];
			}
		}
		return -1;
	}

	/**
	 * 车辆序号转车身 Sprite 编号。
	 *
	 * @param key 车辆序号。
	 * @return Sprite 编号，找不到时为 -1。
	 */
	private static short carSlotToId(final int key) {
		// Car slot 3 gives 12; slots outside 0 to 8 give -1.
		if (key < 0) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.carIdTable.length; ++i) {
			if (LoadingScene.carIdTable[i][0] == key) {
				return LoadingScene.carIdTable[i][1];
			}
		}
		return -1;
	}

	/**
	 * 车身 Sprite 编号转车辆序号。
	 *
	 * @param id Sprite 编号。
	 * @return 车辆序号，找不到时为 -1。
	 */
	private static short carIdToSlot(final int id) {
		// Body sprite 12 gives car slot 3.
		if (id < 0) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.carIdTable.length; ++i) {
			if (LoadingScene.carIdTable[i][1] == id) {
				return LoadingScene.carIdTable[i][0];
			}
		}
		return -1;
	}

	/**
	 * 角色序号转角色 Sprite 编号。
	 *
	 * @param key 角色序号。
	 * @return Sprite 编号，找不到时为 -1。
	 */
	private static short toRankSlot(final int key) {
		// Every entry maps to itself, so keys 0 to 7 come back unchanged and others give -1.
		if (key < 0) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.rankTable.length; ++i) {
			if (LoadingScene.rankTable[i][0] == key) {
				return LoadingScene.rankTable[i][1];
			}
		}
		return -1;
	}

	/**
	 * 角色 Sprite 编号转角色序号。
	 *
	 * @param id Sprite 编号。
	 * @return 角色序号，找不到时为 -1。
	 */
	public static short fromRankSlot(final int id) {
		if (id < 0) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.rankTable.length; ++i) {
			if (LoadingScene.rankTable[i][1] == id) {
				return LoadingScene.rankTable[i][0];
			}
		}
		return -1;
	}

	/**
	 * 车辆序号转默认搭配的角色序号。
	 *
	 * @param key 车辆序号。
	 * @return 角色序号，找不到时为 -1。
	 */
	private static short modToSlot(final int key) {
		// Car slot 1 gives driver 6; slot 8 gives -1, and callers then pick a random driver.
		if (key < 0) {
			return -1;
		}
		for (int i = 0; i < LoadingScene.modTable.length; ++i) {
			if (LoadingScene.modTable[i][0] == key) {
				return LoadingScene.modTable[i][1];
			}
		}
		return -1;
	}

	/**
	 * 赛道物体序号转 Sprite 编号。
	 *
	 * @param effectId 物体序号。
	 * @return Sprite 编号，找不到时为 -1。
	 */
	public static short effectSpriteId(final short effectId) {
		// Ids 4 and 7 give -1, so step 70 leaves their sprites null.
		for (int i = 0; i < LoadingScene.effectSpriteTable.length; ++i) {
			if (LoadingScene.effectSpriteTable[i][0] == effectId) {
				return LoadingScene.effectSpriteTable[i][1];
			}
		}
		return -1;
	}

	/**
	 * 载入对话文本页范围并显示第一页。
	 *
	 * @param textA 起始文本编号，-1 表示无对话。
	 * @param textB 结束文本编号。
	 */
	private void loadTextPage(final int textA, final int textB) {
		// -1 leaves the current text and images as they are.
		if (textA == -1) {
			return;
		}
		for (int i = 0; i < 2; ++i) {
			this.textSlotIds[i] = -1;
			this.textSlotArgs[i] = 0;
			this.textSlotContent[0][i] = (this.textSlotContent[1][i] = null);
			// Both boxes get fresh images for each new text range.
			LoadingScene.textImages[i] = Image.createImage(224, 54);
			LoadingScene.textGraphics[i] = LoadingScene.textImages[i].getGraphics();
		}
		this.textLines = null;
		this.slotToggle = true;
		this.textCursor = 0;
		LoadingScene.textId = textA;
		LoadingScene.lastTextId = textB;
		// The first call draws the first one or two lines into box 0.
		advanceText();
	}

	/**
	 * 推进对话并重绘对应的对话框。
	 *
	 * @return 对话全部结束时为 true。
	 */
	private boolean advanceText() {
		// Each call scrolls the current entry by one line. The last entry, lastTextId, is
		// included. The method returns true only after all lines of the last entry have been
		// shown, and it then drops both text images.
		if (LoadingScene.textId < LoadingScene.lastTextId || this.textLines == null || this.textCursor < this.textLines.length) {
			int slotId = 0;
			int slotArg = 0;
			int advanced = 0;
			if (this.textLines != null) {
				if (this.textCursor >= this.textLines.length) {
					++LoadingScene.textId;
					this.textCursor = 2;
					this.textLines = null;
					advanced = 1;
				} else {
					++this.textCursor;
				}
			} else {
				this.textCursor = 2;
			}
			if (this.textLines == null) {
				// 文本格式为 “头像:表情:内容”
				final String[] parts = GameUtils.splitWrapped(LoadingScene.uiFile.strings.get(LoadingScene.textId, false), ':', 2000);
				// The tag picks the portrait index: "m:2:text" shows portrait 3 with expression 2.
				// Unknown tags give 0 and "none" gives -1. A second field that is not a number
				// throws NumberFormatException.
				final String tag = parts[0];
				int kind = 0;
				if (tag.equals("x")) {
					kind = 0;
				} else if (tag.equals("m")) {
					kind = 3;
				} else if (tag.equals("mm")) {
					kind = 1;
				} else if (tag.equals("l")) {
					kind = 2;
				} else if (tag.equals("f")) {
					kind = 5;
				} else if (tag.equals("n")) {
					kind = 4;
				} else if (tag.equals("h")) {
					kind = 7;
				} else if (tag.equals("hh")) {
					kind = 6;
				} else if (tag.equals("xx")) {
					kind = 8;
				} else if (tag.equals("b")) {
					kind = 9;
				} else if (tag.equals("none")) {
					kind = -1;
				}
				slotId = kind;
				slotArg = Integer.parseInt(parts[1]);
				this.textLines = GameUtils.splitWrapped(parts[2], '|', 160);
			}
			// Scrolling stays in the current box, and a new entry switches to the other box, so
			// consecutive entries alternate between box 0 and box 1.
			if (this.slotToggle && advanced == 0 || !this.slotToggle && advanced != 0) {
				this.slotToggle = true;
				fillTextSlot(this.textSlotContent[0]);
				if (advanced != 0 || this.textSlotIds[0] == -1) {
					this.textSlotIds[0] = slotId;
					this.textSlotArgs[0] = slotArg;
				}
				drawTextPage(0);
			} else {
				this.slotToggle = false;
				fillTextSlot(this.textSlotContent[1]);
				if (advanced != 0) {
					this.textSlotIds[1] = slotId;
					this.textSlotArgs[1] = slotArg;
				}
				drawTextPage(1);
			}
			return false;
		}
		for (int i = 0; i < 2; ++i) {
			LoadingScene.textImages[i] = null;
			LoadingScene.textGraphics[i] = null;
		}
		return true;
	}

	/**
	 * 按当前行偏移填充对话框的两行文字。
	 *
	 * @param slot 要填充的两行文本槽。
	 */
	private void fillTextSlot(final String[] slot) {
		// Lines past the end become null and are not drawn; a one-line entry leaves the second
		// line empty.
		if (this.textCursor - 2 >= this.textLines.length) {
			slot[0] = null;
		} else {
			slot[0] = this.textLines[this.textCursor - 2];
		}
		if (this.textCursor - 1 >= this.textLines.length) {
			slot[1] = null;
		} else {
			slot[1] = this.textLines[this.textCursor - 1];
		}
	}

	/**
	 * 重绘指定对话框的边框、头像与文字。
	 *
	 * @param slotIndex 对话框序号（0 或 1）。
	 */
	private void drawTextPage(final int slotIndex) {
		// Boxes are redrawn in full each time. The portrait appears only if its id is a valid
		// index into portraitSprites, which is built only in mode 1.
		int otherSide = 1;
		if (slotIndex == 1) {
			otherSide = 0;
		}
		final Graphics graphics = LoadingScene.textGraphics[slotIndex];
		final int boxHeight = 54;
		final int boxWidth = 224;
		final int oy = 0;
		final int ox = 0;
		graphics.setClip(ox, oy, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(ox, oy, boxWidth - 1, boxHeight - 1);
		graphics.setColor(9628523);
		graphics.drawLine(ox + 1, oy + 1, ox + boxWidth - 2, oy + 1);
		graphics.drawLine(ox + 1, oy + 1, ox + 1, oy + boxHeight - 2);
		graphics.setColor(1540106);
		graphics.drawLine(ox + 1, oy + boxHeight - 2, ox + boxWidth - 2, oy + boxHeight - 2);
		graphics.drawLine(ox + boxWidth - 2, oy + 1, ox + boxWidth - 2, oy + boxHeight - 2);
		graphics.setColor(5227037);
		// The inner area is drawn as four horizontal bands of about 11 pixels each inside a
		// bevelled frame.
		graphics.fillRect(ox + 2, oy + 2, boxWidth - 4, boxHeight - 4);
		final int innerHeight = 48;
		final int innerWidth = 218;
		final int innerY = 3;
		final int innerX = 3;
		graphics.setClip(innerX, innerY, innerWidth, innerHeight);
		graphics.setColor(1540106);
		graphics.drawLine(innerX, innerY, innerX + innerWidth - 1, innerY);
		graphics.drawLine(innerX, innerY, innerX, innerY + innerHeight - 1);
		graphics.setColor(9628523);
		graphics.drawLine(innerX, innerY + innerHeight - 1, innerX + innerWidth - 1, innerY + innerHeight - 1);
		graphics.drawLine(innerX + innerWidth - 1, innerY, innerX + innerWidth - 1, innerY + innerHeight - 1);
		graphics.setColor(14544648);
		graphics.fillRect(innerX + 1, innerY + 1, innerWidth - 2, (innerHeight - 2) / 4 + 1);
		graphics.setColor(13035271);
		graphics.fillRect(innerX + 1, innerY + 1 + (innerHeight - 2) / 4, innerWidth - 2, (innerHeight - 2) / 4 + 1);
		graphics.setColor(11918356);
		graphics.fillRect(innerX + 1, innerY + 1 + (innerHeight - 2) / 2, innerWidth - 2, (innerHeight - 2) / 4 + 1);
		graphics.setColor(11522598);
		graphics.fillRect(innerX + 1, innerY + 1 + (innerHeight - 2) * 3 / 4, innerWidth - 2, (innerHeight - 2) / 4);
		final int portrait = this.textSlotIds[slotIndex];
		final int expression = this.textSlotArgs[slotIndex];
		final int portraitX = Defaults.portraitX[slotIndex];
		if (portrait != -1 && portrait >= 0 && portrait < this.portraitSprites.length) {
			this.portraitSprites[portrait].setIndex(expression);
			this.portraitSprites[portrait].draw(graphics, portraitX, 26, null);
		}
		for (int line = 0; line < this.textSlotContent[slotIndex].length; ++line) {
			if (this.textSlotContent[slotIndex][line] != null) {
				// Line k is drawn at y 8 + k × (fontHeight + 2), in white.
				GameUtils.drawText(LoadingScene.textGraphics[slotIndex], this.textSlotContent[slotIndex][line], LoadingScene.textSlotX[slotIndex],
						8 + (GameUtils.fontHeight + 2) * line, 0, 16777215);
			}
		}
	}

	/**
	 * 把存档数据写入 RMS。
	 */
	public static void saveGame() {
		// The write order here is the record layout. loadGame reads the fields back in exactly
		// this order, so a field added, removed or moved must change both methods together.
		// RaceScreen.cupResults is written in two places, and loadGame reads it in the same two
		// places.
		byte[] bytes = null;
		// If building the bytes fails, the trace is printed and nothing is written, so the old
		// record stays.
		try {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(stream);
			GameUtils.writeIntArray(LoadingScene.stageProgress, out);
			GameUtils.writeIntArray(LoadingScene.savedRecords, out);
			GameUtils.writeShort3D(RaceScreen.cupResults, out);
			GameUtils.writeInt3D(LoadingScene.missionRecords, out);
			GameUtils.writeIntArray(RaceScreen.unlockedCars, out);
			GameUtils.writeBoolean(RaceScreen.extrasLocked, out);
			GameUtils.writeBoolean(RaceScreen.isDemo, out);
			GameUtils.writeShort3D(RaceScreen.cupResults, out);
			GameUtils.writeShort2D(RaceScreen.timeTrialStars, out);
			GameUtils.writeShort2D(RaceScreen.missionStars, out);
			GameUtils.writeInt2D(RaceScreen.statValues, out);
			GameUtils.writeBoolean(RaceScreen.showTutorial, out);
			GameUtils.writeInt(RaceScreen.money, out);
			GameUtils.writeInt(RaceScreen.shopLevel, out);
			GameUtils.writeBoolean(GameUtils.vibrateEnabled, out);
			GameUtils.writeInt(RaceScreen.volumeLevel, out);
			GameUtils.writeBoolean(RaceScreen.bagExtensionForSale, out);
			GameUtils.writeIntArray(RaceScreen.equippedIds, out);
			bytes = stream.toByteArray();
			out.close();
			stream.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		if (bytes != null) {
			GameUtils.saveRecord("lrgCarMemory", bytes);
		}
	}

	/**
	 * 读取 RMS 中的存档并恢复到运行态。
	 */
	public static void loadGame() {
		byte[] bytes;
		// Without a stored record the defaults stay in place.
		if ((bytes = GameUtils.readRecord("lrgCarMemory")) == null) {
			return;
		}
		// Fields are overwritten in write order, so a read that fails part way keeps the fields
		// read up to that point.
		try {
			final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			final DataInputStream in = new DataInputStream(stream);
			GameUtils.readIntArray(LoadingScene.stageProgress, in);
			GameUtils.readIntArray(LoadingScene.savedRecords, in);
			GameUtils.readShort3D(RaceScreen.cupResults, in);
			GameUtils.readInt3D(LoadingScene.missionRecords, in);
			GameUtils.readIntArray(RaceScreen.unlockedCars, in);
			RaceScreen.extrasLocked = GameUtils.readBoolean(in);
			RaceScreen.isDemo = GameUtils.readBoolean(in);
			GameUtils.readShort3D(RaceScreen.cupResults, in);
			GameUtils.readShort2D(RaceScreen.timeTrialStars, in);
			GameUtils.readShort2D(RaceScreen.missionStars, in);
			GameUtils.readInt2D(RaceScreen.statValues, in);
			RaceScreen.showTutorial = GameUtils.readBoolean(in);
			RaceScreen.money = GameUtils.readInt(in);
			RaceScreen.shopLevel = GameUtils.readInt(in);
			GameUtils.vibrateEnabled = GameUtils.readBoolean(in);
			RaceScreen.volumeLevel = GameUtils.readInt(in);
			RaceScreen.bagExtensionForSale = GameUtils.readBoolean(in);
			GameUtils.readIntArray(RaceScreen.equippedIds, in);
			in.close();
			stream.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 释放当前对局中创建的图像、Sprite 和临时数组。
	 */
	public final void releaseResources() {
		// Effects are reset before the list is emptied, and cars are reset before the array is set
		// to null, so setupRace builds new cars.
		super.releaseResources();
		LoadingScene.trackObjects.removeAllElements();
		for (int i = 0; i < LoadingScene.effects.size(); ++i) {
			((AnimatedSprite) LoadingScene.effects.elementAt(i)).reset();
		}
		LoadingScene.effects.removeAllElements();
		if (LoadingScene.cars != null) {
			for (int i = 0; i < LoadingScene.cars.length; ++i) {
				LoadingScene.cars[i].reset();
				LoadingScene.cars[i] = null;
			}
			LoadingScene.cars = null;
		}
		if (LoadingScene.effectSprites != null) {
			for (int i = 0; i < LoadingScene.effectSprites.length; ++i) {
				if (LoadingScene.effectSprites[i] != null) {
					LoadingScene.effectSprites[i].release();
					LoadingScene.effectSprites[i] = null;
				}
			}
			LoadingScene.effectSprites = null;
		}
		this.messageImage = null;
		if (this.tutorSprite != null) {
			this.tutorSprite.release();
			this.tutorSprite = null;
		}
		if (this.keySprite != null) {
			this.keySprite.release();
			this.keySprite = null;
		}
		LoadingScene.keyIds = null;
		if (this.overlayTimer != null) {
			this.overlayTimer.release();
			this.overlayTimer = null;
		}
		if (this.portraitSprites != null) {
			for (int i = 0; i < this.portraitSprites.length; ++i) {
				if (this.portraitSprites[i] != null) {
					this.portraitSprites[i].release();
					this.portraitSprites[i] = null;
				}
			}
			this.portraitSprites = null;
		}
		LoadingScene.carSlots = null;
		LoadingScene.carOrder = null;
		if (LoadingScene.avatarSprites != null) {
			for (int i = 0; i < LoadingScene.avatarSprites.length; ++i) {
				if (LoadingScene.avatarSprites[i] != null) {
					LoadingScene.avatarSprites[i].release();
					LoadingScene.avatarSprites[i] = null;
				}
			}
			LoadingScene.avatarSprites = null;
		}
		if (this.itemIcons != null) {
			for (int i = 0; i < this.itemIcons.length; ++i) {
				if (this.itemIcons[i] != null) {
					this.itemIcons[i].release();
					this.itemIcons[i] = null;
				}
			}
			this.itemIcons = null;
		}
		if (this.startSprite != null) {
			this.startSprite.release();
			this.startSprite = null;
		}
		if (this.hudSprite != null) {
			this.hudSprite.release();
			this.hudSprite = null;
		}
		if (LoadingScene.rankIndicator != null) {
			LoadingScene.rankIndicator.release();
			LoadingScene.rankIndicator = null;
		}
		if (LoadingScene.curveSprite != null) {
			LoadingScene.curveSprite.release();
			LoadingScene.curveSprite = null;
		}
		if (LoadingScene.overlaySprite != null) {
			LoadingScene.overlaySprite.release();
			LoadingScene.overlaySprite = null;
		}
		this.sparkCoords = null;
		this.bgTileNear = null;
		this.bgTileFar = null;
		if (this.resultBanner != null) {
			this.resultBanner.release();
			this.resultBanner = null;
		}
		if (this.resultStars != null) {
			this.resultStars.release();
			this.resultStars = null;
		}
		if (LoadingScene.loadedSprites != null) {
			for (int i = 0; i < LoadingScene.loadedSprites.size(); ++i) {
				((Sprite) LoadingScene.loadedSprites.elementAt(i)).release();
			}
			LoadingScene.loadedSprites.removeAllElements();
		}
		// Setting sceneFile to null makes step 10 read it again for the next race; the UI file is
		// left loaded.
		if (LoadingScene.sceneFile != null) {
			final MenuData data;
			(data = LoadingScene.sceneFile).imagePool.unload();
			data.strings.unload();
			data.animations.unload();
			data.frameSets.unload();
			LoadingScene.sceneFile = null;
		}
		LoadingScene.leftTaunt = null;
		LoadingScene.rightTaunt = null;
		this.minimapImage = null;
		this.menuBackdrop = null;
	}

	/**
	 * 在名次栏显示两车相遇时的头像与台词。
	 *
	 * @param attacker 左侧车辆，可为 null。
	 * @param target 右侧车辆，可为 null。
	 */
	public static void showTaunt(final Unit attacker, final Unit target) {
		// Taunts appear only in modes 1 and 2, where avatars exist.
		if (LoadingScene.gameMode != 2 && LoadingScene.gameMode != 1) {
			return;
		}
		// Avatars react even while an earlier taunt is still scrolling; a new taunt line starts
		// only after tauntX has reached 0.
		if (LoadingScene.avatarSprites != null) {
			if (attacker != null) {
				LoadingScene.avatarSprites[attacker.side].setIndex(1);
			}
			if (target != null) {
				LoadingScene.avatarSprites[target.side].setIndex(2);
			}
		}
		if (LoadingScene.tauntX > 0) {
			return;
		}
		// tauntX starts at the screen width plus each side's text width and 34 pixels, and 20 more
		// when there are two sides: width 240 with a 60-pixel left line gives 334.
		LoadingScene.tauntX = GameUtils.width;
		if (attacker != null) {
			LoadingScene.leftCarIndex = attacker.side;
			final short carSlot = carIdToSlot(attacker.backSprite.getId());
			final int pick = GameUtils.randomBelow(3);
			// dialogueTable rows are car slots; columns 0 to 2 hold attacker lines and 3 to 5
			// target lines, one picked at random.
			LoadingScene.leftTaunt = GameConfig.dialogueTable[carSlot][pick];
			LoadingScene.leftTauntWidth = GameUtils.font.stringWidth(LoadingScene.leftTaunt);
			LoadingScene.tauntX += LoadingScene.leftTauntWidth + 34;
		} else {
			LoadingScene.leftCarIndex = -1;
			LoadingScene.leftTaunt = null;
			LoadingScene.leftTauntWidth = 0;
		}
		if (target != null) {
			LoadingScene.rightCarIndex = target.side;
			final short carSlot = carIdToSlot(target.backSprite.getId());
			final int pick = GameUtils.randomBelow(3);
			LoadingScene.rightTaunt = GameConfig.dialogueTable[carSlot][pick + 3];
			LoadingScene.rightTauntWidth = GameUtils.font.stringWidth(LoadingScene.rightTaunt);
			LoadingScene.tauntX += LoadingScene.rightTauntWidth + 34;
			if (attacker != null) {
				LoadingScene.tauntX += 20;
			}
			return;
		}
		LoadingScene.rightCarIndex = -1;
		LoadingScene.rightTaunt = null;
		LoadingScene.rightTauntWidth = 1;
	}

	/**
	 * 查找编号在名次顺序表中的位置。
	 *
	 * @param key 编号。
	 * @return 位置，找不到时为 -1。
	 */
	public static int rankIndex(final int key) {
		// Key 6 gives 1; keys not in rankOrder give -1.
		for (int i = 0; i < LoadingScene.rankOrder.length; ++i) {
			if (LoadingScene.rankOrder[i] == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 根据前方赛道弯度显示转弯提示。
	 *
	 * @param segment 当前赛道段序号。
	 */
	public static void showCurveWarning(final int segment) {
		if (!LoadingScene.curveShowing && LoadingScene.curveSprite != null) {
			final long bend;
			// Looks 10 segments ahead. A bend beyond a quarter turn (PI/4) shows a warning, and
			// beyond half of PI a stronger one; negative bends use animations 0/2 and positive
			// ones 1/3. curveShowing stays set until paint has finished playing the animation, so no
			// new warning starts meanwhile.
			if ((bend = Game.curveBetween(segment, segment + 10)) < -Geometry.PI / 2L) {
				// A negative bend cannot pass the positive checks below, so only one index is set
				// per call.
				LoadingScene.curveSprite.setIndex(2);
				LoadingScene.curveShowing = true;
			} else if (bend < -Geometry.PI / 4L) {
				LoadingScene.curveSprite.setIndex(0);
				LoadingScene.curveShowing = true;
			}
			if (bend > Geometry.PI / 2L) {
				LoadingScene.curveSprite.setIndex(3);
				LoadingScene.curveShowing = true;
				return;
			}
			if (bend > Geometry.PI / 4L) {
				LoadingScene.curveSprite.setIndex(1);
				Game.curveBetween(segment, segment + 10);
				LoadingScene.curveShowing = true;
			}
		}
	}
}
