/*
 * Runs a turn-based Three Kingdoms strategy game on one MIDP canvas. A game thread repaints about
 * every 120 ms, and each paint dispatches on screenState (0 intro, 1 main menu, 2 strategy map, 3
 * battle) and subState to methods that both draw and act on the single key code keyPressed stores.
 * Cities live in the cityStats table and generals in units rows read from a map resource; the
 * month-end state pays income, carries out the player's queued orders and moves each computer
 * faction. Battles turn soldiers into squads simulated frame by frame, progress goes to one
 * record-store record, and scratch counters such as loopIndex and tmpValue are shared by almost
 * every method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks only write pendingKey (keyReleased may also clear it), while every game rule runs
 * inside paint on the game thread. A screen handler therefore sees at most one key per frame and
 * must clear it once used, or the next frame acts on the same key again.
 */
public class SanguoCanvas extends Canvas implements Runnable {
    public static SanguoCanvas instance = null;
    /**
     * Logical play area, fixed at 176 by 220 in the constructor; paint centres it inside the real
     * screen size kept in screenWidth and screenHeight, and every layout number in this class
     * assumes it.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * The canvas size divided by 16 in the constructor: 11 columns and 13 rows.
     */
    public static int gridCols;
    public static int gridRows;
    public static int scale;
    public static int rowPadding;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Cleared by the main menu's exit entry; run then leaves its loop and asks MainMidlet.instance
     * to destroy the application.
     */
    public static boolean running;
    /**
     * Scratch counters shared by nearly every method. Helpers write them too (findGeneral uses
     * tmpValue and tmpIndex, countCityGenerals uses tmpCount, tmpSum and innerIndex, crcUpdate
     * uses innerIndex), so a loop must not keep its own counter in one of these across such a
     * call.
     */
    public int loopIndex;
    public int innerIndex;
    public int tmpIndex;
    public int tmpValue;
    public int tmpCount;
    public int tmpSum;
    /**
     * Images are filled by the pack loaders by entry name; an entry a pack lacks leaves its field
     * null.
     */
    public Image splashImage;
    public Image mapImage;
    public Image turnImage;
    public Image turnIconImage;
    public Image numberImage;
    public Image nameImage;
    public Image buttonImage;
    public Image tabImage;
    public Image backgroundImage;
    public Image titleImage;
    public Image[] portraitImages;
    public Image headImage;
    public Image flagImage;
    public Image turn3Image;
    public Image dateImage;
    public Image soldierImage;
    public Image tileImage;
    public Image skillImage;
    /**
     * Top-level screen: 0 intro, 1 main menu, 2 strategy map, 3 battle. subState picks the step
     * within it, and handlers rewrite both to move between screens.
     */
    public int screenState;
    public int subState;
    public boolean busy;
    /**
     * While true, drawFrame hides the key from the screen handler and hands it to the message box;
     * drawMessage sets it false once the player pages past the last line.
     */
    public boolean messageShowing;
    /**
     * Latest key code, or 8888 when none: -1 up, -2 down, -3 left, -4 right (keyPressed also maps
     * 2, 8, 4 and 6 to these), KEY_NUM5 to confirm, -6 for the system menu or accept, and -7 to
     * back out or end the month.
     */
    public int pendingKey;
    public int lastKey;
    public String introText;
    public String creditsText;
    public String storyText;
    /**
     * Battle tile grid from /f.c. The first index is the horizontal cell, because drawBattlefield
     * walks drawX up to tileRows across the screen.
     */
    public byte tileRows;
    public byte tileCols;
    public byte[][] tileIds;
    public byte[][] tileFlags;
    /**
     * Strategy map grid from the 1.m resource. terrainTypes also acts as the loaded flag: when it
     * is null, the map loading state and loadGame call loadMapData, which reloads every general as
     * well.
     */
    public short mapWidth;
    public short mapHeight;
    public byte[][] terrainTypes;
    public byte[][] terrainHeights;
    public byte[][] terrainData;
    public byte[] spareBytes;
    public short spareShort;
    /**
     * Tiles per row in the battle tile sheet. Tile id 19 with stride 8 is row 2, column 3, drawn
     * from source offset (48, 32).
     */
    public int tileStride;
    // Per general: stats, [8..10] troops, [13] city, [14] status or order
    public byte[][] units;
    /**
     * Names in the same order as units. Per-general columns follow unitStatLabels: 1 stamina (rest
     * refills it to column 0), 2 energy, 3 force, 4 intellect, 5 charisma, 6 skill, 7 level, 8..10
     * infantry, cavalry and archers in hundreds, 12 the skill animation set. In column 14, a value
     * of 0 or more is the month from which the general can turn up, -2 is ready, -1 is out of
     * service, and -50 plus a command code is an order waiting for month end.
     */
    public String[] unitNames;
    public int playerFaction;
    public short cursorX;
    /**
     * City under the map cursor. focusCity is the city whose menu issued the current order, and
     * selectedCity becomes the target while the player picks one.
     */
    public short cursorY;
    public byte selectedCity;
    public byte focusCity;
    /**
     * Cursor and menu position saved when an attack or move starts choosing a target;
     * returnToCityMenu restores them.
     */
    public short savedCursorX;
    public short savedCursorY;
    public byte menuFlag;
    public byte sessionFlag;
    /**
     * The map's soft keys (end month, system menu) work only while this is 1, the value the
     * constructor sets.
     */
    public byte phaseFlag;
    public byte spareByte0;
    /**
     * handleMapInput ignores every key unless this is 0.
     */
    public byte inputLocked;
    /**
     * Months since the start. The HUD shows year 189 + turnCount / 12 and month turnCount % 12 +
     * 1, so the starting value 2 is month 3 of 189; income is paid when turnCount % 3 == 2.
     */
    public short turnCount;
    // Per city: farming, commerce, population, loyalty, owner, neighbours 5..8, gold, food, map x, map y
    public short[][] cityStats;
    public String[] cityNames;
    public Image bgImage;
    public long spareLong;
    public int spareInt1;
    public int spareInt2;
    public int unitCount;
    /**
     * frameStart is stamped after each sleep so run can subtract the time the next frame took from
     * its 120 ms budget.
     */
    public long frameStart;
    public long frameSleep;
    public boolean spareFlag;
    public int savedKey;
    /**
     * Start time for the splash waits and for the one-second faction steps at month end.
     */
    public long stateTimer;
    /**
     * Step counter reused by the intro, main menu, faction selection and story scroller; each
     * screen resets it on entry.
     */
    public byte subPhase;
    /**
     * Seven x pairs for the menu slide-in, one pair per step: even rows use the first value minus
     * 102, odd rows the second. Step 0 puts even rows at -90 and odd rows at 163; step 6 gives 36
     * and 37, next to the x of 37 where drawMainMenu draws them.
     */
    public short[] menuPositions;
    public boolean soundPrevOn;
    public int spareInt3;
    /**
     * The player's sound choice; soundPrevOn keeps it while the application is hidden.
     */
    public boolean soundOn;
    public Player midiPlayer;
    /**
     * A value of 1 makes updateSound close and recreate the player before applying soundOn.
     */
    public byte soundDirty;
    public byte menuCursor;
    public String[] mainMenuLabels;
    public String menuLabel;
    /**
     * For each faction, the first entry is the city the map cursor returns to at the start of
     * play, after loading and at each new month.
     */
    public byte[][] factionStartCity;
    /**
     * City count shown beside a leader on the faction screen; only drawn, never computed.
     */
    public byte[] factionCityCounts;
    public String[] leaderNames;
    /**
     * Portrait positions on the faction screen, indexed by faction.
     */
    public short[][] leaderPositions;
    /**
     * Whether drawConfirmBar shows its bar; the bar closes itself on confirm or cancel.
     */
    public boolean confirmOpen;
    /**
     * Slide-in offset of the confirm bar in 5-pixel steps. 4 starts it 20 pixels low, and keys
     * count only once it reaches 0.
     */
    public byte dialogCursor;
    public int revealedLines;
    /**
     * Scroll position in pixels: drawScrollText raises it by 2 each frame and draws the text that
     * far above y 180.
     */
    public int dialogOffset;
    public int spareInt4;
    /**
     * Frame counter shared by the loading states, the city menu slides and the end-of-month
     * screen; each user resets it.
     */
    public byte animFrame;
    /**
     * Faction moving at month end: -1 before the first, then each faction id that still owns a
     * city, and above 5 when the month is over.
     */
    public byte actingFaction;
    /**
     * A long, because commerce × population × loyalty can pass the int range: 1836 × 1896 × 795 is
     * about 2.77 billion.
     */
    public long incomeTmp;
    /**
     * Indexed by playerFaction at the end; a loss sets playerFaction to 5, so the last text, the
     * defeat text, is shown.
     */
    public String[] endingTexts;
    /**
     * Set when a computer city attacks the player, so the defence list can pass both cities to
     * startBattle.
     */
    public byte attackerCity;
    public byte defenderCity;
    public Random random;
    public String[] unitStatLabels;
    /**
     * Shifts the two stat columns of the general list: column n shows label pageOffset + n, for
     * pageOffset 0..8.
     */
    public byte pageOffset;
    /**
     * Index of the first listed general among the city's available ones; listCursor is the
     * highlighted row, 0..3.
     */
    public byte listOffset;
    public byte listCursor;
    /**
     * Up to five chosen general indices, -1 for an empty slot; orders for a single general use
     * only slot 0.
     */
    public byte[] selectedGenerals;
    /**
     * Lines of order results collected during the month and shown when it ends.
     */
    public String monthReport;
    public String[] commandLabels;
    public String[] cityStatLabels;
    /**
     * The order code is commandRow * 10 + commandCol: 0 farming, 1 commerce, 2 relief, 10 recruit,
     * 11 attack, 12 distribute, 20 appoint, 21 search, 22 rest, 23 move, 30 buy food, 31 sell
     * food.
     */
    public String[][] commandSubLabels;
    public String[][] commandActions;
    public byte commandRow;
    public byte commandCol;
    public byte savedCommandRow;
    public byte savedCommandCol;
    /**
     * City menu step. 0..2 are the tabs sliding in, out or on to the submenu, 3 is the submenu, 10
     * and 12 the troop panels, 11 and 23 target picking on the map, and 30 and 31 the food trade.
     */
    public byte subMode;
    /**
     * Troop screen within subModes 10 and 12: 0 recruit panel, 1 general list, 2 transfer panel.
     */
    public byte transferMode;
    /**
     * Troops in hundreds per type: either recruits waiting to be handed out or troops taken from a
     * general.
     */
    public byte[] transferAmounts;
    public byte transferRow;
    /**
     * Size of a food trade, in hundreds of food.
     */
    public int transferQty;
    /**
     * Saved and restored together with the cursor by the city menu.
     */
    public int scrollPos;
    public int savedScrollPos;
    public int turnMarker;
    public int savedTurnMarker;
    /**
     * Scratch drawing coordinates shared by the map, battlefield and confirm bar code.
     */
    public short drawX;
    public short drawY;
    /**
     * Left edge of the visible part of the 256-pixel-wide map, from 0 to 80. The battlefield code
     * also uses both fields as scratch tile coordinates, and drawMapView recomputes mapViewX on
     * every call.
     */
    public short mapViewX;
    public short mapViewY;
    public int tileSubCol;
    public int tileSubRow;
    public byte spareByte1;
    /**
     * City info display: 0 hidden, 3 shown. 1 counts effectFrame down to 0 and then shows, and 2
     * counts it up to 8 and then hides.
     */
    public byte effectMode;
    public byte effectFrame;
    /**
     * Outline rectangles of the top HUD, with matching colours; the battle HUD draws only the
     * first four.
     */
    public short[][] frameRects;
    public int[] frameColors;
    /**
     * Frame 0..3 of the 14-pixel cursor animation, advanced by drawCursor when asked.
     */
    public byte iconFrame;
    public int hudX;
    public int hudY;
    public byte spareByte2;
    public byte spareByte3;
    /**
     * Highlighted entry of the in-game system menu, wrapping within 0..5.
     */
    public byte menuIndex;
    public String[] menuLabels;
    /**
     * Left and right general lists of a battle, -1 for empty slots. When the player defends,
     * startBattle swaps the two arrays so the attacker's generals are on the left.
     */
    public byte[] playerUnits;
    public byte[] enemyUnits;
    // Always the player's generals, whichever side they stand on
    public byte[] unitSelection;
    /**
     * 0 when the player attacks and fights from the left, 1 when the player defends from the
     * right.
     */
    public byte battleSide;
    /**
     * Soldier sprite frames as source offset x, y and size. The row is troop type × 2 plus the
     * animation frame, plus 6 for right-side squads.
     */
    public short[][] spriteRects;
    /**
     * For each troop type (infantry, cavalry, archers): step size, frames between strikes, hit
     * points, reach in x and y, and damage per strike.
     */
    public byte[][] unitStats;
    /**
     * Squads in play, each holding troop type, x, y, hit points and strike counter. Rows 0..11
     * belong to the left general and 12..23 to the right; hit points of 0 mark an empty or dead
     * slot.
     */
    public short[][] battleUnits;
    /**
     * Row the player has chosen in their own list. battleIndex is the computer general currently
     * fighting, advanced when its squads are wiped out.
     */
    public byte battleCursor;
    public byte battleIndex;
    /**
     * Starting x, y of each squad slot, in the same layout as battleUnits: 0..11 left, 12..23
     * right.
     */
    public short[][] unitPositions;
    /**
     * 0 while the battle menu is open and the fight is paused, 1 while squads move and strike.
     */
    public byte battlePhase;
    /**
     * Skill effect frames as source offset x, y, draw offset x, y, width and height; each skill
     * set has five frames, chosen by column 12 of the general.
     */
    public short[][] spriteFrames;
    public byte battleMenuCursor;
    public byte spareByte4;
    /**
     * Per troop type, 1 once the player has ordered that type to charge. The player's squads stay
     * put until then, while the computer's always advance.
     */
    public byte[] tacticsFlags;
    /**
     * -1 before any duel, -2 when a skill may start, and 0..11 while a skill animation plays.
     */
    public byte attackAnimTimer;
    /**
     * 0 when the left general's skill hits the right-side squads, 1 for the reverse.
     */
    public byte attackerSide;
    public String[] battleMenuLabels;
    /**
     * Frame counter for the two-frame soldier animation, kept within 0..10000.
     */
    public int battleTick;
    /**
     * Damage shown per side over three frames. Index 0 is this frame's total, and drawBattleUnits
     * shifts it to 1 and then 2.
     */
    public int[] playerDamage;
    public int[] enemyDamage;
    public byte spareByte5;
    /**
     * General whose skill is playing; drawBattleUnits reads its column 12 for the effect and
     * column 6 for the damage.
     */
    public byte skillGeneral;
    /**
     * Marks squads already drawn this frame during the back-to-front ordering.
     */
    public short[] drawOrder;
    /**
     * Screen spots where the eight skill effect sprites appear, one frame apart.
     */
    public short[][] skillPositions;
    /**
     * Step of the current wipe, 0..14, reset to 0 when a wipe ends.
     */
    public int transitionStep;
    public short[][] sceneData;
    public int[] colorTable;
    /**
     * Last decoded map cell. Run-length repeats copy it, and it keeps its contents from one load
     * to the next.
     */
    public byte[] cellBuffer;
    /**
     * Pending message text. showMessage appends to it, so several messages raised in one frame are
     * shown back to back.
     */
    public String messageBuffer;
    /**
     * Lines already paged past in the message box.
     */
    public int messageLines;
    public int messageType;
    /**
     * Characters per line in the message box, which shows one line per page.
     */
    public static int messageCharsPerLine = 9;

    /**
     * Fills every fixed table, forces full-screen mode, records the screen sizes and starts the
     * game thread last, so run never sees unset fields.
     */
    public SanguoCanvas() {
        portraitImages = new Image[2];
        busy = false;
        messageShowing = false;
        pendingKey = 0;
        lastKey = 0;
        introText = "游戏简介\n本游戏是以三国历史为背景的模拟策略类游戏，玩家通过内政发展自己的经济，通过战争扩充自己的地盘。\n游戏说明:游戏中每隔3个月各城市增加一次金钱和粮食，增加数量与城市各项指标有关。玩家通过征兵打战占领城池最终消灭所有势力可获得胜利。\n操作说明\n方向按键/\n数字键2/4&/6/8：\n城镇选择/\n控制菜单选项\n左软键：系统菜单\n右软键：\n返回/结束回合\n数字键5：确定\n";
        creditsText = "运营商：\n示例游戏公司\n\n客服电话：\n01000000000\n客服邮箱：\nservice@mail.example\n\n";
        storyText = "公元189年汉灵帝驾崩，皇室因争夺帝位而生内乱，皇亲国戚与宦官阉党互相倾轧。诸侯割据一方互相攻伐，拉开了空前混乱、奇谋纷呈的三国历史帷幕。后人诗云：天下英雄谁敌手？曹刘！霸王的雄心壮志就此展开。";
        tileRows = 0;
        tileCols = 0;
        mapWidth = 0;
        mapHeight = 0;
        terrainTypes = null;
        terrainHeights = null;
        terrainData = null;
        spareBytes = new byte[5];
        spareShort = 0;
        tileStride = 8;
        playerFaction = 1;
        cursorX = 0;
        cursorY = 0;
        selectedCity = 0;
        focusCity = 0;
        savedCursorX = 0;
        savedCursorY = 0;
        menuFlag = 0;
        sessionFlag = 0;
        phaseFlag = 1;
        spareByte0 = 4;
        inputLocked = 0;
        // Rows 1..25 are filled by loadCityTable; row 0 keeps its zeros.
        cityStats = new short[26][13];
        cityNames = new String[26];
        spareLong = 0;
        spareInt1 = 0;
        spareInt2 = 0;
        frameSleep = 0;
        spareFlag = false;
        menuPositions = new short[] { 12, 163, 52, 123, 86, 86, 114, 60, 127, 48, 135, 40, 138, 37 };
        soundPrevOn = true;
        spareInt3 = 0;
        soundOn = true;
        midiPlayer = null;
        soundDirty = 0;
        menuCursor = 0;
        mainMenuLabels = new String[] { "新的战争", "读取进度", "游戏帮助", "关于游戏", "声音", "退出游戏" };
        factionStartCity = new byte[][] { { 7, 0 }, { 2, 0 }, { 11, 0 }, { 3, 0 }, { 14, 0 }, { 18, 0 } };
        factionCityCounts = new byte[] { 2, 1, 3, 1, 1, 3 };
        leaderNames = new String[] { "袁绍", "刘备", "董卓", "刘璋", "曹操", "孙策" };
        leaderPositions = new short[][] { { 31, 68 }, { 31, 90 }, { 114, 68 }, { 31, 123 }, { 114, 90 }, { 114, 123 } };
        confirmOpen = false;
        dialogCursor = 4;
        revealedLines = 0;
        dialogOffset = 0;
        spareInt4 = 0;
        animFrame = 0;
        actingFaction = 0;
        incomeTmp = 0;
        endingTexts = new String[] { "恭喜你平定天下！游戏结束\n", "恭喜你平定天下！游戏结束\n", "恭喜你平定天下！游戏结束\n", "恭喜你平定天下！游戏结束\n",
                "恭喜你平定天下！游戏结束\n", "在惨烈的战争中，你最终失败了，请不要泄气，再来一次！" };
        random = new Random();
        unitStatLabels = new String[] { "将领", "体力", "精力", "武力", "智力", "魅力", "将技", "等级", "步兵", "骑兵", "弓兵" };
        pageOffset = 0;
        listOffset = 0;
        listCursor = 0;
        selectedGenerals = new byte[5];
        monthReport = "";
        commandLabels = new String[] { "开发", "军事", "将领", "商业" };
        cityStatLabels = new String[] { "农业", "商业", "人口", "民忠", "武将", "士兵" };
        commandSubLabels = new String[][] { { "农业", "商业", "救济" }, { "征兵", "出征", "分配" },
                { "任命", "搜索", "修养", "移动" }, { "买粮", "卖粮" } };
        commandActions = new String[][] { { "可增加粮食收入", "可增加金币收入", "可增加民忠" },
                { "征集士兵", "攻打对方城池", "重新分配士兵" },
                { "任命城主", "寻找该城武将", "恢复武将体力和精力", "在己方城池之间移动" },
                { "用金币换粮食", "用粮食换金币" } };
        commandRow = 0;
        commandCol = 0;
        savedCommandRow = 0;
        savedCommandCol = 0;
        subMode = 0;
        transferAmounts = new byte[3];
        transferQty = 0;
        scrollPos = 0;
        savedScrollPos = 0;
        turnMarker = 0;
        savedTurnMarker = 0;
        drawX = 0;
        drawY = 0;
        mapViewX = 0;
        mapViewY = 0;
        spareByte1 = 0;
        effectMode = 3;
        effectFrame = 0;
        frameRects = new short[][] { { 0, 0, 175, 49 }, { 1, 1, 173, 47 }, { 2, 2, 171, 45 }, { 3, 3, 169, 43 },
                { 41, 11, 43, 11 }, { 40, 32, 59, 11 }, { 108, 32, 59, 11 } };
        frameColors = new int[] { 0, 13541961, 3227978, 4215648, 3227978, 3227978, 3227978 };
        iconFrame = 0;
        spareByte2 = 0;
        spareByte3 = 0;
        menuIndex = 0;
        menuLabels = new String[] { "返回游戏", "保存进度", "读取进度", "游戏帮助", "声音", "回主菜单" };
        playerUnits = new byte[5];
        enemyUnits = new byte[5];
        battleSide = 0;
        spriteRects = new short[][] { { -42, -57, 12, 20 }, { -54, -56, 11, 21 }, { -62, 0, 27, 27 }, { -90, 0, 27, 28 }, { 0, -25, 21, 26 }, { -21, -25, 21, 26 },
                { -66, -57, 12, 20 }, { -78, -56, 12, 20 }, { -62, -28, 27, 27 }, { -90, -27, 27, 29 }, { 0, -51, 21, 26 }, { -21, -51, 21, 26 } };
        unitStats = new byte[][] { { 1, 3, 70, 20, 15, 10 }, { 2, 5, 100, 20, 15, 15 }, { 1, 3, 40, 80, 80, 4 } };
        // 24 squad rows, 12 per side.
        battleUnits = new short[24][5];
        battleCursor = 0;
        battleIndex = 0;
        unitPositions = new short[][] { { 5, 93 }, { 7, 111 }, { 5, 129 }, { 7, 147 }, { 34, 90 }, { 36, 108 }, { 34, 126 }, { 36, 144 }, { 56, 93 }, { 58, 111 }, { 56, 129 }, { 58, 147 },
                { 149, 93 }, { 151, 111 }, { 149, 129 }, { 151, 147 }, { 127, 90 }, { 129, 108 }, { 127, 126 }, { 129, 144 }, { 104, 93 }, { 102, 111 }, { 104, 129 }, { 102, 147 } };
        battlePhase = 0;
        spriteFrames = new short[][] { { -41, -56, 0, -5, 23, 23 }, { -64, -55, -1, -4, 21, 24 }, { -41, -56, 0, -5, 23, 23 }, { -64, -55, -1, -4, 21, 24 },
                { -85, -51, 0, 0, 23, 28 }, { -108, -60, 0, 0, 28, 26 }, { -107, -32, 1, 1, 30, 28 }, { -106, 0, 2, 2, 32, 32 }, { -107, -32, 1, 1, 30, 28 }, { -108, -60, 0, 0, 28, 26 }, { -152, -79, 0, 0, 16, 33 }, { 0, -56, 0, 0, 38, 20 }, { -152, -79, 0, 0, 16, 33 }, { 0, -56, 0, 0, 38, 20 },
                { -75, -79, 0, 0, 34, 33 }, { -138, -27, 0, 0, 30, 20 }, { -138, -12, 0, 0, 30, 35 }, { -138, 0, 0, 0, 30, 47 }, { -138, -12, 0, 0, 30, 35 }, { -138, -27, 0, 0, 30, 20 }, { -138, -52, 0, -4, 30, 31 }, { -138, -52, 0, -4, 30, 31 }, { -138, -52, 0, -4, 30, 31 }, { -41, -84, -4, -5, 38, 33 }, { -5, -83, -1, -6, 33, 35 }, { -107, -119, 4, -30, 7, 8 }, { -119, -110, 0, -23, 16, 16 }, { -119, -102, 0, -15, 16, 16 }, { -136, -87, 0, -7, 16, 31 },
                { -136, -80, 0, 0, 16, 31 } };
        battleMenuCursor = 0;
        spareByte4 = 0;
        tacticsFlags = new byte[3];
        attackAnimTimer = -1;
        attackerSide = -1;
        battleMenuLabels = new String[] { "返回战场", "步兵冲锋", "骑兵冲锋", "弓兵冲锋", "武将技能" };
        battleTick = 0;
        playerDamage = new int[3];
        enemyDamage = new int[3];
        spareByte5 = 0;
        skillGeneral = 0;
        drawOrder = new short[24];
        skillPositions = new short[][] { { 32, 99 }, { 34, 134 }, { 85, 113 }, { 126, 106 }, { 23, 146 }, { 67, 161 }, { 125, 164 }, { 135, 150 } };
        transitionStep = 0;
        sceneData = new short[][] { { 0, 0, 176, 2, 0, 0, 2, 208, 174, 0, 2, 208, 0, 207, 176, 2 }, { 3, 1, 170, 1, 2, 2, 1, 1, 1, 3, 1, 203, 2, 206, 1, 1, 3, 207, 170, 1, 173, 206, 1, 1, 173, 2, 1, 203 },
                { 4, 2, 168, 1, 3, 3, 1, 1, 2, 4, 1, 201, 3, 205, 1, 1, 4, 206, 168, 1, 172, 205, 1, 1, 172, 4, 1, 201 }, { 4, 3, 168, 2, 3, 4, 2, 201, 4, 204, 168, 2, 171, 4, 2, 201, 5, 5, 1, 1, 5, 203, 1, 1, 170, 203, 1, 1, 170, 5, 1, 1 },
                { 6, 5, 164, 5, 5, 6, 5, 197, 166, 6, 5, 197, 6, 198, 164, 6, 10, 10, 1, 1, 10, 197, 1, 1, 165, 197, 1, 1, 165, 10, 1, 1 }, { 10, 11, 2, 186, 11, 196, 154, 2, 164, 11, 2, 186, 11, 10, 154, 2, 12, 12, 1, 1, 12, 195, 1, 1, 163, 195, 1, 1, 163, 12, 1, 1 } };
        colorTable = new int[] { 0, 11384493, 3550465, 8547885, 5655829, 4076800 };
        cellBuffer = new byte[3];
        messageBuffer = "";

        setFullScreenMode(true);
        instance = this;
        running = true;
        // Needed before the thread starts: pendingKey was just set to 0, and the first splash ends
        // at once on any value other than 8888.
        clearKey();
        cursorX = 3;
        cursorY = 3;
        menuFlag = 0;
        sessionFlag = 0;
        phaseFlag = 1;
        inputLocked = 0;
        // Fixed logical size; paint centres it in whatever screen size the device reports.
        canvasHeight = 220;
        canvasWidth = 176;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gridRows = canvasHeight / 16;
        gridCols = canvasWidth / 16;
        scale = 5;
        rowPadding = 7;
        // A failed load is ignored and leaves bgImage null.
        try {
            bgImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }
        // Started last, after every field above is set.
        new Thread(this).start();
    }

    public void initGame() {
    }

    /**
     * Resets cities 1..25 to their starting values and names. An owner of -1 marks a neutral city,
     * and a neighbour of -1 marks no link in that direction. Neighbour columns 5..8 answer the up,
     * down, left and right keys in handleMapInput. New game and loadGame both call this method;
     * loadGame then overwrites the columns a save holds.
     */
    public void loadCityTable() {
        cityStats[1][0] = 900;
        cityStats[1][1] = 900;
        cityStats[1][2] = 1000;
        cityStats[1][3] = 500;
        cityStats[1][4] = -1;
        cityStats[1][5] = -1;
        cityStats[1][6] = 5;
        cityStats[1][7] = -1;
        cityStats[1][8] = 2;
        cityStats[1][9] = 300;
        cityStats[1][10] = 300;
        cityStats[1][11] = 99;
        cityStats[1][12] = 58;
        cityNames[1] = "\u897f\u5b89\u9633";
        cityStats[2][0] = 900;
        cityStats[2][1] = 900;
        cityStats[2][2] = 1000;
        cityStats[2][3] = 500;
        cityStats[2][4] = 1;
        cityStats[2][5] = -1;
        cityStats[2][6] = 7;
        cityStats[2][7] = 1;
        cityStats[2][8] = 3;
        cityStats[2][9] = 310;
        cityStats[2][10] = 310;
        cityStats[2][11] = 138;
        cityStats[2][12] = 66;
        cityNames[2] = "\u5e76\u5dde";
        // The one city whose development values differ from the common start of 900, 900, 1000 and
        // 500.
        cityStats[3][0] = 1484;
        cityStats[3][1] = 1836;
        cityStats[3][2] = 1896;
        cityStats[3][3] = 795;
        cityStats[3][4] = 3;
        cityStats[3][5] = -1;
        cityStats[3][6] = -1;
        cityStats[3][7] = 2;
        cityStats[3][8] = 8;
        cityStats[3][9] = 34;
        cityStats[3][10] = 400;
        cityStats[3][11] = 170;
        cityStats[3][12] = 56;
        cityNames[3] = "\u5e7d\u5dde";
        cityStats[4][0] = 900;
        cityStats[4][1] = 900;
        cityStats[4][2] = 1000;
        cityStats[4][3] = 500;
        cityStats[4][4] = -1;
        cityStats[4][5] = -1;
        cityStats[4][6] = 9;
        cityStats[4][7] = -1;
        cityStats[4][8] = 5;
        cityStats[4][9] = 250;
        cityStats[4][10] = 250;
        cityStats[4][11] = 50;
        cityStats[4][12] = 76;
        cityNames[4] = "\u51c9\u5dde";
        cityStats[5][0] = 900;
        cityStats[5][1] = 900;
        cityStats[5][2] = 1000;
        cityStats[5][3] = 500;
        cityStats[5][4] = -1;
        cityStats[5][5] = 1;
        cityStats[5][6] = 9;
        cityStats[5][7] = 4;
        cityStats[5][8] = 6;
        cityStats[5][9] = 300;
        cityStats[5][10] = 400;
        cityStats[5][11] = 80;
        cityStats[5][12] = 92;
        cityNames[5] = "\u5b89\u5b9a";
        cityStats[6][0] = 900;
        cityStats[6][1] = 900;
        cityStats[6][2] = 1000;
        cityStats[6][3] = 500;
        cityStats[6][4] = 2;
        cityStats[6][5] = -1;
        cityStats[6][6] = 13;
        cityStats[6][7] = 5;
        cityStats[6][8] = 10;
        cityStats[6][9] = 300;
        cityStats[6][10] = 350;
        cityStats[6][11] = 105;
        cityStats[6][12] = 99;
        cityNames[6] = "\u957f\u5b89";
        cityStats[7][0] = 900;
        cityStats[7][1] = 900;
        cityStats[7][2] = 1000;
        cityStats[7][3] = 500;
        // Cities 7 and 8 both start with owner 0, the two cities factionCityCounts lists for
        // faction 0.
        cityStats[7][4] = 0;
        cityStats[7][5] = 2;
        cityStats[7][6] = 11;
        cityStats[7][7] = 10;
        cityStats[7][8] = 8;
        cityStats[7][9] = 300;
        cityStats[7][10] = 450;
        cityStats[7][11] = 162;
        cityStats[7][12] = 90;
        cityNames[7] = "\u7ffc\u5dde";
        cityStats[8][0] = 900;
        cityStats[8][1] = 900;
        cityStats[8][2] = 1000;
        cityStats[8][3] = 500;
        cityStats[8][4] = 0;
        cityStats[8][5] = 3;
        cityStats[8][6] = 12;
        cityStats[8][7] = 7;
        cityStats[8][8] = -1;
        cityStats[8][9] = 340;
        cityStats[8][10] = 350;
        cityStats[8][11] = 200;
        cityStats[8][12] = 74;
        cityNames[8] = "\u9752\u5dde";
        cityStats[9][0] = 900;
        cityStats[9][1] = 900;
        cityStats[9][2] = 1000;
        cityStats[9][3] = 500;
        cityStats[9][4] = -1;
        cityStats[9][5] = 4;
        cityStats[9][6] = 13;
        cityStats[9][7] = -1;
        cityStats[9][8] = 5;
        cityStats[9][9] = 300;
        cityStats[9][10] = 250;
        cityStats[9][11] = 50;
        cityStats[9][12] = 101;
        cityNames[9] = "\u897f\u5e73\u5173";
        cityStats[10][0] = 900;
        cityStats[10][1] = 900;
        cityStats[10][2] = 1000;
        cityStats[10][3] = 500;
        cityStats[10][4] = 2;
        cityStats[10][5] = 7;
        cityStats[10][6] = 14;
        cityStats[10][7] = 6;
        cityStats[10][8] = 11;
        cityStats[10][9] = 280;
        cityStats[10][10] = 150;
        cityStats[10][11] = 137;
        cityStats[10][12] = 108;
        cityNames[10] = "\u65b0\u91ce";
        cityStats[11][0] = 900;
        cityStats[11][1] = 900;
        cityStats[11][2] = 1000;
        cityStats[11][3] = 500;
        cityStats[11][4] = 2;
        cityStats[11][5] = 7;
        cityStats[11][6] = 14;
        cityStats[11][7] = 10;
        cityStats[11][8] = 12;
        cityStats[11][9] = 400;
        cityStats[11][10] = 400;
        cityStats[11][11] = 171;
        cityStats[11][12] = 107;
        cityNames[11] = "\u6d1b\u9633";
        cityStats[12][0] = 900;
        cityStats[12][1] = 900;
        cityStats[12][2] = 1000;
        cityStats[12][3] = 500;
        cityStats[12][4] = -1;
        cityStats[12][5] = 8;
        cityStats[12][6] = -1;
        cityStats[12][7] = 11;
        cityStats[12][8] = -1;
        cityStats[12][9] = 300;
        cityStats[12][10] = 400;
        cityStats[12][11] = 201;
        cityStats[12][12] = 99;
        cityNames[12] = "\u5f90\u5dde";
        cityStats[13][0] = 900;
        cityStats[13][1] = 900;
        cityStats[13][2] = 1000;
        cityStats[13][3] = 500;
        cityStats[13][4] = 3;
        cityStats[13][5] = 9;
        cityStats[13][6] = 16;
        cityStats[13][7] = 15;
        cityStats[13][8] = 6;
        cityStats[13][9] = 350;
        cityStats[13][10] = 200;
        cityStats[13][11] = 73;
        cityStats[13][12] = 115;
        cityNames[13] = "\u6c49\u4e2d";
        cityStats[14][0] = 900;
        cityStats[14][1] = 900;
        cityStats[14][2] = 1000;
        cityStats[14][3] = 500;
        cityStats[14][4] = 4;
        cityStats[14][5] = 11;
        cityStats[14][6] = 18;
        cityStats[14][7] = 10;
        cityStats[14][8] = 19;
        cityStats[14][9] = 350;
        cityStats[14][10] = 300;
        cityStats[14][11] = 161;
        cityStats[14][12] = 123;
        cityNames[14] = "\u4e88\u5dde";
        cityStats[15][0] = 900;
        cityStats[15][1] = 900;
        cityStats[15][2] = 1000;
        cityStats[15][3] = 500;
        cityStats[15][4] = 3;
        cityStats[15][5] = 13;
        cityStats[15][6] = 21;
        cityStats[15][7] = 20;
        cityStats[15][8] = 16;
        cityStats[15][9] = 280;
        cityStats[15][10] = 250;
        cityStats[15][11] = 48;
        cityStats[15][12] = 131;
        cityNames[15] = "\u6210\u90fd";
        cityStats[16][0] = 900;
        cityStats[16][1] = 900;
        cityStats[16][2] = 1000;
        cityStats[16][3] = 500;
        cityStats[16][4] = 3;
        cityStats[16][5] = 13;
        cityStats[16][6] = 21;
        cityStats[16][7] = 15;
        cityStats[16][8] = 23;
        cityStats[16][9] = 300;
        cityStats[16][10] = 290;
        cityStats[16][11] = 82;
        cityStats[16][12] = 139;
        cityNames[16] = "\u6daa\u9675";
        cityStats[17][0] = 900;
        cityStats[17][1] = 900;
        cityStats[17][2] = 1000;
        cityStats[17][3] = 500;
        cityStats[17][4] = -1;
        cityStats[17][5] = -1;
        cityStats[17][6] = 24;
        cityStats[17][7] = 23;
        cityStats[17][8] = 18;
        cityStats[17][9] = 360;
        cityStats[17][10] = 280;
        cityStats[17][11] = 129;
        cityStats[17][12] = 137;
        cityNames[17] = "\u8346\u5dde";
        cityStats[18][0] = 900;
        cityStats[18][1] = 900;
        cityStats[18][2] = 1000;
        cityStats[18][3] = 500;
        cityStats[18][4] = 5;
        cityStats[18][5] = 14;
        cityStats[18][6] = -1;
        cityStats[18][7] = 17;
        cityStats[18][8] = 25;
        cityStats[18][9] = 330;
        cityStats[18][10] = 380;
        cityStats[18][11] = 164;
        cityStats[18][12] = 142;
        cityNames[18] = "\u6c5f\u590f";
        cityStats[19][0] = 900;
        cityStats[19][1] = 900;
        cityStats[19][2] = 1000;
        cityStats[19][3] = 500;
        cityStats[19][4] = 5;
        cityStats[19][5] = 14;
        cityStats[19][6] = 25;
        cityStats[19][7] = 18;
        cityStats[19][8] = -1;
        cityStats[19][9] = 400;
        cityStats[19][10] = 250;
        cityStats[19][11] = 189;
        cityStats[19][12] = 132;
        cityNames[19] = "\u626c\u5dde";
        cityStats[20][0] = 900;
        cityStats[20][1] = 900;
        cityStats[20][2] = 1000;
        cityStats[20][3] = 500;
        cityStats[20][4] = -1;
        cityStats[20][5] = 15;
        cityStats[20][6] = -1;
        cityStats[20][7] = -1;
        cityStats[20][8] = 21;
        cityStats[20][9] = 360;
        cityStats[20][10] = 200;
        cityStats[20][11] = 9;
        cityStats[20][12] = 155;
        cityNames[20] = "\u6c38\u660c";
        cityStats[21][0] = 900;
        cityStats[21][1] = 900;
        cityStats[21][2] = 1000;
        cityStats[21][3] = 500;
        cityStats[21][4] = -1;
        cityStats[21][5] = 15;
        cityStats[21][6] = 22;
        cityStats[21][7] = 20;
        cityStats[21][8] = 16;
        cityStats[21][9] = 380;
        cityStats[21][10] = 380;
        cityStats[21][11] = 55;
        cityStats[21][12] = 154;
        cityNames[21] = "\u4e91\u5357";
        cityStats[22][0] = 900;
        cityStats[22][1] = 900;
        cityStats[22][2] = 1000;
        cityStats[22][3] = 500;
        cityStats[22][4] = -1;
        cityStats[22][5] = -1;
        cityStats[22][6] = -1;
        cityStats[22][7] = 21;
        cityStats[22][8] = -1;
        cityStats[22][9] = 300;
        cityStats[22][10] = 300;
        cityStats[22][11] = 95;
        cityStats[22][12] = 172;
        cityNames[22] = "\u90c1\u6797";
        cityStats[23][0] = 900;
        cityStats[23][1] = 900;
        cityStats[23][2] = 1000;
        cityStats[23][3] = 500;
        cityStats[23][4] = -1;
        cityStats[23][5] = 17;
        cityStats[23][6] = -1;
        cityStats[23][7] = 16;
        cityStats[23][8] = 24;
        cityStats[23][9] = 350;
        cityStats[23][10] = 260;
        cityStats[23][11] = 107;
        cityStats[23][12] = 149;
        cityNames[23] = "\u8861\u9633";
        cityStats[24][0] = 900;
        cityStats[24][1] = 900;
        cityStats[24][2] = 1000;
        cityStats[24][3] = 500;
        cityStats[24][4] = -1;
        cityStats[24][5] = 17;
        cityStats[24][6] = -1;
        cityStats[24][7] = 23;
        cityStats[24][8] = -1;
        cityStats[24][9] = 250;
        cityStats[24][10] = 280;
        cityStats[24][11] = 146;
        cityStats[24][12] = 158;
        cityNames[24] = "\u957f\u6c99";
        cityStats[25][0] = 900;
        cityStats[25][1] = 900;
        cityStats[25][2] = 1000;
        cityStats[25][3] = 500;
        cityStats[25][4] = 5;
        cityStats[25][5] = 19;
        cityStats[25][6] = -1;
        cityStats[25][7] = 18;
        cityStats[25][8] = -1;
        cityStats[25][9] = 290;
        cityStats[25][10] = 300;
        cityStats[25][11] = 203;
        cityStats[25][12] = 148;
        cityNames[25] = "\u5efa\u5b89";
        // The month counter restarts at 2, the first month the HUD shows; loadGame reads the saved
        // value after this call.
        turnCount = 2;
    }

    /**
     * Centres the 176 by 220 game area by translating the origin by half the spare width and
     * height, and clips to that area for the game frame. It then restores the origin and the clip
     * to the whole screen.
     */
    protected void paint(Graphics graphics) {
        graphics.translate(screenWidth - canvasWidth >> 1, screenHeight - canvasHeight >> 1);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawFrame(graphics);
        graphics.translate(-(screenWidth - canvasWidth) >> 1, -(screenHeight - canvasHeight) >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The back.png overlay is drawn last, over everything, except during the first three intro
        // steps (the two splashes and the first loading frame).
        if (screenState != 0 || screenState == 0 && subState > 2) {
            graphics.drawImage(bgImage, 0, 0, 0);
        }
    }

    /**
     * Game loop on its own thread: each pass repaints synchronously through serviceRepaints, then
     * sleeps for the rest of a 120 ms frame.
     */
    public void run() {
        initGame();
        screenState = 0;
        subState = 0;
        while (running) {
            try {
                repaint();
                serviceRepaints();
                // The sleep is 120 ms minus the time since the last wake, so a 45 ms frame sleeps
                // 75 ms, and an overrun falls back to 20 ms. On the first pass frameStart is 0,
                // which also gives the 20 ms fallback.
                frameSleep = 120L - (System.currentTimeMillis() - frameStart);
                if (frameSleep <= 0L) {
                    frameSleep = 20L;
                }
                Thread.sleep(frameSleep);
                frameStart = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached once running becomes false.
        if (MainMidlet.instance != null) {
            MainMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Draws one frame of the current screen, then any message box on top, so the box always covers
     * the screen under it.
     */
    private void drawFrame(Graphics graphics) {
        setupFont(graphics);
        if (messageShowing) {
            // A message box swallows the key press for this frame
            savedKey = pendingKey;
            clearKey();
        }
        // Skipped during the intro. From the main menu on, every frame calls updateSound, which
        // also creates the player the first time.
        if (screenState != 0) {
            updateSound();
        }
        switch (screenState) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawMainMenu(graphics);
                break;
            case 2:
                drawStrategy(graphics);
                break;
            case 3:
                drawBattleScreen(graphics);
                break;
            default:
                break;
        }
        if (messageShowing) {
            // Hands the held-back key to the message box. When savedKey still holds 8888 from the
            // last message, the box was opened during this frame's handler and gets no key.
            if (savedKey != 8888) {
                pendingKey = savedKey;
            }
            handleMessageInput();
            drawMessage(graphics);
            // Reset so that a box opened by a later frame's handler does not receive this key
            // again.
            savedKey = 8888;
        }
    }

    /**
     * Intro sequence: two 1.5-second splashes that a key can skip, a loading frame, loading of the
     * map and title packs, the title screen with an opening wipe, and the main menu buttons
     * sliding in before screenState becomes 1.
     */
    private void drawIntro(Graphics graphics) {
        switch (subState) {
            case 0:
                try {
                    // subPhase 0 loads the image and starts the timer only once; later frames just
                    // redraw.
                    if (subPhase == 0) {
                        splashImage = Image.createImage("/net.png");
                        stateTimer = System.currentTimeMillis();
                        subPhase = 1;
                    }
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.drawImage(splashImage, canvasWidth - splashImage.getWidth() >> 1,
                            canvasHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    // Stays while time remains and no key is pending, so at 600 ms with no key it
                    // breaks. Either reaching 1500 ms or any key moves on.
                    if (1500L - (System.currentTimeMillis() - stateTimer) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    subPhase = 0;
                    clearKey();
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    if (subPhase == 0) {
                        splashImage = Image.createImage("/sp.png");
                        stateTimer = System.currentTimeMillis();
                        subPhase = 1;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.drawImage(splashImage, canvasWidth - splashImage.getWidth() >> 1,
                            canvasHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    if (1500L - (System.currentTimeMillis() - stateTimer) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    subPhase = 0;
                    clearKey();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Advanced before drawing, so this frame shows the loading text and the slow
                // loading of the next step runs on the following frame.
                subState++;
                try {
                    splashImage = null;
                    System.gc();
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("正在载入", canvasWidth >> 1, (canvasHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                subState++;
                try {
                    // Loads the map-screen and title packs in a single frame.
                    loadMapImages();
                    loadTitleImages();
                    subPhase = 0;
                    clearKey();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(titleImage, 10, 50, Graphics.TOP | Graphics.LEFT);
                // Keys are ignored until the opening wipe finishes and subPhase becomes 1.
                if (subPhase == 0 && drawTransition(graphics, true)) {
                    break;
                }
                if (subPhase == 0) {
                    subPhase = 1;
                    clearKey();
                }
                // Any key, including codes no handler uses, moves on to the menu slide-in.
                if (pendingKey != 8888) {
                    subPhase = 2;
                }
                graphics.setColor(16777215);
                // Bounces the prompt between two heights two pixels apart.
                tmpValue = (tmpValue + 2) % 4;
                graphics.drawString("按任意键开始", canvasWidth >> 1, 153 + tmpValue, Graphics.TOP | Graphics.HCENTER);
                if (subPhase == 2) {
                    subState++;
                    subPhase = 0;
                    clearKey();
                }
                break;
            case 5:
                // Menu buttons slide in from alternating sides
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                loopIndex = mainMenuLabels.length - 1;
                while (loopIndex >= 0) {
                    graphics.drawImage(buttonImage,
                            menuPositions[subPhase * 2 + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0),
                            21 + 29 * loopIndex, Graphics.TOP | Graphics.LEFT);
                    menuLabel = mainMenuLabels[loopIndex];
                    // Entry 4 is the sound toggle, so its label gets the on or off suffix.
                    if (loopIndex == 4) {
                        menuLabel = menuLabel + (soundOn ? "已开" : "已关");
                    }
                    drawShadowText(graphics, menuLabel,
                            menuPositions[subPhase * 2 + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0) + 20,
                            21 + 29 * loopIndex + 6, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
                    loopIndex--;
                }
                // Steps 0..6 use the seven pairs in menuPositions; after the last step the main
                // menu takes over, with the buttons where drawMainMenu draws them.
                if (subPhase < 6) {
                    subPhase++;
                    break;
                }
                screenState = 1;
                subState = 0;
                menuCursor = 0;
                clearKey();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the music when the canvas is hidden and remembers the sound choice. soundDirty makes
     * the next updateSound rebuild the player.
     */
    protected void hideNotify() {
        clearKey();
        soundPrevOn = soundOn;
        soundOn = false;
        updateSound();
        soundDirty = 1;
    }

    /**
     * Restores the sound choice only; playback resumes when drawFrame next calls updateSound.
     */
    protected void showNotify() {
        soundOn = soundPrevOn;
    }

    /**
     * Draws text over a shadow in shadowColor: one copy offset by (1, 1), or with outline four
     * copies offset by one pixel each way. Every copy, the main text included, is placed 5 pixels
     * left of x, so callers pass an x 5 larger than the spot they intend.
     */
    public void drawShadowText(Graphics graphics, String text, int x, int y, int color, int shadowColor, boolean outline,
            int anchor) {
        graphics.setColor(shadowColor);
        if (outline) {
            graphics.drawString(text, x + 1 - 5, y, anchor);
            graphics.drawString(text, x - 1 - 5, y, anchor);
            graphics.drawString(text, x - 5, y + 1, anchor);
            graphics.drawString(text, x - 5, y - 1, anchor);
        } else {
            graphics.drawString(text, x + 1 - 5, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x - 5, y, anchor);
    }

    /**
     * Keeps one looping MIDI player for /0.dat in step with soundOn; called every frame outside
     * the intro, and by hideNotify.
     */
    public void updateSound() {
        // A dirty flag tears down the current player, and the block below builds a fresh one in
        // the same call.
        if (soundDirty == 1 && midiPlayer != null) {
            try {
                soundDirty = 0;
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception e) {
            }
        }
        // A failed creation is printed and leaves midiPlayer null; the start and stop calls below
        // then throw and are caught.
        if (midiPlayer == null) {
            try {
                soundDirty = 0;
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.dat"), "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                // A loop count of -1 repeats the tune without end.
                midiPlayer.setLoopCount(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Starting or stopping only when the state differs keeps the per-frame call from
        // restarting the tune.
        if (soundOn) {
            try {
                if (midiPlayer.getState() != Player.STARTED) {
                    midiPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main menu and the screens it leads to. subState 0 is the menu itself, and entries 0..5 lead
     * to subStates 1..6 (new game, load, help, about, sound, exit); 10 is the story scroll and 11
     * faction selection.
     */
    private void drawMainMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                tmpIndex = 0;
                while (tmpIndex < 6) {
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    menuLabel = mainMenuLabels[tmpIndex];
                    if (tmpIndex == 4) {
                        menuLabel = menuLabel + (soundOn ? "已开" : "已关");
                    }
                    if (menuCursor == tmpIndex) {
                        tmpValue = 9;
                    } else {
                        tmpValue = 0;
                    }
                    graphics.drawImage(buttonImage, 37 - tmpValue, 21 + 29 * tmpIndex, Graphics.TOP | Graphics.LEFT);
                    drawShadowText(graphics, menuLabel, 37 - tmpValue + 20, 21 + 29 * tmpIndex + 6, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
                    tmpIndex++;
                }
                // Up and down wrap between entries 0 and 5.
                switch (pendingKey) {
                    case -6:
                    case KEY_NUM5:
                        subState = menuCursor + 1;
                        clearKey();
                        return;
                    case -2:
                        if (menuCursor < 5) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        clearKey();
                        return;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 5;
                        }
                        clearKey();
                        return;
                    default:
                        return;
                }
            case 1:
                // New game goes to the story scroll after one black frame.
                subState = 10;
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                subPhase = 0;
                break;
            case 2:
                // loadGame returns 1 after switching to the map itself; on 0 (no save, or a failed
                // read) the menu is shown again.
                if (loadGame() == 0) {
                    subState = 0;
                }
                break;
            case 3:
                if (drawScrollText(graphics, introText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 4:
                if (drawScrollText(graphics, creditsText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 5:
                // Toggles sound and marks the player dirty so updateSound rebuilds it next frame,
                // then returns to the menu.
                soundOn = !soundOn;
                soundDirty = 1;
                subState = 0;
                break;
            case 6:
                running = false;
                break;
            case 10:
                // Mode 1 adds the portrait wipes; only the right soft key ends the scroll.
                if (drawScrollText(graphics, storyText, 1) != 0) {
                    subState = 11;
                    // Faction selection starts on faction 1, and loadCityTable resets the cities
                    // for the new game.
                    playerFaction = 1;
                    // Any value other than -2 lets drawFactionSelect read keys.
                    subPhase = 5;
                    loadCityTable();
                }
                break;
            case 11:
                if (drawFactionSelect(graphics)) {
                    break;
                }
                // Puts the map cursor on the faction's start city, 9 px right of and 6 px below
                // its stored position, as handleMapInput does.
                selectedCity = factionStartCity[playerFaction][0];
                cursorX = (short) (cityStats[selectedCity][11] + 9);
                cursorY = (short) (cityStats[selectedCity][12] + 6);
                effectMode = 3;
                screenState = 2;
                subState = 3;
                // Clearing the terrain makes the map loading state reload the map and every
                // general for the new game.
                terrainTypes = null;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the leader choice and handles its keys. Returns true while the player is still
     * choosing and false once they confirm, at which point the caller starts the game.
     */
    public boolean drawFactionSelect(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(buttonImage, 40, 20, Graphics.TOP | Graphics.LEFT);
        drawShadowText(graphics, "选择枭雄", 58, 26, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        loopIndex = 0;
        while (loopIndex < 6) {
            // Only leaders 1 and 4 get portraits. Their head image comes from a strip with 30
            // pixels per faction.
            if (loopIndex == 1 || loopIndex == 4) {
                drawClipped(graphics, headImage, leaderPositions[loopIndex][0], leaderPositions[loopIndex][1], 30, 36,
                        leaderPositions[loopIndex][0] - 30 * loopIndex, leaderPositions[loopIndex][1]);
            }
            loopIndex++;
        }
        drawCursor(graphics, leaderPositions[playerFaction][0] + 7, leaderPositions[playerFaction][1] - 10, true);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawShadowText(graphics, leaderNames[playerFaction] + "  城池" + "X" + factionCityCounts[playerFaction],
                43, 167, 16777215, 0, true, Graphics.TOP | Graphics.LEFT);
        // subPhase -2 means the confirm bar is open: confirm ends the selection, and cancel
        // reopens the choice.
        if (subPhase == -2) {
            tmpValue = drawConfirmBar(graphics, 80, true);
            switch (tmpValue) {
                case 0:
                    return false;
                case 1:
                    subPhase = 0;
                    break;
                default:
                    break;
            }
        }
        if (subPhase != -2) {
            switch (pendingKey) {
                // Left and right only toggle between factions 1 and 4.
                case -4:
                    if (playerFaction == 1) {
                        playerFaction = 4;
                    }
                    break;
                case -3:
                    if (playerFaction == 4) {
                        playerFaction = 1;
                    }
                    break;
                case KEY_NUM5:
                    subPhase = -2;
                    confirmOpen = true;
                    break;
                default:
                    break;
            }
        }
        // Every key is used up here, whether it was handled or not.
        clearKey();
        return true;
    }

    /**
     * Stretches the button image to the given width. Its left part is drawn from x, a second copy
     * fills the middle for widths above 102, and the image's columns 95..101 form the right edge
     * at x + width - 7.
     */
    public void drawButtonBar(Graphics graphics, int x, int y, int width) {
        drawClipped(graphics, buttonImage, x, y, width, 29, x, y);
        if (width > 102) {
            drawClipped(graphics, buttonImage, x + 94, y, width - 101, 29, x + 95 - 8, y);
        }
        drawClipped(graphics, buttonImage, x + width - 7, y, 7, 29, x + width - 7 - 95, y);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    // Returns 0 on confirm, 1 on cancel, -1 while undecided
    public byte drawConfirmBar(Graphics graphics, int width, boolean acceptKeys) {
        // A closed bar draws nothing and reports no decision.
        if (!confirmOpen) {
            return -1;
        }
        drawX = 4;
        int top = canvasHeight - 29;
        // Slides up 5 px per frame from 20 px below its resting y of canvasHeight - 29.
        drawButtonBar(graphics, 4, top + dialogCursor * 5, 168);
        graphics.setColor(16770578);
        drawShadowText(graphics, "确定", 20, top + 6 + dialogCursor * 5, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        drawShadowText(graphics, "取消", 123, top + 6 + dialogCursor * 5, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        if (dialogCursor > 0) {
            dialogCursor--;
        }
        // Keys count only once the bar has arrived and the caller allows them.
        if (acceptKeys && dialogCursor == 0) {
            switch (pendingKey) {
                case -7:
                    clearKey();
                    confirmOpen = false;
                    // Resets the slide so the next opening starts low again.
                    dialogCursor = 4;
                    return 1;
                case -6:
                case KEY_NUM5:
                    clearKey();
                    confirmOpen = false;
                    dialogCursor = 4;
                    return 0;
                default:
                    break;
            }
        }
        // Keys pressed while the bar is still sliding are thrown away.
        clearKey();
        return -1;
    }

    /**
     * Scrolls text upward from y 180 at 2 px per frame over the background image. Mode 0 is the
     * help and ending screens, with key control; mode 1 is the story, with portrait wipes. Returns
     * 1 only when the right soft key is pressed, after resetting the scroll for the next use.
     */
    public byte drawScrollText(Graphics graphics, String text, int mode) {
        int linesPerStep = 1000;
        int top = 180;
        int left = 24;
        int textY = top - dialogOffset;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int lines = 0;
        int column = 0;
        int start;
        // Counts lines the way drawWrappedText breaks them (every 9 characters or at a newline,
        // with & restarting the count) to find where drawing starts. With revealedLines at 0, it
        // stops at character 0.
        for (start = 0; start < text.length() && lines / linesPerStep < revealedLines; start++) {
            if (text.charAt(start) == '&') {
                column = 0;
            }
            if (++column >= 9 || text.charAt(start) == '\n') {
                lines++;
                column = 0;
            }
        }
        if (start < text.length()) {
            if (mode == 0) {
                // Mode 0 clips the text between y 22 and 196; mode 1 clips it to the box under the
                // portrait.
                graphics.setClip(0, 22, canvasWidth, 174);
            } else {
                graphics.setClip(0, 115, canvasWidth, 82);
            }
            graphics.setColor(16777215);
            // With 1000 lines allowed, the whole text is drawn at 18 px per line, and the clip
            // hides what has scrolled out.
            drawWrappedText(graphics, text, left - 16, textY, start, linesPerStep, 8);
        }
        dialogOffset += 2;
        // Animates the page icon: frame (dialogOffset / 2) % 4 selects a 14-pixel cell.
        drawClipped(graphics, turnIconImage, 151, 184, 14, 10, 151 - (dialogOffset >> 1) % 4 * 14, 184);
        if (mode == 1) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // dialogOffset / 2 counts frames, so portrait 0 shows for the first 41 frames and
            // portrait 1 from frame 42.
            if (dialogOffset >> 1 < 42) {
                graphics.drawImage(portraitImages[0], 29, 40, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(portraitImages[1], 29, 40, Graphics.TOP | Graphics.LEFT);
            }
            // At frame 30 a closing wipe starts over the portrait and runs for 15 calls, so the
            // switch to portrait 1 at frame 42 happens under it; an opening wipe then reveals the
            // new portrait.
            if (dialogOffset >> 1 > 29 && subPhase == 1) {
                subPhase = 2;
            }
            if (subPhase == 2) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, false)) {
                    subPhase = 3;
                }
            }
            if (subPhase == 3) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, true)) {
                    subPhase = 4;
                }
            }
            // subPhase 0, set when the story starts, first reveals the portrait with an opening
            // wipe.
            if (subPhase == 0) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, true)) {
                    subPhase = 1;
                }
            }
        }
        if (mode == 0) {
            switch (pendingKey) {
                case -6:
                case -5:
                case -2:
                case KEY_NUM5:
                    clearKey();
                    // Confirm and down jump the scroll 10 px ahead; up rewinds it 40 px.
                    dialogOffset += 10;
                    break;
                case -1:
                    clearKey();
                    dialogOffset -= 40;
                    break;
                default:
                    break;
            }
        }
        switch (pendingKey) {
            // Only the right soft key ends the scroll. Resetting both counters lets the next call
            // start from the top.
            case -7:
                clearKey();
                revealedLines = 0;
                dialogOffset = 0;
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Strategy map screen: 0 free map, 1 city menu, 2 system menu, 3 and 4 loading with an opening
     * wipe, 5 help, 6 general list for an order, 7 end-of-month confirmation, 8 month processing,
     * 9 choosing defenders, 10 ending text.
     */
    private void drawStrategy(Graphics graphics) {
        switch (subState) {
            case 0:
                // Map keys wait while a message box is up.
                if (!messageShowing && !busy) {
                    handleMapInput();
                    if (phaseFlag == 1) {
                        switch (pendingKey) {
                            case -7:
                                subState = 7;
                                confirmOpen = true;
                                clearKey();
                                break;
                            case -6:
                                subState = 2;
                                menuCursor = 0;
                                clearKey();
                                break;
                            default:
                                break;
                        }
                    }
                }
                drawMapView(graphics);
                break;
            case 1:
                drawCityMenu(graphics);
                break;
            case 2:
                drawMapView(graphics);
                drawSystemMenu(graphics);
                break;
            case 3:
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(16777215);
                graphics.drawString("正在载入", canvasWidth >> 1, (canvasHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                // Shows one frame of loading text; step 4 then does the work.
                subState = 4;
                animFrame = 0;
                break;
            case 4:
                if (animFrame == 0) {
                    // Skipped when the map is already loaded, for example after loadGame, so the
                    // loaded generals are not replaced.
                    if (terrainTypes == null) {
                        loadMapData();
                    }
                    animFrame++;
                    transitionStep = 0;
                }
                drawMapView(graphics);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                // Free play starts once the opening wipe finishes.
                if (!drawTransition(graphics, true)) {
                    subState = 0;
                }
                break;
            case 5:
                if (drawScrollText(graphics, introText, 0) != 0) {
                    subState = 2;
                }
                break;
            case 6:
                drawGeneralList(graphics, 0);
                break;
            case 7:
                drawMapView(graphics);
                switch (drawConfirmBar(graphics, 80, true)) {
                    case 0:
                        subState = 8;
                        // actingFaction -1 and a zero timer make month processing start on the
                        // very next frame, since more than 1000 ms have passed since time 0.
                        actingFaction = -1;
                        stateTimer = 0L;
                        break;
                    case 1:
                        subState = 0;
                        break;
                    default:
                        break;
                }
                drawPanel(graphics, -7, canvasHeight - 69, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                graphics.drawString("是否结束本月指令？", canvasWidth >> 1, canvasHeight - 69 + 6, Graphics.TOP | Graphics.HCENTER);
                break;
            case 8:
                // End of month: income every third month, then each faction acts in turn
                if (1000L - (System.currentTimeMillis() - stateTimer) <= 0L) {
                    stateTimer = System.currentTimeMillis();
                    // Quarterly income, paid only before the first faction acts: at turnCount 2,
                    // 5, 8 and so on.
                    if (actingFaction == -1 && turnCount % 3 == 2) {
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] >= 0) {
                                // Gold grows by commerce × population × loyalty / 20,000,000. City
                                // 3's starting values, 1836 × 1896 × 795, add 138 gold, and with
                                // farming 1484 in place of commerce they add 111 food.
                                incomeTmp = (long) cityStats[loopIndex][1] * cityStats[loopIndex][2]
                                        * cityStats[loopIndex][3] / 20000000L;
                                cityStats[loopIndex][9] += incomeTmp;
                                if (cityStats[loopIndex][9] > 9999) {
                                    cityStats[loopIndex][9] = 9999;
                                }
                                incomeTmp = (long) cityStats[loopIndex][0] * cityStats[loopIndex][2]
                                        * cityStats[loopIndex][3] / 20000000L;
                                cityStats[loopIndex][10] += incomeTmp;
                                if (cityStats[loopIndex][10] > 9999) {
                                    cityStats[loopIndex][10] = 9999;
                                }
                                // Population grows by a tenth of loyalty plus a random
                                // 0..population/80, so 1896 people with loyalty 795 gain 79 to
                                // 102.
                                cityStats[loopIndex][2] += cityStats[loopIndex][3] / 10
                                        + randomInt(cityStats[loopIndex][2] / 80);
                                if (cityStats[loopIndex][2] > 9999) {
                                    cityStats[loopIndex][2] = 9999;
                                }
                            }
                            loopIndex++;
                        }
                    }
                    // Moves to the next faction id that still owns a city, skipping eliminated
                    // ones; past 5, the month ends.
                    tmpValue = 0;
                    actingFaction++;
                    while (tmpValue == 0 && actingFaction <= 5) {
                        tmpValue = 0;
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] == actingFaction) {
                                tmpValue = 1;
                            }
                            loopIndex++;
                        }
                        if (tmpValue == 1) {
                            break;
                        }
                        actingFaction++;
                    }
                    // The player's queued orders take effect on the player's turn; computer
                    // factions run each city they own.
                    if (actingFaction == playerFaction) {
                        applyPlayerOrders();
                    } else {
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] == actingFaction) {
                                runAiCity(loopIndex);
                            }
                            loopIndex++;
                        }
                    }
                    // All factions are done: show the report, recentre on the start city, reopen
                    // the map through step 4 with animFrame 1 so nothing is reloaded, and advance
                    // the month.
                    if (actingFaction > 5) {
                        if (!monthReport.equals("")) {
                            monthReport = "上月任务结果报告：" + monthReport;
                        }
                        showMessage(monthReport + "新的回合开始了", -1);
                        selectedCity = factionStartCity[playerFaction][0];
                        cursorX = (short) (cityStats[selectedCity][11] + 9);
                        cursorY = (short) (cityStats[selectedCity][12] + 6);
                        effectMode = 3;
                        subState = 4;
                        animFrame = 1;
                        monthReport = "";
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        turnCount++;
                        // Orders are stored as -50 + command, all below -10, so every general
                        // under orders becomes ready (-2) for the new month.
                        innerIndex = 0;
                        while (innerIndex < units.length) {
                            if (units[innerIndex][14] < -10) {
                                units[innerIndex][14] = -2;
                            }
                            innerIndex++;
                        }
                        break;
                    }
                }
                drawMapView(graphics);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                drawPanel(graphics, 30, 55, canvasWidth - 60, 81, 7274496, 3538944);
                drawPanel(graphics, -7, canvasHeight - 29, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                // Shown between faction steps while the one-second timer runs out.
                graphics.drawString(leaderNames[actingFaction] + "正在行动", canvasWidth >> 1, canvasHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                drawClipped(graphics, turn3Image, 69, 76, 37, 37, 69 - iconFrame * 37, 76);
                break;
            case 9:
                drawGeneralList(graphics, 2);
                break;
            case 10:
                if (drawScrollText(graphics, endingTexts[playerFaction] + "\n\n游戏结束", 0) != 0) {
                    screenState = 1;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    // mode 0 returns the number of available generals in the city, otherwise their total troops
    public int countCityGenerals(int city, int mode) {
        // Writes tmpCount, tmpSum and innerIndex, and runAiCity reads tmpCount after the call
        // instead of the return value. Available means status -2 or an order code below it.
        tmpCount = 0;
        tmpSum = 0;
        innerIndex = 0;
        while (innerIndex < units.length) {
            if (units[innerIndex][13] == city && units[innerIndex][14] <= -2) {
                tmpCount++;
                tmpSum += troopStrength(innerIndex);
            }
            innerIndex++;
        }
        return mode == 0 ? tmpCount : tmpSum;
    }

    // 1 when only the player owns cities, -1 when the player owns none, 0 otherwise
    public int checkVictory() {
        // Neutral cities count for nobody. Holding only player cities gives 1 - 0 = 1, holding
        // none gives 0 - 1 = -1, and any mix gives 0; if no faction owns a city, the result is
        // also 0.
        tmpCount = 0;
        tmpSum = 0;
        innerIndex = 1;
        while (innerIndex < cityStats.length) {
            if (cityStats[innerIndex][4] >= 0) {
                if (cityStats[innerIndex][4] == playerFaction) {
                    tmpCount = 1;
                } else {
                    tmpSum = 1;
                }
            }
            innerIndex++;
        }
        return tmpCount - tmpSum;
    }

    /**
     * One computer city's month: random development growth scaled by its available generals,
     * generals appearing and topping up troops from gold, then, on odd months with three or more
     * available generals, at most one move against the first neighbour it does not own.
     */
    public void runAiCity(int city) {
        countCityGenerals(city, 0);
        // Each available general adds up to 30 farming and commerce and up to 11 loyalty, so three
        // generals add 0..90 and 0..33.
        cityStats[city][0] += randomInt(tmpCount * 30);
        cityStats[city][1] += randomInt(tmpCount * 30);
        cityStats[city][3] += randomInt(tmpCount * 11);
        if (cityStats[city][0] > 9999) {
            cityStats[city][0] = 9999;
        }
        if (cityStats[city][1] > 9999) {
            cityStats[city][1] = 9999;
        }
        if (cityStats[city][3] > 2000) {
            cityStats[city][3] = 2000;
        }
        innerIndex = 0;
        while (innerIndex < units.length) {
            if (units[innerIndex][13] == city) {
                // A general whose appearance month has come turns up with a chance of 5 in 11,
                // because randomInt(10) gives 0..10.
                if (units[innerIndex][14] >= 0 && units[innerIndex][14] <= turnCount && randomInt(10) < 5) {
                    units[innerIndex][14] = -2;
                }
                // Hundreds of troops missing to reach 1200: a general with 900 gets 3.
                tmpValue = 12 - troopStrength(innerIndex) / 100;
                if (units[innerIndex][14] == -2 && cityStats[city][9] > 0 && tmpValue > 0) {
                    // Each hundred costs 60 gold. When gold is short, the count becomes gold / 60
                    // + 1 and gold is clamped at 0; for example, 100 gold buys 2 hundreds and
                    // leaves 0.
                    if (tmpValue * 60 > cityStats[city][9]) {
                        tmpValue = cityStats[city][9] / 60 + 1;
                    }
                    cityStats[city][9] -= tmpValue * 60;
                    if (cityStats[city][9] < 0) {
                        cityStats[city][9] = 0;
                    }
                    // The new hundreds are split at random: some to infantry, some of the rest to
                    // cavalry, and the remainder to archers.
                    tmpIndex = randomInt(tmpValue);
                    units[innerIndex][8] += tmpIndex;
                    tmpValue -= tmpIndex;
                    tmpIndex = randomInt(tmpValue);
                    units[innerIndex][9] += tmpIndex;
                    tmpValue -= tmpIndex;
                    units[innerIndex][10] += tmpValue;
                }
            }
            innerIndex++;
        }
        countCityGenerals(city, 0);
        // countCityGenerals runs again because generals may just have appeared.
        if (tmpCount >= 3 && turnCount % 2 == 1) {
            innerIndex = 5;
            while (innerIndex <= 8) {
                tmpIndex = cityStats[city][innerIndex];
                // Neighbours 5..8 are tried in order, and both neutral cities and other factions'
                // cities qualify. Every branch below returns, so a city acts at most once per
                // month.
                if (tmpIndex >= 0 && cityStats[tmpIndex][4] != actingFaction) {
                    // A campaign costs 80 food, and only when the city has more than 80.
                    if (cityStats[city][10] > 80) {
                        cityStats[city][10] -= 80;
                    }
                    if (cityStats[tmpIndex][4] >= 0) {
                        // Attacks only with at least as many soldiers as the target. These calls
                        // overwrite innerIndex and tmpCount, which does no harm because every path
                        // afterwards returns.
                        if (countCityGenerals(city, 1) >= countCityGenerals(tmpIndex, 1)) {
                            // Against the player the fight is played out: the defence list opens
                            // (subState 9), and drawGeneralList mode 2 starts the battle.
                            if (cityStats[tmpIndex][4] == playerFaction) {
                                openGeneralSelect();
                                subState = 9;
                                showMessage(cityNames[city] + "进攻我方城市", -1);
                                attackerCity = (byte) city;
                                defenderCity = (byte) tmpIndex;
                                focusCity = defenderCity;
                                selectedCity = defenderCity;
                                tmpCount = 0;
                                while (tmpCount < 5) {
                                    selectedGenerals[tmpCount] = -1;
                                    tmpCount++;
                                }
                                return;
                            }
                            // With a chance of 2 in 11, the clash is a draw that halves the troops
                            // of every general in both cities.
                            if (randomInt(10) < 2) {
                                tmpCount = 0;
                                while (tmpCount < units.length) {
                                    if (units[tmpCount][13] == city || units[tmpCount][13] == tmpIndex) {
                                        units[tmpCount][8] /= 2;
                                        units[tmpCount][9] /= 2;
                                        units[tmpCount][10] /= 2;
                                    }
                                    tmpCount++;
                                }
                                return;
                            }
                            // Otherwise the city falls: up to two attacking generals move in, and
                            // the defenders drop to status -1.
                            tmpSum = 0;
                            setCityOwner(cityStats[city][4], tmpIndex);
                            tmpCount = 0;
                            while (tmpCount < units.length) {
                                // tmpSum counts the generals moved, so at most two leave the
                                // attacking city.
                                if (units[tmpCount][13] == city && tmpSum < 2) {
                                    units[tmpCount][13] = (byte) tmpIndex;
                                    tmpSum++;
                                } else if (units[tmpCount][13] == tmpIndex) {
                                    units[tmpCount][14] = -1;
                                }
                                tmpCount++;
                            }
                        }
                        return;
                    }
                    // A neutral neighbour is taken without a fight and garrisoned by the first
                    // general listed in the attacking city, whatever that general's status.
                    setCityOwner(cityStats[city][4], tmpIndex);
                    tmpCount = 0;
                    while (tmpCount < units.length) {
                        if (units[tmpCount][13] == city) {
                            units[tmpCount][13] = (byte) tmpIndex;
                            return;
                        }
                        tmpCount++;
                    }
                    return;
                }
                innerIndex++;
            }
        }
    }

    // Carries out the orders the player gave to generals during the month
    public void applyPlayerOrders() {
        loopIndex = 0;
        while (loopIndex < units.length) {
            // Only generals standing in a player city with an order code (below -2) act. The code
            // is -50 plus the command, so adding 50 recovers the command.
            if (cityStats[units[loopIndex][13]][4] == playerFaction && units[loopIndex][14] < -2) {
                switch (units[loopIndex][14] + 50) {
                    case 0:
                        // Farming and commerce gain (intellect - 40) / (4..6) × 5, capped at 9999,
                        // so intellect 80 gives 50, 40 or 30 points.
                        tmpValue = (units[loopIndex][4] - 40) / (4 + randomInt(2)) * 5;
                        if (cityStats[units[loopIndex][13]][0] + tmpValue > 9999) {
                            // The cap rewrites tmpValue to the amount actually added, so the
                            // report shows the real gain.
                            tmpValue = 9999 - cityStats[units[loopIndex][13]][0];
                            cityStats[units[loopIndex][13]][0] = 9999;
                        } else {
                            cityStats[units[loopIndex][13]][0] += tmpValue;
                        }
                        monthReport = monthReport + cityNames[units[loopIndex][13]] + "-" + unitNames[loopIndex]
                                + "：农业值上升" + tmpValue + "点\n";
                        break;
                    case 1:
                        tmpValue = (units[loopIndex][4] - 40) / (4 + randomInt(2)) * 5;
                        if (cityStats[units[loopIndex][13]][1] + tmpValue > 9999) {
                            tmpValue = 9999 - cityStats[units[loopIndex][13]][1];
                            cityStats[units[loopIndex][13]][1] = 9999;
                        } else {
                            cityStats[units[loopIndex][13]][1] += tmpValue;
                        }
                        monthReport = monthReport + cityNames[units[loopIndex][13]] + "-" + unitNames[loopIndex]
                                + "：商业值上升" + tmpValue + "点\n";
                        break;
                    case 2:
                        // Relief raises loyalty by (charisma - 40) / (4..6) × 2, capped at 2000,
                        // so charisma 70 gives 14, 12 or 10.
                        tmpValue = (units[loopIndex][5] - 40) / (4 + randomInt(2)) * 2;
                        if (cityStats[units[loopIndex][13]][3] + tmpValue > 2000) {
                            tmpValue = 2000 - cityStats[units[loopIndex][13]][3];
                            cityStats[units[loopIndex][13]][3] = 2000;
                        } else {
                            cityStats[units[loopIndex][13]][3] += tmpValue;
                        }
                        monthReport = monthReport + cityNames[units[loopIndex][13]] + "-" + unitNames[loopIndex]
                                + "：民忠上升" + tmpValue + "点\n";
                        break;
                    case 21:
                        // A search succeeds only when a roll of 0..charisma reaches 45. It then
                        // finds the last general in the city whose appearance month has come and
                        // makes that general ready.
                        tmpValue = randomInt(units[loopIndex][5]);
                        tmpCount = -1;
                        if (tmpValue >= 45) {
                            innerIndex = 0;
                            while (innerIndex < units.length) {
                                if (units[innerIndex][13] == units[loopIndex][13] && units[innerIndex][14] >= 0
                                        && units[innerIndex][14] <= turnCount) {
                                    tmpCount = innerIndex;
                                }
                                innerIndex++;
                            }
                        }
                        if (tmpCount == -1) {
                            monthReport = monthReport + cityNames[units[loopIndex][13]] + "-" + unitNames[loopIndex]
                                    + "：没有找到将领\n";
                            break;
                        }
                        monthReport = monthReport + cityNames[units[loopIndex][13]] + "-" + unitNames[loopIndex]
                                + "：找到" + unitNames[tmpCount] + "\n";
                        units[tmpCount][14] = -2;
                        break;
                    case 22:
                        // Rest refills stamina to column 0 and energy to 100.
                        units[loopIndex][1] = units[loopIndex][0];
                        units[loopIndex][2] = 100;
                        break;
                    default:
                        break;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Draws from 0..max inclusive, so randomInt(10) has 11 possible results and randomInt(0) gives
     * 0.
     */
    public int randomInt(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    // mode 0: choose generals for an order, 1: pick a general for troop transfer, 2: defend against an attack
    public void drawGeneralList(Graphics graphics, int mode) {
        // Draws the city's available generals four rows at a time with two stat columns, and
        // handles selection. Mode 0 queues an order or an attack, mode 1 picks a general for troop
        // transfer, and mode 2 picks defenders against a computer attack.
        drawMapView(graphics);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, 0, 39, canvasWidth, 141, 7274496, 3538944);
        graphics.setColor(16769223);
        graphics.drawString(unitStatLabels[0], 17, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(unitStatLabels[pageOffset + 1], 87, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(unitStatLabels[pageOffset + 2], 126, 48, Graphics.TOP | Graphics.LEFT);
        short rowY = 68;
        loopIndex = 0;
        while (loopIndex < 4) {
            // Row n shows the (listOffset + n)-th available general of focusCity; the list stops
            // at the first missing one.
            tmpValue = findGeneral(focusCity, listOffset + loopIndex);
            if (tmpValue < 0) {
                break;
            }
            graphics.setColor(7274496);
            innerIndex = 0;
            while (innerIndex < 5) {
                // Chosen generals get a highlight bar behind their row.
                if (selectedGenerals[innerIndex] >= 0 && selectedGenerals[innerIndex] == tmpValue) {
                    graphics.fillRect(5, rowY - 2, 167, 20);
                }
                innerIndex++;
            }
            // Generals already under orders are greyed out, except in transfer mode, where any
            // general may be picked.
            if (units[tmpValue][14] != -2 && mode != 1) {
                graphics.setColor(9335407);
            } else {
                graphics.setColor(13480862);
            }
            innerIndex = 1;
            while (innerIndex < 3) {
                // Stats 1..6 are shown as stored, level (7) divided by 10, and troop columns 8..10
                // multiplied by 100 to show soldiers.
                switch (pageOffset + innerIndex) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        tmpCount = units[tmpValue][pageOffset + innerIndex];
                        break;
                    case 7:
                        tmpCount = units[tmpValue][pageOffset + innerIndex] / 10;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        tmpCount = units[tmpValue][pageOffset + innerIndex] * 100;
                        break;
                    default:
                        break;
                }
                graphics.drawString(String.valueOf(tmpCount), 105 + (innerIndex - 1) * 40, rowY, Graphics.TOP | Graphics.HCENTER);
                innerIndex++;
            }
            graphics.drawString(unitNames[tmpValue], 17, rowY, Graphics.TOP | Graphics.LEFT);
            loopIndex++;
            rowY += 20;
        }
        // The cursor animates only in modes 1 and 2.
        drawCursor(graphics, 0, 75 + listCursor * 20 - 5, mode != 0);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, -7, canvasHeight - 29, 250, 29, 7171437, 0);
        graphics.setColor(16777215);
        graphics.drawString("请选择将领", canvasWidth >> 1, canvasHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
        // Arrows appear only where the columns can still page, since pageOffset runs from 0 to 8.
        if (pageOffset > 0) {
            drawArrow(graphics, 76, 53, 0, 11565848, 16767875);
        }
        if (pageOffset < 8) {
            drawArrow(graphics, 163, 53, 1, 11565848, 16767875);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, 0, 150, 44, 29, 7274496, 3538944);
        if (mode == 0) {
            drawPanel(graphics, canvasWidth - 47, 150, 44, 29, 7274496, 3538944);
        }
        graphics.setColor(16769223);
        graphics.drawString("确定", 6, 156, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            graphics.drawString("取消", canvasWidth - 41, 156, Graphics.TOP | Graphics.LEFT);
        }
        switch (pendingKey) {
            case -7:
                // Backing out returns to the city menu, except while defending, where a choice
                // must be made.
                if (mode != 2) {
                    subState = 1;
                }
                clearKey();
                break;
            case -6:
                clearKey();
                // In transfer mode, -6 ends distribution and returns to the command submenu.
                if (mode == 1) {
                    subMode = 3;
                    break;
                }
                if (mode == 2) {
                    // Defending starts the battle with whoever has been chosen.
                    startBattle(attackerCity, defenderCity);
                    break;
                }
                if (selectedGenerals[0] == -1) {
                    showMessage("请选择武将", -1);
                    break;
                }
                // Acts on the order code; most orders only queue here, and applyPlayerOrders
                // carries them out at month end.
                switch (commandRow * 10 + commandCol) {
                    case 0:
                    case 1:
                    case 2:
                    case 21:
                        showMessage("任务安排成功", -1);
                        break;
                    case 11:
                        // An attack costs 200 food from the city it leaves.
                        if (cityStats[focusCity][10] < 200) {
                            showMessage("粮食不够发动战争，需要两百单位粮食", -1);
                            return;
                        }
                        cityStats[focusCity][10] -= 200;
                        // An owned target means a battle; a neutral one is occupied at once by the
                        // chosen generals.
                        if (cityStats[selectedCity][4] >= 0) {
                            startBattle(focusCity, selectedCity);
                            break;
                        }
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedGenerals[loopIndex] >= 0) {
                                units[selectedGenerals[loopIndex]][13] = selectedCity;
                            }
                            loopIndex++;
                        }
                        showMessage("成功占领" + cityNames[selectedCity], -1);
                        setCityOwner(playerFaction, selectedCity);
                        returnToCityMenu();
                        break;
                    case 20:
                        showMessage(unitNames[selectedGenerals[0]] + "任命为城主", -1);
                        break;
                    case 22:
                        showMessage(unitNames[selectedGenerals[0]] + "将进行修养", -1);
                        break;
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedGenerals[loopIndex] >= 0) {
                                units[selectedGenerals[loopIndex]][13] = selectedCity;
                            }
                            loopIndex++;
                        }
                        returnToCityMenu();
                        showMessage("移动成功", -1);
                        break;
                    default:
                        break;
                }
                // Orders cost stamina; a campaign drains it completely
                switch (commandRow * 10 + commandCol) {
                    case 0:
                    case 1:
                    case 2:
                    case 11:
                    case 20:
                    case 21:
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedGenerals[loopIndex] >= 0) {
                                // An attack zeroes stamina first, so the usual 32-point cost then
                                // clamps it at 0; other orders just drop it by 32, for example
                                // from 70 to 38.
                                if (commandRow * 10 + commandCol == 11) {
                                    units[selectedGenerals[loopIndex]][1] = 0;
                                }
                                units[selectedGenerals[loopIndex]][1] -= 32;
                                if (units[selectedGenerals[loopIndex]][1] < 0) {
                                    units[selectedGenerals[loopIndex]][1] = 0;
                                }
                            }
                            loopIndex++;
                        }
                        break;
                    default:
                        break;
                }
                // Queues the order in the status column as code - 50: farming becomes -50, search
                // -29 and rest -28. A move marks every chosen general with -27 and empties the
                // selection.
                switch (commandRow * 10 + commandCol) {
                    case 0:
                    case 1:
                    case 2:
                    case 20:
                    case 21:
                    case 22:
                        units[selectedGenerals[0]][14] = (byte) (commandRow * 10 + commandCol - 50);
                        selectedGenerals[0] = -1;
                        break;
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedGenerals[loopIndex] >= 0) {
                                units[selectedGenerals[loopIndex]][14] = (byte) (commandRow * 10 + commandCol - 50);
                            }
                            selectedGenerals[loopIndex] = -1;
                            loopIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                clearKey();
                // Right pages to later stat columns, up to pageOffset 8 (labels 9 and 10).
                if (pageOffset + 1 < 9) {
                    pageOffset++;
                }
                break;
            case -3:
                clearKey();
                if (pageOffset > 0) {
                    pageOffset--;
                }
                break;
            case -2:
                clearKey();
                // Down moves the cursor, then scrolls the list once the cursor is on the last of
                // four rows, but only if another general exists below.
                if (findGeneral(focusCity, listOffset + listCursor + 1) >= 0) {
                    if (listCursor < 3) {
                        listCursor++;
                        break;
                    }
                    listOffset++;
                }
                break;
            case -1:
                clearKey();
                if (listCursor > 0) {
                    listCursor--;
                    break;
                }
                // Up scrolls back once the cursor is on the top row.
                if (listOffset > 0 && findGeneral(focusCity, listOffset - 1) >= 0) {
                    listOffset--;
                }
                break;
            case KEY_NUM5:
                clearKey();
                tmpValue = findGeneral(focusCity, listOffset + listCursor);
                // The XOR is true both for an empty row and for a general that is not ready, so
                // neither can be chosen except while defending.
                if ((tmpValue >= 0 && units[tmpValue][14] != -2) != (tmpValue < 0) && mode != 2) {
                    break;
                }
                // In transfer mode, choosing a general opens its transfer panel at the first troop
                // row.
                if (mode == 1) {
                    transferRow = 0;
                    transferMode = 2;
                    break;
                }
                // Every order except rest needs 32 stamina, the amount it will cost; defenders are
                // exempt.
                if (commandRow * 10 + commandCol != 22 && mode != 2 && units[tmpValue][1] - 32 < 0) {
                    showMessage("人物体力不足", -1);
                    break;
                }
                // Attack, move and defence collect up to five generals, each only once, into the
                // first free slots; other orders keep a single general in slot 0.
                if (commandRow == 1 && commandCol == 1 || commandRow == 2 && commandCol == 3 || mode == 2) {
                    tmpIndex = 0;
                    innerIndex = 0;
                    while (innerIndex < 5) {
                        if (selectedGenerals[innerIndex] >= 0 && selectedGenerals[innerIndex] == tmpValue) {
                            tmpIndex = 1;
                        }
                        innerIndex++;
                    }
                    if (tmpIndex == 1) {
                        break;
                    }
                    innerIndex = 0;
                    while (innerIndex < 5) {
                        if (selectedGenerals[innerIndex] < 0) {
                            selectedGenerals[innerIndex] = (byte) tmpValue;
                            break;
                        }
                        innerIndex++;
                    }
                    break;
                }
                selectedGenerals[0] = (byte) tmpValue;
                break;
            default:
                break;
        }
    }

    public void setCityOwner(int faction, int city) {
        cityStats[city][4] = (short) faction;
    }

    /**
     * Goes back to the command submenu of the city the order came from, restoring the cursor, the
     * highlighted command and the scroll state saved when target picking began.
     */
    public void returnToCityMenu() {
        screenState = 2;
        subState = 1;
        subMode = 3;
        selectedCity = focusCity;
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        animFrame = 0;
        commandCol = savedCommandCol;
        commandRow = savedCommandRow;
        scrollPos = savedScrollPos;
        turnMarker = savedTurnMarker;
    }

    // Index of the n-th available general in a city, -1 if none; with a negative n, the count
    public int findGeneral(int city, int index) {
        // Counts in the shared tmpValue and tmpIndex. Available means status below -1: with ready
        // generals at indices 4, 9 and 12, index 1 gives 9, index 3 gives -1 and index -1 gives 3.
        tmpValue = 0;
        tmpIndex = 0;
        while (tmpIndex < units.length) {
            if (units[tmpIndex][13] == city && units[tmpIndex][14] < -1) {
                if (index >= 0 && tmpValue == index) {
                    return tmpIndex;
                }
                tmpValue++;
            }
            tmpIndex++;
        }
        if (index < 0) {
            return tmpValue;
        }
        return -1;
    }

    public void drawCityMenu(Graphics graphics) {
        // City menu over the map: four command tabs with the city's stats, then the submenu of the
        // chosen tab, then the screen for the chosen command. animFrame drives the slides, 8 px
        // per step for the tabs and 12 px for the submenu.
        drawMapView(graphics);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        switch (subMode) {
            case 0:
            case 1:
            case 2:
                loopIndex = 0;
                while (loopIndex < 4) {
                    // The highlighted tab sticks out 8 px further left, but only once the slide-in
                    // is over.
                    if (commandRow == loopIndex && animFrame == 0) {
                        tmpValue = 8;
                    } else {
                        tmpValue = 0;
                    }
                    if (commandRow == loopIndex && subMode == 2) {
                        drawClipped(graphics, tabImage, 11 - tmpValue, 50 + loopIndex * 30, 55, 26, 11 - tmpValue,
                                50 + loopIndex * 30);
                        graphics.setColor(16773586);
                        graphics.drawString(commandLabels[loopIndex], 22 - tmpValue, 50 + loopIndex * 30 + 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(graphics, tabImage, 11 - tmpValue - animFrame * 8, 50 + loopIndex * 30, 55, 26,
                                11 - tmpValue - animFrame * 8, 50 + loopIndex * 30);
                        graphics.setColor(16773586);
                        graphics.drawString(commandLabels[loopIndex], 22 - tmpValue - animFrame * 8,
                                50 + loopIndex * 30 + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    loopIndex++;
                }
                // The stats panel moves with the slide.
                drawPanel(graphics, 59 + animFrame * 8 + 6, 48, 111, 129, 2181475, 2172994);
                graphics.setColor(16777191);
                loopIndex = 0;
                while (loopIndex < 6) {
                    switch (loopIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Rows 0..3 show farming, commerce, population and loyalty; rows 4 and
                            // 5 count the available generals and their soldiers.
                            tmpValue = cityStats[selectedCity][loopIndex];
                            break;
                        case 4:
                        case 5:
                            tmpValue = 0;
                            innerIndex = 0;
                            while (innerIndex < units.length) {
                                if (units[innerIndex][13] == selectedCity && units[innerIndex][14] < -1) {
                                    if (loopIndex == 4) {
                                        tmpValue++;
                                    } else {
                                        tmpValue += troopStrength(innerIndex);
                                    }
                                }
                                innerIndex++;
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.drawString(cityStatLabels[loopIndex] + " " + tmpValue, 73 + animFrame * 8, 54 + loopIndex * 19,
                            Graphics.TOP | Graphics.LEFT);
                    loopIndex++;
                }
                // subMode 0 slides in until animFrame reaches 0. subModes 1 and 2 slide out to 8,
                // then return to the map or open the submenu.
                if (animFrame > 0) {
                    if (subMode == 0) {
                        animFrame--;
                    } else if (animFrame < 8) {
                        animFrame++;
                    } else {
                        switch (subMode) {
                            case 1:
                                subState = 0;
                                break;
                            case 2:
                                subMode = 3;
                                animFrame = 4;
                                commandCol = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Keys are read only when no slide is running.
                if (animFrame == 0) {
                    switch (pendingKey) {
                        case -7:
                            subMode = 1;
                            animFrame = 1;
                            break;
                        case -2:
                            if (commandRow < 3) {
                                commandRow++;
                            }
                            break;
                        case -1:
                            if (commandRow > 0) {
                                commandRow--;
                            }
                            break;
                        case KEY_NUM5:
                            animFrame = 1;
                            subMode = 2;
                            break;
                        default:
                            break;
                    }
                }
                clearKey();
                break;
            case 3:
                // The chosen tab stays drawn as a panel while its submenu slides in, 12 px per
                // animFrame to the right.
                drawPanel(graphics, 11, 50 + commandRow * 30, 65, 28, 2181475, 2181475);
                graphics.setColor(16777191);
                graphics.drawString(commandLabels[commandRow], 22, 50 + commandRow * 30 + 6, Graphics.TOP | Graphics.LEFT);
                drawPanel(graphics, 76 + animFrame * 12, 50, 73, 110, 4800585, 0);
                loopIndex = 0;
                while (loopIndex < commandSubLabels[commandRow].length) {
                    if (loopIndex == commandCol) {
                        graphics.setColor(7274496);
                        graphics.fillRect(81 + animFrame * 12, 58 + loopIndex * 25, 65, 20);
                    }
                    graphics.setColor(16777191);
                    graphics.drawString(commandSubLabels[commandRow][loopIndex], 95 + animFrame * 12, 60 + loopIndex * 25,
                            Graphics.TOP | Graphics.LEFT);
                    loopIndex++;
                }
                if (animFrame > 0) {
                    if (subMode == 3) {
                        animFrame--;
                    } else if (animFrame < 8) {
                        animFrame++;
                    } else {
                        subState = 0;
                    }
                }
                if (animFrame == 0) {
                    drawPanel(graphics, -7, canvasHeight - 29, 250, 29, 7171437, 0);
                    graphics.setColor(16777215);
                    // Shows the description of the highlighted command.
                    graphics.drawString(commandActions[commandRow][commandCol], 8, canvasHeight - 29 + 6, Graphics.TOP | Graphics.LEFT);
                    keys: switch (pendingKey) {
                        case -7:
                            subMode = 0;
                            animFrame = 5;
                            break;
                        case -2:
                            if (commandCol < commandSubLabels[commandRow].length - 1) {
                                commandCol++;
                            }
                            break;
                        case -1:
                            if (commandCol > 0) {
                                commandCol--;
                            }
                            break;
                        case KEY_NUM5:
                            // Orders that need only generals open the list, 10 and 12 open the
                            // troop screens, and 30 and 31 open the food trade. 11 (attack) and 23
                            // (move) leave this switch with a plain break and drop into target
                            // picking below.
                            switch (commandRow * 10 + commandCol) {
                                case 0:
                                case 1:
                                case 2:
                                case 20:
                                case 21:
                                case 22:
                                    openGeneralSelect();
                                    break keys;
                                case 10:
                                case 12:
                                    // Recruit (10) starts at the recruit panel and distribute (12)
                                    // at the general list; pageOffset 7 makes the list show
                                    // infantry and cavalry.
                                    subMode = (byte) (commandRow * 10 + commandCol);
                                    if (subMode == 10) {
                                        transferMode = 0;
                                    } else {
                                        transferMode = 1;
                                    }
                                    pageOffset = 7;
                                    transferRow = 0;
                                    transferAmounts[0] = 0;
                                    transferAmounts[1] = 0;
                                    transferAmounts[2] = 0;
                                    loopIndex = 0;
                                    while (loopIndex < 5) {
                                        selectedGenerals[loopIndex] = 0;
                                        loopIndex++;
                                    }
                                    break keys;
                                case 11:
                                    subMode = 11;
                                    break;
                                case 23:
                                    break;
                                case 30:
                                    subMode = 30;
                                    transferQty = 0;
                                    break keys;
                                case 31:
                                    subMode = 31;
                                    transferQty = 0;
                                    break keys;
                                default:
                                    break keys;
                            }
                            // Attack and move pick a target city on the map first
                            if (subMode != 11) {
                                subMode = 23;
                            }
                            // Saves the menu state that returnToCityMenu restores after the target
                            // is handled.
                            focusCity = selectedCity;
                            savedCursorX = cursorX;
                            savedCursorY = cursorY;
                            savedCommandCol = commandCol;
                            savedCommandRow = commandRow;
                            savedScrollPos = scrollPos;
                            savedTurnMarker = turnMarker;
                            break;
                        default:
                            break;
                    }
                    clearKey();
                }
                break;
            case 10:
            case 12:
                // Recruit and distribute step through transferMode: recruit panel, general list,
                // transfer panel, and back to the list.
                switch (transferMode) {
                    case 0:
                        drawTroopPanel(graphics, 0);
                        return;
                    case 1:
                        drawGeneralList(graphics, 1);
                        return;
                    case 2:
                        drawTroopPanel(graphics, 1);
                        return;
                    default:
                        return;
                }
            case 11:
            case 23:
                // Target picking reuses the map keys; handleMapInput checks the target when the
                // confirm key is pressed.
                handleMapInput();
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                drawPanel(graphics, -7, canvasHeight - 29, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                if (subMode == 11) {
                    graphics.drawString("请选择要攻打的城市", canvasWidth >> 1, canvasHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                graphics.drawString("请选择移动目的地", canvasWidth >> 1, canvasHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                break;
            case 30:
                drawFoodTrade(graphics, -1);
                break;
            case 31:
                drawFoodTrade(graphics, 1);
                break;
            default:
                break;
        }
    }

    // mode 0: recruit troops for gold, 1: move troops to or from the chosen general
    public void drawTroopPanel(Graphics graphics, int mode) {
        // Three rows, one per troop type, with left and right adjusting the highlighted row. In
        // recruit mode tmpValue first sums the cost and then holds the gold that would remain; in
        // transfer mode it is reloaded with the chosen general for each row.
        drawPanel(graphics, 10, 45, 157, 145, 7274496, 3538944);
        graphics.setColor(16777215);
        graphics.drawString(mode == 0 ? "数量" : "当前", 62, 52, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(mode == 0 ? "金币" : "剩余", 112, 52, Graphics.TOP | Graphics.LEFT);
        tmpValue = 0;
        loopIndex = 0;
        while (loopIndex < 3) {
            if (transferRow == loopIndex) {
                graphics.setColor(7274496);
                graphics.fillRect(14, 72 + 20 * loopIndex, 149, 19);
            }
            graphics.setColor(16777215);
            graphics.drawString(unitStatLabels[8 + loopIndex], 16, 72 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
            switch (mode) {
                case 0:
                    graphics.drawString(String.valueOf(transferAmounts[loopIndex] * 100), 78, 72 + 20 * loopIndex, Graphics.TOP | Graphics.HCENTER);
                    // Recruiting costs 40, 50 and 60 gold per hundred infantry, cavalry and
                    // archers, so 2 infantry and 1 archers cost 80 + 60 = 140.
                    tmpIndex = transferAmounts[loopIndex] * (40 + loopIndex * 10);
                    graphics.drawString(String.valueOf(tmpIndex), 112, 72 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
                    tmpValue += tmpIndex;
                    break;
                case 1:
                    tmpValue = findGeneral(focusCity, listOffset + listCursor);
                    graphics.drawString(String.valueOf(units[tmpValue][8 + loopIndex] * 100), 78, 72 + 20 * loopIndex, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(String.valueOf(transferAmounts[loopIndex] * 100), 112, 72 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            drawArrow(graphics, 51, 76 + 20 * loopIndex, 0, 11565848, 16767875);
            drawArrow(graphics, 97, 76 + 20 * loopIndex, 1, 11565848, 16767875);
            loopIndex++;
        }
        if (mode == 0) {
            // From here tmpValue is the gold left after the planned recruits, which the key
            // handling below reuses.
            tmpValue = cityStats[selectedCity][9] - tmpValue;
            graphics.drawString("剩余金钱" + tmpValue, canvasWidth >> 1, 135, Graphics.TOP | Graphics.HCENTER);
        }
        drawPanel(graphics, 0, 160, 44, 29, 7274496, 3538944);
        if (mode == 0) {
            drawPanel(graphics, canvasWidth - 47, 160, 44, 29, 7274496, 3538944);
        }
        graphics.setColor(16769223);
        graphics.drawString("确定", 6, 166, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            graphics.drawString("取消", canvasWidth - 41, 166, Graphics.TOP | Graphics.LEFT);
        }
        switch (pendingKey) {
            case -7:
                if (mode == 0) {
                    subMode = 3;
                }
                break;
            case -6:
                if (mode == 0) {
                    // Confirm pays for the recruits and moves on to the general list to hand them
                    // out; in the transfer panel it returns to that list.
                    cityStats[selectedCity][9] = (short) tmpValue;
                }
                transferMode = 1;
                break;
            case -4:
                if (mode == 0) {
                    // In recruit mode, -4 removes a hundred, and -3 adds one only when the
                    // remaining gold covers its price: 55 gold left allows another cavalry but not
                    // archers.
                    if (transferAmounts[transferRow] > 0) {
                        transferAmounts[transferRow]--;
                    }
                    break;
                }
                // In transfer mode, -4 moves a hundred soldiers from the general into the pool.
                tmpValue = findGeneral(focusCity, listOffset + listCursor);
                if (units[tmpValue][8 + transferRow] > 0) {
                    units[tmpValue][8 + transferRow]--;
                    transferAmounts[transferRow]++;
                }
                break;
            case -3:
                if (mode == 0) {
                    if (tmpValue - (40 + transferRow * 10) >= 0) {
                        transferAmounts[transferRow]++;
                    }
                    break;
                }
                if (transferAmounts[transferRow] > 0) {
                    tmpValue = findGeneral(focusCity, listOffset + listCursor);
                    // -3 gives a hundred back from the pool, but only while the general has fewer
                    // than 1200 soldiers.
                    if (troopStrength(tmpValue) < 1200) {
                        transferAmounts[transferRow]--;
                        units[tmpValue][transferRow + 8]++;
                    }
                }
                break;
            case -2:
                if (transferRow < 2) {
                    transferRow++;
                }
                break;
            case -1:
                if (transferRow > 0) {
                    transferRow--;
                }
                break;
            default:
                break;
        }
        clearKey();
    }

    // direction -1 buys food with gold, 1 sells food for gold
    public void drawFoodTrade(Graphics graphics, int direction) {
        // Buying costs 120 gold per 100 food and selling gives 80. Up raises the amount only if
        // the city can afford one more step, and down lowers it but not below 1. Confirming 3 when
        // buying takes 360 gold and adds 300 food.
        drawPanel(graphics, 12, 70, 157, 83, 7274496, 3538944);
        graphics.setColor(16777215);
        graphics.drawString("用上下键选择数量", canvasWidth >> 1, 81, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("交易金币 " + transferQty * (direction == -1 ? 120 : 80), canvasWidth >> 1, 102, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("粮食数量 " + transferQty * 100, canvasWidth >> 1, 123, Graphics.TOP | Graphics.HCENTER);
        switch (pendingKey) {
            case -7:
                subMode = 3;
                break;
            case -6:
            case KEY_NUM5:
                subMode = 3;
                switch (direction) {
                    case -1:
                        cityStats[selectedCity][9] -= transferQty * 120;
                        cityStats[selectedCity][10] += transferQty * 100;
                        break;
                    case 1:
                        cityStats[selectedCity][9] += transferQty * 80;
                        cityStats[selectedCity][10] -= transferQty * 100;
                        break;
                    default:
                        break;
                }
                showMessage("交易成功", -1);
                break;
            case -2:
                if (transferQty > 1) {
                    transferQty--;
                }
                break;
            case -1:
                switch (direction) {
                    case -1:
                        if ((transferQty + 1) * 120 <= cityStats[selectedCity][9]) {
                            transferQty++;
                            break;
                        }
                        showMessage("金币不足，不能增加", -1);
                        break;
                    case 1:
                        if ((transferQty + 1) * 100 <= cityStats[selectedCity][10]) {
                            transferQty++;
                            break;
                        }
                        showMessage("粮食不足，不能增加", -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Same effect as clearKey: any key is used up.
        pendingKey = 8888;
    }

    /**
     * Draws an integer with 8-pixel glyphs from numberImage at 9-pixel spacing, glyph d taken from
     * source x d × 8. A negative value draws four copies of the glyph 96 px into the image and no
     * digits.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y) {
        tmpCount = 0;
        if (value < 0) {
            while (tmpCount < 4) {
                drawClipped(graphics, numberImage, x + tmpCount * 9, y, 8, 11, x + tmpCount * 9 - 96, y);
                tmpCount++;
            }
        }
        // Zero is drawn as a single 0 glyph, since the digit loop below draws nothing for it.
        if (value == 0) {
            drawClipped(graphics, numberImage, x + tmpCount * 9, y, 8, 11, x + tmpCount * 9, y);
        }
        // The last slot holds the digit count
        byte[] digits = new byte[10];
        // Digits are stored lowest first: 305 gives 5, 0, 3 with count 3, then they are drawn from
        // the last stored, so 3, 0, 5 appear left to right.
        while (value > 0) {
            digits[digits[9]] = (byte) (value % 10);
            value /= 10;
            digits[9]++;
        }
        tmpCount = 0;
        while (digits[9] > 0) {
            digits[9]--;
            drawClipped(graphics, numberImage, x + tmpCount * 9, y, 8, 11, x + tmpCount * 9 - digits[digits[9]] * 8, y);
            tmpCount++;
        }
    }

    public void drawMapView(Graphics graphics) {
        // Keeps the cursor centred while clamping the view to the 256-px map: cursorX 120 gives
        // mapViewX 32, cursorX 200 clamps to 80, and any cursorX up to 88 gives 0.
        if (canvasWidth >> 1 < cursorX) {
            if (cursorX + (canvasWidth >> 1) < 256) {
                mapViewX = (short) (cursorX - (canvasWidth >> 1));
            } else {
                mapViewX = (short) (256 - canvasWidth);
            }
        } else {
            mapViewX = 0;
        }
        drawMapBackground(graphics);
        drawMapCursor(graphics);
        drawMapHud(graphics);
    }

    /**
     * Top bar for the map: the selected city's name, its owner's portrait and, for the player's
     * cities only, gold and food; plus the date.
     */
    public void drawMapHud(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(5401724);
        graphics.fillRect(4, 4, 168, 42);
        graphics.setColor(4215648);
        graphics.fillRect(6, 6, 164, 38);
        graphics.setColor(1257534);
        graphics.fillRect(42, 12, 42, 10);
        graphics.fillRect(41, 33, 58, 10);
        graphics.fillRect(109, 33, 58, 10);
        loopIndex = 0;
        while (loopIndex < frameRects.length) {
            graphics.setColor(frameColors[loopIndex]);
            graphics.drawRect(frameRects[loopIndex][0], frameRects[loopIndex][1], frameRects[loopIndex][2],
                    frameRects[loopIndex][3]);
            loopIndex++;
        }
        if (effectMode != 0) {
            drawShadowText(graphics, cityNames[selectedCity], 62, 9, 16772470, 0, false, Graphics.TOP | Graphics.HCENTER);
            // Other factions' cities hide their gold and food.
            if (cityStats[selectedCity][4] == playerFaction) {
                drawShadowText(graphics, "金  " + cityStats[selectedCity][9], 42, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
                drawShadowText(graphics, "粮  " + cityStats[selectedCity][10], 109, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
            } else {
                drawShadowText(graphics, "金  ????", 42, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
                drawShadowText(graphics, "粮  ????", 109, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
            }
            // Owner portrait from a strip with 30 pixels per faction: owner 2 shows source columns
            // 60..89.
            drawClipped(graphics, headImage, 7, 7, 30, 36, 7 - 30 * cityStats[selectedCity][4], 7);
        }
        // Runs the show and hide fade of the city info, one step per frame.
        switch (effectMode) {
            case 1:
                effectFrame--;
                if (effectFrame <= 0) {
                    effectMode = 3;
                    effectFrame = 0;
                }
                break;
            case 2:
                effectFrame++;
                if (effectFrame >= 8) {
                    effectMode = 0;
                    effectFrame = 0;
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(dateImage, 89, 5, Graphics.TOP | Graphics.LEFT);
        // turnCount 14 reads as year 190, month 3.
        drawShadowText(graphics, (189 + turnCount / 12) + "年" + (turnCount % 12 + 1) + "月", 106, 8, 15794173, 0,
                false, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the map shifted by mapViewX below the 50-px HUD, then a 14-by-9 flag for each owned
     * city, taken from a strip with 14 pixels per faction.
     */
    public void drawMapBackground(Graphics graphics) {
        graphics.drawImage(mapImage, -mapViewX, 50, Graphics.TOP | Graphics.LEFT);
        loopIndex = 0;
        while (loopIndex < 26) {
            if (cityStats[loopIndex][4] >= 0) {
                drawClipped(graphics, flagImage, cityStats[loopIndex][11] - mapViewX + 1, cityStats[loopIndex][12] - 4,
                        14, 9, cityStats[loopIndex][11] - cityStats[loopIndex][4] * 14 - mapViewX + 1,
                        cityStats[loopIndex][12] - 4);
            }
            loopIndex++;
        }
    }

    /**
     * Draws frame iconFrame of the four-frame, 14-pixel-wide cursor sheet. animate advances the
     * shared frame, so two animated cursors in one frame step it twice.
     */
    public void drawCursor(Graphics graphics, int x, int y, boolean animate) {
        drawClipped(graphics, turnIconImage, x, y, 14, 10, x - iconFrame * 14, y);
        if (animate) {
            iconFrame = (byte) ((iconFrame + 1) % 4);
        }
    }

    /**
     * Places the cursor 7 px left of and 14 px above cursorX, cursorY, in screen space after
     * scrolling.
     */
    public void drawMapCursor(Graphics graphics) {
        hudX = cursorX - mapViewX - 7;
        hudY = cursorY - 14;
        drawCursor(graphics, hudX, hudY, true);
    }

    // Arrow keys jump to the neighbouring city stored in columns 5..8
    public void handleMapInput() {
        // Arrow keys stay pending here, so while one is held the cursor keeps stepping from city
        // to city each frame until keyReleased clears it.
        if (inputLocked == 0) {
            switch (pendingKey) {
                case -7:
                    // The right soft key leaves target picking (subState 1) for the city menu; on
                    // the free map it is left for drawStrategy.
                    if (subState == 1) {
                        returnToCityMenu();
                        clearKey();
                    }
                    break;
                case -4:
                    tmpValue = cityStats[selectedCity][8];
                    // A neighbour of -1 means no link in that direction, and city 0 is never a
                    // target.
                    if (tmpValue > 0) {
                        cursorX = (short) (cityStats[tmpValue][11] + 9);
                        cursorY = (short) (cityStats[tmpValue][12] + 6);
                        selectedCity = (byte) tmpValue;
                    }
                    break;
                case -3:
                    tmpValue = cityStats[selectedCity][7];
                    if (tmpValue > 0) {
                        cursorX = (short) (cityStats[tmpValue][11] + 9);
                        cursorY = (short) (cityStats[tmpValue][12] + 6);
                        selectedCity = (byte) tmpValue;
                    }
                    break;
                case -2:
                    tmpValue = cityStats[selectedCity][6];
                    if (tmpValue > 0) {
                        cursorX = (short) (cityStats[tmpValue][11] + 9);
                        cursorY = (short) (cityStats[tmpValue][12] + 6);
                        selectedCity = (byte) tmpValue;
                    }
                    break;
                case -1:
                    tmpValue = cityStats[selectedCity][5];
                    if (tmpValue > 0) {
                        cursorX = (short) (cityStats[tmpValue][11] + 9);
                        cursorY = (short) (cityStats[tmpValue][12] + 6);
                        selectedCity = (byte) tmpValue;
                    }
                    break;
                case KEY_NUM5:
                    clearKey();
                    // Confirm on a player city opens its menu, which slides in from animFrame 5.
                    if (subState == 0 && cityStats[selectedCity][4] == playerFaction) {
                        subState = 1;
                        commandRow = 0;
                        subMode = 0;
                        animFrame = 5;
                        focusCity = selectedCity;
                        break;
                    }
                    // During target picking, the target must be one of focusCity's four
                    // neighbours; an attack then needs a city that is not the player's, and a move
                    // needs one that is.
                    if (subState == 1 && subMode > 10) {
                        loopIndex = 0;
                        innerIndex = 0;
                        while (innerIndex < 4) {
                            if (cityStats[focusCity][5 + innerIndex] == selectedCity) {
                                loopIndex = 1;
                                break;
                            }
                            innerIndex++;
                        }
                        if (loopIndex == 0) {
                            showMessage("目标不在可达范围内", -1);
                        } else {
                            switch (subMode) {
                                case 11:
                                    if (cityStats[selectedCity][4] == playerFaction) {
                                        showMessage("不能攻打己方城池", -1);
                                        break;
                                    }
                                    openGeneralSelect();
                                    break;
                                case 23:
                                    if (cityStats[selectedCity][4] != playerFaction) {
                                        showMessage("不是己方城池", -1);
                                        break;
                                    }
                                    openGeneralSelect();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void openGeneralSelect() {
        // Opens the general list (subState 6) at the first page and first row, with no one chosen.
        subState = 6;
        pageOffset = 0;
        listOffset = 0;
        listCursor = 0;
        innerIndex = 0;
        while (innerIndex < 5) {
            selectedGenerals[innerIndex] = -1;
            innerIndex++;
        }
    }

    /**
     * In-game menu over the map: return, save, load, help, sound, and back to the main menu; -7
     * also returns.
     */
    public void drawSystemMenu(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        tmpIndex = 0;
        while (tmpIndex < 6) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            menuLabel = menuLabels[tmpIndex];
            if (tmpIndex == 4) {
                menuLabel = menuLabel + (soundOn ? "已开" : "已关");
            }
            if (menuIndex == tmpIndex) {
                tmpValue = 9;
            } else {
                tmpValue = 0;
            }
            graphics.drawImage(buttonImage, 37 - tmpValue, 21 + 29 * tmpIndex, Graphics.TOP | Graphics.LEFT);
            drawShadowText(graphics, menuLabel, 37 - tmpValue + 20, 21 + 29 * tmpIndex + 6, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
            tmpIndex++;
        }
        switch (pendingKey) {
            case -7:
                subState = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (menuIndex) {
                    case 0:
                        subState = 0;
                        menuCursor = 0;
                        break;
                    case 1:
                        saveGame();
                        break;
                    case 2:
                        // A successful load switches to the map loading state by itself.
                        loadGame();
                        break;
                    case 3:
                        // Help scrolls introText and then returns to this menu.
                        subState = 5;
                        break;
                    case 4:
                        soundOn = !soundOn;
                        soundDirty = 1;
                        break;
                    case 5:
                        // Leaves without saving; the next new game reloads cities and generals.
                        screenState = 1;
                        subState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                menuIndex = (byte) ((menuIndex + 1) % 6);
                break;
            case -1:
                menuIndex = menuIndex == 0 ? (byte) 5 : (byte) (menuIndex - 1);
                break;
            default:
                break;
        }
        clearKey();
    }

    public void startBattle(byte attacker, byte defender) {
        // Prepares a series of duels: the player's chosen generals on one list and up to five of
        // the other city's available generals on the other. subState 0 then shows loading and
        // loads the battlefield.
        screenState = 3;
        subState = 0;
        battleCursor = 0;
        battleIndex = 0;
        battleSide = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            // The copy writes into whichever array playerUnits currently refers to, since an
            // earlier defence may have swapped the two arrays.
            playerUnits[loopIndex] = selectedGenerals[loopIndex];
            loopIndex++;
        }
        // The city whose generals are listed is the one the player does not own.
        byte listedCity;
        if (cityStats[attacker][4] == playerFaction) {
            listedCity = defender;
        } else {
            listedCity = attacker;
        }
        countCityGenerals(listedCity, 0);
        loopIndex = 0;
        while (loopIndex < 6) {
            tmpValue = findGeneral(listedCity, loopIndex);
            if (tmpValue >= 0) {
                if (loopIndex == 5) {
                    break;
                }
                enemyUnits[loopIndex] = (byte) tmpValue;
                // A listed general with no soldiers gets one hundred infantry, so it can field a
                // squad.
                if (troopStrength(tmpValue) == 0) {
                    units[tmpValue][8] = 1;
                }
            } else {
                if (loopIndex < 5) {
                    enemyUnits[loopIndex] = -1;
                }
                // When the computer attacks and every one of its available generals made the list,
                // the last one is dropped so at least one stays home: with 3 available generals,
                // only slots 0 and 1 fight.
                if (cityStats[attacker][4] != playerFaction && tmpCount == loopIndex && tmpCount != 0) {
                    enemyUnits[loopIndex - 1] = -1;
                }
            }
            loopIndex++;
        }
        unitSelection = playerUnits;
        if (cityStats[attacker][4] != playerFaction) {
            // The player defends: the attacker's generals go to the left list
            playerUnits = enemyUnits;
            enemyUnits = unitSelection;
            unitSelection = enemyUnits;
            battleSide = 1;
        }
    }

    /**
     * Battle flow: 0 loading text, 1 loading and an opening wipe over the general choice, 2
     * choosing generals, 3 a duel. After each duel the game checks whether the war is won or lost.
     */
    public void drawBattleScreen(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(16777215);
                graphics.drawString("正在载入", canvasWidth >> 1, (canvasHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                subState = 1;
                animFrame = 0;
                break;
            case 1:
                if (animFrame == 0) {
                    loadBattleImages();
                    animFrame++;
                    transitionStep = 0;
                }
                drawDuelSelect(graphics);
                // Checked every frame. Losing every city sets playerFaction to 5 to select the
                // defeat text, and either outcome ends the game through the strategy screen's
                // ending state.
                switch (checkVictory()) {
                    case -1:
                        playerFaction = 5;
                        // falls through
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if (!drawTransition(graphics, true)) {
                    subState = 2;
                }
                break;
            case 2:
                drawDuelSelect(graphics);
                switch (checkVictory()) {
                    case -1:
                        playerFaction = 5;
                        break;
                    case 1:
                        break;
                    default:
                        return;
                }
                screenState = 2;
                subState = 10;
                break;
            case 3:
                drawBattle(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Shows both general lists and decides the battle once one side has no soldiers; otherwise it
     * lets the player pick a general to duel the computer's current one.
     */
    public void drawDuelSelect(Graphics graphics) {
        drawBattlefield(graphics);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, 0, 34, 85, 146, 8547885, 5655829);
        drawPanel(graphics, canvasWidth - 85, 34, 85, 146, 7274496, 3538944);
        drawPanel(graphics, -7, canvasHeight - 29, 250, 29, 7171437, 0);
        graphics.setColor(16777215);
        graphics.drawString("请选择出战将领", canvasWidth >> 1, canvasHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(7274496);
        // Marks the computer's current general on its side, and the player's cursor on the other.
        graphics.fillRect(5 + (1 - battleSide) * 90, 55 + battleIndex * 22, 76, 19);
        int leftAlive = 0;
        int rightAlive = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            if (loopIndex == battleCursor) {
                graphics.setColor(7274496);
                graphics.fillRect(5 + battleSide * 90, 55 + loopIndex * 22, 76, 19);
            }
            // Names of generals with no soldiers are greyed out; leftAlive and rightAlive record
            // whether each side still has any.
            if (playerUnits[loopIndex] >= 0) {
                if (troopStrength(playerUnits[loopIndex]) > 0) {
                    graphics.setColor(15855560);
                    leftAlive = 1;
                } else {
                    graphics.setColor(9335407);
                }
                graphics.drawString(unitNames[playerUnits[loopIndex]], 11, 56 + loopIndex * 22, Graphics.TOP | Graphics.LEFT);
            }
            if (enemyUnits[loopIndex] >= 0) {
                if (troopStrength(enemyUnits[loopIndex]) > 0) {
                    graphics.setColor(15855560);
                    rightAlive = 1;
                } else {
                    graphics.setColor(9335407);
                }
                graphics.drawString(unitNames[enemyUnits[loopIndex]], 99, 56 + loopIndex * 22, Graphics.TOP | Graphics.LEFT);
            }
            loopIndex++;
        }
        // Player attacking: victory takes the city, the defenders go out of service and the chosen
        // generals move in. Defeat is a retreat to the city menu.
        if (battleSide == 0) {
            if (rightAlive == 0) {
                loopIndex = 0;
                while (loopIndex < units.length) {
                    if (units[loopIndex][13] == selectedCity && units[loopIndex][14] < -1) {
                        units[loopIndex][14] = -1;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 5) {
                    if (selectedGenerals[loopIndex] >= 0) {
                        units[selectedGenerals[loopIndex]][13] = selectedCity;
                    }
                    loopIndex++;
                }
                showMessage("成功占领" + cityNames[selectedCity], -1);
                setCityOwner(playerFaction, selectedCity);
                returnToCityMenu();
                return;
            }
            if (leftAlive == 0) {
                showMessage("兵力不足，我方从" + cityNames[selectedCity] + "撤退", -1);
                returnToCityMenu();
                return;
            }
        }
        if (battleSide == 1) {
            if (rightAlive == 0) {
                // Player defending: defeat hands the city to the attacking faction along with its
                // generals. Either way, month processing resumes in subState 8.
                setCityOwner(actingFaction, selectedCity);
                loopIndex = 0;
                while (loopIndex < units.length) {
                    if (units[loopIndex][13] == selectedCity && units[loopIndex][14] < -1) {
                        units[loopIndex][14] = -1;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 5) {
                    if (playerUnits[loopIndex] >= 0) {
                        units[playerUnits[loopIndex]][13] = selectedCity;
                    }
                    loopIndex++;
                }
                screenState = 2;
                subState = 8;
                return;
            }
            if (leftAlive == 0) {
                screenState = 2;
                subState = 8;
                return;
            }
        }
        drawBattleHud(graphics);
        switch (pendingKey) {
            case -2:
                // The cursor only moves onto filled slots of the player's list.
                if (battleCursor < 4 && unitSelection[battleCursor + 1] >= 0) {
                    battleCursor++;
                }
                break;
            case -1:
                if (battleCursor > 0) {
                    battleCursor--;
                }
                break;
            case KEY_NUM5:
                // The player's pick must still have soldiers; the computer's current general is
                // paired with it as it stands.
                if (battleSide == 0) {
                    tmpValue = playerUnits[battleCursor];
                    tmpCount = enemyUnits[battleIndex];
                    if (troopStrength(tmpValue) <= 0) {
                        break;
                    }
                } else {
                    tmpValue = playerUnits[battleIndex];
                    tmpCount = enemyUnits[battleCursor];
                    if (troopStrength(tmpCount) <= 0) {
                        break;
                    }
                }
                // Slots 0..11 hold the left general's squads, 12..23 the right one's
                tmpIndex = 0;
                tmpSum = 12;
                loopIndex = 0;
                while (loopIndex < 24) {
                    // Clears every slot's hit points so leftover squads from the previous duel
                    // take no part.
                    battleUnits[loopIndex][3] = 0;
                    loopIndex++;
                }
                // Each hundred soldiers becomes one squad with full hit points. Archers fill the
                // first slots, then cavalry, then infantry, so 3 archers, 2 cavalry and 4 infantry
                // take left slots 0..8.
                loopIndex = 2;
                while (loopIndex >= 0) {
                    innerIndex = 0;
                    while (innerIndex < units[tmpValue][8 + loopIndex]) {
                        battleUnits[tmpIndex][0] = (short) loopIndex;
                        battleUnits[tmpIndex][1] = unitPositions[tmpIndex][0];
                        battleUnits[tmpIndex][2] = unitPositions[tmpIndex][1];
                        battleUnits[tmpIndex][3] = unitStats[loopIndex][2];
                        battleUnits[tmpIndex][4] = 0;
                        tmpIndex++;
                        innerIndex++;
                    }
                    innerIndex = 0;
                    while (innerIndex < units[tmpCount][8 + loopIndex]) {
                        battleUnits[tmpSum][0] = (short) loopIndex;
                        battleUnits[tmpSum][1] = unitPositions[tmpSum][0];
                        battleUnits[tmpSum][2] = unitPositions[tmpSum][1];
                        battleUnits[tmpSum][3] = unitStats[loopIndex][2];
                        battleUnits[tmpSum][4] = 0;
                        tmpSum++;
                        innerIndex++;
                    }
                    loopIndex--;
                }
                // A duel opens paused on the battle menu, with no charge orders and the computer's
                // skill ready.
                battlePhase = 0;
                battleMenuCursor = 0;
                spareByte4 = 0;
                attackAnimTimer = -2;
                tacticsFlags[0] = 0;
                tacticsFlags[1] = 0;
                tacticsFlags[2] = 0;
                subState = 3;
                break;
            default:
                break;
        }
        clearKey();
    }

    /**
     * One duel frame: simulate unless paused or a skill is playing, then draw the squads and the
     * HUD, and the battle menu while paused.
     */
    public void drawBattle(Graphics graphics) {
        drawBattlefield(graphics);
        if (battlePhase == 1 && attackAnimTimer < 0) {
            switch (updateBattle()) {
                case 0:
                    // Right side wiped out: if the player attacked, the computer's general is
                    // beaten and the next one steps up. Either way the player picks again.
                    if (battleSide == 0) {
                        battleIndex++;
                    }
                    subState = 2;
                    battleCursor = 0;
                    break;
                case 1:
                    // Left side wiped out: if the player is defending, the next attacking general
                    // steps up.
                    if (battleSide == 1) {
                        battleIndex++;
                    }
                    subState = 2;
                    battleCursor = 0;
                    break;
                default:
                    break;
            }
        }
        drawBattleUnits(graphics, battleTick);
        drawBattleHud(graphics);
        if (battlePhase == 0) {
            drawBattleMenu(graphics);
        }
    }

    /**
     * Paused battle menu: entry 0 resumes, entries 1..3 order that troop type to charge and
     * resume, and entry 4 uses the player's general's skill.
     */
    public void drawBattleMenu(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, 40, 50, 90, 120, 7274496, 3538944);
        loopIndex = 0;
        while (loopIndex < 5) {
            if (loopIndex == battleMenuCursor) {
                graphics.setColor(7274496);
                graphics.fillRect(45, 55 + loopIndex * 20 + 3, 81, 20);
            }
            graphics.setColor(16777215);
            graphics.drawString(battleMenuLabels[loopIndex], 52, 60 + loopIndex * 20, Graphics.TOP | Graphics.LEFT);
            loopIndex++;
        }
        switch (pendingKey) {
            case -2:
                if (battleMenuCursor < 4) {
                    battleMenuCursor++;
                }
                break;
            case -1:
                if (battleMenuCursor > 0) {
                    battleMenuCursor--;
                }
                break;
            case KEY_NUM5:
                switch (battleMenuCursor) {
                    case 1:
                    case 2:
                    case 3:
                        tacticsFlags[battleMenuCursor - 1] = 1;
                        break;
                    case 4:
                        // The player's general is unitSelection[battleCursor], whichever side the
                        // player stands on.
                        skillGeneral = unitSelection[battleCursor];
                        // Skill cost is 120 - skill, or 90 when energy is under 50, which can
                        // never be paid. Energy 80 with skill 70 pays 50; energy 60 with skill 50
                        // cannot pay 70.
                        if (units[skillGeneral][2] < 50) {
                            tmpValue = 90;
                        } else {
                            tmpValue = 120 - units[skillGeneral][6];
                        }
                        if (units[skillGeneral][2] < tmpValue) {
                            showMessage("魔法值不足", -1);
                            break;
                        }
                        units[skillGeneral][2] -= tmpValue;
                        if (units[skillGeneral][2] < 0) {
                            units[skillGeneral][2] = 0;
                        }
                        attackAnimTimer = 0;
                        battlePhase = 1;
                        if (battleSide == 0) {
                            attackerSide = 0;
                            break;
                        }
                        attackerSide = 1;
                        break;
                    default:
                        break;
                }
                // Entries 0..3 resume the fight here; a successful skill has already set the phase
                // itself.
                if (battleMenuCursor < 4) {
                    battlePhase = 1;
                }
                break;
            default:
                break;
        }
        clearKey();
    }

    // Returns 0 when the right side is wiped out, 1 when the left side is, -1 otherwise
    public byte updateBattle() {
        // Confirm or the right soft key pauses the fight and reopens the menu.
        switch (pendingKey) {
            case -7:
            case KEY_NUM5:
                battlePhase = 0;
                battleMenuCursor = 0;
                break;
            default:
                break;
        }
        clearKey();
        battleTick++;
        // Keeps the animation counter small and non-negative.
        if (battleTick > 10000 || battleTick < 0) {
            battleTick = 0;
        }
        loopIndex = 0;
        while (loopIndex < 12) {
            step: {
                // Each living left squad targets the nearest living right squad by x + y distance;
                // when none is left, the right side has lost.
                if (battleUnits[loopIndex][3] > 0) {
                    tmpValue = 9999999;
                    tmpCount = -1;
                    innerIndex = 12;
                    while (innerIndex < 24) {
                        if (battleUnits[innerIndex][3] > 0) {
                            tmpIndex = Math.abs(battleUnits[loopIndex][1] - battleUnits[innerIndex][1])
                                    + Math.abs(battleUnits[loopIndex][2] - battleUnits[innerIndex][2]);
                            if (tmpIndex < tmpValue) {
                                tmpValue = tmpIndex;
                                tmpCount = innerIndex;
                            }
                        }
                        innerIndex++;
                    }
                    if (tmpCount == -1) {
                        return 0;
                    }
                    // The strike counter climbs by one per frame until it reaches the type's
                    // delay. A ready squad strikes once its target is within reach, and otherwise
                    // keeps moving.
                    if (battleUnits[loopIndex][4] >= unitStats[battleUnits[loopIndex][0]][1]) {
                        if (Math.abs(battleUnits[loopIndex][1] - battleUnits[tmpCount][1]) <= unitStats[battleUnits[loopIndex][0]][3]
                                && Math.abs(battleUnits[loopIndex][2] - battleUnits[tmpCount][2]) <= unitStats[battleUnits[loopIndex][0]][4]) {
                            // 100 marks a strike for drawBattleUnits, which draws the hit and
                            // resets the counter to 0, so infantry with a delay of 3 strike every
                            // fourth frame.
                            battleUnits[loopIndex][4] = 100;
                            battleUnits[tmpCount][3] -= unitStats[battleUnits[loopIndex][0]][5];
                            if (battleUnits[tmpCount][3] <= 0) {
                                // A killed squad costs its general a hundred soldiers of that
                                // type; that general is the computer's current one or the player's
                                // pick, depending on which side the player holds.
                                if (battleSide == 0) {
                                    units[enemyUnits[battleIndex]][8 + battleUnits[tmpCount][0]]--;
                                } else {
                                    units[enemyUnits[battleCursor]][8 + battleUnits[tmpCount][0]]--;
                                }
                                battleUnits[tmpCount][3] = 0;
                                enemyDamage[0] += 100;
                            }
                            break step;
                        }
                    } else {
                        battleUnits[loopIndex][4]++;
                    }
                    // Left squads move only when the computer controls them or the player has
                    // ordered their type to charge.
                    if (battleSide != 0 || tacticsFlags[battleUnits[loopIndex][0]] != 0) {
                        if (battleUnits[loopIndex][1] < battleUnits[tmpCount][1]) {
                            battleUnits[loopIndex][1] += unitStats[battleUnits[loopIndex][0]][0];
                        } else if (battleUnits[loopIndex][1] > battleUnits[tmpCount][1]) {
                            battleUnits[loopIndex][1] -= unitStats[battleUnits[loopIndex][0]][0];
                        }
                        if (battleUnits[loopIndex][2] < battleUnits[tmpCount][2]) {
                            battleUnits[loopIndex][2] += unitStats[battleUnits[loopIndex][0]][0];
                        } else if (battleUnits[loopIndex][2] > battleUnits[tmpCount][2] && battleUnits[loopIndex][2] > 70) {
                            battleUnits[loopIndex][2] -= unitStats[battleUnits[loopIndex][0]][0];
                        }
                    }
                }
            }
            loopIndex++;
        }
        loopIndex = 12;
        while (loopIndex < 24) {
            step: {
                if (battleUnits[loopIndex][3] > 0) {
                    tmpValue = 999999999;
                    tmpCount = -1;
                    innerIndex = 0;
                    while (innerIndex < 12) {
                        if (battleUnits[innerIndex][3] > 0) {
                            tmpIndex = Math.abs(battleUnits[loopIndex][1] - battleUnits[innerIndex][1])
                                    + Math.abs(battleUnits[loopIndex][2] - battleUnits[innerIndex][2]);
                            if (tmpIndex < tmpValue) {
                                tmpValue = tmpIndex;
                                tmpCount = innerIndex;
                            }
                        }
                        innerIndex++;
                    }
                    // Right squads mirror the left ones; when no left squad is alive, the left
                    // side has lost.
                    if (tmpCount == -1) {
                        return 1;
                    }
                    if (battleUnits[loopIndex][4] >= unitStats[battleUnits[loopIndex][0]][1]) {
                        if (Math.abs(battleUnits[loopIndex][1] - battleUnits[tmpCount][1]) <= unitStats[battleUnits[loopIndex][0]][3]
                                && Math.abs(battleUnits[loopIndex][2] - battleUnits[tmpCount][2]) <= unitStats[battleUnits[loopIndex][0]][4]) {
                            battleUnits[loopIndex][4] = 100;
                            battleUnits[tmpCount][3] -= unitStats[battleUnits[loopIndex][0]][5];
                            if (battleUnits[tmpCount][3] <= 0) {
                                if (battleSide == 0) {
                                    units[playerUnits[battleCursor]][8 + battleUnits[tmpCount][0]]--;
                                } else {
                                    units[playerUnits[battleIndex]][8 + battleUnits[tmpCount][0]]--;
                                }
                                playerDamage[0] += 100;
                                battleUnits[tmpCount][3] = 0;
                            }
                            break step;
                        }
                    } else {
                        battleUnits[loopIndex][4]++;
                    }
                    // Right squads always move when the computer controls them; the player's
                    // squads move only after a charge order.
                    if (battleSide != 1 || tacticsFlags[battleUnits[loopIndex][0]] != 0) {
                        if (battleUnits[loopIndex][1] < battleUnits[tmpCount][1]) {
                            battleUnits[loopIndex][1] += unitStats[battleUnits[loopIndex][0]][0];
                        }
                        if (battleUnits[loopIndex][1] > battleUnits[tmpCount][1]) {
                            battleUnits[loopIndex][1] -= unitStats[battleUnits[loopIndex][0]][0];
                        }
                        if (battleUnits[loopIndex][2] < battleUnits[tmpCount][2]) {
                            battleUnits[loopIndex][2] += unitStats[battleUnits[loopIndex][0]][0];
                        }
                        if (battleUnits[loopIndex][2] > battleUnits[tmpCount][2] && battleUnits[loopIndex][2] > 70) {
                            battleUnits[loopIndex][2] -= unitStats[battleUnits[loopIndex][0]][0];
                        }
                    }
                }
            }
            loopIndex++;
        }
        return -1;
    }

    /**
     * Draws living squads ordered by y so lower squads overlap higher ones, together with their
     * strike flashes and the damage numbers, then runs the skill effect.
     */
    public void drawBattleUnits(Graphics graphics, int tick) {
        loopIndex = 0;
        while (loopIndex < 24) {
            drawOrder[loopIndex] = 0;
            loopIndex++;
        }
        // Draw squads from top to bottom so lower ones overlap
        tmpCount = -1;
        loopIndex = 0;
        while (loopIndex < 24) {
            tmpValue = 1000;
            tmpIndex = -1;
            innerIndex = 0;
            while (innerIndex < 24) {
                // Picks the undrawn squad with the smallest y that is not above the last drawn
                // one's y; ties go to the higher index.
                if (battleUnits[innerIndex][3] > 0 && battleUnits[innerIndex][2] <= tmpValue
                        && battleUnits[innerIndex][2] >= tmpCount && drawOrder[innerIndex] == 0) {
                    tmpValue = battleUnits[innerIndex][2];
                    tmpIndex = innerIndex;
                }
                innerIndex++;
            }
            if (tmpIndex == -1) {
                break;
            }
            drawOrder[tmpIndex] = 1;
            tmpCount = tmpValue;
            // Sprite row: type × 2, plus 6 for right-side squads, plus the tick parity for the
            // walking frame.
            tmpSum = battleUnits[tmpIndex][0] << 1;
            if (tmpIndex >= 12) {
                tmpSum += 6;
            }
            drawX = battleUnits[tmpIndex][1];
            drawY = battleUnits[tmpIndex][2];
            tmpSum += tick % 2;
            drawClipped(graphics, soldierImage, drawX, drawY, spriteRects[tmpSum][2], spriteRects[tmpSum][3],
                    drawX + spriteRects[tmpSum][0], drawY + spriteRects[tmpSum][1]);
            // A strike shows a 15-by-12 flash in front of the squad, then clears the marker so the
            // strike counter restarts.
            if (battleUnits[tmpIndex][4] == 100) {
                if (tmpSum < 6) {
                    drawX += spriteRects[tmpSum][2];
                    drawClipped(graphics, soldierImage, drawX, drawY, 15, 12, drawX - 44, drawY - 26);
                } else {
                    drawX -= 15;
                    drawClipped(graphics, soldierImage, drawX, drawY, 15, 12, drawX - 44, drawY - 38);
                }
                battleUnits[tmpIndex][4] = 0;
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            loopIndex = 0;
            while (loopIndex < 3) {
                if (playerDamage[loopIndex] > 0) {
                    drawNumber(graphics, playerDamage[loopIndex], 50, 100 - loopIndex * 5);
                }
                if (enemyDamage[loopIndex] > 0) {
                    drawNumber(graphics, enemyDamage[loopIndex], 117, 100 - loopIndex * 5);
                }
                loopIndex++;
            }
            loopIndex++;
        }
        // Damage numbers shift one slot per frame, so each amount shows for three frames, at y
        // 100, 95 and 90.
        playerDamage[2] = playerDamage[1];
        playerDamage[1] = playerDamage[0];
        playerDamage[0] = 0;
        enemyDamage[2] = enemyDamage[1];
        enemyDamage[1] = enemyDamage[0];
        enemyDamage[0] = 0;
        // The computer's general occasionally uses a skill on its own
        if (attackAnimTimer == -2 && randomInt(1000) <= 8) {
            battlePhase = 1;
            attackAnimTimer = 0;
            if (battleSide == 0) {
                attackerSide = 1;
                skillGeneral = enemyUnits[battleIndex];
            } else {
                attackerSide = 0;
                skillGeneral = playerUnits[battleIndex];
            }
        }
        if (attackAnimTimer >= 0) {
            loopIndex = 0;
            while (loopIndex < skillPositions.length) {
                if (attackAnimTimer >= loopIndex) {
                    // Each of the eight effect spots starts one frame after the one before and
                    // cycles through the five frames of the general's skill set.
                    tmpIndex = (attackAnimTimer - loopIndex) % 5 + units[skillGeneral][12] * 5;
                    drawX = (short) (skillPositions[loopIndex][0] - spriteFrames[tmpIndex][2]);
                    drawY = (short) (skillPositions[loopIndex][1] - spriteFrames[tmpIndex][3]);
                    drawClipped(graphics, skillImage, drawX, drawY, spriteFrames[tmpIndex][4], spriteFrames[tmpIndex][5],
                            drawX + spriteFrames[tmpIndex][0], drawY + spriteFrames[tmpIndex][1]);
                }
                loopIndex++;
            }
            attackAnimTimer++;
            // After 12 frames the skill hits. Skill under 50 shows 100 damage; otherwise the
            // damage is (skill - 50) × 11 rounded to the nearest hundred, so skill 80 gives 330,
            // shown as 300.
            if (attackAnimTimer >= 12) {
                attackAnimTimer = -2;
                if (units[skillGeneral][6] < 50) {
                    tmpValue = 100;
                } else {
                    tmpValue = (units[skillGeneral][6] - 50) * 11;
                }
                tmpValue = (tmpValue + 50) / 100 * 100;
                // attackerSide 0 hits right squads 12..23 and 1 hits left squads 0..11, lowest
                // slot first.
                if (attackerSide == 0) {
                    enemyDamage[0] = tmpValue;
                    tmpCount = 12;
                    tmpSum = 24;
                } else {
                    playerDamage[0] = tmpValue;
                    tmpCount = 0;
                    tmpSum = 12;
                }
                tmpValue = 0;
                loopIndex = tmpCount;
                while (loopIndex < tmpSum) {
                    if (battleUnits[loopIndex][3] > 0) {
                        if (attackerSide == 0) {
                            units[enemyUnits[battleSide == 0 ? battleIndex : battleCursor]][8 + battleUnits[loopIndex][0]]--;
                        } else {
                            units[playerUnits[battleSide == 0 ? battleCursor : battleIndex]][8 + battleUnits[loopIndex][0]]--;
                        }
                        battleUnits[loopIndex][3] = 0;
                        tmpValue++;
                        // Stops once damage / 100 squads are gone; at least one squad goes even
                        // when the rounded damage is 0.
                        if (tmpValue >= (attackerSide == 0 ? enemyDamage[0] : playerDamage[0]) / 100) {
                            break;
                        }
                    }
                    loopIndex++;
                }
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws the battle tile map as 16-px tiles, each clipped to its cell, with the tile sheet
     * shifted so that tile's image shows. While a skill animation plays, the field is black
     * instead.
     */
    public void drawBattlefield(Graphics graphics) {
        if (attackAnimTimer < 0) {
            mapViewX = 0;
            mapViewY = 0;
            drawY = 0;
            while (drawY < tileCols) {
                drawX = 0;
                while (drawX < tileRows) {
                    graphics.setClip(mapViewX, mapViewY, 16, 16);
                    tileSubRow = tileIds[drawX][drawY] / tileStride;
                    tileSubCol = tileIds[drawX][drawY] - tileSubRow * tileStride;
                    graphics.drawImage(tileImage, mapViewX - (tileSubCol << 4), mapViewY - (tileSubRow << 4), Graphics.TOP | Graphics.LEFT);
                    mapViewX += 16;
                    drawX++;
                }
                mapViewX = 0;
                mapViewY += 16;
                drawY++;
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Battle top bar: the city name, both factions' portraits and the soldier counts of the two
     * generals now fighting.
     */
    public void drawBattleHud(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(5401724);
        graphics.fillRect(4, 4, 168, 42);
        graphics.setColor(4215648);
        graphics.fillRect(6, 6, 164, 38);
        graphics.setColor(2438452);
        graphics.fillRect(43, 8, 91, 17);
        graphics.setColor(1257534);
        graphics.fillRect(41, 31, 41, 9);
        graphics.fillRect(92, 31, 41, 9);
        loopIndex = 0;
        while (loopIndex < 4) {
            graphics.setColor(frameColors[loopIndex]);
            graphics.drawRect(frameRects[loopIndex][0], frameRects[loopIndex][1], frameRects[loopIndex][2],
                    frameRects[loopIndex][3]);
            loopIndex++;
        }
        graphics.setColor(3227978);
        graphics.drawRect(43, 30, 42, 10);
        graphics.drawRect(92, 30, 42, 10);
        graphics.setColor(13541961);
        graphics.drawRect(42, 7, 92, 18);
        drawShadowText(graphics, cityNames[selectedCity], canvasWidth >> 1, 8, 16770578, 0, false, Graphics.TOP | Graphics.HCENTER);
        // Player attacking: the left portrait is the player's and the right is the city owner's.
        // Defending: the left is the attacking faction's and the right the player's.
        if (battleSide == 0) {
            tmpCount = playerUnits[battleCursor];
            tmpSum = enemyUnits[battleIndex];
            loopIndex = playerFaction;
            innerIndex = cityStats[selectedCity][4];
        } else {
            tmpCount = playerUnits[battleIndex];
            tmpSum = enemyUnits[battleCursor];
            loopIndex = actingFaction;
            innerIndex = playerFaction;
        }
        drawClipped(graphics, headImage, 7, 7, 30, 36, 7 - 30 * loopIndex, 7);
        drawClipped(graphics, headImage, 139, 7, 30, 36, 139 - 30 * innerIndex, 7);
        drawShadowText(graphics, String.valueOf(troopStrength(tmpCount)), 64, 28, 15382451, 0, false, Graphics.TOP | Graphics.HCENTER);
        drawShadowText(graphics, String.valueOf(troopStrength(tmpSum)), 112, 28, 15382451, 0, false, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Soldiers of a general, 100 per stored hundred across the three troop columns; an empty
     * slot's -1 gives 0.
     */
    public int troopStrength(int general) {
        if (general < 0) {
            return 0;
        }
        return 100 * (units[general][8] + units[general][9] + units[general][10]);
    }

    /**
     * Loads the battle map, then reads the /t1.d pack: 4 skipped bytes, a count byte, and entries
     * made of a name length, an ISO-8859-1 name, an int size and the image bytes. Three names are
     * kept; every other entry is decoded and dropped.
     */
    public void loadBattleImages() {
        loadBattleMap();
        try {
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream("/t1.d");
            DataInputStream stream = new DataInputStream(resourceStream);
            // The first 4 bytes of a pack are skipped without being read.
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int size = stream.readInt();
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("s.png")) {
                    soldierImage = image;
                }
                if (name.equals("m.png")) {
                    skillImage = image;
                }
                if (name.equals("fb.png")) {
                    tileImage = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tiles are run-length coded: -2 followed by a repeat count reuses the previous cell
    public void loadBattleMap() {
        // Cells are stored row by row over tileRows × tileCols. A normal cell is three bytes: the
        // id, a byte kept only in cellBuffer, and the flags.
        tileIds = null;
        try {
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream("/f.c");
            DataInputStream stream = new DataInputStream(resourceStream);
            tileRows = stream.readByte();
            tileCols = stream.readByte();
            // Collects the old grid before the new one is allocated.
            System.gc();
            tileIds = new byte[tileRows][tileCols];
            tileFlags = new byte[tileRows][tileCols];
            short repeat = 0;
            loopIndex = 0;
            while (loopIndex < tileRows) {
                innerIndex = 0;
                while (innerIndex < tileCols) {
                    if (repeat > 0) {
                        repeat--;
                    } else {
                        byte value = stream.readByte();
                        if (value == -2) {
                            // -2 with a count n makes this cell and the next n - 1 copy the
                            // previous cell, so -2, 4 fills four cells. A file starting with -2
                            // repeats whatever cellBuffer held from the last load.
                            repeat = (short) (stream.readShort() - 1);
                        } else {
                            cellBuffer[0] = value;
                            cellBuffer[1] = stream.readByte();
                            cellBuffer[2] = stream.readByte();
                        }
                    }
                    tileIds[loopIndex][innerIndex] = cellBuffer[0];
                    tileFlags[loopIndex][innerIndex] = cellBuffer[2];
                    innerIndex++;
                }
                loopIndex++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // Returns false once the wipe has finished
    public boolean drawTransition(Graphics graphics, boolean opening) {
        // Fourteen bars 20 px apart move 20 px per call, widening for an opening wipe or narrowing
        // for a closing one, with a solid block on one side; 15 calls make a whole wipe.
        graphics.setColor(0);
        loopIndex = 0;
        while (loopIndex < 14) {
            graphics.fillRect((transitionStep + loopIndex) * 20 - 160, 0, opening ? 2 * loopIndex : 18 - 2 * loopIndex,
                    canvasHeight);
            loopIndex++;
        }
        graphics.fillRect(opening ? (transitionStep + loopIndex) * 20 - 160 : -160, 0,
                opening ? canvasWidth + 50 : transitionStep * 20, canvasHeight);
        transitionStep++;
        // On the 15th call the counter resets for the next wipe, and a closing wipe ends on a
        // fully black screen.
        if (transitionStep > 14) {
            transitionStep = 0;
            if (!opening) {
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            }
            return false;
        }
        return true;
    }

    /**
     * Framed box: a fill inset by 5 px, then four nested outlines, each a rounded rectangle plus a
     * square one, the innermost in edgeColor.
     */
    public void drawPanel(Graphics graphics, int x, int y, int width, int height, int edgeColor, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 5, y + 5, width - 9, height - 9);
        graphics.setColor(7171437);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(11909301);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(7171437);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(edgeColor);
        graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
        graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * Draws only the width × height window at (x, y), with the image placed at (imageX, imageY);
     * to show source column 60 at x 7, pass imageX 7 - 60. It resets the clip to the full canvas,
     * so callers that need another clip must set it again.
     */
    public void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int imageX, int imageY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void loadMapData() {
        // The map image is loaded once and kept across new games.
        if (mapImage == null) {
            mapImage = loadPackedImage("map.png", "/c.d");
        }
        try {
            // Same run-length cell format as the battle map, with all three bytes kept.
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream("1.m");
            DataInputStream stream = new DataInputStream(resourceStream);
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            terrainTypes = new byte[mapWidth][mapHeight];
            terrainHeights = new byte[mapWidth][mapHeight];
            terrainData = new byte[mapWidth][mapHeight];
            short repeat = 0;
            loopIndex = 0;
            while (loopIndex < mapWidth) {
                innerIndex = 0;
                while (innerIndex < mapHeight) {
                    if (repeat > 0) {
                        repeat--;
                    } else {
                        byte value = stream.readByte();
                        if (value == -2) {
                            repeat = (short) (stream.readShort() - 1);
                        } else {
                            cellBuffer[0] = value;
                            cellBuffer[1] = stream.readByte();
                            cellBuffer[2] = stream.readByte();
                        }
                    }
                    terrainTypes[loopIndex][innerIndex] = cellBuffer[0];
                    terrainHeights[loopIndex][innerIndex] = cellBuffer[1];
                    terrainData[loopIndex][innerIndex] = cellBuffer[2];
                    innerIndex++;
                }
                loopIndex++;
            }
            // Then a short general count and, for each general, 15 stat bytes and a
            // length-prefixed UTF-8 name. This replaces every general, so loading it mid-game
            // resets them all.
            tmpValue = stream.readShort();
            unitCount = tmpValue;
            units = new byte[tmpValue][15];
            unitNames = new String[tmpValue];
            loopIndex = 0;
            while (loopIndex < tmpValue) {
                innerIndex = 0;
                while (innerIndex < 15) {
                    units[loopIndex][innerIndex] = stream.readByte();
                    innerIndex++;
                }
                tmpCount = stream.readByte();
                byte[] nameBytes = new byte[tmpCount];
                stream.readFully(nameBytes, 0, tmpCount);
                unitNames[loopIndex] = new String(nameBytes, "UTF-8");
                loopIndex++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops any key pressed during the slow load.
        clearKey();
    }

    /**
     * Reads the /c.d pack, in the same format as /t1.d, and keeps the map-screen images by name.
     */
    public void loadMapImages() {
        try {
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream("/c.d");
            DataInputStream stream = new DataInputStream(resourceStream);
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int size = stream.readInt();
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("f.png")) {
                    flagImage = image;
                }
                if (name.equals("b4.png")) {
                    dateImage = image;
                }
                if (name.equals("b1.png")) {
                    buttonImage = image;
                }
                if (name.equals("b3.png")) {
                    tabImage = image;
                }
                if (name.equals("name.png")) {
                    nameImage = image;
                }
                if (name.equals("number.png")) {
                    numberImage = image;
                }
                if (name.equals("turn.png")) {
                    turnImage = image;
                }
                if (name.equals("turn1.png")) {
                    turnIconImage = image;
                }
                if (name.equals("head.png")) {
                    headImage = image;
                }
                if (name.equals("turn3.png")) {
                    turn3Image = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /t1.d again, keeping the title background, the title image and the two story
     * portraits.
     */
    public void loadTitleImages() {
        try {
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream("/t1.d");
            DataInputStream stream = new DataInputStream(resourceStream);
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int size = stream.readInt();
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("b2.png")) {
                    backgroundImage = image;
                }
                if (name.equals("title.png")) {
                    titleImage = image;
                }
                if (name.equals("p1.png")) {
                    portraitImages[0] = image;
                }
                if (name.equals("p2.png")) {
                    portraitImages[1] = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(String text, int type) {
        // Appends to any text still waiting, so queued messages read as one, and restarts paging
        // at the first line.
        messageBuffer = messageBuffer + text;
        this.messageType = type;
        messageShowing = true;
        messageLines = 0;
    }

    public void handleMessageInput() {
        // Confirm, either soft key and down turn to the next line; up goes back one.
        switch (pendingKey) {
            case -7:
            case -6:
            case -2:
            case KEY_NUM5:
                messageLines++;
                break;
            case -1:
                if (messageLines > 0) {
                    messageLines--;
                }
                break;
            default:
                break;
        }
        clearKey();
    }

    public void drawMessage(Graphics graphics) {
        // Shows one 9-character line of messageBuffer per page; once messageLines pages past the
        // end, the box closes and the buffer empties.
        int linesPerPage = 1;
        int top = 84;
        int left = 12;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        drawPanel(graphics, 7, top - 4, 162, 33, 8547885, 0);
        int lines = 0;
        int column = 0;
        int start;
        // Skips messageLines lines, so a 20-character message has pages starting at 0, 9 and 18,
        // and a 4-character one closes after a single key press.
        for (start = 0; start < messageBuffer.length() && lines / linesPerPage < messageLines; start++) {
            column++;
            if (column >= messageCharsPerLine || messageBuffer.charAt(start) == '\n') {
                lines++;
                column = 0;
            }
        }
        if (start < messageBuffer.length()) {
            graphics.setColor(15195071);
            drawWrappedText(graphics, messageBuffer, left, top + 4, start, linesPerPage, messageCharsPerLine);
        } else {
            messageLines = 0;
            messageBuffer = "";
            messageShowing = false;
        }
    }

    public void setupFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    // '&' resets the line width counter without being drawn
    public void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int charsPerLine) {
        // Draws from start, one line per 18 px, until maxLines lines are out. A line ends after
        // charsPerLine characters, at a newline, or at the last character, so abc, a newline, then
        // de prints abc and, 18 px lower, de.
        String line = "";
        int lines = 0;
        int column = 0;
        for (; start < text.length() && lines < maxLines; start++) {
            if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
                line = line + text.charAt(start);
            }
            if (++column >= charsPerLine || text.charAt(start) == '\n' || start >= text.length() - 1) {
                graphics.drawString(line, x, y + lines * 18, 0);
                lines++;
                column = 0;
                line = "";
            }
            if (text.charAt(start) == '&') {
                column = 0;
            }
        }
    }

    public void saveGame() {
        // Writes the faction, the month, columns 0..4, 9 and 10 of each city 1..25, and 8 bytes
        // per general (stamina, energy, level, three troop counts, city, status) into one record.
        // Neighbour links, map positions and the generals' other stats come from the tables and
        // the resource on load.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(playerFaction);
            out.writeShort(turnCount);
            loopIndex = 1;
            while (loopIndex < cityStats.length) {
                innerIndex = 0;
                while (innerIndex < 11) {
                    if (innerIndex < 5 || innerIndex > 8) {
                        out.writeShort(cityStats[loopIndex][innerIndex]);
                    }
                    innerIndex++;
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < units.length) {
                out.writeByte(units[loopIndex][1]);
                out.writeByte(units[loopIndex][2]);
                out.writeByte(units[loopIndex][7]);
                out.writeByte(units[loopIndex][8]);
                out.writeByte(units[loopIndex][9]);
                out.writeByte(units[loopIndex][10]);
                out.writeByte(units[loopIndex][13]);
                out.writeByte(units[loopIndex][14]);
                loopIndex++;
            }
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            // The store holds one record: it is added when the store is empty and overwritten as
            // record 1 after that.
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
            // Clears leftover text so the confirmation shows alone.
            messageBuffer = "";
            showMessage("保存成功", -1);
        } catch (Exception e) {
            showMessage("保存失败", -1);
        }
    }

    public byte loadGame() {
        // Returns 1 after restoring a save and switching to the map loading state, and 0 when
        // there is no save or reading fails.
        try {
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            if (store.getNumRecords() > 0) {
                // Resets neighbours, names and positions first, since the save omits them. This
                // also sets turnCount to 2, which the next reads replace.
                loadCityTable();
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                playerFaction = in.readInt();
                turnCount = in.readShort();
                // Loads the generals before the save overwrites their columns. When they are
                // already loaded, the resource is not read again, so the columns a save omits keep
                // their current values.
                if (terrainTypes == null) {
                    loadMapData();
                }
                loopIndex = 1;
                while (loopIndex < cityStats.length) {
                    innerIndex = 0;
                    while (innerIndex < 11) {
                        if (innerIndex < 5 || innerIndex > 8) {
                            cityStats[loopIndex][innerIndex] = in.readShort();
                        }
                        innerIndex++;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < units.length) {
                    units[loopIndex][1] = in.readByte();
                    units[loopIndex][2] = in.readByte();
                    units[loopIndex][7] = in.readByte();
                    units[loopIndex][8] = in.readByte();
                    units[loopIndex][9] = in.readByte();
                    units[loopIndex][10] = in.readByte();
                    units[loopIndex][13] = in.readByte();
                    units[loopIndex][14] = in.readByte();
                    loopIndex++;
                }
                in.close();
                bytes.close();
                System.gc();
                effectMode = 3;
                screenState = 2;
                // subState 3 leads to the loading state, which skips loadMapData because
                // terrainTypes is now set.
                subState = 3;
                selectedCity = factionStartCity[playerFaction][0];
                return 1;
            }
            store.closeRecordStore();
            // Clears stale text before saying that no save exists.
            messageBuffer = "";
            showMessage("没有进度", -1);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // direction: 0 left, 1 right, 2 up, 3 down
    public void drawArrow(Graphics graphics, int x, int y, int direction, int lineColor, int fillColor) {
        if (direction == 0) {
            graphics.setColor(lineColor);
            graphics.drawLine(x + 0, y + 3, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 4, x + 7, y + 7);
            graphics.drawLine(x + 7, y + 0, x + 7, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 3, 2, 2);
            graphics.fillRect(x + 4, y + 2, 2, 4);
            graphics.fillRect(x + 6, y + 1, 1, 6);
        }
        if (direction == 1) {
            graphics.setColor(lineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 3);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 4);
            graphics.drawLine(x + 0, y + 0, x + 0, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 2, 2);
            graphics.fillRect(x + 2, y + 2, 2, 4);
            graphics.fillRect(x + 1, y + 1, 1, 6);
        }
        if (direction == 2) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 6, 6, 1);
            graphics.fillRect(x + 2, y + 4, 4, 2);
            graphics.fillRect(x + 3, y + 2, 2, 2);
            graphics.setColor(lineColor);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 7);
            graphics.drawLine(x + 0, y + 7, x + 3, y + 0);
            graphics.drawLine(x + 4, y + 0, x + 7, y + 7);
        }
        if (direction == 3) {
            graphics.setColor(lineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 0, x + 3, y + 7);
            graphics.drawLine(x + 4, y + 7, x + 7, y + 0);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, 6, 1);
            graphics.fillRect(x + 2, y + 2, 4, 2);
            graphics.fillRect(x + 3, y + 4, 2, 2);
        }
    }

    // Swaps colours in a PNG's PLTE chunk and rewrites the chunk CRC
    public void recolorPalette(byte[] png, int[] fromColors, int[] toColors) {
        // Finds the PLTE chunk type, the ASCII bytes P, L, T, E; length becomes its position.
        int length = png.length;
        int crc = -1;
        try {
            loopIndex = 0;
            while (loopIndex < length) {
                if (png[loopIndex] == 80 && png[loopIndex + 1] == 76 && png[loopIndex + 2] == 84
                        && png[loopIndex + 3] == 69) {
                    length = loopIndex;
                    break;
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < 4) {
                // The CRC covers the chunk type and its data, not the length field before them.
                crc = crcUpdate(png[length + loopIndex], crc);
                loopIndex++;
            }
            // Big-endian data length from the 4 bytes before the type; a 48-byte palette holds 16
            // colours.
            int paletteLength = (png[length - 4] & 0xff) << 24 | (png[length - 3] & 0xff) << 16
                    | (png[length - 2] & 0xff) << 8 | png[length - 1] & 0xff;
            for (int i = 0; i < paletteLength; i += 3) {
                int red = png[length + 4 + i] & 0xff;
                int green = png[length + 4 + i + 1] & 0xff;
                int blue = png[length + 4 + i + 2] & 0xff;
                innerIndex = 0;
                while (innerIndex < fromColors.length) {
                    if (red == (fromColors[innerIndex] >> 16 & 0xff) && green == (fromColors[innerIndex] >> 8 & 0xff)
                            && blue == (fromColors[innerIndex] & 0xff)) {
                        red = toColors[innerIndex] >> 16 & 0xff;
                        green = toColors[innerIndex] >> 8 & 0xff;
                        blue = toColors[innerIndex] & 0xff;
                        png[length + 4 + i] = (byte) red;
                        png[length + 4 + i + 1] = (byte) green;
                        png[length + 4 + i + 2] = (byte) blue;
                    }
                    innerIndex++;
                }
                crc = crcUpdate(png[length + 4 + i], crc);
                crc = crcUpdate(png[length + 4 + i + 1], crc);
                crc = crcUpdate(png[length + 4 + i + 2], crc);
            }
            // Final inverted CRC, written big-endian right after the palette data. If no PLTE
            // chunk exists, the reads past the end throw and the catch leaves the data as it was.
            int checksum = ~crc;
            png[length + 4 + paletteLength] = (byte) (checksum >> 24);
            png[length + 4 + paletteLength + 1] = (byte) (checksum >> 16);
            png[length + 4 + paletteLength + 2] = (byte) (checksum >> 8);
            png[length + 4 + paletteLength + 3] = (byte) checksum;
        } catch (Exception e) {
        }
    }

    public int crcUpdate(byte value, int crc) {
        // One byte of the reflected CRC-32 that PNG uses, polynomial 0xEDB88320, in eight shift
        // steps. It uses the shared innerIndex as its bit counter, so recolorPalette calls it only
        // outside its colour loop.
        int result = crc ^ (value & 0xff);
        innerIndex = 0;
        while (innerIndex < 8) {
            if ((result & 1) != 0) {
                result = result >>> 1 ^ 0xedb88320;
            } else {
                result >>>= 1;
            }
            innerIndex++;
        }
        return result;
    }

    public Image loadPackedImage(String name, String packPath) {
        try {
            // Scans the pack for one entry by name, skipping the others by their size. Returns
            // null when the name is absent or anything fails.
            InputStream resourceStream = MainMidlet.instance.getClass().getResourceAsStream(packPath);
            DataInputStream stream = new DataInputStream(resourceStream);
            stream.skipBytes(4);
            byte count = stream.readByte();
            int i = 0;
            while (i < count) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String entryName = new String(nameBytes, "ISO8859_1");
                int size = stream.readInt();
                if (!entryName.equals(name)) {
                    stream.skipBytes(size);
                    i++;
                    continue;
                }
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                // Recolouring is keyed off the shared tmpValue: a hundreds part above 0 turns it
                // on, and the remainder picks a colour set, so 101 selects set 1. Other remainders
                // pass zeroed arrays.
                if (tmpValue / 100 > 0) {
                    int[] fromColors = new int[3];
                    int[] toColors = new int[3];
                    switch (tmpValue % 100) {
                        case 1:
                            fromColors[0] = 13355373;
                            fromColors[1] = 12230483;
                            fromColors[2] = 11170624;
                            toColors[0] = 14656887;
                            toColors[1] = 11170624;
                            toColors[2] = 11422748;
                            break;
                        default:
                            break;
                    }
                    recolorPalette(data, fromColors, toColors);
                }
                Image image = Image.createImage(data, 0, data.length);
                stream.close();
                return image;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Number keys 2/4/6/8 act as arrow keys, the fire key as 5
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            default:
                break;
        }
        // Only the latest key is kept; a second press before the next frame replaces the first.
        this.pendingKey = keyCode;
        // The fire key arrives as -5 and is stored as KEY_NUM5, which every handler treats as
        // confirm.
        if (keyCode == -5) {
            this.pendingKey = KEY_NUM5;
        }
    }

    public void keyReleased(int keyCode) {
        // Maps number keys as keyPressed does, so releases match the stored codes.
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            default:
                break;
        }
        // On the free map and during target picking, releasing an arrow clears it, because
        // handleMapInput leaves arrows pending and would otherwise keep stepping.
        if (screenState == 2 && (subState == 0 || subState == 1 && (subMode == 11 || subMode == 23)) && !messageShowing) {
            switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                    clearKey();
                    break;
                default:
                    break;
            }
        }
    }

    // 8888 marks that no key press is pending
    public void clearKey() {
        pendingKey = 8888;
    }
}
