/*
 * Checks the MIDlet's life outside the war: start-up through the splashes to the title, the main
 * menu's wrapping cursor, the help and about pages, the sound switch and its MIDI player, exit,
 * and a pause and resume driven through MicroEmulator's MIDletBridge. Each test begins with start
 * or mainMenu, and mainMenu reuses a running canvas, resetting its cursors and switching sound
 * back on before each test.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends HeadlessPhone {

    @Test
    public void launchShowsSplashesTitleAndMainMenu() {
        start();
        await("the second splash", () -> game.subState == 1);
        await("the title", () -> game.subState == 4 && game.subPhase == 1);
        assertNotNull(game.backgroundImage);
        assertNotNull(game.titleImage);
        assertNotNull(game.buttonImage);
        assertEquals(0, game.screenState);
        press(FIRE);
        await("the main menu", () -> game.screenState == 1);
        assertEquals(0, game.menuCursor);
        press(DOWN);
        assertEquals(1, game.menuCursor);
        // From entry 1, two UPs land on entry 5, so the menu's six entries wrap past 0 to the
        // last, and DOWN from 5 wraps back to 0.
        press(UP, UP);
        assertEquals(5, game.menuCursor);
        press(DOWN);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void helpAndAboutScrollAndReturn() {
        mainMenu();
        // The third entry opens the help, and the await lets the text scroll on its own before
        // keys are tried on it.
        press(DOWN, DOWN, FIRE);
        assertEquals(3, game.subState);
        await("the help to scroll", () -> game.dialogOffset > 10);
        int offset = game.dialogOffset;
        press(DOWN);
        assertTrue(game.dialogOffset >= offset + 10);
        offset = game.dialogOffset;
        press(UP);
        assertTrue(game.dialogOffset < offset);
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
        // Leaving the help resets its scroll, so it opens at the top next time.
        assertEquals(0, game.dialogOffset);
        press(DOWN, FIRE);
        assertEquals(4, game.subState);
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
        // Back from the about page, the cursor is still on the entry that opened it.
        assertEquals(3, game.menuCursor);
    }

    @Test
    public void soundTogglesTheMusic() {
        mainMenu();
        await("the music", () -> game.midiPlayer != null && game.midiPlayer.getState() == Player.STARTED);
        // Two UPs from entry 0 wrap to entry 4, the sound switch; FIRE on it a second time starts
        // the music again.
        press(UP, UP, FIRE);
        await("the music to stop", () -> !game.soundOn && game.midiPlayer != null
                && game.midiPlayer.getState() != Player.STARTED);
        assertEquals(0, game.subState);
        press(FIRE);
        await("the music again", () -> game.soundOn && game.midiPlayer != null
                && game.midiPlayer.getState() == Player.STARTED);
    }

    @Test
    public void exitEndsTheMidlet() {
        mainMenu();
        // One UP wraps to entry 5, which ends the MIDlet and stops the canvas.
        press(UP, FIRE);
        await("the MIDlet to end", () -> MainMidlet.instance == null);
        assertFalse(SanguoCanvas.running);
    }

    @Test
    public void pauseAndResumeBringBackTheSameScreen() throws Exception {
        mainMenu();
        press(DOWN, DOWN, DOWN);
        MainMidlet midlet = MainMidlet.instance;
        Display display = Display.getDisplay(midlet);
        // pauseApp followed by another screen on the display stands for an incoming call; the
        // music must stop while paused.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        display.setCurrent(new Form("call"));
        await("the music to stop", () -> !game.soundOn && game.midiPlayer.getState() != Player.STARTED);
        // startApp must bring back the same canvas with the menu cursor where it was, and keys
        // must still move it.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await("the canvas again", () -> display.getCurrent() == game);
        assertSame(game, SanguoCanvas.instance);
        assertEquals(1, game.screenState);
        assertEquals(3, game.menuCursor);
        press(DOWN);
        assertEquals(4, game.menuCursor);
    }
}
