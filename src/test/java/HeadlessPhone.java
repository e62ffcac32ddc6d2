import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Runs the game in MicroEmulator's Headless host inside the test's JVM and plays it by keys
public class HeadlessPhone {
    /**
     * Arrows and soft keys have negative codes; FIRE is 53, the MIDP code of the 5 key
     * (Canvas.KEY_NUM5).
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = 53;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static SanguoCanvas game;

    // A fresh MIDlet, as the phone starts it; returns once its canvas exists
    public static void start() {
        // Cleared first, so the await below cannot pick up the canvas of an earlier run.
        SanguoCanvas.instance = null;
        // --usesystemclassloader loads the MIDlet through the test's own class loader, so
        // SanguoCanvas.instance and MainMidlet.instance are the same statics the test reads.
        Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" }));
        // As a daemon, the host thread never keeps the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        await("the canvas to start", () -> SanguoCanvas.instance != null && MainMidlet.instance != null);
        game = SanguoCanvas.instance;
    }

    // The main menu of a freshly started game, its intro pressed through
    public static void startToMainMenu() {
        start();
        await("the title", () -> game.screenState == 0 && game.subState == 4 && game.subPhase == 1);
        press(FIRE);
        await("the main menu", () -> game.screenState == 1 && game.subState == 0);
    }

    // The main menu: a running game is sent back to it with its cursors at the top, otherwise a new one is started
    public static void mainMenu() {
        if (game == null || MainMidlet.instance == null || !SanguoCanvas.running) {
            startToMainMenu();
        } else {
            // A message box left by an earlier test is dropped before the screen is switched.
            game.messageShowing = false;
            game.messageBuffer = "";
            game.screenState = 1;
            game.subState = 0;
            await("the main menu", () -> game.screenState == 1 && game.subState == 0);
        }
        // Cursors, the random source and sound are reset on both paths, so no test inherits them
        // from the one before.
        game.menuCursor = 0;
        game.menuIndex = 0;
        game.listOffset = 0;
        game.listCursor = 0;
        game.random = new Random();
        game.soundOn = true;
    }

    // Presses each key for exactly one frame: some screens act on a key for as long as it is held
    public static void press(int... keys) {
        for (int key : keys) {
            // Waiting for a new frame before the press and before the release makes every press
            // seen by at least one whole frame.
            nextFrame();
            sleep(30);
            game.keyPressed(key);
            nextFrame();
            sleep(50);
            game.keyReleased(key);
        }
    }

    public static void nextFrame() {
        // frameStart changes once per frame; if the game loop has stopped, this ends in the
        // 15-second timeout.
        long frame = game.frameStart;
        await("a frame", () -> game.frameStart != frame);
    }

    // Waits for a message box that holds the text, then presses it away line by line
    public static void expectMessage(String text) {
        await("the message " + text, () -> game.messageShowing && game.messageBuffer.contains(text));
        // One FIRE per page, until the box closes.
        while (game.messageShowing) {
            press(FIRE);
        }
    }

    // A new war as the warlord (1 刘备, 4 曹操), up to the strategy map with the cursor on his city
    public static void newWar(int warlord) {
        mainMenu();
        press(FIRE);
        await("the story", () -> game.subState == 10);
        press(RIGHT_SOFT);
        await("the choice of warlord", () -> game.subState == 11);
        // Only 4 needs a key; any other value takes the preselected warlord, 1 刘备.
        if (warlord == 4) {
            press(RIGHT);
        }
        press(FIRE);
        await("the confirm bar", () -> game.confirmOpen && game.dialogCursor == 0);
        press(FIRE);
        await("the strategy map", () -> game.screenState == 2 && game.subState == 0 && game.units != null);
    }

    // Opens the command menu of the city under the cursor and chooses an order in it
    public static void command(int row, int col) {
        press(FIRE);
        await("the command menu", () -> game.subState == 1 && game.subMode == 0 && game.animFrame == 0);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        await("the orders", () -> game.subMode == 3 && game.animFrame == 0);
        for (int i = 0; i < col; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Confirms the end of the month and waits until the new month's map is back
    public static void endMonth() {
        press(RIGHT_SOFT);
        await("the end-of-month question", () -> game.subState == 7 && game.dialogCursor == 0);
        press(FIRE);
        await("the month to end", () -> game.subState != 7 && game.subState != 8);
    }

    // A new war as 刘备 up to the end of its second month, when 袁绍 attacks 并州 from 冀州
    public static void computerAttack() {
        newWar(1);
        game.turnCount = 3;
        endMonth();
        expectMessage("翼州进攻我方城市");
    }

    // Leaves the command menu, its lists and animations for the map
    public static void backToMap() {
        await("the map", () -> {
            // A key is pressed only when no animation runs. The await repeats it until subState is
            // 0, so any depth of open menus is closed within the one 15-second deadline.
            if (game.subState != 0 && game.animFrame == 0) {
                press(RIGHT_SOFT);
            }
            return game.subState == 0;
        });
    }

    // A Random whose every draw is the same value, so randomInt(max) is value % (max + 1)
    public static Random fixedRandom(int value) {
        // Only nextInt() is fixed. nextInt(int), nextDouble() and the other draws of
        // java.util.Random still come from its own seed.
        return new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        };
    }

    public static int general(String name) {
        for (int i = 0; i < game.unitNames.length; i++) {
            if (game.unitNames[i].equals(name)) {
                return i;
            }
        }
        // An unknown name throws, so a misspelt name fails the test at the lookup.
        throw new IllegalArgumentException(name);
    }

    public static void await(String what, BooleanSupplier condition) {
        // The condition is polled every 20 ms for up to 15 seconds; the failure names the screen,
        // sub-state and sub-mode reached.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " on screen " + game.screenState + "/" + game.subState + "/" + game.subMode);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
