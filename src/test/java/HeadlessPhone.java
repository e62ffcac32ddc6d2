import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Runs the game in MicroEmulator's Headless host inside the test's JVM and plays it by keys
public class HeadlessPhone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = 53;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static SanguoCanvas game;

    // A fresh MIDlet, as the phone starts it; returns once its canvas exists
    public static SanguoCanvas start() {
        SanguoCanvas.instance = null;
        Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" }));
        host.setDaemon(true);
        host.start();
        await("the canvas to start", () -> SanguoCanvas.instance != null && MainMidlet.instance != null);
        game = SanguoCanvas.instance;
        return game;
    }

    // The main menu: a running game is sent back to it, otherwise a new one is started and its intro pressed through
    public static SanguoCanvas mainMenu() {
        if (game == null || MainMidlet.instance == null || !SanguoCanvas.running) {
            start();
            await("the title", () -> game.screenState == 0 && game.subState == 4 && game.subPhase == 1);
            press(FIRE);
        } else {
            game.messageShowing = false;
            game.messageBuffer = "";
            game.screenState = 1;
            game.subState = 0;
        }
        await("the main menu", () -> game.screenState == 1 && game.subState == 0);
        game.menuCursor = 0;
        return game;
    }

    // Presses and releases each key, giving the game the frames to take it
    public static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            long end = System.currentTimeMillis() + 600;
            while (game.pendingKey != 8888 && System.currentTimeMillis() < end) {
                sleep(20);
            }
            game.keyReleased(key);
            sleep(150);
        }
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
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
