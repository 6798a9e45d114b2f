/*
 * Runs every menu screen of a kart racing game, and the in-race pause menus, as one state machine
 * keyed by currentState (0 to 19). onLoadStep builds the shared sprite archive and preloads menu
 * sprites in numbered steps. setState tears down the old state's sprites through setupState, then
 * builds the new state's sprites. handleKey folds raw key codes into 0 up, 1 right, 2 down, 3 left
 * and 4 confirm, with 6 left as back; it then either changes state at once or sets pendingBack or
 * pendingConfirm and starts a closing animation. paint draws the current state each frame, runs
 * the deferred setState once that animation finishes, and draws any open dialog last. Progress
 * data such as unlocks, stats, money, ratings and remembered menu rows lives in static fields
 * shared with other classes, and LoadingScene.saveGame is called after many of the changes.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.load.LoadListener;
import app.graphics.MenuData;
import app.graphics.Sprite;
import app.util.GameUtils;
import app.util.ResourceLoader;
import app.util.Screen;
import app.util.SoundPlayer;

/**
 * Most fields are static, so every instance shares the same state, sprites and progress. The
 * constructor replaces the static slotSprites array, so building a second instance drops the slot
 * references the first one held.
 */
public final class RaceScreen
        implements LoadListener, Screen, Paintable {
    // 杯赛进行中，退出时需要确认
    public static boolean cupInProgress = false;

    /**
     * Receives the setScene calls that leave this screen: 4 starts a race and 5 returns to the
     * menu scene, which is the scene handleKey treats as the menu flow.
     */
    private GameCanvas controller;

    /**
     * Shared sprite archive. Loaded in step 10 of onLoadStep and unloaded in step 99, so every
     * Sprite built from it must be released before step 99 runs.
     */
    public static MenuData menuData = null;
    // 后台缓冲图片
    private Image backBuffer = null;
    // 后台缓冲图形上下文
    private Graphics backGraphics = null;

    /**
     * Wrap width in pixels handed to GameUtils.splitWrapped for most dialog texts. A few calls
     * pass 110 directly, which matches this starting value.
     */
    public static int dialogWidth = 110;

    /**
     * The sprite slots from here down to finishSprite are reused by every state. setupState fills
     * them with different archive entries, so what a slot shows depends on currentState. For
     * example, panelSprite is the main menu list in state 0, the volume bar in state 4 and the cup
     * list in state 9. Frames are chosen with setIndex, and the frame number often doubles as the
     * selected row.
     */
    private static Sprite mainSprite = null;
    /**
     * Second layer of the frame that drawPanels draws over mainSprite. releaseSprites does not
     * release or clear it, so each state that sets it overwrites the earlier reference.
     */
    private static Sprite secondSprite = null;
    private static Sprite panelSprite = null;
    /**
     * In states 10, 17 and 18 this holds archive entry 73, and drawSlot, drawPairSlot and
     * drawMinSlot select its frames 0 to 3 from a rating value. In state 1 its frame is the
     * highlighted mode row, and paint reads that frame to choose the scrolling description.
     */
    private static Sprite cursorSprite = null;
    /**
     * In state 7 its frame is the carousel position 0 to 8. On the help and credits screens it is
     * the arrow pointing toward more content. In the cup list of state 9 it is the icon drawn for
     * rating 1.
     */
    private static Sprite arrowRight = null;
    /**
     * In the garage states 8 and 16 its frame is the car index 0 to 7. In state 7 it is the swap
     * and lock overlay, in the shop it is the down arrow, and in the cup list it is the icon for
     * rating 2.
     */
    private static Sprite itemSprite = null;
    /**
     * Shows the car in state 8 when isAutoMode is false, is the shop cursor in state 11, and is
     * drawn by drawTripleSlot for the second rating column of the cup list.
     */
    private static Sprite tireSprite = null;
    /**
     * Upgrade highlight in state 8. Frame 1 is its intro animation, and frames 3 to 6 mark stat
     * rows 0 to 3.
     */
    private static Sprite ringSprite = null;
    private static Sprite extraSprite = null;
    // 对话框背景
    private static Sprite popupSprite = null;
    /**
     * Nine shared slots. In state 7, slot i is the portrait for carousel position i. In state 8,
     * slot 0 is the upgrade frame. In state 11, slots 0 and 1 are scratch references to the stock
     * or bag item being drawn, and slots 2 and 3 are the shop popup and overlay. releaseSprites
     * releases and clears all nine.
     */
    private static Sprite slotSprites[] = null;
    /**
     * Animated bar drawn under the three character icons in state 7.
     */
    private static Sprite barSprite = null;
    // 已解锁角色的图标
    private static Sprite lapSprite = null;
    private static Sprite boostSprite = null;
    private static Sprite rockSprite = null;
    private static Sprite oilSprite = null;
    private static Sprite flagSprite = null;
    private static Sprite trophySprite = null;
    private static Sprite coinSprite = null;
    private static Sprite grassSprite = null;
    private static Sprite keySprite = null;
    // 未解锁角色的图标
    private static Sprite leftSprite = null;
    private static Sprite rightSprite = null;
    private static Sprite upSprite = null;
    private static Sprite downSprite = null;
    private static Sprite pickupSprite = null;
    private static Sprite waterSprite = null;
    private static Sprite cancelSprite = null;
    private static Sprite spareSprite = null;
    private static Sprite finishSprite = null;
    // 当前界面状态
    private static byte currentState = -1;
    /**
     * Decides where back leads from the garage (state 8): true returns to the mode menu (state 1),
     * false returns to the pre-race menu (state 12). The mode menu sets it to true and the
     * pre-race menu's garage row sets it to false.
     */
    private static boolean fromModeMenu = true;
    // 上一个界面状态
    private static byte previousState = -1;

    /**
     * Selects which sprite holds the car in the garage states (itemSprite when true, tireSprite
     * when false), and decides which state follows confirm in states 7 and 10.
     */
    public static boolean isAutoMode = true;
    /**
     * One-shot flag for states 8 and 16. It lets paint set the car frame from previousState once
     * on entry, and is set back to true when the closing animation finishes so the next visit
     * refreshes again.
     */
    private static boolean needsRefresh = true;

    // 各角色属性上限
    public static int[][] statLimits = {
            {100, 55, 50, 65},
            {55, 60, 85, 65},
            {30, 65, 100, 35},
            {90, 70, 20, 40},
            {20, 45, 80, 85},
            {50, 80, 70, 30},
            {85, 15, 75, 100},
            {75, 100, 45, 20}
    };

    // 商店光标坐标，前6个为商品列表，后5个为背包
    private static int[][] shopCursorPoints = {
            {80, 70},
            {80, 102},
            {80, 134},
            {80, 166},
            {80, 198},
            {80, 230},
            {222, 300},
            {222, 265},
            {222, 230},
            {222, 195},
            {222, 160}
    };
    // 按显示顺序排列的角色解锁状态
    private static int[] unlockFlags = {1, 1, 0, 0, 0, 0, 0, 0};

    public static String[] menuTexts = {
            "喜羊羊",
            "美羊羊",
            "暖羊羊",
            "慢羊羊",
            "沸羊羊",
            "懒羊羊",
            "灰太狼",
            "红太狼",
            "潇洒哥"
    };

    /**
     * Maps a carousel position in state 7 (the arrowRight frame 0 to 8) to an index into
     * unlockedCars. For example, position 1 checks unlockedCars[6] and position 2 checks
     * unlockedCars[1].
     */
    private static int[] menuIndexMap = {0, 6, 1, 5, 4, 3, 2, 7, 8};

    /**
     * Set in state 10 to the chosen row minus 3, giving 0 to 5. drawCarSlots shifts it left by 1
     * (two rating columns per track) and drawSlotRow shifts it left by 3 (eight columns per
     * track).
     */
    public static int selectedTrack = 0;

    /**
     * Set in state 17 to the chosen row minus 2, so rows 2 and 3 give 0 and 1.
     */
    public static int trackVariant = 0;

    public static int missionChoice = 0;

    /**
     * Cleared when help or options return to a pause menu. While it is false, paint in states 14
     * and 15 plays the pause opening animation. When that finishes, paint jumps to the row saved
     * in savedChoices[11] and sets this to true.
     */
    public static boolean isStarted = false;

    // 设置界面光标的纵坐标
    private int[] sliderPos = {114, 203};
    /**
     * Row 0 to 7 in the story car list (state 13). It indexes unlockFlags and the 26-pixel rows of
     * carSheet.
     */
    private byte selectedCar = 0;
    /**
     * Used in states 5 and 17 so the saved row is restored only once, after the opening animation
     * first finishes. paint clears it again when the closing animation ends.
     */
    private boolean awaitingAnim = false;
    /**
     * Set by handleKey when back starts a closing animation. paint switches to the previous state
     * once the animation finishes, then clears it. pendingConfirm works the same way for confirm.
     */
    private boolean pendingBack = false;
    private boolean pendingConfirm = false;
    // 光标是否在背包栏
    private boolean inBag = false;
    /**
     * Shop cursor row. In the stock list it is 0 to 5 within the visible page. In the bag it is a
     * slot from 0 to shopLevel - 2. It indexes shopCursorPoints directly for the list, and at
     * cursorPos + 6 for the bag.
     */
    private int cursorPos = 0;
    /**
     * Set when left or right changes the carousel car in state 7, so paint plays the swap
     * animation. paint clears it when that animation ends.
     */
    private boolean selectionChanged = false;

    /**
     * Index of the first visible shop item, so items pageOffset to pageOffset + 5 are shown. With
     * the bag extension still for sale there are 9 items and the offset tops out at 3 (items 3 to
     * 8). After the extension is removed there are 8 items and it tops out at 2. clearSprites
     * resets it to 0.
     */
    private byte pageOffset = 0;
    /**
     * Small marker image: the options cursor on the sliderPos rows, and the pair of arrows around
     * the selected row in the story car list.
     */
    private Image markerImage = null;
    private Image titleImage = null;
    private Image shadowImage = null;
    private Image lastImage = null;
    /**
     * Strip of three 53-pixel-wide columns with one 26-pixel row per car. Column x 0 is the base
     * for all eight rows, x 53 is an unlocked row, and x 106 is the highlighted row.
     */
    private Image carSheet = null;
    private Image lockImage = null;

    // 当前加载的剧情文本
    private String loadedText = null;
    /**
     * Story text after wrapping at '|' and 180 pixels. paint in state 19 scrolls these lines at 20
     * pixels per line.
     */
    private String[] textLines = null;
    /**
     * Label drawn at the bottom left during the story scroll. Confirm skips straight to the race.
     */
    private String skipLabel = null;
    // 文本滚动偏移量
    private int scrollOffset = 0;
    // 剧情文本的裁剪区域
    private short[] storyClip = {35, 110, 180, 256};
    /**
     * Indexed by gearSelect in state 19 to pick the story text id 490 + storyTextOffsets[gearSelect].
     * Entries 0 and 6 both map to text 0.
     */
    private int[] storyTextOffsets = {0, 1, 5, 6, 3, 2, 0, 4};

    // 游戏帮助文本
    private String[] helpTexts;

    // 商店道具说明
    private static String[] itemDescriptions = {
            "可以让前面所有车辆减速，越靠前的车减速时间越长。",
            "直接轰炸第一名！",
            "让前方可见的车手美美的睡一觉。",
            "在一段时间内为自己抵挡几次伤害。",
            "瞬间提升星能！",
            "可以放在路上的轮胎杀手。",
            "丢在路上，可以让撞上的车手晕头转向的超级蘑菇。",
            "风驰电掣的加速器！",
            "可以增加一格携带道具的位置。"
    };

    // 关于界面的文本，以'|'分行
    private static String creditsText = "喜羊羊卡丁车|||版本1.0|©Example||示例娱乐工作室|授权|示例运营团队|在中国|大陆从事本游戏的|商业运营。||示例运营团队|同时负|责处理本游戏运营|的相关客户服务及|技术支持。|| 开发商：|示例开发工作室||客服电话:|000-00000000|000||客服邮箱:|support@mail.example||非常感谢您的使用！||本软件使用 DynaFont 。|DynaFont是 DynaComwar|e|Taiwan Inc.的注册商标。||";

    /**
     * Speed class 0 to 3, chosen in state 5. It picks the row of cupResults and timeTrialStars
     * (both have 4 rows), and the row drawSlot reads in time-trial mode.
     */
    public static int raceSpeedIdx = 0;

    // 各菜单上次选择的位置
    private static int[] savedChoices = {
            1, 1, 13, 8, 2, 0, 0, 3, 3, 2, 0, 1
    };

    // 音乐音量档位
    public static int volumeLevel = 2;

    // 角色的解锁状态（0 未解锁 1 已解锁）
    public static int[] unlockedCars = {1, 0, 0, 0, 0, 0, 1, 0, 0};

    /**
     * Chooses between two layouts of the speed menu (state 5): locked uses frames 11 to 14 with
     * two speeds, unlocked uses frames 6 to 10 with three. While it is true, the mode menu skips
     * row 5 and paint draws lockImage.
     */
    public static boolean extrasLocked = true;

    /**
     * When true, left and right change the car in state 16. Otherwise those keys do nothing there.
     */
    public static boolean isDemo = false;

    /**
     * Indexed [speed][cup][column], with -1 meaning not rated. drawRowIcon reads column 0 and
     * chooses among three sprites by a value of 0 to 2. drawTripleSlot reads column 1 and chooses
     * a tireSprite frame of 0 to 3.
     */
    public static final short[][][] cupResults = {
            {{-1, -1}, {-1, -1}, {-1, -1}},
            {{-1, -1}, {-1, -1}, {-1, -1}},
            {{-1, -1}, {-1, -1}, {-1, -1}},
            {{-1, -1}, {-1, -1}, {-1, -1}}
    };

    /**
     * Four speed rows of 12 columns, two columns for each of six tracks. drawPairSlot shows the
     * lower of each pair, and drawCarSlots shows both columns of the selected track.
     */
    public static final short[][] timeTrialStars = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};

    /**
     * Row 0 holds 48 columns, eight mission ratings for each of six tracks. drawMinSlot,
     * drawCarSlots and drawSlotRow read row 0 because drawSlot uses row 0 outside time-trial mode.
     */
    public static final short[][] missionStars = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};

    // 各角色当前属性值
    public static int[][] statValues = {
            {50, 20, 15, 20},
            {20, 20, 40, 25},
            {10, 20, 50, 15},
            {45, 25, 5, 15},
            {5, 15, 25, 40},
            {15, 40, 25, 10},
            {35, 5, 30, 55},
            {20, 50, 15, 5}
    };

    /**
     * While true, the first paint of state 1 sets tutorialShown, which brings up the first-time
     * test-drive prompt. It is cleared when the prompt is answered and whenever a key arrives
     * outside the menu scene.
     */
    public static boolean showTutorial = true;

    // 商店货币
    public static int money = 0;
    // 道具栏数量
    public static int shopLevel = 3;

    /**
     * While true, the mode menu ignores up and down. Confirm starts the practice race (raceMode 0,
     * scene 4), back declines, and both cases clear showTutorial and save.
     */
    private static boolean tutorialShown = false;

    /**
     * Cup 0 to 2, taken from rows 3 to 5 of state 9, the same value as raceRank.
     */
    public static int selectedCup = 0;

    /**
     * Receives the sprites built by onLoadStep steps 30 to 90 in itemOrder sequence. clearSprites
     * releases and empties it.
     */
    private Vector itemList = new Vector();
    // 菜单资源的加载顺序
    private short[] itemOrder = {0, 1, 22, 23, 2, 3, 8, 7,
            6, 9, 10, 4, 11, 5,
            13, 19, 20, 24, 27, 35,
            38, 56, 60, 69, 70, 73,
            14, 15, 16, 17, 18, 25,
            26, 28, 33, 36, 37, 58,
            67, 68, 71, 12, 21, 30,
            29, 34, 31, 32, 39, 40,
            41, 42, 43, 44, 45, 46,
            47, 72, 48, 52, 50, 51,
            49, 53, 54, 55, 57, 59,
            61, 62, 63, 64, 65, 66,
            74, 75, 77};

    // 音量档位
    public static int[] volumePercents = {0, 20, 40, 60, 80, 100};
    private long startTime = 0L, lastTime = 0L;

    private static boolean flagBool = false;

    // 帮助页每行文本的坐标
    private int[][] helpLayouts = {
            {28, 77, 32, 95, 30, 113, 31, 131, 30, 149, 30, 167, 30, 185, 30, 203, 28, 221},
            {30, 77, 38, 178, 49, 199, 49, 218, 37, 239},
            {38, 75, 38, 95, 38, 115, 38, 135, 38, 155},
            {43, 76, 50, 97, 57, 118, 50, 138, 57, 156, 50, 176, 57, 195},
            {34, 76, 40, 96, 40, 116, 34, 136, 40, 156, 40, 176, 34, 196, 40, 216, 40, 236},
            {38, 76, 38, 96, 32, 116, 38, 136, 32, 156, 43, 211},
            {38, 80, 32, 100, 38, 148, 32, 168, 44, 213, 36, 233},
            {39, 80, 33, 100, 44, 136, 40, 156, 45, 213, 40, 233},
            {41, 81, 41, 101, 41, 121, 41, 141},
    };

    // 帮助页对应的文本范围
    private int[][] helpRanges = { // 开始位置 结束位置
            {0, 8},
            {9, 13},
            {14, 18},
            {19, 25},
            {26, 34},
            {35, 40},
            {41, 46},
            {47, 52},
            {53, 56}
    };

    /**
     * Help page cached from mainSprite's frame when the page is redrawn. It selects both the
     * helpRanges row and the helpLayouts row.
     */
    private int helpPage;
    // 字体颜色
    private int textColor;
    /**
     * False forces the help page to be redrawn into backBuffer on the next paint. handleHelpKey
     * clears it on every page change and on exit.
     */
    private boolean pageDrawn = false;

    /**
     * Rebuilt from creditsText on every paint of state 6. Lines are laid out 20 pixels apart, and
     * handleKey bounds scrolling by the line count.
     */
    private String[] creditLines;
    // 关于界面的裁剪区域
    private short[] creditClip = {
            0x0000,
            0x004B,
            0x00F0,
            0x00D2
    };
    /**
     * Pixel scroll of the credits, moved 2 at a time between 0 and creditLines.length * 20 - 210.
     * For example, 30 lines allow scrolling up to 390.
     */
    private int creditScroll = 0;

    // 滚动说明文字的横坐标
    private int textX = GameUtils.width;
    /**
     * Colour character icons indexed by carousel position 0 to 8. setupState fills them in state 7
     * from archive entries 48 to 55 and 57.
     */
    private Sprite colorIcons[] = new Sprite[9];
    /**
     * Grey icons for locked characters, indexed like colorIcons. Positions 0 and 1 stay null.
     */
    private Sprite greyIcons[] = new Sprite[9];
    private int iconIdx;
    /**
     * Archive ids of the nine carousel portraits. slotSprites[i] is built from itemIds[i] when
     * state 7 loads.
     */
    private int[] itemIds = {43, 46, 39, 41, 44, 45, 42, 40, 72};

    /**
     * Only column 1 is read: the itemSprite frame set in state 8 from gearSelect2. The eight rows
     * mean gearSelect2 must be 0 to 7.
     */
    private int[][] mapLinks = {
            {0, 0},
            {1, 3},
            {2, 2},
            {3, 4},
            {4, 7},
            {5, 6},
            {6, 1},
            {7, 5}
    };

    /**
     * Column 1 gives the car frame for gearSelect in states 8 and 16. The nine rows cover
     * gearSelect 0 to 8; rows 4 and 5 swap their values and every other row maps to itself.
     */
    private int[][] mapLinksB = {
            {0, 0},
            {1, 1},
            {2, 2},
            {3, 3},
            {4, 5},
            {5, 4},
            {6, 6},
            {7, 7},
            {8, 8}
    };

    // 当前升级的属性行
    private int statRow = 0;

    /**
     * True while state 8 is in upgrade mode. In that mode up and down move between stat rows,
     * right and left buy or refund steps, and confirm applies them.
     */
    private boolean isUpgrading = false;

    // 本次升级各属性的增量
    private int[] bonusPoints = {0, 0, 0, 0};

    // 本次升级的花费
    private int pendingCost = 0;

    /**
     * Car index for the stat tables, taken from the car sprite's frame before each key is handled
     * in states 8 and 16. It is always passed through toSlotIndex before it indexes statValues or
     * statLimits.
     */
    private int tierIndex = 0;

    /**
     * When set while a dialog is open, confirm or back in the menu scene only closes the dialog
     * and clears this flag, skipping the current state's key handler.
     */
    public static boolean isConfirming = false;
    // 对话框文本
    public static String[] dialogLines = null;

    /**
     * Shared by every state. While it is set, most handlers treat confirm as "yes" to the dialog
     * and back as "no", and up and down are ignored. paint draws the popup and dialogLines on top
     * of everything.
     */
    public static boolean dialogOpen = false;

    private static int raceRank = 0;
    /**
     * Clamped to 0 to 3 by right and left in state 9 during time-trial mode, and reset to 0
     * whenever the row changes.
     */
    private static int timeRank = 0;
    // 商店出售的物品列表
    private Vector shopStock = new Vector();

    /**
     * Cleared when a pause menu resumes the race through its first row or through back.
     */
    public static boolean pauseOpen = false;

    /**
     * True until the bag reaches 6 slots. The shop then removes the extension from its stock, and
     * the page offset limit drops from 3 to 2.
     */
    static boolean bagExtensionForSale = true;
    // 装备的物品列表
    private Vector equippedItems = new Vector();

    /**
     * Archive ids of the bag contents in slot order, -1 for empty. Entering the shop builds bag
     * sprites from it, and leaving the shop rewrites it from the bag.
     */
    public static int[] equippedIds = {
            -1, -1, -1, -1, -1
    };

    /**
     * Row 0 to 3 of the pre-race menu (state 12), read from mainSprite's frame before each key. Up
     * raises it and down lowers it, each clamped.
     */
    private int resultChoice;

    private int[][] costTable = {
            {0, 4, 2, 3},
            {2, 1, 3, 0},
            {1, 5, 2, 4}
    };

    /**
     * Character index for story and garage lookups. Entering state 7 sets it to 3, and the
     * carousel later sets it to 0 to 8 while the story car list sets 0 to 7. It indexes
     * storyTextOffsets, mapLinksB and LoadingScene.stageProgress.
     */
    public static int gearSelect = -1;

    /**
     * Set on confirm in state 16 from the car frame through a fixed table. State 8 uses it to
     * index mapLinks.
     */
    public static int gearSelect2 = -1;

    /**
     * Source strip for drawStatBars, with three 10-pixel-high rows: y 0 is the current value, y 10
     * the limit and y 20 the upgraded value. Each row has a 4-pixel cap at x 0 and an 11-pixel
     * tile at x 4.
     */
    private static Image statBarImage = null;

    /**
     * Chooses the eight-missions-per-track list (state 18) over the shorter list (state 17), and
     * makes drawMinSlot scan eight columns instead of two.
     */
    public static boolean showStarMissions = true;

    // 0 单次 1 故事 2 杯赛 3 计时赛 4 收集星星
    public static int raceMode = -1;

    // 设置界面的当前行
    private static byte optionRow = 0;

    /**
     * The help lines are split by page through helpRanges, so adding or removing a line shifts
     * every following page range.
     */
    public RaceScreen(GameCanvas controller) {
        // Headings sit at indices 0, 10, 26 and 35; paint draws those four lines in white and all
        // others in black.
        helpTexts = new String[]{"游戏基本操作:", "赛车加速是自动的，无需操作",
                "方向键上/数字键2:", "使用星能加速", "方向键下/数字键8:刹车减速",
                "方向键左/数字键4:赛车左转", "方向键右/数字键6:赛车右转",
                "确定键/数字键5:使用最下格", "中的道具", "数字键1/数字键3:正反向切换\t",
                "星能系统:",

                "游戏中所有的车辆都可以利用",
                "星星的能量（简称“星能”）", "加速。", "游戏下方的星能槽会显示当前",
                "储存的星能，赛车加速的时候，", "星能槽内的星能也会快速减少，", "当星能槽为空的时候，会结束",
                "赛车加速状态。", "星能的累积有以下几个途径",

                "1.随着时间，星能槽",
                "会缓慢的汇聚星能。", "2.获取赛道上的星星会",
                "增加星能。", "3.使用道具星瓶可以",
                "瞬间大幅增加星能。",

                "地面设施与障碍:", "加速器:赛车经过的时候可以", "瞬间提速，并保持一段时间的",
                "冲刺。", "草坪、散沙、石子:赛车经过",

                "的时候会一直减速，直到离开",
                "为止。", "水坑、雪泥:赛车经过的时候",
                "会打滑，方向改变并不易控制。",

                "道具的获得与使用:",
                "途径路上的问号袋子可以随机",
                "获得道具。", "蜗牛迟缓液:可以让前方所有",
                "的赛车都减速。", "跟踪导弹:直接炸飞第一名。",
                "昏睡果:让前方可见的赛车手",
                "立刻睡着。", "防护套装:保护自己不受任何",
                "不利因素的影响。", "星瓶:立刻让星能槽内的星能",
                "翻倍。", "铁钉:丢在路面上，碰到的赛",
                "车会爆胎。", "疯羊菇:丢在路面上，碰到的",
                "赛车手会眩晕的左右颠倒。",
                "极速发条:让赛车瞬间加速，",
                "并维持一段时间。", "除此之外，每个角色会擅长",
                "不同的道具，当他们使用",
                "自己擅长的道具时，效果",
                "还会提升哦！",

                "积分的范围：",
                "杯赛和时间赛结束后都会",
                "计算积分。", "积分的算法：",
                "积分的主要依据是评价等",
                "级，在同样评价等级的基",
                "础上，完成时间越短，",
                "积分越高。", "总积分：", "所有速度模式下的杯赛积",
                "分和每个赛道的时间赛积",
                "分总和就是总积分。",
                "积分的上传：", "当总积分被更新为更高的",
                "分数的时候，会提示是否",
                "上传。", "积分的查看：",
                "在每个已经获得积分的赛",
                "道或者杯赛评价旁会显示",
                "该项目的积分，在积分榜",
                "单里面可以看到自己的",
                "总积分。"};
        // Kept only to call setScene when a race starts or the menu scene is re-entered.
        this.controller = controller;
        // The static array is replaced here, so slot sprites built earlier are no longer reachable
        // through it.
        slotSprites = new Sprite[9];
    }

    // 分步加载菜单资源
    public final void onLoadStep(int screenId) {
        // Steps are identified by screenId and have to run in a fixed order: step 10 creates the
        // archive that every later step builds sprites from. Each step does one slice of the work
        // so loading can be spread over several calls.
        int i;
        switch (screenId) {
            case 10:
                (menuData = new MenuData("menu.bin", false)).imagePool.load();
                return;

            case 20:
                // markerImage and popupSprite are built here once, outside the per-state slots, so
                // releaseSprites leaves them in place.
                markerImage = GameUtils.loadOtherImage("m_karting_30");
                popupSprite = new Sprite(menuData, 18);
                popupSprite.setIndex(0);
                return;

            case 30:
                // Steps 30 to 90 split itemOrder into eighths with integer division. For its 77
                // entries the boundaries are 9, 19, 28, 38, 48, 57 and 67. Each step starts
                // exactly where the previous one ended, so every entry is built once and in order,
                // as long as the steps run 30, 40, 50, 60, 65, 70, 80, 90.
                for (int index = 0; index < itemOrder.length / 8; index++) {
                    Sprite tempSprite = new Sprite(menuData, itemOrder[index]);
                    itemList.addElement(tempSprite);
                }
                return;

            case 40:
                for (int index = itemOrder.length / 8; index < itemOrder.length / 4; index++) {
                    Sprite tempSprite = new Sprite(menuData, itemOrder[index]);
                    itemList.addElement(tempSprite);
                }
                return;

            case 50:
                for (i = itemOrder.length / 4; i < itemOrder.length * 3 / 8; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 60:
                for (i = itemOrder.length * 3 / 8; i < itemOrder.length / 2; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 65:
                for (i = itemOrder.length / 2; i < itemOrder.length * 5 / 8; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 70:
                for (i = itemOrder.length * 5 / 8; i < itemOrder.length * 6 / 8; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 80:
                for (i = itemOrder.length * 6 / 8; i < itemOrder.length * 7 / 8; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 90:
                for (i = itemOrder.length * 7 / 8; i < itemOrder.length; i++) {
                    Sprite sprite = new Sprite(menuData, itemOrder[i]);
                    itemList.addElement(sprite);
                }
                return;

            case 95:
                // Back from the race (previous scene 4) it forwards to the id
                // LoadingScene.exitCode. If that id is 95 again, this recurses without end.
                if (GameCanvas.previousScene == 4) {
                    onLoadStep(LoadingScene.exitCode);
                    return;
                }
                // Outside the race, step 95 opens the main menu unless the current scene is 0, in
                // which case it does nothing.
                if (GameCanvas.currentScene != 0) {
                    setState((byte) 0);
                    return;
                }
                break;

            case 99:
                // The archive reference itself is left in place, so a later step 10 replaces it
                // with a fresh archive.
                menuData.imagePool.unload();
                break;

            default:
                break;
        }
    }

    public final void clearSprites() {
        // Undoes onLoadStep steps 30 to 90 by releasing every preloaded sprite. It also resets the
        // shop page, so the shop opens at its top row afterwards.
        for (int index = 0; index < itemList.size(); index++) {
            ((Sprite) itemList.elementAt(index)).release();
        }
        itemList.removeAllElements();
        pageOffset = 0;
    }

    public final void setState(byte state) {
        // The old state is torn down before previousState and currentState change, and the new one
        // is built after. This order lets paint see the state it came from in previousState.
        // Calling it with the current state rebuilds that state from scratch.
        setupState(currentState, false);
        previousState = currentState;
        currentState = state;
        setupState(currentState, true);
    }

    private void setupState(int state, boolean shouldLoad) {
        // Each case builds its sprites when shouldLoad is true. Otherwise it calls releaseSprites,
        // which clears all shared slots whichever state is leaving. Numbers without a case do
        // nothing.
        switch (state) {
            case 0:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 75);
                    mainSprite.setIndex(0);
                    panelSprite = new Sprite(menuData, 76);
                    // savedChoices keeps the last row of each menu: 0 main, 1 mode, 2 and 3 the
                    // speed rows for the locked and unlocked layouts, 5 carousel car, 6 upgrade
                    // car, 7 cup, 8 track, 9 variant, 10 mission, 11 pause.
                    panelSprite.setIndex(savedChoices[0]);
                    cursorSprite = new Sprite(menuData, 18);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;
            case 1:
                if (shouldLoad) {
                    // In the mode menu, mainSprite is the background, cursorSprite's frame is the
                    // highlighted mode (1 to 7) and panelSprite is the tutorial prompt box.
                    mainSprite = new Sprite(menuData, 77);
                    mainSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 77);
                    cursorSprite.setIndex(savedChoices[1]);
                    panelSprite = new Sprite(menuData, 18);
                    panelSprite.setIndex(0);
                    lockImage = GameUtils.loadOtherImage("lock");
                } else {
                    releaseSprites();
                }
                break;
            case 2:
                if (shouldLoad) {
                    // State 2 is the exit screen and needs only this image; it builds no sprites.
                    lastImage = GameUtils.loadOtherImage("last");
                } else {
                    releaseSprites();
                }
                break;
            case 3:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 32);
                    mainSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 38);
                    cursorSprite.setIndex(2);
                    arrowRight = new Sprite(menuData, 38);
                    arrowRight.setIndex(3);
                    // Full-size buffer for the help screen. The help screen redraws into it only
                    // when the page changes (see pageDrawn).
                    backBuffer = Image.createImage(GameUtils.maxWidth, GameUtils.maxHeight);
                    backGraphics = backBuffer.getGraphics();
                } else {
                    releaseSprites();
                }
                break;

            case 4:
                if (shouldLoad) {
                    // LoadingScene.loadGame runs before volumeLevel and GameUtils.vibrateEnabled
                    // are read, so the slider frames below reflect whatever that load sets.
                    LoadingScene.loadGame();
                    mainSprite = new Sprite(menuData, 30);
                    mainSprite.setIndex(0);
                    panelSprite = new Sprite(menuData, 34);
                    // The volume bar's frame is the level 0 to 5, the same index volumePercents
                    // uses. The vibration sprite has frame 0 for off and 1 for on.
                    panelSprite.setIndex(volumeLevel);
                    cursorSprite = new Sprite(menuData, 31);
                    if (GameUtils.vibrateEnabled) {
                        cursorSprite.setIndex(1);
                    } else {
                        cursorSprite.setIndex(0);
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 5:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 7);
                    // Frame 11 is the opening animation of the locked layout and frame 6 that of
                    // the unlocked one. paint checks the same flag to pick the matching closing
                    // frame, 12 or 7.
                    if (extrasLocked) {
                        panelSprite.setIndex(11);
                    } else if (!extrasLocked) {
                        panelSprite.setIndex(6);
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 6:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 78);
                    mainSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 38);
                    cursorSprite.setIndex(0);
                    arrowRight = new Sprite(menuData, 38);
                    arrowRight.setIndex(1);
                } else {
                    releaseSprites();
                }
                break;
            case 7:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 4);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 4);
                    cursorSprite.setIndex(3);
                    arrowRight = new Sprite(menuData, 24);
                    // The carousel reopens on the last confirmed position, and arrowRight's frame
                    // is that position.
                    arrowRight.setIndex(savedChoices[5]);
                    itemSprite = new Sprite(menuData, 4);
                    itemSprite.setIndex(4);
                    tireSprite = new Sprite(menuData, 4);
                    tireSprite.setIndex(5);
                    barSprite = new Sprite(menuData, 11);
                    barSprite.setIndex(0);
                    // A starting value only: handleKey recomputes gearSelect from the carousel
                    // position before it acts on each key in state 7.
                    gearSelect = 3;
                    for (int index = 0; index < 9; index++) {
                        slotSprites[index] = new Sprite(menuData, (short) itemIds[index]);
                        slotSprites[index].setIndex(0);
                    }
                    // The nine colour icons are assigned out of order, so colorIcons[i] is always
                    // the icon for carousel position i, not the i-th sprite created.
                    lapSprite = new Sprite(menuData, 50);
                    colorIcons[0] = lapSprite;
                    boostSprite = new Sprite(menuData, 51);
                    colorIcons[2] = boostSprite;
                    rockSprite = new Sprite(menuData, 49);
                    colorIcons[3] = rockSprite;
                    oilSprite = new Sprite(menuData, 53);
                    colorIcons[4] = oilSprite;
                    trophySprite = new Sprite(menuData, 55);
                    colorIcons[5] = trophySprite;
                    coinSprite = new Sprite(menuData, 48);
                    colorIcons[7] = coinSprite;
                    grassSprite = new Sprite(menuData, 52);
                    colorIcons[1] = grassSprite;
                    flagSprite = new Sprite(menuData, 54);
                    colorIcons[6] = flagSprite;
                    keySprite = new Sprite(menuData, 57);
                    colorIcons[8] = keySprite;
                    // Slots 0 and 1 of the grey set stay null. drawCharacterIcon would throw if
                    // positions 0 or 1 showed locked cars, so those cars must stay unlocked.
                    greyIcons[0] = leftSprite = null;
                    greyIcons[2] = rightSprite = new Sprite(menuData, 62);
                    greyIcons[3] = upSprite = new Sprite(menuData, 63);
                    greyIcons[4] = downSprite = new Sprite(menuData, 64);
                    greyIcons[5] = waterSprite = new Sprite(menuData, 66);
                    greyIcons[7] = cancelSprite = new Sprite(menuData, 61);
                    greyIcons[1] = spareSprite = null;
                    greyIcons[6] = pickupSprite = new Sprite(menuData, 65);
                    greyIcons[8] = finishSprite = new Sprite(menuData, 74);
                    if (lapSprite != null) {
                        lapSprite.setIndex(0);
                    }
                    if (boostSprite != null) {
                        boostSprite.setIndex(0);
                    }
                    if (rockSprite != null) {
                        rockSprite.setIndex(0);
                    }
                    if (oilSprite != null) {
                        oilSprite.setIndex(0);
                    }
                    if (trophySprite != null) {
                        trophySprite.setIndex(0);
                    }
                    if (coinSprite != null) {
                        coinSprite.setIndex(0);
                    }
                    if (grassSprite != null) {
                        grassSprite.setIndex(0);
                    }
                    if (flagSprite != null) {
                        flagSprite.setIndex(0);
                    }
                    if (keySprite != null) {
                        keySprite.setIndex(0);
                    }
                    if (rightSprite != null) {
                        rightSprite.setIndex(0);
                    }
                    if (upSprite != null) {
                        upSprite.setIndex(0);
                    }
                    if (downSprite != null) {
                        downSprite.setIndex(0);
                    }
                    if (waterSprite != null) {
                        waterSprite.setIndex(0);
                    }
                    if (cancelSprite != null) {
                        cancelSprite.setIndex(0);
                    }
                    if (pickupSprite != null) {
                        pickupSprite.setIndex(0);
                    }
                    shadowImage = GameUtils.loadOtherImage("shadow");
                } else {
                    releaseSprites();
                }
                break;

            case 8:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 5);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 5);
                    cursorSprite.setIndex(4);
                    arrowRight = new Sprite(menuData, 18);
                    arrowRight.setIndex(0);
                    itemSprite = new Sprite(menuData, 60);
                    itemSprite.setIndex(0);
                    tireSprite = new Sprite(menuData, 24);
                    tireSprite.setIndex(0);
                    ringSprite = new Sprite(menuData, 13);
                    ringSprite.setIndex(0);
                    // Slot 0 shares archive entry 13 with ringSprite and serves as the upgrade
                    // frame drawn under the car in upgrade mode.
                    slotSprites[0] = new Sprite(menuData, 13);
                    slotSprites[0].setIndex(0);
                    GameUtils.loadOtherImage("m_eneryline0");
                    // Only this strip is kept; drawStatBars reads its three rows for the limit,
                    // upgraded and current bars.
                    statBarImage = GameUtils.loadOtherImage("m_eneryline1");
                } else {
                    releaseSprites();
                }
                break;
            case 9:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 6);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 2);
                    cursorSprite.setIndex(0);
                    arrowRight = new Sprite(menuData, 0);
                    arrowRight.setIndex(0);
                    itemSprite = new Sprite(menuData, 1);
                    itemSprite.setIndex(0);
                    tireSprite = new Sprite(menuData, 73);
                    tireSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 10:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 56);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 73);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 11:
                if (shouldLoad) {
                    // Bag sprites are rebuilt from equippedIds in slot order, skipping -1. These
                    // are new objects owned by equippedItems, which is why the sell path releases
                    // a sold item unless it belongs to shopStock.
                    for (int i = 0; i < 5; i++) {
                        if (equippedIds[i] != -1) {
                            Sprite tempSprite = new Sprite(menuData, (short) equippedIds[i]);
                            tempSprite.setIndex(0);
                            equippedItems.addElement(tempSprite);
                        }
                    }
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 19);
                    panelSprite.setIndex(1);
                    cursorSprite = new Sprite(menuData, 19);
                    cursorSprite.setIndex(3);
                    arrowRight = new Sprite(menuData, 38);
                    arrowRight.setIndex(0);
                    itemSprite = new Sprite(menuData, 38);
                    itemSprite.setIndex(1);
                    tireSprite = new Sprite(menuData, 20);
                    tireSprite.setIndex(0);
                    ringSprite = new Sprite(menuData, 73);
                    ringSprite.setIndex(0);
                    // Slot 2 is the shop's dialog background and slot 3 the overlay drawn over the
                    // list; both stay until releaseSprites clears all slots.
                    slotSprites[2] = new Sprite(menuData, 18);
                    slotSprites[2].setIndex(0);
                    slotSprites[3] = new Sprite(menuData, 19);
                    slotSprites[3].setIndex(7);
                    // Stock entries use archive ids 39 to 47 in order, so stock index 8 is id 47,
                    // the bag extension. handleKey and getItemPrice treat that index and id
                    // specially, and itemDescriptions follows the same order.
                    for (int i = 0; i < 9; i++) {
                        Sprite tempSprite = new Sprite(menuData, (short) (i + 39));
                        tempSprite.setIndex(0);
                        shopStock.addElement(tempSprite);
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 12:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 27);
                    // Frame 3 is the first pre-race row; resultChoice is read back from this frame
                    // before each key.
                    mainSprite.setIndex(3);
                    panelSprite = new Sprite(menuData, 18);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 18);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 13:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 35);
                    mainSprite.setIndex(0);
                    carSheet = GameUtils.loadOtherImage("m_karting_27");
                } else {
                    releaseSprites();
                }
                break;

            case 14:
                if (shouldLoad) {
                    // Pause menu used by the story, time-trial and star modes, with rows 1 to 5.
                    // State 15 uses archive 21 with rows 1 to 4 for the single race and the cup.
                    panelSprite = new Sprite(menuData, 12);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 18);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;
            case 15:
                if (shouldLoad) {
                    panelSprite = new Sprite(menuData, 21);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 18);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 16:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 5);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 5);
                    cursorSprite.setIndex(4);
                    itemSprite = new Sprite(menuData, 60);
                    itemSprite.setIndex(0);
                    tireSprite = new Sprite(menuData, 24);
                    tireSprite.setIndex(0);
                    ringSprite = new Sprite(menuData, 13);
                    ringSprite.setIndex(0);
                    GameUtils.loadOtherImage("m_eneryline0");
                    statBarImage = GameUtils.loadOtherImage("m_eneryline1");
                } else {
                    releaseSprites();
                }
                break;
            case 17:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 69);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 73);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 18:
                if (shouldLoad) {
                    mainSprite = new Sprite(menuData, 8);
                    mainSprite.setIndex(0);
                    secondSprite = new Sprite(menuData, 8);
                    secondSprite.setIndex(1);
                    panelSprite = new Sprite(menuData, 70);
                    panelSprite.setIndex(0);
                    cursorSprite = new Sprite(menuData, 73);
                    cursorSprite.setIndex(0);
                } else {
                    releaseSprites();
                }
                break;

            case 19:
                if (shouldLoad) {
                    scrollOffset = 0;
                    // gearSelect must already be 0 to 7. The text id is 490 plus the offset, and
                    // lines are wrapped at 180 pixels, the same as storyClip's third entry.
                    loadedText = menuData.strings.get(490 + storyTextOffsets[gearSelect], false);
                    textLines = GameUtils.splitWrapped(loadedText, '|', 180);
                    skipLabel = "跳过";
                    // The line labels the skip action; it is drawn above the story text in state
                    // 19.
                    titleImage = GameUtils.loadOtherImage("heng");
                } else {
                    releaseSprites();
                }
                break;
            default:
                break;
        }
    }

    public final void releaseSprites() {
        // Runs on every state change, so unlockFlags is refreshed from unlockedCars in the story
        // list's display order before the story car list (state 13) can be shown again. For
        // example, display row 1 copies unlockedCars[6].
        unlockFlags[0] = unlockedCars[0];
        unlockFlags[1] = unlockedCars[6];
        unlockFlags[2] = unlockedCars[1];
        unlockFlags[3] = unlockedCars[5];
        unlockFlags[4] = unlockedCars[4];
        unlockFlags[5] = unlockedCars[3];
        unlockFlags[6] = unlockedCars[2];
        unlockFlags[7] = unlockedCars[7];
        // Each slot is released and set to null, so the next setupState starts from empty slots
        // and paint's null checks in state 1 hold until the new state has built its sprites.
        if (mainSprite != null) {
            mainSprite.release();
            mainSprite = null;
        }
        if (panelSprite != null) {
            panelSprite.release();
            panelSprite = null;
        }
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
        if (arrowRight != null) {
            arrowRight.release();
            arrowRight = null;
        }
        if (itemSprite != null) {
            itemSprite.release();
            itemSprite = null;
        }
        if (tireSprite != null) {
            tireSprite.release();
            tireSprite = null;
        }
        if (ringSprite != null) {
            ringSprite.release();
            ringSprite = null;
        }
        for (int index = 0; index < 9; index++) {
            if (slotSprites[index] != null) {
                slotSprites[index].release();
            }
            slotSprites[index] = null;
        }
        if (barSprite != null) {
            barSprite.release();
            barSprite = null;
        }
        if (lapSprite != null) {
            lapSprite.release();
            lapSprite = null;
        }
        if (boostSprite != null) {
            boostSprite.release();
            boostSprite = null;
        }
        if (rockSprite != null) {
            rockSprite.release();
            rockSprite = null;
        }
        if (oilSprite != null) {
            oilSprite.release();
            oilSprite = null;
        }
        if (trophySprite != null) {
            trophySprite.release();
            trophySprite = null;
        }
        if (coinSprite != null) {
            coinSprite.release();
            coinSprite = null;
        }
        if (grassSprite != null) {
            grassSprite.release();
            grassSprite = null;
        }

        if (flagSprite != null) {
            flagSprite.release();
            flagSprite = null;
        }
        if (keySprite != null) {
            keySprite.release();
            keySprite = null;
        }
        if (rightSprite != null) {
            rightSprite.release();
            rightSprite = null;
        }
        if (upSprite != null) {
            upSprite.release();
            upSprite = null;
        }
        if (downSprite != null) {
            downSprite.release();
            downSprite = null;
        }
        if (waterSprite != null) {
            waterSprite.release();
            waterSprite = null;
        }
        if (cancelSprite != null) {
            cancelSprite.release();
            cancelSprite = null;
        }
        if (pickupSprite != null) {
            pickupSprite.release();
            pickupSprite = null;
        }
        if (finishSprite != null) {
            finishSprite.release();
            finishSprite = null;
        }
        // Image references are only dropped, not released. The help buffer goes too, and state 3
        // creates a new one on the next visit.
        statBarImage = null;
        titleImage = null;
        // Shop stock sprites are released here rather than when the shop's back key is handled, so
        // bag entries that share a stock sprite stay drawable until the state changes.
        for (int index = 0; index < shopStock.size(); index++) {
            ((Sprite) shopStock.elementAt(index)).release();
        }
        shopStock.removeAllElements();
        backBuffer = null;
        backGraphics = null;
        lastImage = null;
        lockImage = null;
    }

    // 底部从右向左滚动的说明文字
    private void drawScrollingText(Graphics g, String text) {
        // The text moves 2 pixels left per frame. Once its right edge passes x 0 (textX below
        // minus the text width), it restarts at the screen width. Callers reset textX on selection
        // changes so a new description always enters from the right.
        GameUtils.drawTextSimple(g, text, textX, 294, 0xFFFFFF, 0);
        if (textX < -GameUtils.font.stringWidth(text)) {
            textX = GameUtils.width;
            return;
        }
        textX -= 2;
    }

    private static void drawPanels(Graphics g) {
        // Both halves of the shared frame advance one animation step per call and are drawn at the
        // same centre point.
        mainSprite.play(true);
        mainSprite.draw(g, 120, 160, null);
        secondSprite.play(true);
        secondSprite.draw(g, 120, 160, null);
    }

    private void drawCarSlots(Graphics g, short[][] table) {
        // Two columns per track: for track 2, columns 4 and 5 are drawn at y 116 and 179.
        drawSlot(g, table, selectedTrack << 1, 168, 116);
        drawSlot(g, table, (selectedTrack << 1) + 1, 168, 179);
    }

    private static void drawSlot(Graphics g, short[][] table, int slotIndex, int screenX, int screenY) {
        int rowIndex;

        // Time-trial ratings are kept per speed class, while the other tables use row 0.
        if (raceMode == 3) {
            rowIndex = raceSpeedIdx;
        } else {
            rowIndex = 0;
        }

        // A value of -1 means not rated and draws nothing. Values 0 to 3 select the same-numbered
        // frame of cursorSprite, and other values draw nothing.
        switch (table[rowIndex][slotIndex]) {
            case -1:
                return;
            case 0:
                cursorSprite.setIndex(0);
                cursorSprite.draw(g, screenX, screenY, null);
                return;
            case 1:
                cursorSprite.setIndex(1);
                cursorSprite.draw(g, screenX, screenY, null);
                return;
            case 2:
                cursorSprite.setIndex(2);
                cursorSprite.draw(g, screenX, screenY, null);
                return;
            case 3:
                cursorSprite.setIndex(3);
                cursorSprite.draw(g, screenX, screenY, null);
                break;
            default:
                break;
        }
    }

    /**
     * Eight ratings per entry: entry n uses columns 8n..8n+7. With 48 columns in missionStars,
     * selectedTrack must stay in 0..5.
     */
    private void drawSlotRow(Graphics g, short[][] table) {
        // Ratings are stacked 35 pixels apart from y 37 to 282. For track 2 the columns read are
        // 16 to 23.
        drawSlot(g, table, selectedTrack << 3, 162, 37);
        drawSlot(g, table, (selectedTrack << 3) + 1, 162, 72);
        drawSlot(g, table, (selectedTrack << 3) + 2, 162, 107);
        drawSlot(g, table, (selectedTrack << 3) + 3, 162, 142);
        drawSlot(g, table, (selectedTrack << 3) + 4, 162, 177);
        drawSlot(g, table, (selectedTrack << 3) + 5, 162, 212);
        drawSlot(g, table, (selectedTrack << 3) + 6, 162, 247);
        drawSlot(g, table, (selectedTrack << 3) + 7, 162, 282);
    }

    // 已解锁的角色显示彩色图标，否则显示灰色图标
    private void drawCharacterIcon(Graphics g, int itemIndex, int positionX, int verticalOffset) {
        // itemIndex is a carousel position, and menuIndexMap turns it into the unlockedCars index.
        // Locked characters use the grey set at the same position.
        if (unlockedCars[menuIndexMap[itemIndex]] == 1) {
            colorIcons[itemIndex].draw(g, positionX, 245, null);
            return;
        }
        greyIcons[itemIndex].draw(g, positionX, 245, null);
    }

    private void clearBonuses() {
        // Clears only the pending increments. pendingCost is managed separately by each caller.
        for (int index = 0; index < bonusPoints.length; index++) {
            bonusPoints[index] = 0;
        }
    }

    private static int toSlotIndex(int carIndex) {
        // Swaps indices 3 and 4 and keeps 0 to 7 otherwise. Anything outside that range gives 0.
        // For example, tierIndex 3 reads row 4 of statValues and statLimits.
        switch (carIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 3;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            default:
                return 0;
        }
    }

    // 绘制属性条：上限、升级后的值和当前值
    private void drawStatBars(Graphics g) {

        // For each of the four stats, the bar is drawn in layers: the limit first, then the
        // upgraded value when a bonus is pending, then the current value on top. The longest bar
        // sits underneath and the shorter ones cover it from the left. Rows are 16 pixels apart
        // from y 216, so the four bars sit at 216, 232, 248 and 264.
        for (int tier = 0; tier < statValues[toSlotIndex(tierIndex)].length; tier++) {
            int currentWidth = statValues[toSlotIndex(tierIndex)][tier];
            int maxWidth = statLimits[toSlotIndex(tierIndex)][tier];
            int boost = bonusPoints[tier];

            int startX = 95;
            int barY = 216 + (tier << 4);

            // A bar of width w is a 4-pixel left cap, (w - 8) / 11 whole 11-pixel tiles, a shorter
            // remainder piece and a mirrored 4-pixel right cap. For w 50 that gives 3 tiles at x
            // 99, 110 and 121, a 9-pixel piece at 132 and the right cap at 141, ending at x 145,
            // which is 95 + 50.
            int ninePatchCount = (maxWidth - 8) / 11;
            GameUtils.drawImage(g, statBarImage, startX, barY, 0, 10, 4, 10, 0);
            for (int i = 0; i < ninePatchCount; i++) {
                GameUtils.drawImage(g, statBarImage, 99 + i * 11, barY, 4, 10, 11, 10, 0);
            }
            GameUtils.drawImage(g, statBarImage, startX + ninePatchCount * 11 + 4, barY, 4, 10, maxWidth - 8 - ninePatchCount * 11, 10, 0);
            GameUtils.drawImage(g, statBarImage, maxWidth - 8 + startX + 4, barY, 0, 10, 4, 10, 2);

            // The upgraded bar appears only while right has bought steps. Its width is the current
            // value plus the pending bonus, drawn from the y 20 row of the strip.
            if (boost > 0) {
                int boostWidth = currentWidth + boost;
                ninePatchCount = (boostWidth - 8) / 11;
                GameUtils.drawImage(g, statBarImage, startX, barY, 0, 20, 4, 10, 0);
                for (int i = 0; i < ninePatchCount; i++) {
                    GameUtils.drawImage(g, statBarImage, 99 + i * 11, barY, 4, 20, 11, 10, 0);
                }
                GameUtils.drawImage(g, statBarImage, startX + ninePatchCount * 11 + 4, barY, 4, 20, boostWidth - 8 - ninePatchCount * 11, 10, 0);
                GameUtils.drawImage(g, statBarImage, boostWidth - 8 + startX + 4, barY, 0, 20, 4, 10, 2);
            }

            ninePatchCount = (currentWidth - 8) / 11;
            GameUtils.drawImage(g, statBarImage, startX, barY, 0, 0, 4, 10, 0);
            for (int i = 0; i < ninePatchCount; i++) {
                GameUtils.drawImage(g, statBarImage, 99 + i * 11, barY, 4, 0, 11, 10, 0);
            }
            GameUtils.drawImage(g, statBarImage, startX + ninePatchCount * 11 + 4, barY, 4, 0, currentWidth - 8 - ninePatchCount * 11, 10, 0);
            GameUtils.drawImage(g, statBarImage, currentWidth - 8 + startX + 4, barY, 0, 0, 4, 10, 2);
        }
    }

    public static void drawMessageBox(Graphics g) {
        if (dialogOpen) {
            popupSprite.draw(g, 120, 160, null);
            for (int i = 0; i < dialogLines.length; i++) {
                GameUtils.drawText(g, dialogLines[i], 93,
                        100 + i * 18, 0, 0xFFFFFF);
            }
        }
    }

    private static void drawRowIcon(Graphics g, int rowIndex, int screenX, int screenY) {
        // Column 0 of the cup entry picks one of three sprites for ratings 0 to 2. The sprite's
        // frame is the cup row, so each cup has its own icon set. Ratings are drawn at x 74 at the
        // given height.
        switch (cupResults[raceSpeedIdx][rowIndex][0]) {
            case -1:
                return;
            case 0:
                cursorSprite.setIndex(rowIndex);
                cursorSprite.draw(g, 74, screenY, null);
                return;
            case 1:
                arrowRight.setIndex(rowIndex);
                arrowRight.draw(g, 74, screenY, null);
                return;
            case 2:
                itemSprite.setIndex(rowIndex);
                itemSprite.draw(g, 74, screenY, null);
                break;
            default:
                break;
        }
    }

    private static void drawTripleSlot(Graphics g, short[][][] table, int slotIndex, int posX, int posY) {
        // Reads column 1 of the cup entry and shows tireSprite frames 0 to 3, with -1 or any other
        // value drawing nothing.
        switch (table[raceSpeedIdx][slotIndex][1]) {
            case -1:
                return;
            case 0:
                tireSprite.setIndex(0);
                tireSprite.draw(g, posX, posY, null);
                return;
            case 1:
                tireSprite.setIndex(1);
                tireSprite.draw(g, posX, posY, null);
                return;
            case 2:
                tireSprite.setIndex(2);
                tireSprite.draw(g, posX, posY, null);
                return;
            case 3:
                tireSprite.setIndex(3);
                tireSprite.draw(g, posX, posY, null);
                break;
            default:
                break;
        }
    }

    // 取相邻两项中较小的评价
    private static void drawPairSlot(Graphics g, short[][] table, int slotIndex, int posX, int posY) {
        // Unrated (-1) compares lower than every rating, so the pair shows nothing until both
        // columns have a rating. For example {3, 1} draws frame 1 and {2, -1} draws nothing.
        // slotIndex must be even, and the last call passes 10, reading column 11.
        short pairVal;
        if (table[raceSpeedIdx][slotIndex] > table[raceSpeedIdx][slotIndex + 1]) {
            pairVal = table[raceSpeedIdx][slotIndex + 1];
        } else {
            pairVal = table[raceSpeedIdx][slotIndex];
        }
        switch (pairVal) {
            case -1:
                return;
            case 0:
                cursorSprite.setIndex(0);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 1:
                cursorSprite.setIndex(1);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 2:
                cursorSprite.setIndex(2);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 3:
                cursorSprite.setIndex(3);
                cursorSprite.draw(g, 47, posY, null);
                break;
            default:
                break;
        }
    }

    // With the extra missions on, the worst of the track's eight ratings; otherwise the worse of two
    private static void drawMinSlot(Graphics g, short[][] table, int slotIndex, int posX, int posY) {
        // Always reads row 0, whatever the speed class. In the eight-column scan, slotIndex must
        // be a multiple of 8 no greater than 40 to stay inside the 48 columns. A single -1 among
        // the eight hides the rating.
        short currentSlot = table[0][slotIndex];
        if (showStarMissions) {
            int offset = 1;
            while (offset < 8) {
                if (currentSlot > table[0][slotIndex + offset]) {
                    currentSlot = table[0][slotIndex + offset];
                }
                offset++;
            }
        } else if (table[0][slotIndex] > table[0][slotIndex + 1]) {
            currentSlot = table[0][slotIndex + 1];
        } else {
            currentSlot = table[0][slotIndex];
        }
        switch (currentSlot) {
            case -1:
                return;
            case 0:
                cursorSprite.setIndex(0);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 1:
                cursorSprite.setIndex(1);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 2:
                cursorSprite.setIndex(2);
                cursorSprite.draw(g, 47, posY, null);
                return;
            case 3:
                cursorSprite.setIndex(3);
                cursorSprite.draw(g, 47, posY, null);
                break;
            default:
                break;
        }
    }

    public final void handleKey(int keyCode) {

        // Raw codes are folded before any state sees them. Values that match none of the pairs,
        // such as 6, pass through unchanged, and handlers treat 6 as back.
        int key = keyCode;

        // 把方向键和数字键统一为 0 上 1 右 2 下 3 左 4 确定
        if (key == 12 || key == 0) {
            key = 0;
        } else if (key == 14 || key == 3) {
            key = 3;
        } else if (key == 16 || key == 1) {
            key = 1;
        } else if (key == 18 || key == 2) {
            key = 2;
        } else if (key == 15 || key == 4 || key == 5) {
            key = 4;
        }

        // Scene 5 is the menu flow. In any other scene only the pause menus in handleRaceKey
        // respond.
        if (GameCanvas.currentScene == 5) {
            // The confirming dialog takes priority over the state's own handler, and the keys are
            // cleared at the end of the method.
            if (isConfirming && (key == 4 || key == 6)) {
                dialogOpen = false;
                isConfirming = false;
            } else {
                // Most cases clear the keys and return themselves. States 3, 4 and 11 break out
                // instead and reach the clearKeys after the switch.
                switch (currentState) {
                    case 0: {
                        // Stamped with the current time on every main-menu key.
                        lastTime = System.currentTimeMillis();
                        switch (key) {
                            case 0:
                                if (!dialogOpen) {
                                    // Frame 0 is not a menu row, so the rows are frames 1 to count
                                    // - 1 and up from row 1 wraps to the last row.
                                    if (panelSprite.getIndex() == 1) {
                                        panelSprite.setIndex(panelSprite.getCount() - 1);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() - 1);
                                }
                                break;
                            case 2:
                                if (!dialogOpen) {
                                    if (panelSprite.getIndex() == panelSprite.getCount() - 1) {
                                        panelSprite.setIndex(1);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() + 1);
                                }
                                break;
                            case 4:
                                // Confirm with a dialog open answers it. For the exit dialog (row
                                // 6) it goes to the exit screen, state 2, and stops all sound. For
                                // the network dialog on row 2 it opens the web page and quits the
                                // application.
                                if (dialogOpen && panelSprite.getIndex() != 2) {
                                    setState((byte) 2);
                                    SoundPlayer.stopAll();
                                    dialogOpen = false;
                                    break;
                                }
                                if (dialogOpen && panelSprite.getIndex() == 2) {
                                    dialogOpen = false;
                                    GameUtils.openUrl("http://wap.games.example");
                                    MainMidlet.quit();
                                }
                                // Rows: 1 opens the mode menu, 2 asks about leaving for the
                                // network, 3 opens options, 4 help, 5 credits and 6 asks about
                                // exiting. The row is remembered so the main menu reopens on it,
                                // except for row 6.
                                switch (panelSprite.getIndex()) {
                                    case 1:
                                        setState((byte) 1);
                                        savedChoices[0] = 1;
                                        break;
                                    case 2:
                                        dialogLines = GameUtils.splitWrapped("是否退出游戏并连接网络？", '|', 110);
                                        dialogOpen = true;
                                        savedChoices[0] = 2;
                                        break;
                                    case 3:
                                        setState((byte) 4);
                                        savedChoices[0] = 3;
                                        break;
                                    case 4:
                                        setState((byte) 3);
                                        savedChoices[0] = 4;
                                        break;
                                    case 5:
                                        setState((byte) 6);
                                        savedChoices[0] = 5;
                                        break;
                                    case 6:
                                        dialogLines = GameUtils.splitWrapped("确定离开游戏？", '|', 110);
                                        dialogOpen = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                // Back toggles the exit dialog, so back and then confirm also lead
                                // to the exit screen.
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    break;
                                }
                                dialogLines = GameUtils.splitWrapped("确定离开游戏？", '|', dialogWidth);
                                dialogOpen = true;
                                break;
                            default:
                                break;
                        }
                        // Any key in the main menu ends by clearing the held key.
                        GameCanvas.clearKeys();
                        return;
                    }
                    case 1: {
                        switch (key) {
                            case 0:
                                // While the tutorial prompt is up, the row cannot move. Rows wrap
                                // between 1 and count - 1, and with extras locked, row 5 is
                                // skipped in both directions: up from 6 lands on 4, and down from
                                // 4 lands on 6.
                                if (!tutorialShown) {
                                    if (cursorSprite.getIndex() == 1) {
                                        cursorSprite.setIndex(cursorSprite.getCount() - 1);
                                    } else {
                                        cursorSprite.setIndex(cursorSprite.getIndex() - 1);
                                    }
                                    if (extrasLocked && cursorSprite.getIndex() == 5) {
                                        cursorSprite.setIndex(4);
                                    }
                                }
                                textX = GameUtils.width;
                                break;
                            case 2:
                                if (!tutorialShown && !dialogOpen) {
                                    if (cursorSprite.getIndex() == cursorSprite.getCount() - 1) {
                                        cursorSprite.setIndex(1);
                                    } else {
                                        cursorSprite.setIndex(cursorSprite.getIndex() + 1);
                                    }
                                    if (extrasLocked && cursorSprite.getIndex() == 5) {
                                        cursorSprite.setIndex(6);
                                    }
                                }
                                textX = GameUtils.width;
                                break;
                            case 4:
                                // Row 6 starts the practice race directly, marks the tutorial as
                                // seen and saves.
                                if (cursorSprite.getIndex() == 6) {
                                    showTutorial = false;
                                    raceMode = 0;
                                    controller.setScene(4);
                                    tutorialShown = false;
                                    LoadingScene.saveGame();
                                    break;
                                }
                                // Confirm while the prompt is up accepts the test drive, the same
                                // as row 6.
                                if (tutorialShown) {
                                    raceMode = 0;
                                    controller.setScene(4);
                                    tutorialShown = false;
                                    showTutorial = false;
                                    LoadingScene.saveGame();
                                    break;
                                }
                                // Each mode row sets raceMode before opening the next menu: 1
                                // garage (state 8), 2 story (state 13, mode 1), 3 cup (speed menu,
                                // mode 2), 4 time trial (speed menu, mode 3), 5 stars (track list,
                                // mode 4), 7 shop (state 11). textX is reset so the next
                                // description scrolls in from the right edge.
                                if (cursorSprite != null) {
                                    switch (cursorSprite.getIndex()) {
                                        case 1:
                                            fromModeMenu = true;
                                            setState((byte) 8);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 1;
                                            break;
                                        case 2:
                                            raceMode = 1;
                                            setState((byte) 13);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 2;
                                            break;
                                        case 3:
                                            showTutorial = false;
                                            raceMode = 2;
                                            setState((byte) 5);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 3;
                                            break;
                                        case 4:
                                            raceMode = 3;
                                            setState((byte) 5);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 4;
                                            break;
                                        case 5:
                                            raceMode = 4;
                                            setState((byte) 10);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 5;
                                            break;
                                        case 7:
                                            setState((byte) 11);
                                            textX = GameUtils.width;
                                            savedChoices[1] = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 5:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    break;
                                }
                                if (tutorialShown) {
                                    showTutorial = false;
                                    tutorialShown = false;
                                    raceMode = 0;
                                    controller.setScene(4);
                                    LoadingScene.saveGame();
                                }
                                break;
                            case 6:
                                // Back on the prompt declines the tutorial for good, because
                                // showTutorial is saved as false. Without the prompt, back returns
                                // to the main menu with the mode row reset to 1.
                                if (tutorialShown) {
                                    tutorialShown = false;
                                    showTutorial = false;
                                    LoadingScene.saveGame();
                                } else {
                                    savedChoices[1] = 1;
                                    setState((byte) 0);
                                }
                                textX = GameUtils.width;
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clearKeys();
                        return;
                    }
                    case 2:
                        switch (key) {
                            case 4:
                                // The exit screen offers one last choice: confirm opens the web
                                // page and quits, back just quits.
                                GameUtils.openUrl("http://wap.games.example");
                                MainMidlet.quit();
                                return;
                            case 6:
                                MainMidlet.quit();
                                return;
                            default:
                                return;
                        }
                    case 3:
                        handleHelpKey(key);
                        break;
                    case 4:
                        handleOptionKey(key);
                        break;
                    case 5:
                        // Frames 0, 1, 6, 7, 11 and 12 are opening and closing animations, and
                        // keys are ignored while any of them shows.
                        if (panelSprite.getIndex() != 0 &&
                                panelSprite.getIndex() != 1 &&
                                panelSprite.getIndex() != 12 &&
                                panelSprite.getIndex() != 7 &&
                                panelSprite.getIndex() != 11 && panelSprite.getIndex() != 6) {
                            switch (key) {
                                case 0:
                                    if (!dialogOpen) {
                                        // The locked layout toggles between rows 13 and 14. The
                                        // unlocked layout cycles rows 8, 9 and 10, wrapping at
                                        // both ends.
                                        if (extrasLocked) {
                                            if (panelSprite.getIndex() == 13) {
                                                panelSprite.setIndex(14);
                                            } else {
                                                panelSprite.setIndex(panelSprite.getIndex() - 1);
                                            }
                                        } else {
                                            if (panelSprite.getIndex() == 8) {
                                                panelSprite.setIndex(10);
                                            } else {
                                                panelSprite.setIndex(panelSprite.getIndex() - 1);
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    if (!dialogOpen) {
                                        if (extrasLocked) {
                                            if (panelSprite.getIndex() == 14) {
                                                panelSprite.setIndex(13);
                                            } else {
                                                panelSprite.setIndex(panelSprite.getIndex() + 1);
                                            }
                                        } else {
                                            if (panelSprite.getIndex() == 10) {
                                                panelSprite.setIndex(8);
                                            } else {
                                                panelSprite.setIndex(panelSprite.getIndex() + 1);
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    // Confirm stores the row for the layout in use, switches to
                                    // that layout's closing frame (12 or 7) and sets
                                    // pendingConfirm, so paint opens the carousel when the
                                    // animation ends. The row gives the speed class: 2, 8 and 13
                                    // give 0; 3, 9 and 14 give 1; 4 and 10 give 2; 5 gives 3.
                                    switch (panelSprite.getIndex()) {
                                        case 2:
                                        case 8:
                                        case 13:
                                            if (extrasLocked) {
                                                savedChoices[2] = panelSprite.getIndex();
                                                panelSprite.setIndex(12);
                                            } else if (!extrasLocked) {
                                                savedChoices[3] = panelSprite.getIndex();
                                                panelSprite.setIndex(7);
                                            }
                                            pendingConfirm = true;
                                            raceSpeedIdx = 0;
                                            System.out.println("选择了速度50cc");
                                            break;
                                        case 3:
                                        case 9:
                                        case 14:
                                            if (extrasLocked) {
                                                savedChoices[2] = panelSprite.getIndex();
                                                panelSprite.setIndex(12);
                                            } else if (!extrasLocked) {
                                                savedChoices[3] = panelSprite.getIndex();
                                                panelSprite.setIndex(7);
                                            }
                                            pendingConfirm = true;
                                            raceSpeedIdx = 1;
                                            System.out.println("选择了速度150cc");
                                            break;
                                        case 4:
                                        case 10:
                                            if (extrasLocked) {
                                                savedChoices[2] = panelSprite.getIndex();
                                                panelSprite.setIndex(12);
                                            } else if (!extrasLocked) {
                                                savedChoices[3] = panelSprite.getIndex();
                                                panelSprite.setIndex(7);
                                            }
                                            pendingConfirm = true;
                                            raceSpeedIdx = 2;
                                            System.out.println("选择了速度250cc");
                                            break;
                                        case 5:
                                            if (extrasLocked) {
                                                savedChoices[2] = panelSprite.getIndex();
                                                panelSprite.setIndex(12);
                                            } else if (!extrasLocked) {
                                                savedChoices[3] = panelSprite.getIndex();
                                                panelSprite.setIndex(7);
                                            }
                                            pendingConfirm = true;
                                            raceSpeedIdx = 3;
                                            System.out.println("选择了速度250cc mirror");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;

                                case 6:
                                    if (dialogOpen) {
                                        dialogOpen = false;
                                        break;
                                    }

                                    // Back starts the same closing animation with pendingBack,
                                    // which paint turns into a return to the mode menu.
                                    if (extrasLocked) {
                                        panelSprite.setIndex(12);
                                        pendingBack = true;
                                    } else if (!extrasLocked) {
                                        panelSprite.setIndex(7);
                                        pendingBack = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 6:
                        switch (key) {
                            case 0:
                                // Scrolling is bounded at both ends and moves 2 pixels per press.
                                // The limit matches the one paint uses to show the down arrow.
                                if (creditScroll > 0) {
                                    creditScroll -= 2;
                                }
                                return;
                            case 2:
                                if (creditScroll < creditLines.length * 20 - 210) {
                                    creditScroll += 2;
                                }
                                return;
                            case 4:
                                creditScroll = 0;
                                setState((byte) 0);
                                GameCanvas.clearKeys();
                                return;
                            default:
                                return;
                        }
                    case 7:
                        // Frame 1 is the carousel's closing animation, and keys are ignored until
                        // paint finishes it.
                        if (panelSprite.getIndex() != 1) {
                            // gearSelect is taken from the position shown before this key, so
                            // confirm uses the character on screen, while left and right take
                            // effect for the next key.
                            switch (arrowRight.getIndex()) {
                                case 0:
                                    gearSelect = 0;
                                    break;
                                case 1:
                                    gearSelect = 6;
                                    break;
                                case 2:
                                    gearSelect = 1;
                                    break;
                                case 3:
                                    gearSelect = 2;
                                    break;
                                case 4:
                                    gearSelect = 5;
                                    break;
                                case 5:
                                    gearSelect = 3;
                                    break;
                                case 6:
                                    gearSelect = 4;
                                    break;
                                case 7:
                                    gearSelect = 7;
                                    break;
                                case 8:
                                    gearSelect = 8;
                                    break;
                                default:
                                    break;
                            }
                            switch (key) {
                                case 1:
                                    // Positions 0 to 8 wrap in both directions, and
                                    // selectionChanged makes paint play the swap animation for the
                                    // new character.
                                    if (arrowRight.getIndex() == 8) {
                                        arrowRight.setIndex(0);
                                    } else {
                                        arrowRight.setIndex(arrowRight.getIndex() + 1);
                                    }
                                    selectionChanged = true;
                                    break;
                                case 3:
                                    if (arrowRight.getIndex() == 0) {
                                        arrowRight.setIndex(8);
                                    } else {
                                        arrowRight.setIndex(arrowRight.getIndex() - 1);
                                    }
                                    selectionChanged = true;
                                    break;
                                case 4:
                                    // Only unlocked characters can be confirmed. The carousel
                                    // position is saved and the closing animation starts, and
                                    // paint then chooses the next state from raceMode and
                                    // isAutoMode.
                                    if (unlockedCars[menuIndexMap[arrowRight.getIndex()]] == 1 && panelSprite.getIndex() != 1) {
                                        savedChoices[5] = arrowRight.getIndex();
                                        panelSprite.setIndex(1);
                                        itemSprite.setIndex(5);
                                        pendingConfirm = true;
                                    }
                                    break;
                                case 6:
                                    // Both branches do the same thing: back starts the closing
                                    // animation with pendingBack, and paint returns to the speed
                                    // menu.
                                    if (!isAutoMode) {
                                        if (panelSprite.getIndex() != 1) {
                                            panelSprite.setIndex(1);
                                            itemSprite.setIndex(5);
                                            pendingBack = true;
                                        }
                                        break;
                                    }
                                    if (panelSprite.getIndex() != 1) {
                                        panelSprite.setIndex(1);
                                        itemSprite.setIndex(5);
                                        pendingBack = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 8: {
                        if (isAutoMode) {
                            // The car sprite's frame, before the key takes effect, decides which
                            // car's stats are shown and upgraded.
                            tierIndex = itemSprite.getIndex();
                        } else {
                            tierIndex = tireSprite.getIndex();
                        }
                        switch (key) {
                            case 0:
                                if (dialogOpen) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // Ring frames 3..6 match stat rows 0..3, so the ring and statRow
                                // move together.
                                if (isUpgrading && ringSprite.getIndex() > 3) {
                                    statRow = --statRow < 0 ? 0 : statRow;
                                    ringSprite.setIndex(ringSprite.getIndex() - 1);
                                }
                                GameCanvas.clearKeys();
                                return;
                            case 1:
                                if (dialogOpen) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // Outside upgrade mode, right moves to the next unlocked car. With
                                // isAutoMode off and a character chosen, the car is fixed and
                                // nothing happens. The stat row and pending bonuses are reset
                                // before the search.
                                if (!isUpgrading) {
                                    if (!isAutoMode && gearSelect != -1) {
                                        return;
                                    }
                                    statRow = 0;
                                    clearBonuses();
                                    int current;
                                    // From 7 the search starts again at car 0. Every locked car on
                                    // the way leaves the frame at 0, so when none is found car 0 is
                                    // shown.
                                    if ((current = itemSprite.getIndex()) == 7) {
                                        current = -1;
                                    }
                                    for (int car = current + 1; car < 8; car++) {
                                        if (unlockedCars[car] == 1) {
                                            itemSprite.setIndex(car);
                                            GameCanvas.clearKeys();
                                            break;
                                        }
                                        itemSprite.setIndex(0);
                                    }
                                } else {
                                    // A step raises a stat by 5 and costs 10 times the value
                                    // before that step. Starting at 20, the first step costs 200
                                    // and the second 250, for a pending total of 450. The check
                                    // compares money with the pending total plus the next step's
                                    // cost, and opens the not-enough-money dialog if it would
                                    // exceed.
                                    int slot = toSlotIndex(tierIndex);
                                    if (money < pendingCost + 10 * (statValues[slot][statRow] + bonusPoints[statRow])) {
                                        dialogOpen = true;
                                        dialogLines = GameUtils.splitWrapped("对不起！您的钱不够啦！", '|', dialogWidth);
                                        GameCanvas.clearKeys();
                                        return;
                                    }
                                    if (money >= 10 * statValues[slot][statRow]) {
                                        // Below the limit a full step is added. At or past the
                                        // limit the bonus is set to limit - value, and a step is
                                        // charged only when the bonus was not already at that
                                        // amount, so extra presses at the cap cost nothing.
                                        if (statValues[slot][statRow] + bonusPoints[statRow] < statLimits[slot][statRow]) {
                                            pendingCost += 10 * (statValues[slot][statRow] + bonusPoints[statRow]);
                                            bonusPoints[statRow] += 5;
                                        } else {
                                            if (bonusPoints[statRow] != statLimits[slot][statRow] - statValues[slot][statRow]) {
                                                pendingCost += 10 * (statValues[slot][statRow] + bonusPoints[statRow]);
                                            }
                                            bonusPoints[statRow] = statLimits[slot][statRow] - statValues[slot][statRow];
                                        }
                                    }
                                }
                                // In upgrade mode the held key is not cleared here.
                                if (!isUpgrading) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                return;
                            case 2:
                                if (dialogOpen) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // The ring and statRow move together and stop at the last stat,
                                // ring frame 6.
                                if (isUpgrading && ringSprite.getIndex() < 6) {
                                    statRow = ++statRow > 3 ? 3 : statRow;
                                    ringSprite.setIndex(ringSprite.getIndex() + 1);
                                }
                                GameCanvas.clearKeys();
                                return;
                            case 3:
                                if (dialogOpen) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // Left mirrors right: from car 0 the search starts at 7, and each
                                // locked car on the way leaves the frame at 7.
                                if (!isUpgrading) {
                                    if (!isAutoMode && gearSelect != -1) {
                                        return;
                                    }
                                    statRow = 0;
                                    clearBonuses();
                                    int current;
                                    if ((current = itemSprite.getIndex()) == 0) {
                                        current = 8;
                                    }
                                    for (int car = current - 1; car >= 0; car--) {
                                        if (unlockedCars[car] == 1) {
                                            itemSprite.setIndex(car);
                                            GameCanvas.clearKeys();
                                            break;
                                        }
                                        itemSprite.setIndex(7);
                                    }
                                } else if (bonusPoints[statRow] > 0) {
                                    bonusPoints[statRow] -= 5;
                                    pendingCost -= 10 * (statValues[toSlotIndex(tierIndex)][statRow] + bonusPoints[statRow]);
                                }
                                if (!isUpgrading) {
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                return;
                            case 4:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // The first confirm enters upgrade mode with the ring's intro
                                // frame. paint moves the ring to frame 3 (stat row 0) once the
                                // intro finishes.
                                if (!isUpgrading) {
                                    ringSprite.setIndex(1);
                                    isUpgrading = true;
                                    return;
                                }
                                // The second confirm writes the pending bonuses into the car's
                                // stats, charges pendingCost and saves. Upgrade mode stays on for
                                // further purchases.
                                for (int tier = 0; tier < statValues[toSlotIndex(tierIndex)].length; tier++) {
                                    statValues[toSlotIndex(tierIndex)][tier] += bonusPoints[tier];
                                }
                                money -= pendingCost;
                                System.out.println("变化属性");
                                pendingCost = 0;
                                clearBonuses();
                                LoadingScene.saveGame();
                                return;
                            case 6:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    GameCanvas.clearKeys();
                                    return;
                                }
                                // Back first leaves upgrade mode. Otherwise it starts the closing
                                // animation (frame 5) with pendingBack. Either way, unspent
                                // bonuses and their cost are discarded.
                                if (isUpgrading) {
                                    isUpgrading = false;
                                } else {
                                    cursorSprite.setIndex(5);
                                    pendingBack = true;
                                }
                                clearBonuses();
                                pendingCost = 0;
                                statRow = 0;
                                GameCanvas.clearKeys();
                                return;
                            default:
                                return;
                        }
                    }
                    case 9:
                        // Frames 0 and 1 are the opening and closing animations, and keys are
                        // ignored while they show. Rows 3 to 5 are the three cups, with no wrap at
                        // either end.
                        if (panelSprite.getIndex() != 1 && panelSprite.getIndex() != 0) {
                            switch (key) {
                                case 0:
                                    if (!dialogOpen && panelSprite.getIndex() > 3) {
                                        timeRank = 0;
                                        panelSprite.setIndex(panelSprite.getIndex() - 1);
                                    }
                                    break;
                                case 1:
                                    if (raceMode == 3) {
                                        timeRank = ++timeRank > 3 ? 3 : timeRank;
                                    }
                                    break;
                                case 2:
                                    if (!dialogOpen && panelSprite.getIndex() >= 3 && panelSprite.getIndex() < 5) {
                                        timeRank = 0;
                                        panelSprite.setIndex(panelSprite.getIndex() + 1);
                                    }
                                    break;
                                case 3:
                                    if (raceMode == 3) {
                                        timeRank = --timeRank < 0 ? 0 : timeRank;
                                    }
                                    break;
                                case 4:
                                    // The cup is the row minus 3. The row is saved and the closing
                                    // animation started, and paint then opens the pre-race menu,
                                    // state 12.
                                    switch (panelSprite.getIndex()) {
                                        case 3:
                                            raceRank = 0;
                                            savedChoices[7] = panelSprite.getIndex();
                                            panelSprite.setIndex(1);
                                            pendingConfirm = true;
                                            selectedCup = 0;
                                            break;
                                        case 4:
                                            raceRank = 1;
                                            savedChoices[7] = panelSprite.getIndex();
                                            panelSprite.setIndex(1);
                                            pendingConfirm = true;
                                            selectedCup = 1;
                                            break;
                                        case 5:
                                            raceRank = 2;
                                            savedChoices[7] = panelSprite.getIndex();
                                            panelSprite.setIndex(1);
                                            pendingConfirm = true;
                                            selectedCup = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    // paint turns this back into a return to the character screen,
                                    // state 16, and resets the saved cup row to 3.
                                    if (panelSprite.getIndex() != 1) {
                                        panelSprite.setIndex(1);
                                        pendingBack = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 10:
                        if (panelSprite.getIndex() != 1 && panelSprite.getIndex() != 0) {
                            switch (key) {
                                case 0:
                                    // Rows 3 to 8 are the six tracks and wrap at both ends.
                                    if (panelSprite.getIndex() == 3) {
                                        panelSprite.setIndex(8);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() - 1);
                                    break;
                                case 2:
                                    if (panelSprite.getIndex() == 8) {
                                        panelSprite.setIndex(3);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() + 1);
                                    break;
                                case 4:
                                    // The track is the row minus 3, giving 0 to 5, which matches
                                    // the six tracks the rating tables hold.
                                    selectedTrack = panelSprite.getIndex() - 3;
                                    savedChoices[8] = panelSprite.getIndex();
                                    panelSprite.setIndex(1);
                                    pendingConfirm = true;
                                    break;
                                case 6:
                                    panelSprite.setIndex(1);
                                    pendingBack = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 11:
                        // Frame 2 is the shop's closing animation, and keys are ignored while it
                        // plays.
                        if (panelSprite.getIndex() != 2) {
                            switch (key) {
                                case 0:
                                    if (!dialogOpen) {
                                        // Bag slots are drawn bottom-up, so up raises cursorPos
                                        // toward the top slot, shopLevel - 2. For example, a
                                        // 3-slot bag level has slots 0 and 1. In the stock list,
                                        // up from the top row scrolls the page back toward offset
                                        // 0.
                                        if (inBag) {
                                            if (cursorPos < shopLevel - 2) {
                                                cursorPos++;
                                            } else {
                                                cursorPos = shopLevel - 2;
                                            }
                                        } else if (cursorPos == 0) {
                                            cursorPos = 0;
                                            pageOffset--;
                                            if (pageOffset <= 0) {
                                                pageOffset = 0;
                                            }
                                        } else {
                                            cursorPos--;
                                        }
                                        textX = GameUtils.width;
                                    }
                                    break;
                                case 1:
                                    // Right jumps to the top bag slot, and left returns to the
                                    // first visible stock row.
                                    if (!dialogOpen) {
                                        cursorPos = shopLevel - 2;
                                        inBag = true;
                                    }
                                    break;
                                case 2:
                                    if (!dialogOpen) {
                                        if (inBag) {
                                            if (cursorPos == 0) {
                                                cursorPos = 0;
                                            } else {
                                                cursorPos--;
                                            }
                                        } else if (cursorPos == 5) {
                                            cursorPos = 5;
                                            pageOffset++;
                                            if (bagExtensionForSale) {
                                                if (pageOffset > 2) {
                                                    pageOffset = 3;
                                                }
                                            } else if (pageOffset > 1) {
                                                pageOffset = 2;
                                            }
                                        } else {
                                            cursorPos++;
                                        }
                                        textX = GameUtils.width;
                                    }
                                    break;
                                case 3:
                                    if (!dialogOpen) {
                                        cursorPos = 0;
                                        inBag = false;
                                    }
                                    break;
                                case 4:
                                    if (inBag) {
                                        // 背包中的道具按半价卖出
                                        if (equippedItems.size() != 0 && cursorPos < equippedItems.size()) {
                                            if (dialogOpen) {
                                                slotSprites[1] = (Sprite) equippedItems.elementAt(cursorPos);
                                                money += getItemPrice(slotSprites[1]) / 2;
                                                equippedItems.removeElementAt(cursorPos);
                                                // A bag sprite built on entry goes now; shop stock
                                                // is freed in releaseSprites.
                                                if (!shopStock.contains(slotSprites[1])) {
                                                    slotSprites[1].release();
                                                }
                                                dialogOpen = false;
                                            } else {
                                                dialogLines = GameUtils.splitWrapped("是否以一半的价格卖出？", '|', dialogWidth);
                                                dialogOpen = true;
                                            }
                                        }
                                    } else {
                                        if (dialogOpen) {
                                            dialogOpen = false;
                                            break;
                                        }
                                        // The stock index is the visible row plus the page offset.
                                        // With offset 2, row 5 buys item 7.
                                        int itemIndex = cursorPos + pageOffset;
                                        int price = getItemPrice((Sprite) shopStock.elementAt(itemIndex));
                                        switch (itemIndex) {
                                            case 8:
                                                // 增加一格道具栏
                                                if (shopLevel <= 5) {
                                                    if (money > price) {
                                                        money -= price;
                                                        shopLevel = ++shopLevel > 6 ? 6 : shopLevel;
                                                        cursorSprite.setIndex(shopLevel);
                                                        if (shopLevel == 6) {
                                                            shopStock.removeElement(shopStock.elementAt(itemIndex));
                                                            bagExtensionForSale = false;
                                                            pageOffset = 2;
                                                        }
                                                        break;
                                                    }
                                                    dialogLines = GameUtils.splitWrapped("对不起！您的钱不够啦！", '|', dialogWidth);
                                                    dialogOpen = true;
                                                }
                                                break;
                                            default:
                                                // A bag of shopLevel slots holds shopLevel - 1
                                                // items. The bag receives the stock list's own
                                                // sprite object, so buying the same item twice adds
                                                // the same reference twice. When the bag is full,
                                                // confirm does nothing.
                                                if (equippedItems.size() < shopLevel - 1) {
                                                    if (money > price) {
                                                        money -= price;
                                                        equippedItems.addElement(shopStock.elementAt(itemIndex));
                                                        break;
                                                    }
                                                    dialogLines = GameUtils.splitWrapped("对不起！您的钱不够啦！", '|', dialogWidth);
                                                    dialogOpen = true;
                                                }
                                                break;
                                        }
                                    }
                                    textX = GameUtils.width;
                                    break;
                                case 6:
                                    if (dialogOpen) {
                                        dialogOpen = false;
                                    } else {
                                        // 保存装备的道具
                                        if (equippedItems != null) {
                                            // Up to five ids fit equippedIds. Entries after the
                                            // bag's size are reset to -1 before the bag's ids are
                                            // copied in, so items sold this visit do not linger.
                                            if (equippedItems.size() < 6) {
                                                for (int slot = equippedItems.size(); slot < equippedIds.length; slot++) {
                                                    equippedIds[slot] = -1;
                                                }
                                                for (int i = 0; i < equippedItems.size(); i++) {
                                                    equippedIds[i] = ((Sprite) equippedItems.elementAt(i)).getId();
                                                }
                                            } else {
                                                System.out.println("--------------------数值大于5个------------------");
                                            }
                                            for (int i = 0; i < equippedItems.size(); i++) {
                                                ((Sprite) equippedItems.elementAt(i)).release();
                                            }
                                            equippedItems.removeAllElements();
                                        }
                                        // Money and bag size spent here are kept like the garage's.
                                        LoadingScene.saveGame();
                                        panelSprite.setIndex(2);
                                        inBag = false;
                                        pendingBack = true;
                                    }
                                    textX = GameUtils.width;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 12: {
                        // The pre-race row is kept in mainSprite's frame, so it is read back
                        // before each key and written back after.
                        resultChoice = mainSprite.getIndex();
                        switch (key) {
                            case 0:
                                if (!dialogOpen) {
                                    int next;
                                    if (++resultChoice > 3) {
                                        next = 3;
                                    } else {
                                        next = resultChoice;
                                    }
                                    mainSprite.setIndex(next);
                                }
                                break;
                            case 2:
                                if (!dialogOpen) {
                                    int next;
                                    if (--resultChoice < 0) {
                                        next = 0;
                                    } else {
                                        next = resultChoice;
                                    }
                                    mainSprite.setIndex(next);
                                }
                                break;
                            case 4:
                                // Confirm with a dialog open here can only answer the cup-quit
                                // question. It clears the cup run, resets its progress and returns
                                // to the cup list.
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    cupInProgress = false;
                                    LoadingScene.resetCup();
                                    setState((byte) 9);
                                    break;
                                }
                                // Row 0 returns to the mode's list and switches to the menu scene,
                                // but during a cup run it asks first. Row 1 opens the shop, row 2
                                // the garage with back leading here, and row 3 starts the race.
                                switch (resultChoice) {
                                    case 0:
                                        if (!cupInProgress) {
                                            switch (raceMode) {
                                                case 1:
                                                    setState((byte) 13);
                                                    break;
                                                case 2:
                                                    savedChoices[7] = 3;
                                                    setState((byte) 9);
                                                    break;
                                                case 3:
                                                    setState((byte) 10);
                                                    break;
                                                case 4:
                                                    setState((byte) 18);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            controller.setScene(5);
                                            break;
                                        }
                                        dialogLines = GameUtils.splitWrapped("退出杯赛成绩将无效，确定退出？", '|', dialogWidth);
                                        dialogOpen = true;
                                        break;
                                    case 1:
                                        setState((byte) 11);
                                        pendingConfirm = false;
                                        break;
                                    case 2:
                                        fromModeMenu = false;
                                        setState((byte) 8);
                                        pendingConfirm = false;
                                        break;
                                    case 3:
                                        controller.setScene(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                // Outside a cup, back returns to the mode's list at once. During a
                                // cup, back toggles the quit warning, and confirm on that warning
                                // quits the cup.
                                if (!cupInProgress) {
                                    switch (raceMode) {
                                        case 1:
                                            setState((byte) 13);
                                            break;
                                        case 2:
                                            setState((byte) 9);
                                            break;
                                        case 3:
                                            setState((byte) 10);
                                            break;
                                        case 4:
                                            if (showStarMissions) {
                                                setState((byte) 18);
                                                break;
                                            }
                                            setState((byte) 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    break;
                                }
                                dialogLines = GameUtils.splitWrapped("退出杯赛成绩将无效，确定退出吗？", '|', dialogWidth);
                                dialogOpen = true;
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clearKeys();
                        return;
                    }
                    case 13:
                        switch (key) {
                            case 0: {
                                // 向上查找已解锁的角色
                                byte car;
                                // Up searches toward row 0 for an unlocked car, starting one above
                                // the current row and wrapping from 0 to 7. If none is found
                                // before row 0, the selection stays where it was.
                                if ((car = (byte) (selectedCar - 1)) < 0) {
                                    car = 7;
                                }
                                while (true) {
                                    if (car < 0) {
                                        GameCanvas.clearKeys();
                                        return;
                                    }
                                    if (unlockFlags[car] == 1) {
                                        selectedCar = car;
                                        GameCanvas.clearKeys();
                                        return;
                                    }
                                    car--;
                                }
                            }
                            case 2: {
                                // 向下查找已解锁的角色
                                byte car;
                                // Down searches toward row 7, wrapping from 7 to 0. Every locked
                                // row on the way resets selectedCar to 0, so with rows 2 to 7
                                // locked, pressing down from row 1 ends on row 0.
                                if ((car = (byte) (selectedCar + 1)) > 7) {
                                    car = 0;
                                }
                                while (true) {
                                    if (car >= 8) {
                                        GameCanvas.clearKeys();
                                        return;
                                    }
                                    if (unlockFlags[car] == 1) {
                                        selectedCar = car;
                                        GameCanvas.clearKeys();
                                        return;
                                    }
                                    selectedCar = 0;
                                    car++;
                                }
                            }
                            case 4:
                                // The display row is mapped to the character index that
                                // stageProgress, storyTextOffsets and mapLinksB use.
                                switch (selectedCar) {
                                    case 0:
                                        gearSelect = 0;
                                        break;
                                    case 1:
                                        gearSelect = 6;
                                        break;
                                    case 2:
                                        gearSelect = 1;
                                        break;
                                    case 3:
                                        gearSelect = 2;
                                        break;
                                    case 4:
                                        gearSelect = 5;
                                        break;
                                    case 5:
                                        gearSelect = 3;
                                        break;
                                    case 6:
                                        gearSelect = 4;
                                        break;
                                    case 7:
                                        gearSelect = 7;
                                        break;
                                    default:
                                        break;
                                }
                                // A car's story text is shown only the first time, tracked per car
                                // in LoadingScene.stageProgress.
                                if (LoadingScene.stageProgress[gearSelect] == 0) {
                                    setState((byte) 19);
                                    break;
                                }
                                setState((byte) 12);
                                break;
                            case 6:
                                // Back resets the list to its first row before returning to the
                                // mode menu.
                                selectedCar = 0;
                                setState((byte) 1);
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 16: {
                        // Same car lookup as the garage: the sprite that shows the car depends on
                        // isAutoMode.
                        if (isAutoMode) {
                            tierIndex = itemSprite.getIndex();
                        } else {
                            tierIndex = tireSprite.getIndex();
                        }
                        switch (key) {
                            case 1:
                                // Car changes here happen only when isDemo is set. The steps
                                // mirror the garage's right and left searches over unlockedCars.
                                if (isDemo) {
                                    statRow = 0;
                                    clearBonuses();
                                    int current;
                                    if ((current = itemSprite.getIndex()) == 7) {
                                        current = 0;
                                    }
                                    for (int car = current + 1; car < 8; car++) {
                                        if (unlockedCars[car] == 1) {
                                            itemSprite.setIndex(car);
                                            GameCanvas.clearKeys();
                                            break;
                                        }
                                        itemSprite.setIndex(0);
                                    }
                                }
                                break;
                            case 3:
                                if (isDemo) {
                                    statRow = 0;
                                    clearBonuses();
                                    int current;
                                    if ((current = itemSprite.getIndex()) == 0) {
                                        current = 8;
                                    }
                                    for (int car = current - 1; car >= 0; car--) {
                                        if (unlockedCars[car] == 1) {
                                            itemSprite.setIndex(car);
                                            GameCanvas.clearKeys();
                                            break;
                                        }
                                        itemSprite.setIndex(7);
                                    }
                                }
                                break;
                            case 4:
                                // The car frame is mapped to gearSelect2, which state 8 later uses
                                // to index mapLinks.
                                switch (itemSprite.getIndex()) {
                                    case 0:
                                        gearSelect2 = 0;
                                        break;
                                    case 1:
                                        gearSelect2 = 6;
                                        break;
                                    case 2:
                                        gearSelect2 = 2;
                                        break;
                                    case 3:
                                        gearSelect2 = 1;
                                        break;
                                    case 4:
                                        gearSelect2 = 3;
                                        break;
                                    case 5:
                                        gearSelect2 = 7;
                                        break;
                                    case 6:
                                        gearSelect2 = 5;
                                        break;
                                    case 7:
                                        gearSelect2 = 4;
                                        break;
                                    default:
                                        break;
                                }
                                // Frames 4 and 5 belong to the closing animation, so a second
                                // confirm during it does nothing. Otherwise the car frame is
                                // remembered and frame 5 starts with pendingConfirm, and paint
                                // then opens the cup list or the track list.
                                if (cursorSprite.getIndex() != 5 && cursorSprite.getIndex() != 4) {
                                    savedChoices[6] = itemSprite.getIndex();
                                    cursorSprite.setIndex(5);
                                    pendingConfirm = true;
                                }
                                break;
                            case 6:
                                if (cursorSprite.getIndex() != 5 && cursorSprite.getIndex() != 4) {
                                    // Back first leaves upgrade mode if set. Otherwise it starts
                                    // the closing animation with pendingBack, and paint returns to
                                    // state 0 or the carousel depending on previousState.
                                    if (isUpgrading) {
                                        isUpgrading = false;
                                        break;
                                    }
                                    cursorSprite.setIndex(5);
                                    pendingBack = true;
                                }
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clearKeys();
                        return;
                    }
                    case 17:
                        if (panelSprite.getIndex() != 1 && panelSprite.getIndex() != 0) {
                            switch (key) {
                                case 0:
                                    // The two variant rows, 2 and 3, toggle in either direction.
                                    if (panelSprite.getIndex() == 2) {
                                        panelSprite.setIndex(3);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() - 1);
                                    break;
                                case 2:
                                    if (panelSprite.getIndex() == 3) {
                                        panelSprite.setIndex(2);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() + 1);
                                    break;
                                case 4:
                                    // Rows 2 and 3 give trackVariant 0 and 1, which drawMinSlot reads.
                                    trackVariant = panelSprite.getIndex() - 2;
                                    savedChoices[9] = panelSprite.getIndex();
                                    panelSprite.setIndex(1);
                                    pendingConfirm = true;
                                    break;
                                case 6:
                                    panelSprite.setIndex(1);
                                    pendingBack = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 18:
                        if (panelSprite.getIndex() != 1 && panelSprite.getIndex() != 0) {
                            switch (key) {
                                case 0:
                                    // Rows 3 to 10 are the eight missions and wrap at both ends.
                                    if (panelSprite.getIndex() == 3) {
                                        panelSprite.setIndex(10);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() - 1);
                                    break;
                                case 2:
                                    if (panelSprite.getIndex() == 10) {
                                        panelSprite.setIndex(3);
                                        break;
                                    }
                                    panelSprite.setIndex(panelSprite.getIndex() + 1);
                                    break;
                                case 4:
                                    if (panelSprite.getIndex() > 2) {
                                        // Rows 3..10 give missionChoice 0..7.
                                        missionChoice = panelSprite.getIndex() - 3;
                                        savedChoices[10] = panelSprite.getIndex();
                                        panelSprite.setIndex(1);
                                        pendingConfirm = true;
                                    }
                                    break;
                                case 6:
                                    panelSprite.setIndex(1);
                                    pendingBack = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 19:
                        switch (key) {
                            // Confirm skips the rest of the story scroll and starts the race at
                            // once.
                            case 4:
                            case 5:
                                scrollOffset = 0;
                                controller.setScene(4);
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clearKeys();
                        return;
                    default:
                        return;
                }
            }
            GameCanvas.clearKeys();
            return;
        }
        // Any key outside the menu scene also clears the tutorial prompt flag before the pause
        // menus handle it.
        showTutorial = false;
        handleRaceKey(key);
    }

    private void handleRaceKey(int key) {

        // Only the pause-related states react during a race: help and options reached from a
        // pause, state 14 (story, time trial and stars) and state 15 (single race and cup).
        switch (currentState) {
            case 3:
                handleHelpKey(key);
                break;

            case 4:
                handleOptionKey(key);
                break;

            case 14:
                switch (key) {
                    case 0:
                        if (dialogOpen) {
                            return;
                        }
                        // Rows 1 to 5 wrap. While a dialog is open, up and down return without
                        // clearing the held key.
                        if (panelSprite.index <= 1) {
                            panelSprite.setIndex(5);
                        } else {
                            panelSprite.setIndex(panelSprite.index - 1);
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 2:
                        if (dialogOpen) {
                            return;
                        }
                        if (panelSprite.index == 5) {
                            panelSprite.setIndex(1);
                        } else {
                            panelSprite.setIndex(panelSprite.index + 1);
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 4:
                        // Confirm on the leave dialog stops the race music, restarts the menu
                        // theme at the stored volume and ends the race. The race ends into the
                        // list for the mode: 1 for the single race, 13 for story, 10 for time
                        // trial and stars.
                        if (dialogOpen) {
                            dialogOpen = false;
                            int exitState = -1;
                            SoundPlayer.stop();
                            SoundPlayer.play("op.mid", -1);
                            SoundPlayer.musicEnabled = true;
                            SoundPlayer.setVolume(volumePercents[volumeLevel]);
                            switch (raceMode) {
                                case 0:
                                    exitState = 1;
                                    break;
                                case 1:
                                    exitState = 13;
                                    break;
                                case 2:
                                    exitState = 9;
                                    break;
                                case 3:
                                    exitState = 10;
                                    break;
                                case 4:
                                    exitState = 10;
                                    break;
                                default:
                                    break;
                            }
                            // With a raceMode not listed here, exitState stays -1 and -1 is passed on.
                            LoadingScene.endGame((byte) exitState);
                            return;
                        }
                        // Rows: 1 resumes, 2 opens options, 3 opens help, 4 restarts the race and
                        // 5 asks to leave. savedChoices[11] remembers the row the pause menu
                        // reopens on after options or help; restart and leave reset it to 1.
                        switch (panelSprite.index) {
                            case 1:
                                pauseOpen = false;
                                savedChoices[11] = 1;
                                SoundPlayer.resume();
                                break;
                            case 2:
                                setState((byte) 4);
                                savedChoices[11] = 2;
                                break;
                            case 3:
                                setState((byte) 3);
                                savedChoices[11] = 3;
                                break;
                            case 4:
                                LoadingScene.restartRace();
                                savedChoices[11] = 1;
                                break;
                            case 5:
                                dialogLines = GameUtils.splitWrapped("真的要离开么？", '|', dialogWidth);
                                dialogOpen = true;
                                savedChoices[11] = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // Back closes a dialog first. Otherwise it resumes the race from row 1
                        // with the paused sound.
                        if (dialogOpen) {
                            dialogOpen = false;
                            break;
                        }
                        savedChoices[11] = 1;
                        pauseOpen = false;
                        SoundPlayer.resume();
                        break;
                    default:
                        return;
                }
                GameCanvas.clearKeys();
                return;

            case 15:
                switch (key) {
                    case 0:
                        // Rows 1 to 4 wrap. Unlike state 14, up and down still move the row while
                        // a dialog is open.
                        if (panelSprite.index <= 1) {
                            panelSprite.setIndex(4);
                        } else {
                            panelSprite.setIndex(panelSprite.index - 1);
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 2:
                        if (panelSprite.index == 4) {
                            panelSprite.setIndex(1);
                        } else {
                            panelSprite.setIndex(panelSprite.index + 1);
                        }
                        GameCanvas.clearKeys();
                        return;
                    case 4:
                        if (dialogOpen) {
                            dialogOpen = false;
                            // Quitting a cup also clears cupInProgress and resets cup progress before
                            // going to the cup list.
                            if (raceMode == 2) {
                                cupInProgress = false;
                                LoadingScene.resetCup();
                                LoadingScene.endGame((byte) 9);
                            } else {
                                int exitState = -1;
                                switch (raceMode) {
                                    case 0:
                                        exitState = 1;
                                        break;
                                    case 1:
                                        exitState = 13;
                                        break;
                                    case 3:
                                        exitState = 10;
                                        break;
                                    case 4:
                                        exitState = 10;
                                        break;
                                    default:
                                        break;
                                }
                                LoadingScene.endGame((byte) exitState);
                            }
                            SoundPlayer.stop();
                            SoundPlayer.play("op.mid", -1);
                            SoundPlayer.musicEnabled = true;
                            SoundPlayer.setVolume(volumePercents[volumeLevel]);
                            return;
                        }
                        // Same rows as state 14 minus restart. Row 4 warns that leaving a cup
                        // voids its results, and outside a cup it asks the plain leave question.
                        switch (panelSprite.index) {
                            case 1:
                                pauseOpen = false;
                                savedChoices[11] = 1;
                                SoundPlayer.resume();
                                break;
                            case 2:
                                savedChoices[11] = 2;
                                setState((byte) 4);
                                break;
                            case 3:
                                savedChoices[11] = 3;
                                setState((byte) 3);
                                break;
                            case 4:
                                if (raceMode == 2) {
                                    dialogLines = GameUtils.splitWrapped("退出杯赛成绩将无效，确定退出吗？", '|', dialogWidth);
                                    dialogOpen = true;
                                } else {
                                    dialogLines = GameUtils.splitWrapped("真的要离开么？", '|', dialogWidth);
                                    dialogOpen = true;
                                }
                                savedChoices[11] = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (dialogOpen) {
                            dialogOpen = false;
                            break;
                        }
                        savedChoices[11] = 1;
                        pauseOpen = false;
                        SoundPlayer.resume();
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        GameCanvas.clearKeys();
    }

    // 帮助界面的按键处理
    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case 1:
                // Pages do not wrap. Every left or right press, even at the first or last page,
                // clears pageDrawn so the page is redrawn into the buffer.
                if (mainSprite.index != mainSprite.getCount() - 1) {
                    mainSprite.setIndex(mainSprite.index + 1);
                }
                pageDrawn = false;
                return;
            case 3:
                if (mainSprite.index != 0) {
                    mainSprite.setIndex(mainSprite.index - 1);
                }
                pageDrawn = false;
                return;

            case 4:
                // Confirm leaves help. During a race it returns to the right pause menu with
                // isStarted cleared so its opening animation plays again; otherwise it returns to
                // the main menu.
                if (GameCanvas.currentScene == 4) {
                    isStarted = false;
                    if (raceMode != 0 && raceMode != 2) {
                        setState((byte) 14);
                    } else {
                        setState((byte) 15);
                    }
                } else {
                    setState((byte) 0);
                }
                pageDrawn = false;
                break;

            default:
                break;
        }
    }

    // 设置界面的按键处理：第一行为音量，第二行为振动
    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case 0:
                // Row 0 is volume and row 1 vibration. Up and down toggle between them.
                if (optionRow == 0) {
                    optionRow = 1;
                    break;
                }
                optionRow--;
                break;

            case 1:
                if (optionRow == 0) {
                    // Volume stops at 5. When the level reaches 1, music starts again: the menu
                    // theme in the menu scene, the track's music during a race.
                    if (panelSprite.index == 5) {
                        panelSprite.setIndex(5);
                    } else {
                        panelSprite.setIndex(panelSprite.index + 1);
                    }
                    if ((volumeLevel = panelSprite.index) == 1 && GameCanvas.currentScene == 5) {
                        SoundPlayer.play("op.mid", -1);
                    } else if (volumeLevel == 1 && GameCanvas.currentScene == 4) {
                        // The race track music is picked by LoadingScene.stage / 4 + 1; for
                        // example stage 5 plays "bgm2.mid".
                        SoundPlayer.play("bgm" + (LoadingScene.stage / 4 + 1) + ".mid", -1);
                    }
                    SoundPlayer.musicEnabled = true;
                    SoundPlayer.setVolume(volumePercents[volumeLevel]);
                    break;
                }
                // On the vibration row, turning it on gives a one-second vibration as feedback.
                // The frame stops at 1.
                if (cursorSprite.index == 0) {
                    GameUtils.vibrate(1000);
                }
                // Vibration has only frames 0 and 1, so it stays at 1.
                if (cursorSprite.index == 1) {
                    cursorSprite.setIndex(1);
                } else {
                    cursorSprite.setIndex(cursorSprite.index + 1);
                }
                break;

            case 2:
                if (optionRow == 1) {
                    optionRow = 0;
                    break;
                }
                optionRow++;
                break;

            case 3:
                if (optionRow == 0) {
                    if (panelSprite.index == 0) {
                        panelSprite.setIndex(0);
                    } else {
                        panelSprite.setIndex(panelSprite.index - 1);
                    }
                    // Level 0 stops all sound and marks music as disabled, so the next step to
                    // level 1 on the right restarts it.
                    if ((volumeLevel = panelSprite.index) == 0) {
                        SoundPlayer.stopAll();
                        SoundPlayer.musicEnabled = false;
                        break;
                    }
                    SoundPlayer.setVolume(volumePercents[volumeLevel]);
                    break;
                }
                if (cursorSprite.index == 0) {
                    GameUtils.vibrate(1000);
                }
                if (cursorSprite.index == 0) {
                    cursorSprite.setIndex(0);
                } else {
                    cursorSprite.setIndex(cursorSprite.index - 1);
                }
                break;
            case 4:
                // Confirm applies the vibration setting from the frame shown, returns to the pause
                // menu or the main menu, and saves.
                if (cursorSprite.index == 0) {
                    GameUtils.vibrateEnabled = false;
                } else {
                    GameUtils.vibrateEnabled = true;
                }

                if (GameCanvas.currentScene == 4) {
                    isStarted = false;
                    if (raceMode != 0 && raceMode != 2) {
                        setState((byte) 14);
                    } else {
                        setState((byte) 15);
                    }
                } else {
                    setState((byte) 0);
                }
                LoadingScene.saveGame();
                break;
            default:
                break;
        }
        GameCanvas.clearKeys();
    }

    public static void drawHud(Graphics g) {
        // Two 18-by-18 icons cut from GameCanvas.mainImage at source x 0 and 18, placed in the
        // bottom-left and bottom-right corners at y 302. drawFooter draws only the left one.
        GameUtils.drawImage(g, GameCanvas.mainImage, 0, 302, 0, 0, 18, 18, 0);
        GameUtils.drawImage(g, GameCanvas.mainImage, 222, 302, 18, 0, 18, 18, 0);
    }

    public static void drawFooter(Graphics g) {
        GameUtils.drawImage(g, GameCanvas.mainImage, 0, 302, 0, 0, 18, 18, 0);
    }

    public final void paint(Graphics g) {

        // Every case draws the current state. Several also finish the transition handleKey
        // started: when the closing animation ends, they call setState for the state that
        // pendingBack or pendingConfirm selects.
        switch (currentState) {
            case 0:
                // While a load is in progress, nothing is painted except an open dialog.
                if (!GameCanvas.progressActive) {
                    mainSprite.draw(g, 120, 160, null);
                    panelSprite.draw(g, 120, 160, null);
                    drawHud(g);
                }
                break;

            case 1:
                if (!GameCanvas.progressActive) {
                    if (mainSprite != null) {
                        mainSprite.draw(g, 120, 160, null);
                    }
                    if (cursorSprite != null) {
                        cursorSprite.draw(g, 120, 160, null);
                    }
                    // The prompt appears on the first paint of the mode menu while showTutorial is
                    // set. From then on handleKey treats keys as answers to the prompt.
                    if (showTutorial) {
                        tutorialShown = true;
                    }
                    if (tutorialShown) {
                        String[] lines = GameUtils.splitWrapped("第一次来青青草原赛车？试驾一次如何？", '|', 110);
                        if (panelSprite != null) {
                            panelSprite.draw(g, 120, 160, null);
                        }
                        for (int i = 0; i < lines.length; i++) {
                            GameUtils.drawText(g, lines[i], 95,
                                    99 + i * 18,
                                    0, 0xFFFFFF);
                        }
                    }
                    // 当前模式的说明文字
                    switch (cursorSprite.index) {
                        case 7:
                            drawScrollingText(g, "购买神奇物品");
                            break;
                        case 3:
                            drawScrollingText(g, "连续竞赛四场按总分排名");
                            break;
                        case 2:
                            drawScrollingText(g, "讲述青青草原的车赛故事");
                            break;
                        case 1:
                            drawScrollingText(g, "改造升级赛车");
                            break;
                        case 4:
                            drawScrollingText(g, "一个人的计时赛");
                            break;
                        case 5:
                            drawScrollingText(g, "规定时间内收集所有的星星");
                            break;
                        case 6:
                            drawScrollingText(g, "学习游戏的基本操作");
                            break;
                        default:
                            break;
                    }
                    if (extrasLocked) {
                        GameUtils.drawImageAt(g, lockImage, 210, 225, 0);
                    }
                    drawHud(g);
                }
                break;
            case 2:
                // The exit screen clears to black and centres three text lines; anchor 17 is
                // Graphics.HCENTER | Graphics.TOP.
                GameUtils.fillRect(g, 0, 0, GameUtils.width, GameUtils.height, 0);
                GameUtils.drawImageAt(g, lastImage, 0, 50, 0);
                GameUtils.drawTextSimple(g, "更多精彩游戏", 120, 130, 0xFFFFFF, 17);
                GameUtils.drawTextSimple(g, "尽在游戏频道", 120, 150, 0xFFFFFF, 17);
                GameUtils.drawTextSimple(g, "wap.games.example", 120, 170, 0xFFFFFF, 17);
                drawHud(g);
                break;

            case 3:
                // The page is drawn into the buffer once, then the buffer is copied every frame
                // until a key clears pageDrawn.
                if (!pageDrawn) {
                    // 帮助页只在翻页后重绘到缓冲区
                    mainSprite.draw(backGraphics, 120, 160, null);
                    helpPage = mainSprite.index;
                    for (int j = helpRanges[helpPage][0]; j <= helpRanges[helpPage][1]; j++) {
                        if (j != 0 && j != 10 && j != 26 && j != 35) {
                            textColor = 0;
                        } else {
                            textColor = 0xFFFFFF;
                        }
                        ResourceLoader.drawText(
                                backGraphics,
                                helpTexts[j],
                                helpLayouts[helpPage][(j -
                                        helpRanges[helpPage][0]) << 1],
                                helpLayouts[helpPage][((j -
                                        helpRanges[helpPage][0]) << 1) + 1],
                                textColor, 0);
                    }
                    // The left arrow appears only after the first page and the right arrow only
                    // before the last.
                    if (mainSprite.index > 0) {
                        cursorSprite.draw(backGraphics, 10, 155, null);
                    }
                    if (mainSprite.index < mainSprite.getCount() - 1) {
                        arrowRight.draw(backGraphics, 230, 155, null);
                    }
                    GameUtils.drawOutlinedText(backGraphics, "返回",
                            2, GameUtils.height - 20, 0xFFFF00, 0xAE5E37,
                            0);
                    pageDrawn = true;
                }
                GameUtils.drawImageAt(g, backBuffer, 0, 0, 0);
                break;

            case 4:
                mainSprite.draw(g, 120, 160, null);
                panelSprite.draw(g, 120, 160, null);
                cursorSprite.draw(g, 120, 160, null);
                // The marker sits beside the active row: y 114 for volume, y 203 for vibration.
                GameUtils.drawImageAt(g, markerImage, 27, sliderPos[optionRow], 0);
                GameUtils.drawOutlinedText(g, "返回", 2,
                        GameUtils.height - 20, 0xFFFF00, 0xAE5E37, 0);
                break;

            case 5:
                if (!GameCanvas.progressActive) {
                    panelSprite.play(true);
                    drawPanels(g);
                    if (extrasLocked) {
                        panelSprite.draw(g, 120, 160, null);
                        // Locked layout: frame 12 is the closing animation. When it finishes, the
                        // panel returns to frame 11 and the pending transition runs; going back
                        // also resets the saved row to 13, the first locked row.
                        if (panelSprite.index == 12) {
                            if (panelSprite.isFinished()) {
                                panelSprite.setIndex(11);
                                awaitingAnim = false;
                                if (pendingBack) {
                                    this.setState((byte) 1);
                                    pendingBack = false;
                                    savedChoices[2] = 13;
                                } else if (pendingConfirm) {
                                    this.setState((byte) 7);
                                    pendingConfirm = false;
                                }
                            } else {
                                panelSprite.play(true);
                            }
                        } else {
                            // While an opening frame shows, the panel plays until finished. Then,
                            // once per visit thanks to awaitingAnim, it jumps to the saved row.
                            if (!panelSprite.isFinished()) {
                                panelSprite.play(true);
                            }
                            if (!awaitingAnim && panelSprite.isFinished()) {
                                panelSprite.setIndex(savedChoices[2]);
                                awaitingAnim = true;
                            }
                        }
                    } else if (!extrasLocked) {
                        panelSprite.draw(g, 120, 160, null);
                        // The unlocked layout does the same with frame 7 as its closing animation
                        // and 8 as the first row.
                        if (panelSprite.index == 7) {
                            if (panelSprite.isFinished()) {
                                panelSprite.setIndex(7);
                                awaitingAnim = false;
                                if (pendingBack) {
                                    this.setState((byte) 1);
                                    pendingBack = false;
                                    savedChoices[3] = 8;
                                } else if (pendingConfirm) {
                                    this.setState((byte) 7);
                                    pendingConfirm = false;
                                }
                            } else {
                                panelSprite.play(true);
                            }
                        } else {
                            if (!panelSprite.isFinished()) {
                                panelSprite.play(true);
                            }
                            if (!awaitingAnim && panelSprite.isFinished()) {
                                panelSprite.setIndex(savedChoices[3]);
                                awaitingAnim = true;
                            }
                        }
                    }
                    drawHud(g);
                }
                break;

            case 6:
                mainSprite.draw(g, 120, 160, null);
                creditLines = GameUtils.split(creditsText, '|');
                for (int line = 0; line < creditLines.length; line++) {
                    GameUtils.drawTextClipped(g, creditLines[line],
                            120, 75 + line * 20 - creditScroll,
                            0, 17, creditClip);
                }

                // 上下滚动箭头
                if (creditScroll > 0) {
                    cursorSprite.draw(g, 120, 61, null);
                }
                if (creditScroll < creditLines.length * 20 - 210) {
                    arrowRight.draw(g, 120, 291, null);
                }
                cursorSprite.play(true);
                arrowRight.play(true);
                if (creditScroll > 0) {
                    cursorSprite.draw(g, 120, 61, null);
                }
                if (creditScroll < creditLines.length * 20 - 210) {
                    arrowRight.draw(g, 120, 291, null);
                }
                GameUtils.drawOutlinedText(g, "返回", 2,
                        GameUtils.height - 20, 0xFFFF00, 0xAE5E37, 0);
                break;

            case 7:
                if (!GameCanvas.progressActive) {
                    panelSprite.play(true);
                    drawPanels(g);
                    cursorSprite.draw(g, 120, 160, null);
                    // Frame 1 is the closing animation. The chosen character stays visible, with
                    // the lock overlay for a locked one, and when the animation finishes the
                    // transition picked in handleKey runs.
                    if (panelSprite.index == 1) {
                        panelSprite.draw(g, 120, 160, null);
                        arrowRight.play(true);
                        arrowRight.draw(g, 123, 178, null);
                        if (unlockedCars[menuIndexMap[arrowRight.index]] == 0) {
                            itemSprite.setFrame(2);
                            itemSprite.draw(g, 120, 160, null);
                        }
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(0);
                            if (pendingBack) {
                                this.setState((byte) 5);
                                pendingBack = false;
                                savedChoices[5] = 0;
                            } else if (pendingConfirm) {
                                // After confirm, auto mode always goes to the character screen,
                                // state 16. Manual mode goes to the cup list for cups and to the
                                // track list otherwise.
                                if (raceMode == 2) {
                                    if (!isAutoMode) {
                                        this.setState((byte) 9);
                                    } else {
                                        this.setState((byte) 16);
                                    }
                                } else if (!isAutoMode) {
                                    this.setState((byte) 10);
                                } else {
                                    this.setState((byte) 16);
                                }
                                pendingConfirm = false;
                            }
                        }
                    } else {
                        // Frame 3 shows the three-icon strip: the current character with its
                        // neighbours, wrapping at both ends. At position 0 the left icon is
                        // position 8, and at position 8 the right icon is position 0.
                        if (panelSprite.frameIndex == 3) {
                            panelSprite.setFrame(3);
                            GameUtils.fillRect(g, 47, 215, 138, 60, 0x000000);
                            // 当前角色及其左右两侧的图标
                            iconIdx = arrowRight.index;
                            if (iconIdx - 1 < 0) {
                                iconIdx = 9;
                            }
                            drawCharacterIcon(g, iconIdx - 1, 47, 245);
                            iconIdx = arrowRight.index;
                            drawCharacterIcon(g, iconIdx, 120, 245);
                            iconIdx = arrowRight.index;
                            if (iconIdx + 1 > 8) {
                                iconIdx = -1;
                            }
                            drawCharacterIcon(g, iconIdx + 1, 185, 245);
                            panelSprite.draw(g, 120, 160, null);
                            barSprite.play(true);
                            barSprite.draw(g, 120, 245, null);
                        }
                        GameUtils.drawImageAt(g, shadowImage, 90, 172, 0);
                        arrowRight.play(true);
                        arrowRight.draw(g, 123, 178, null);
                        if (tireSprite.frameIndex != 2) {
                            tireSprite.play(true);
                            tireSprite.draw(g, 120, 160, null);
                            tireSprite.setFrame(2);
                        }
                        // The swap animation plays the overlay to frame 2. An unlocked character
                        // then plays tireSprite until it finishes before both reset. A locked
                        // character ends the swap at once and keeps the lock overlay below.
                        if (selectionChanged) {
                            itemSprite.play(true);
                            itemSprite.draw(g, 120, 160, null);
                            if (itemSprite.frameIndex == 2) {
                                if (unlockedCars[menuIndexMap[arrowRight.index]] == 1) {
                                    if (!tireSprite.isFinished()) {
                                        tireSprite.play(true);
                                        tireSprite.draw(g, 120, 160, null);
                                    } else {
                                        itemSprite.setFrame(0);
                                        tireSprite.setFrame(0);
                                        selectionChanged = false;
                                    }
                                } else {
                                    selectionChanged = false;
                                }
                            }
                        }
                        if (unlockedCars[menuIndexMap[arrowRight.index]] == 0) {
                            itemSprite.setFrame(0);
                            itemSprite.draw(g, 120, 160, null);
                        }
                        slotSprites[arrowRight.index].draw(g, 199, 182, null);
                    }
                    drawHud(g);
                }
                break;

            case 8:
                if (!GameCanvas.progressActive) {
                    // While previousState is 12, this re-applies the car frame on every paint:
                    // mapLinks for gearSelect2 in most modes, mapLinksB for gearSelect in story
                    // mode, and no change in star mode.
                    if (previousState == 12) {
                        if (raceMode != 4 && raceMode != 1) {
                            itemSprite.setIndex(mapLinks[gearSelect2][1]);
                        } else if (raceMode == 1) {
                            itemSprite.setIndex(mapLinksB[gearSelect][1]);
                        }
                    }
                    if (needsRefresh) {
                        if (previousState == 7 || previousState == 9) {
                            itemSprite.setIndex(mapLinks[gearSelect2][1]);
                        }
                        needsRefresh = false;
                    }
                    drawPanels(g);
                    // Outside upgrade mode, frame 5 of cursorSprite is the closing animation and
                    // runs the pending transition when it ends. Other frames play the opening
                    // animation, and only after it finishes are the car and stat bars drawn.
                    if (!isUpgrading) {
                        panelSprite.draw(g, 120, 160, null);
                        cursorSprite.draw(g, 120, 160, null);
                        if (cursorSprite.index == 5) {
                            cursorSprite.play(true);
                            if (cursorSprite.isFinished()) {
                                needsRefresh = true;
                                cursorSprite.setIndex(4);
                                if (pendingBack) {
                                    if (fromModeMenu) {
                                        this.setState((byte) 1);
                                        fromModeMenu = false;
                                    } else {
                                        this.setState((byte) 12);
                                    }
                                    pendingBack = false;
                                } else if (pendingConfirm) {
                                    if (raceMode == 2) {
                                        this.setState((byte) 9);
                                    } else {
                                        this.setState((byte) 10);
                                    }
                                    pendingConfirm = false;
                                }
                            }
                        } else if (!cursorSprite.isFinished()) {
                            cursorSprite.play(true);
                        } else {
                            if (isAutoMode) {
                                itemSprite.draw(g, 123, 193, null);
                            } else {
                                tireSprite.draw(g, 123, 178, null);
                            }
                            drawStatBars(g);
                        }
                    } else {
                        // In upgrade mode the ring plays its intro (frame 1) and then moves to
                        // frame 3. Money and the pending cost are drawn once the intro is over.
                        if (ringSprite.index == 1 && ringSprite.isFinished()) {
                            ringSprite.setIndex(3);
                        }
                        slotSprites[0].draw(g, 120, 160, null);
                        if (isAutoMode) {
                            itemSprite.draw(g, 123, 193, null);
                        } else {
                            tireSprite.draw(g, 123, 178, null);
                        }
                        ringSprite.draw(g, 120, 160, null);
                        if (ringSprite.index == 1 && !ringSprite.isFinished()) {
                            ringSprite.play(true);
                        } else {
                            GameUtils.drawNumber(g, 178, 6, 0, 14,
                                    GameCanvas.numbersImage, 9, 14, money, 3,
                                    2, 17);
                            GameUtils.drawNumber(g, 169, 187, 0, 14,
                                    GameCanvas.numbersImage, 9, 14, pendingCost, 3,
                                    2, 17);
                        }
                        drawStatBars(g);
                    }
                    drawHud(g);
                }
                break;

            case 9:
                if (!GameCanvas.progressActive) {
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    // Frame 1 is the closing animation. Back returns to the character screen and
                    // resets the saved cup row to 3, and confirm opens the pre-race menu.
                    if (panelSprite.index == 1) {
                        panelSprite.play(true);
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(0);
                            if (pendingBack) {
                                this.setState((byte) 16);
                                savedChoices[7] = 3;
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                this.setState((byte) 12);
                                pendingConfirm = false;
                            }
                        }
                    } else if (!panelSprite.isFinished()) {
                        panelSprite.play(true);
                        panelSprite.setIndex(savedChoices[7]);
                    } else {
                        // Each of the three cup rows shows the rating icon from column 0 and the
                        // tire rating from column 1, at heights 53, 143 and 233.
                        drawRowIcon(g, 0, 74, 53);
                        drawRowIcon(g, 1, 74, 143);
                        drawRowIcon(g, 2, 74, 233);
                        drawTripleSlot(g, cupResults, 0, 178, 39);
                        drawTripleSlot(g, cupResults, 1, 179, 130);
                        drawTripleSlot(g, cupResults, 2, 178, 221);
                    }
                    drawHud(g);
                }
                break;

            case 10:
                if (!GameCanvas.progressActive) {
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    if (panelSprite.index == 1) {
                        panelSprite.play(true);
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(0);
                            if (pendingBack) {
                                // Back from the track list leads to the mode menu in star mode and
                                // to the character screen otherwise. Confirm opens the mission or
                                // variant list in auto mode and the pre-race menu in manual mode.
                                if (raceMode == 4) {
                                    this.setState((byte) 1);
                                } else {
                                    this.setState((byte) 16);
                                }
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                if (isAutoMode) {
                                    if (showStarMissions && raceMode == 4) {
                                        this.setState((byte) 18);
                                    } else {
                                        this.setState((byte) 17);
                                    }
                                } else {
                                    this.setState((byte) 12);
                                }
                                pendingConfirm = false;
                            }
                        }
                    } else {
                        if (!panelSprite.isFinished()) {
                            panelSprite.play(true);
                            // The list opens on row 3 unless it comes back from the variant or
                            // mission list, in which case the last track row is restored.
                            if (previousState != 17 && previousState != 18) {
                                panelSprite.setIndex(3);
                            } else {
                                panelSprite.setIndex(savedChoices[8]);
                            }
                        }
                        // The six tracks are drawn about 43 pixels apart. Time trial shows the
                        // worse of each pair of ratings, and star mode the worst of each track's
                        // block.
                        if (raceMode == 3) {
                            drawPairSlot(g, timeTrialStars, 0, 47, 49);
                            drawPairSlot(g, timeTrialStars, 2, 47, 92);
                            drawPairSlot(g, timeTrialStars, 4, 47, 135);
                            drawPairSlot(g, timeTrialStars, 6, 47, 178);
                            drawPairSlot(g, timeTrialStars, 8, 47, 221);
                            drawPairSlot(g, timeTrialStars, 10, 47, 265);
                        } else if (raceMode == 4) {
                            drawMinSlot(g, missionStars, 0, 47, 49);
                            drawMinSlot(g, missionStars, 8, 47, 92);
                            drawMinSlot(g, missionStars, 16, 47, 135);
                            drawMinSlot(g, missionStars, 24, 47, 178);
                            drawMinSlot(g, missionStars, 32, 47, 221);
                            drawMinSlot(g, missionStars, 40, 47, 265);
                        }
                    }
                    drawHud(g);
                }
                break;

            case 11:
                if (!GameCanvas.progressActive) {
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    // The bag frame follows shopLevel on every paint, so a bought extension shows
                    // at once.
                    cursorSprite.setIndex(shopLevel);
                    cursorSprite.draw(g, 120, 160, null);
                    if (panelSprite.index == 2) {
                        panelSprite.play(true);
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(1);
                            if (pendingBack) {
                                // Back to where the shop was opened: the mode menu or the
                                // pre-race menu.
                                this.setState((byte) (previousState == 1 ? 1 : 12));
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                pendingConfirm = false;
                            }
                        }
                    } else {
                        if (!panelSprite.isFinished()) {
                            panelSprite.play(true);
                        } else {
                            // 商品列表及价格
                            for (int i = 0; i < shopStock.size(); i++) {
                                // Visible items are drawn 32 pixels apart from y 70. The shift
                                // binds more loosely than the subtraction, so item 4 at offset 2
                                // lands at 70 + (2 << 5) = 134, matching shopCursorPoints row 2.
                                slotSprites[0] =
                                        (Sprite) shopStock.elementAt(i);
                                if (i >= pageOffset &&
                                        i <= 5 + pageOffset) {
                                    slotSprites[0].draw(g, 78,
                                            70 + (i - pageOffset << 5),
                                            null);
                                    GameUtils.drawNumber(g, 170,
                                            65 + 32 * (i - pageOffset),
                                            0, 14, GameCanvas.numbersImage, 9, 14,
                                            getItemPrice(slotSprites[0]), 3, 2, 24);
                                }
                            }
                            // 背包中的道具
                            for (int i = 0; i < this.equippedItems.size(); i++) {
                                // Bag items are drawn upward from y 302 in 35-pixel steps, lining
                                // up with the bag cursor points at 300, 265 and so on.
                                slotSprites[1] =
                                        (Sprite) equippedItems.elementAt(i);
                                slotSprites[1].draw(g, 221,
                                        288 - i * 35 + 14,
                                        null);
                            }
                            GameUtils.drawNumber(g, 165, 263, 0, 14,
                                    GameCanvas.numbersImage, 9, 14, money, 3,
                                    2, 24);
                            tireSprite.play(true);
                            arrowRight.play(true);
                            itemSprite.play(true);
                            // The down arrow shows while more items lie below the page: offsets 0
                            // to 2 with the extension for sale, 0 and 1 without.
                            if (pageOffset < 3) {
                                if (bagExtensionForSale) {
                                    itemSprite.draw(g, 79, 257, null);
                                } else if (pageOffset < 2) {
                                    itemSprite.draw(g, 79, 257, null);
                                }
                            }
                            if (pageOffset > 0) {
                                arrowRight.draw(g, 79, 42, null);
                            }
                            if (!inBag) {
                                tireSprite.draw(g,
                                        shopCursorPoints[cursorPos][0],
                                        shopCursorPoints[cursorPos][1],
                                        null);
                            } else {
                                tireSprite.draw(g,
                                        shopCursorPoints[cursorPos +
                                                6][0],
                                        shopCursorPoints[cursorPos +
                                                6][1],
                                        null);
                            }
                        }
                        slotSprites[3].draw(g, 120, 160, null);
                        if (!inBag) {
                            // Descriptions follow stock order, so the highlighted item's index
                            // picks its text.
                            drawScrollingText(g, itemDescriptions[cursorPos + pageOffset]);
                        }
                    }

                    if (dialogOpen) {
                        slotSprites[2].draw(g, 120, 160, null);
                        for (int i = 0; i < dialogLines.length; i++) {
                            GameUtils.drawText(g, dialogLines[i], 93,
                                    100 + i * 18, 0, 0xFFFFFF);
                        }
                    }
                    drawHud(g);
                }
                break;

            case 12:
                if (!GameCanvas.progressActive) {
                    mainSprite.draw(g, 120, 160, null);
                    // Back here is acted on at once, without a closing animation, returning to the
                    // list for the current raceMode.
                    if (pendingBack) {
                        switch (raceMode) {
                            case 1:
                                this.setState((byte) 13);
                                break;
                            case 2:
                                this.setState((byte) 9);
                                break;
                            case 3:
                                this.setState((byte) 18);
                                break;
                            case 4:
                                if (showStarMissions) {
                                    this.setState((byte) 18);
                                } else {
                                    this.setState((byte) 17);
                                }
                                break;
                            default:
                                break;
                        }
                        pendingBack = false;
                    }
                    drawMessageBox(g);
                    drawHud(g);
                }
                break;

            case 13:
                mainSprite.draw(g, 120, 160, null);
                // Draws the base column for all eight rows, covers unlocked rows from the second
                // column and the selected row from the third. The markers step 27 pixels per row,
                // so for row 3 the car row is at y 151 and the markers at y 157; the right marker
                // uses the mirroring flag of drawStatBars' right cap.
                GameUtils.drawImage(g, carSheet, 88, 73, 0, 0, 53, 208, 0);
                for (int i = 0; i < 8; i++) {
                    if (unlockFlags[i] == 1) {
                        GameUtils.drawImage(g, carSheet, 88, 73 + i * 26, 53,
                                i * 26, 53, 26, 0);
                    }
                }
                GameUtils.drawImage(g, carSheet, 88,
                        73 + selectedCar * 26,
                        106, selectedCar * 26, 53, 26, 0);
                GameUtils.drawImageAt(g, markerImage, 50,
                        76 + selectedCar * 27, 0);
                GameUtils.drawImageAt(g, markerImage, 167,
                        76 + selectedCar * 27, 2);
                drawHud(g);
                break;

            case 14:
                if (!GameCanvas.progressActive) {
                    // On entry, and again after help or options, the opening animation plays. When
                    // it finishes, the panel jumps to the remembered row. Frame 7 is then held
                    // still while other frames keep animating.
                    if (!isStarted) {
                        panelSprite.play(true);
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(savedChoices[11]);
                            isStarted = true;
                        }
                    }
                    if (panelSprite.frameIndex == 7) {
                        panelSprite.setFrame(7);
                    } else {
                        panelSprite.play(true);
                    }
                    panelSprite.draw(g, 120, 160, null);
                    drawMessageBox(g);
                    drawHud(g);
                }
                break;

            case 15:
                if (GameCanvas.progressActive) {
                    break;
                }
                // Same opening and hold logic as state 14, without the extra dialog drawing.
                if (!isStarted) {
                    panelSprite.play(true);
                    if (panelSprite.isFinished()) {
                        panelSprite.setIndex(savedChoices[11]);
                        isStarted = true;
                    }
                }
                if (panelSprite.frameIndex == 7) {
                    panelSprite.setFrame(7);
                } else {
                    panelSprite.play(true);
                }
                panelSprite.draw(g, 120, 160, null);
                drawHud(g);
                break;

            case 16:
                if (!GameCanvas.progressActive) {
                    // Like state 8: while previousState is 12 the car frame is re-applied each
                    // paint. needsRefresh restores it once on entry, from mapLinksB when coming
                    // from the carousel and from the saved upgrade car when coming from the lists.
                    if (previousState == 12) {
                        itemSprite.setIndex(mapLinksB[gearSelect][1]);
                    }
                    if (needsRefresh) {
                        if (previousState == 7) {
                            itemSprite.setIndex(mapLinksB[gearSelect][1]);
                        } else if (previousState == 9 || previousState == 10) {
                            itemSprite.setIndex(savedChoices[6]);
                        }
                        needsRefresh = false;
                    }
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    cursorSprite.draw(g, 120, 160, null);
                    // Frame 5 is the closing animation; when it ends, pendingBack and pendingConfirm
                    // pick the next state.
                    if (cursorSprite.index == 5) {
                        cursorSprite.play(true);
                        if (cursorSprite.isFinished()) {
                            needsRefresh = true;
                            cursorSprite.setIndex(4);
                            if (pendingBack) {
                                if (previousState == 0) {
                                    this.setState((byte) 0);
                                    savedChoices[6] = 0;
                                } else {
                                    this.setState((byte) 7);
                                }
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                if (raceMode == 2) {
                                    this.setState((byte) 9);
                                } else {
                                    this.setState((byte) 10);
                                }
                                pendingConfirm = false;
                            }
                        }
                    } else {
                        itemSprite.draw(g, 123, 193, null);
                        if (!cursorSprite.isFinished()) {
                            cursorSprite.play(true);
                        } else {
                            cursorSprite.setIndex(6);
                            drawStatBars(g);
                        }
                    }
                    drawHud(g);
                }
                break;

            case 17:
                if (!GameCanvas.progressActive) {
                    panelSprite.play(true);
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    // Frame 1 is the closing animation. Back returns to the track list and confirm
                    // opens the pre-race menu. awaitingAnim makes the opening restore the saved
                    // variant row only once per visit.
                    if (panelSprite.index == 1) {
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(0);
                            awaitingAnim = false;
                            if (pendingBack) {
                                this.setState((byte) 10);
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                this.setState((byte) 12);
                                pendingConfirm = false;
                            }
                        } else {
                            panelSprite.play(true);
                        }
                    } else {
                        if (!panelSprite.isFinished()) {
                            panelSprite.play(true);
                        }
                        if (!awaitingAnim && panelSprite.isFinished()) {
                            // Returning from the pre-race menu restores the last variant row;
                            // other entries start at row 2.
                            if (previousState == 12) {
                                panelSprite.setIndex(savedChoices[9]);
                            } else {
                                panelSprite.setIndex(2);
                            }
                            awaitingAnim = true;
                        }
                        if (raceMode == 3) {
                            drawCarSlots(g, timeTrialStars);
                        } else if (raceMode == 4) {
                            drawCarSlots(g, missionStars);
                        }
                    }
                    drawHud(g);
                }
                break;

            case 18:
                if (!GameCanvas.progressActive) {
                    drawPanels(g);
                    panelSprite.draw(g, 120, 160, null);
                    // Frame 1 is the closing animation, with the same back and confirm targets as
                    // state 17. The opening returns to the last mission row when coming back from
                    // the pre-race menu, and to row 3 otherwise.
                    if (panelSprite.index == 1) {
                        panelSprite.play(true);
                        if (panelSprite.isFinished()) {
                            panelSprite.setIndex(0);
                            if (pendingBack) {
                                this.setState((byte) 10);
                                pendingBack = false;
                            } else if (pendingConfirm) {
                                this.setState((byte) 12);
                                pendingConfirm = false;
                            }
                        }
                    } else {
                        if (!panelSprite.isFinished()) {
                            panelSprite.play(true);
                            if (previousState == 12) {
                                panelSprite.setIndex(savedChoices[10]);
                            } else {
                                panelSprite.setIndex(3);
                            }
                        }
                        if (raceMode == 3) {
                            drawSlotRow(g, timeTrialStars);
                        } else if (raceMode == 4) {
                            drawSlotRow(g, missionStars);
                        }
                    }
                    drawHud(g);
                }
                break;

            case 19:
                if (!GameCanvas.progressActive) {
                    // 剧情文本向上滚动，结束后进入比赛
                    for (int index = 0; index < textLines.length; index++) {
                        GameUtils.drawTextClipped(g, textLines[index], 35,
                                288 + index * 20 - scrollOffset,
                                0xFFFFFF, 0, storyClip);
                    }
                    // The title image is centred horizontally at the top, drawn after the text so
                    // the scrolling lines pass beneath it.
                    GameUtils.drawImageAt(g, titleImage,
                            (GameUtils.width - titleImage.getWidth()) / 2, 0,
                            0);
                    scrollOffset++;
                    if (scrollOffset >= textLines.length * 20 + 210) {
                        scrollOffset = 0;
                        controller.setScene(4);
                    }
                    GameUtils.drawTextSimple(g, skipLabel, 0,
                            290, 0xFFFFFF, 0);
                }
                break;
            default:
                break;
        }
        // Drawn last so the dialog is on top of every screen, even during a load.
        if (dialogOpen) {
            popupSprite.draw(g, 120, 160, null);
            for (int i = 0; i < dialogLines.length; i++) {
                GameUtils.drawText(g, dialogLines[i], 93,
                        100 + i * 18, 0, 0xFFFFFF);
            }
        }
    }

    private static int getItemPrice(Sprite item) {
        // Prices are looked up by archive id, matching the stock built from ids 39 to 47. Any
        // other id costs 0.
        int basePrice = 0;
        switch (item.getId()) {
            case 43:
                basePrice = 400;
                break;
            case 40:
                basePrice = 300;
                break;
            case 39:
                basePrice = 500;
                break;
            case 41:
                basePrice = 250;
                break;
            case 46:
                basePrice = 400;
                break;
            case 44:
                basePrice = 200;
                break;
            case 45:
                basePrice = 250;
                break;
            case 42:
                basePrice = 300;
                break;
            case 47:
                // 道具栏扩展的价格随当前栏数上涨
                switch (shopLevel) {
                    case 3:
                        basePrice = 10000;
                        return basePrice;
                    case 4:
                        basePrice = 50000;
                        return basePrice;
                    case 5:
                        basePrice = 100000;
                        return basePrice;
                    default:
                        return basePrice;
                }
            default:
                break;
        }
        return basePrice;
    }
}
