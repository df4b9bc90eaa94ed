/*
 * Drives the menus through one shared Phone and reads MainScreen's static fields by name to check
 * what they hold. The helpers select, choose and key turn key presses into waits on the state the
 * menu reaches. Tests first write the save arrays they rely on (levelLock, playerTitle,
 * challengeTimes) and then check selections, hint text ids, rendered pixels and sound state.
 */
package demo;

import static demo.ConstantIds.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, driven with keys on one phone; every test starts and ends on the idle main menu. */
public class MenuTest {
    /**
     * Started once for the whole class, so whatever one test writes into the game's arrays stays
     * there for the next test.
     */
    private static Phone phone;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        phone = Phone.start().toMainMenu(true);
    }

    static int screen(Phone phone, String field) throws Exception {
        return ((Integer) phone.get("unnamed.MainScreen", field)).intValue();
    }

    static int[] items(Phone phone) throws Exception {
        return (int[]) phone.get("unnamed.MainScreen", "currentMenu");
    }

    /** Moves the selection down to the item. */
    static void select(Phone phone, int item) throws Exception {
        // Presses DOWN at most 8 times, so an item that is not on the menu ends at the assert
        // below instead of looping.
        for (int i = 0; i < 8 && items(phone)[screen(phone, "selection")] != item; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(item, items(phone)[screen(phone, "selection")]);
    }

    /** Takes the item and waits until the screen it opens is up. */
    static void choose(Phone phone, int item, int pathState) throws Exception {
        select(phone, item);
        phone.press(Phone.FIRE);
        phone.untilMenuIdle(pathState);
        // After the path state is reached, steps one frame at a time until MainScreen's tick is
        // above 15, and only then hands control back.
        while (screen(phone, "tick") <= 15) {
            phone.frames(1);
        }
    }

    /** A key event alone: "keyPressed" or "keyReleased". */
    static void key(final Phone phone, final String event, final int code) throws Exception {
        // Runs through phone.between, so a press can be sent without its release; hold relies on
        // this to keep a key down.
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                phone.call(phone.canvas, event, Integer.valueOf(code));
            }
        });
    }

    private static byte[] levelLock() throws Exception {
        return (byte[]) Phone.get(phone.game, "levelLock");
    }

    @Test
    public void mainMenuSelectionMovesWithItsHint() throws Exception {
        int[] items = items(phone);
        int first = screen(phone, "selection");
        for (int i = 1; i <= items.length + 1; i++) {
            phone.press(i <= items.length ? Phone.DOWN : Phone.UP);
            // For 4 items starting at 0: four DOWN presses give 1, 2, 3, 0 (wrapping), then the UP
            // on i = 5 gives (0 + 3) % 4 = 3.
            int at = (first + (i <= items.length ? i : items.length - 1)) % items.length;
            assertEquals(at, screen(phone, "selection"));
            // The hint id is IDS_MAINMENU_HINT_1 plus the item id minus one.
            assertEquals(IDS_MAINMENU_HINT_1 + items[at] - 1, screen(phone, "textIndex"));
        }
    }

    /** Story (map 14) is taken in the level map test. */
    @Test
    public void levelSelectOpensChallengeTitlesAndBack() throws Exception {
        byte[] titles = (byte[]) Phone.get(phone.game, "playerTitle");
        // Entries 0 and 3 are set to 0, and these become the plain title items IDS_PLAYER_TITLE_1
        // + index in the assert below; the others, set to 1, show IDS_SLOT_LOCK.
        System.arraycopy(new byte[] {0, 1, 1, 0, 1}, 0, titles, 0, 5);
        choose(phone, IDS_MAINMENU_1, 8);
        assertArrayEquals(new int[] {IDS_LEVEL_SELECT_2, IDS_LEVEL_SELECT_3, IDS_LEVEL_SELECT_4, IDS_MENU_BACK}, items(phone));
        choose(phone, IDS_LEVEL_SELECT_3, 15);
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuIdle(8);
        choose(phone, IDS_LEVEL_SELECT_4, 16);
        assertArrayEquals(new int[] {IDS_PLAYER_TITLE_1, IDS_SLOT_LOCK, IDS_SLOT_LOCK, IDS_PLAYER_TITLE_1 + 3, IDS_SLOT_LOCK},
                items(phone));
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuIdle(8);
        choose(phone, IDS_MENU_BACK, 3);
    }

    @Test
    public void levelMapCursorHintsLocksAndStartingALevel() throws Exception {
        byte[] lock = levelLock();
        // Every level is locked (1) except level 0, which is open, and level 4, which is set to 2.
        Arrays.fill(lock, (byte) 1);
        lock[0] = 0;
        lock[4] = 2;
        choose(phone, IDS_MAINMENU_1, 8);
        choose(phone, IDS_LEVEL_SELECT_2, 14);
        Set<Integer> seen = new HashSet<Integer>();
        for (int row = 0; row < 8; row++) {
            if (row > 0) {
                phone.press(Phone.DOWN);
            }
            // cursorPos holds the row above bit 8 and the column in the low byte; 2 << 8 | 1 is
            // row 2, column 1.
            while ((screen(phone, "cursorPos") & 255) != 0) {
                phone.press(Phone.LEFT);
            }
            // Presses RIGHT until cursorPos stops changing, which is the end of the row, and
            // counts each new position as the next level for the hint check.
            for (int at = -1; at != screen(phone, "cursorPos"); phone.press(Phone.RIGHT)) {
                at = screen(phone, "cursorPos");
                assertEquals("row " + row, row, at >> 8);
                assertEquals("hint of level " + seen.size(), lock[seen.size()] == 1,
                        screen(phone, "textIndex") == IDS_LEVEL_LOCKED);
                seen.add(Integer.valueOf(at));
            }
        }
        // Eight rows give fifteen distinct positions in all.
        assertEquals(15, seen.size());
        phone.press(Phone.DOWN);
        assertEquals(7 << 8, screen(phone, "cursorPos"));
        phone.press(Phone.FIRE);
        phone.frames(3);
        // FIRE here leaves menu 14 in place and sets no next state.
        assertEquals(14, phone.menu());
        assertEquals(-1, screen(phone, "nextState"));
        for (int row = 7; row > 2; row--) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.RIGHT);
        // Row 2, column 1 is level index 4, the entry set to 2 above, and choosing it starts the
        // game (state 100).
        assertEquals(2 << 8 | 1, screen(phone, "cursorPos"));
        phone.press(Phone.FIRE);
        phone.untilState(100);
        assertEquals(113, phone.menu());
        assertEquals(4, ((Integer) Phone.get(phone.game, "levelIndex")).intValue());
        phone.untilState(101);
        // From the running game, SOFT_RIGHT opens menu 112, and its quit item leads back to state
        // 3.
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuIdle(112);
        choose(phone, IDS_QUIT_GAME, 3);
    }

    /** Renders the About screen as it is now. */
    private static int[] about() throws Exception {
        final Image image = Image.createImage(240, 320);
        // Renders MainScreen onto a 240x320 image inside phone.between, then reads back every
        // pixel.
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                phone.call(Phone.get(phone.game, "mainScreen"), "render", image.getGraphics());
            }
        });
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Which figures differ: P(ercent), L(evels done), C(hallenges played), T(itles). */
    private static String figures(int[] a, int[] b) {
        String changed = "";
        // The bands are pixel rows 79-113, 113-147, 147-175 and 175-225; a band adds its letter
        // when any of its rows differ.
        int[] top = {79, 113, 147, 175, 225};
        for (int i = 0; i < 4; i++) {
            if (!Arrays.equals(Arrays.copyOfRange(a, top[i] * 240, top[i + 1] * 240),
                    Arrays.copyOfRange(b, top[i] * 240, top[i + 1] * 240))) {
                changed += "PLCT".charAt(i);
            }
        }
        return changed;
    }

    @Test
    public void aboutShowsTheGamesCompletion() throws Exception {
        byte[] lock = levelLock();
        byte[] titles = (byte[]) Phone.get(phone.game, "playerTitle");
        int[] challenges = (int[]) Phone.get(phone.game, "challengeTimes");
        Arrays.fill(lock, (byte) 1);
        Arrays.fill(titles, (byte) 1);
        challenges[0] = 0;
        choose(phone, IDS_MAINMENU_2, 10);
        int[] before = about();
        lock[3] = 2;
        int[] levelDone = about();
        // Marking level 3 as 2 changes the percent and levels-done figures.
        assertEquals("PL", figures(before, levelDone));
        titles[2] = 0;
        int[] titleGained = about();
        // Clearing title 2 changes the percent and titles figures; the challenge time below
        // changes only its own figure.
        assertEquals("PT", figures(levelDone, titleGained));
        challenges[0] = 7;
        assertEquals("C", figures(titleGained, about()));
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuIdle(3);
    }

    @Test
    public void soundItemTurnsTheGameAndTheTitleMusicOnAndOff() throws Exception {
        choose(phone, IDS_MAINMENU_3, 11);
        // Toggles twice, so sound ends in the state it started in; each time the game flag, the
        // item text and the music player must follow.
        for (int i = 0; i < 2; i++) {
            boolean on = !((Boolean) phone.get("unnamed.MainScreen", "soundOn")).booleanValue();
            phone.press(Phone.FIRE);
            assertEquals(on, ((Boolean) phone.get("unnamed.MainScreen", "soundOn")).booleanValue());
            assertEquals(on, ((Boolean) phone.get("demo.GameScreen", "soundEnabled")).booleanValue());
            assertEquals(on ? IDS_SOUND_ITEM_ON : IDS_SOUND_ITEM_OFF, items(phone)[0]);
            Player player = (Player) Phone.get(phone.get("demo.GameScreen", "bgm"), "player");
            assertEquals(on, player.getState() == Player.STARTED);
        }
        choose(phone, IDS_MENU_BACK, 3);
    }

    @Test
    public void howToPlayAndCreditsScrollWithinBounds() throws Exception {
        // Each entry is the menu item, the state it opens and the lowest scroll offset, for
        // example -(360 - 145) = -215; the offset starts at 5, which is the upper bound.
        int[][] screens = {{IDS_MAINMENU_4, 17, -(360 - 145)}, {IDS_MAINMENU_6, 12, -(500 - 145)}};
        for (int[] s : screens) {
            choose(phone, s[0], s[1]);
            assertEquals(5, screen(phone, "scrollOffset"));
            hold(Phone.DOWN, s[2]);
            hold(Phone.UP, 5);
            phone.press(Phone.SOFT_RIGHT);
            phone.untilMenuIdle(3);
        }
    }

    /** Holds the key until the text has scrolled to the bound, and checks it stays there. */
    private static void hold(int code, final int bound) throws Exception {
        key(phone, "keyPressed", code);
        phone.until("scrolled to " + bound, new Phone.Check() {
            public boolean ok() throws Exception {
                return screen(phone, "scrollOffset") == bound;
            }
        });
        // Two more frames with the key still held must leave the offset at the bound.
        phone.frames(2);
        assertEquals(bound, screen(phone, "scrollOffset"));
        key(phone, "keyReleased", code);
        phone.frames(1);
    }

    @Test
    public void starPound1PoundOpensEveryLevel() throws Exception {
        byte[] lock = levelLock();
        Arrays.fill(lock, (byte) 1);
        // On the idle main menu, the sequence *, #, 1, # sets every levelLock entry to 0 and
        // leaves the menu at 3.
        int[] keys = {Phone.STAR, Phone.POUND, '1', Phone.POUND};
        for (int k : keys) {
            phone.press(k);
        }
        assertArrayEquals(new byte[lock.length], lock);
        assertEquals(3, phone.menu());
    }
}
