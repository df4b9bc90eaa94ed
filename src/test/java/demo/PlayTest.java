package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Playing a level. One game runs for the class; each test takes it from wherever it
 * stands to the level it needs.
 * Levels run quiet: no random balls, so that every ball is one a test sent.
 */
public class PlayTest {
    /**
     * STORY and CHALLENGE are the menu numbers of the two level maps. On menu 8 the map's item is
     * map − STORY, so story is item 0 and challenge is item 1.
     */
    static final int STORY = 14, CHALLENGE = 15;
    /**
     * These are the values of Player.PREFETCHED and Player.STARTED in javax.microedition.media,
     * compared with what a sound's player reports.
     */
    static final int PREFETCHED = 300, STARTED = 400;
    /** Where each axis lies after a quarter turn about z (RIGHT). */
    static final int[] QUARTER_TURN = { 2, 3, 1, 0, 4, 5 };

    /**
     * Every test shares one game, so each test first reaches a known place through play() or
     * rest(), whatever the test before it left.
     */
    static Phone phone;
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start().toMainMenu(true);
        game = phone.game;
    }

    @Test
    public void ballsLandClearTurnBombAndEachModeEnds() throws Exception {
        play(STORY, 0); // mode 1: hold out until the clock runs out
        assertEquals("the scene is clipped to the viewport below the title bar", viewport(), sceneClip());
        // Sound is switched on so that the explosion player can be seen going from prefetched to
        // started.
        sound(true);
        // one ball from each side: each lands on the axis of its side
        Object[] flown = { launch(0, 0), launch(1, 1), launch(2, 2), launch(1, 3) };
        for (int side = 0; side < 4; side++) {
            // The landings are awaited one by one, with flights kept short by the ballSpeed that
            // begin() sets.
            land(flown[side]);
        }
        for (int side = 0; side < 4; side++) {
            assertEquals("side " + side, Arrays.asList(flown[side]), balls(side));
        }

        // a third ball of a colour in a row: the row clears, with the combo score and the explosion sound
        final Object explosion = Phone.get(phone.get("demo.GameScreen", "sndExplosion"), "player");
        assertEquals(PREFETCHED, state(explosion));
        int score = integer("score");
        // flown[0] is kind 0 and already lies on side 0. One more placed at once and a third flown
        // in make the run of three.
        stack(0, 0);
        final Object third = launch(0, 0);
        phone.until("the explosion sound starts", new Phone.Check() {
            public boolean ok() throws Exception {
                return state(explosion) == STARTED;
            }
        });
        land(third);
        assertEquals(0, balls(0).size());
        // A clear of n balls scores 10 · 2^(n−1): 3 balls give 40 and 5 give 160.
        assertEquals("three in a row score 10 * 2^2", score + 40, integer("score"));

        // the bomb
        stack(1, 2);
        // Side 1 now holds kind 1 innermost with kind 2 outside it, and the bomb has to leave that
        // outer ball.
        Object outer = balls(1).get(1);
        // With one bomb left, FIRE spends it.
        put("bombsLeft", 1, "bombTimer", 1000f);
        phone.press(Phone.FIRE);
        assertEquals(0, integer("bombsLeft"));
        assertEquals("the bomb takes the innermost ball of each side", Arrays.asList(outer), balls(1));
        // Sides 2 and 3 held one ball each, so both are left empty.
        assertEquals(0, balls(2).size() + balls(3).size());

        // a quarter turn: each column lies on a new axis
        Object[] columns = (Object[]) Phone.get(board(), "columns");
        // The same column objects are read again after the turn, so each index in columns names
        // the same column before and after.
        int[] before = axes(columns);
        phone.press(Phone.RIGHT);
        // The board is not ready while it turns. RulesTest shows that a second turn is ignored
        // until then.
        phone.until("the turn ends", new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) phone.call(board(), "isReady")).booleanValue();
            }
        });
        for (int i = 0; i < columns.length; i++) {
            // Axis 0 goes to 2, 2 to 1, 1 to 3 and 3 to 0, while 4 and 5 stay. So the ball left on
            // side 1 ends on side 3.
            assertEquals("column " + i, QUARTER_TURN[before[i]], axes(columns)[i]);
        }
        assertEquals(Arrays.asList(outer), balls(3));

        // A full side 0 with no clear loses in mode 1. The same overflow ends mode 2 as a win.
        overflow(); // lost in mode 1
        untilLost();
        // A retry of story level 0 shows the tutorial again, so it is skipped as play() does.
        retry(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT); // skip the tutorial
        phone.untilState(101);
        // begin() sets the quiet launch values again for the restarted level.
        begin();
        // With 0.3 s left, the clock runs out within a few frames.
        put("timeLeft", 0.3f); // the clock runs out: won in mode 1
        untilWon();

        play(STORY, 1); // mode 0: collect the target colour against the clock
        put("timeLeft", 0.3f); // lost in mode 0
        untilLost();
        retry(Phone.FIRE);
        begin();
        // The target is read after begin(), so it is the target of this try.
        int target = ((Integer) Phone.get(game, "targetType")).intValue();
        put("targetBalls", 3); // won once three balls of the target colour are cleared
        // Two balls of the target colour are placed at once, and the third flown in completes a
        // run on side 0.
        stack(0, target, target);
        launch(target, 0);
        untilWon();
        assertEquals("two particles a ball reach the gauge", 6, integer("wantedCount"));

        // Challenge level 4 runs in mode 2, where the clock counts up.
        play(CHALLENGE, 4); // mode 2: hold out as long as you can
        assertClock(1);
        // 200 s are held out, so the record that follows is the clock at the end.
        put("timeLeft", 200f);
        overflow(); // won in mode 2, the time held out its record
        untilWon();
        // The record of level 4 is the clock as Float text; 200.5 reads "200.5".
        assertEquals("" + Phone.get(game, "timeLeft"), records()[4]);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundShowsHowToPlayAndQuits() throws Exception {
        play(CHALLENGE, 0);
        // SOFT_RIGHT in play opens the pause menu: state 24, menu 112.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(24, phone.state());
        assertEquals(112, phone.menu());
        float time = real("timeLeft");
        // The delta is 0 because a paused clock must not move at all over three frames.
        phone.frames(3);
        assertEquals("paused, the clock stands still", time, real("timeLeft"), 0f);
        // After continue the game is back in play (104), and a frame later its menu reads 111.
        choose(0); // continue
        phone.untilState(104);
        phone.frames(1);
        assertEquals(111, phone.menu());
        // Challenge level 0 runs in mode 1, where the clock counts down.
        assertClock(-1);

        phone.press(Phone.SOFT_RIGHT);
        boolean sound = ((Boolean) phone.get("demo.GameScreen", "soundEnabled")).booleanValue();
        // Item 1 flips soundEnabled each time it is taken. Taken twice, it ends as it was for the
        // tests that follow.
        choose(1); // sound
        assertEquals(!sound, ((Boolean) phone.get("demo.GameScreen", "soundEnabled")).booleanValue());
        choose(1);
        assertEquals(sound, ((Boolean) phone.get("demo.GameScreen", "soundEnabled")).booleanValue());
        choose(2); // how to play
        phone.untilMenu(115);
        // A tick past 15 is the same wait rest() keeps before SOFT_RIGHT leaves how to play.
        phone.until("how to play shows", new Phone.Check() {
            public boolean ok() throws Exception {
                return menuInt("tick") > 15;
            }
        });
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuIdle(112);
        choose(3); // quit
        // Quit passes through menu 6 and settles on menu 3 in state 1.
        phone.untilMenu(6);
        phone.untilMenuIdle(3);
        assertEquals(1, phone.state());
    }

    @Test
    public void winShowsResultsOpensLinkedLevelsRecordsTitlesAndSaves() throws Exception {
        // Level 3 is locked too, to show that a level without a link stays locked.
        play(STORY, 2); // links to levels 4 and 5
        final byte[] locks = (byte[]) Phone.get(game, "levelLock");
        phone.between(new Phone.Action() {
            public void run() {
                locks[3] = locks[4] = locks[5] = 1;
            }
        });
        put("timeLeft", 0.3f);
        untilWon();
        assertEquals(Arrays.asList(81, 82, 83, 84, 86, 90), results());
        assertEquals(STORY, phone.menu());
        // Locks 2 to 5 after the win: level 2 is won (2), 3 stays locked (1), and 4 and 5 are
        // opened (0).
        assertArrayEquals(new byte[] { 2, 1, 0, 0 }, Arrays.copyOfRange(locks, 2, 6));
        // The win saves the whole lock array under its key.
        assertArrayEquals(locks, (byte[]) rms("loadBytes", "3dumc_level_lock"));

        play(CHALLENGE, 0); // mode 1: the record is the score
        final String[] records = records();
        // Mode 1 keeps the higher score, so 10 above the record beats it.
        final int score = Integer.parseInt(records[0]) + 10;
        final byte[] breaks = (byte[]) Phone.get(game, "recordBreak");
        final byte[] titles = (byte[]) Phone.get(game, "playerTitle");
        // With recordBreak[0] at 2, this break is the third, which earns the mode's title.
        // titles[3] at 1 marks that title as not yet earned.
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                breaks[0] = 2;
                titles[3] = 1;
                Phone.set(game, "score", score);
            }
        });
        int[] times = (int[]) Phone.get(game, "challengeTimes");
        int recordsSet = times[0];
        put("timeLeft", 0.3f);
        untilWon();
        assertTrue(((Boolean) Phone.get(game, "newRecord")).booleanValue());
        assertEquals("" + score, records[0]);
        // The count goes from 2 to 3, rewardList holds title index 3, and that title's flag drops
        // to 0.
        assertEquals("the third record break", 3, breaks[0]);
        assertEquals("earns the title of mode 1", Arrays.asList(3), Phone.get(game, "rewardList"));
        assertEquals(0, titles[3]);
        assertEquals(Arrays.asList(81, 82, 83, 84, 85, 86, 87, 88, 89, 90), results());
        assertEquals(CHALLENGE, phone.menu());
        // The win adds one to challengeTimes[0], and the array is saved with the records.
        assertEquals(recordsSet + 1, times[0]);
        assertArrayEquals(titles, (byte[]) rms("loadBytes", "3dumc_player_title"));
        assertEquals(records[0], rms("loadString", "3dumc_level_record0"));
        assertArrayEquals(times, (int[]) rms("loadIntArray", "3dumc_chal_times"));
    }

    @Test
    public void loseRetriesOnFireOrF1AndGoesBackToTheMapOnF2() throws Exception {
        play(STORY, 1);
        // FIRE and SOFT_LEFT both retry through 108 and 100 to the intro (101), on the same level.
        for (int key : new int[] { Phone.FIRE, Phone.SOFT_LEFT }) {
            put("timeLeft", 0.3f);
            untilLost();
            assertEquals(Arrays.asList(108, 100, 101), retry(key));
            assertEquals(1, integer("levelIndex"));
            // A retry sets timeLeft back to totalTime.
            assertEquals(real("totalTime"), real("timeLeft"), 0f);
            begin();
        }
        put("timeLeft", 0.3f);
        untilLost();
        // SOFT_RIGHT instead goes through 108 and 90 to the map in state 1.
        assertEquals(Arrays.asList(108, 90, 1), trace(Phone.SOFT_RIGHT, 1));
        assertEquals(STORY, phone.menu());
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        // Mode 0 is won once wantedCount reaches twice targetBalls, at two particles per ball.
        play(CHALLENGE, 1); // mode 0: the record is the time taken
        final byte[] titles = (byte[]) Phone.get(game, "playerTitle");
        phone.between(new Phone.Action() {
            public void run() {
                titles[1] = 0;
            }
        });
        put("wantedCount", integer("targetBalls") << 1);
        untilWon();
        // The results are stepped through to the map first, the point at which the win test finds
        // the progress in the store.
        results();
        final Object[] restarted = new Object[1];
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                // A second GameScreen, made by reflection, reads the store the way a restart
                // would.
                restarted[0] = phone.type("demo.GameScreen").getConstructor().newInstance();
                // its MainScreen took over the menus' game: give them back the running one
                phone.set("unnamed.MainScreen", "gameData", game);
                phone.call(restarted[0], "loadProgress");
            }
        });
        // Lock 2 on level 1 is the mark play() gave this challenge level, so game still holds the
        // running progress and not a new one.
        assertEquals("not the lock of a new game", 2, ((byte[]) Phone.get(game, "levelLock"))[1]);
        for (String name : new String[] { "levelLock", "playerTitle", "recordBreak" }) {
            assertArrayEquals(name, (byte[]) Phone.get(game, name), (byte[]) Phone.get(restarted[0], name));
        }
        assertArrayEquals((int[]) Phone.get(game, "challengeTimes"), (int[]) Phone.get(restarted[0], "challengeTimes"));
        assertArrayEquals(records(), (String[]) Phone.get(restarted[0], "levelRecords"));
    }

    @Test
    public void keyCodesInPlayTuneWinAndAddATitle() throws Exception {
        play(CHALLENGE, 3);
        // *#0# toggles debug mode. Its menu has 9 items, and DOWN wraps from the last to the
        // first.
        keys("*#0#");
        assertTrue(debug());
        float time = real("timeLeft");
        int selected = integer("debugSelected");
        phone.press(Phone.DOWN);
        assertEquals((selected + 1) % 9, integer("debugSelected"));
        // Item 0 tunes launchInterval.
        while (integer("debugSelected") != 0) {
            phone.press(Phone.UP);
        }
        float interval = real("launchInterval");
        phone.press(Phone.RIGHT);
        // 1000 + 0.1 as a float lands within 0.001 of 1000.1.
        assertEquals(interval + 0.1f, real("launchInterval"), 0.001f);
        assertEquals("play stands still while tuning", time, real("timeLeft"), 0f);
        keys("*#0#");
        assertFalse(debug());
        // Leaving debug mode restarts the level at its intro, so begin() makes the launches quiet
        // again.
        phone.untilState(101); // the level starts again
        begin();

        // *#3# puts title 2 in rewardList, and *#2# wins the level at once.
        keys("*#3#");
        assertEquals(Arrays.asList(2), Phone.get(game, "rewardList"));
        keys("*#2#");
        untilWon();
    }

    @Test
    public void hidingPausesPlayAndStopsTheTitleMusic() throws Exception {
        // The title music plays on the menus once sound is on.
        rest();
        sound(true);
        Object bgm = Phone.get(phone.get("demo.GameScreen", "bgm"), "player");
        assertEquals(STARTED, state(bgm));
        // hideNotify stops the music and showNotify starts it again. Each state is read in the
        // same step as the call.
        assertFalse(STARTED == notify("hideNotify", bgm));
        assertEquals(STARTED, notify("showNotify", bgm));

        play(STORY, 2);
        // Hidden while in play, the game goes to the pause menu.
        notify("hideNotify", bgm);
        assertEquals(24, phone.state());
        assertEquals(112, phone.menu());
    }

    // ---- getting around

    /** Takes the game from wherever a test left it to an idle menu or level map. */
    static void rest() throws Exception {
        // At most 500 steps, each a key or a frame; after that the test fails instead of hanging.
        for (int i = 0; i < 500; i++) {
            int state = phone.state(), menu = phone.menu();
            // nextState −1 means no menu change is pending.
            boolean idle = ((Boolean) phone.get("unnamed.MainScreen", "idle")).booleanValue()
                    && menuInt("nextState") == -1;
            // Done once in state 1 on menu 3, menu 8 or either level map.
            if (state == 1 && idle && (menu == 3 || menu == 8 || menu == STORY || menu == CHALLENGE)) {
                return;
            }
            // In play or at the intro, SOFT_RIGHT pauses.
            if (state == 101 || state == 104) {
                phone.press(Phone.SOFT_RIGHT); // pause
            } else if (state == 24 && menu == 112 && idle) {
                // Moves the selection up to item 3, quit, then takes it.
                phone.press(menuInt("selection") == 3 ? Phone.FIRE : Phone.UP); // quit
            } else if (state == 24 && menu == 115 && menuInt("tick") > 15) {
                phone.press(Phone.SOFT_RIGHT);
            } else if (state == 81 && integer("frame") > 15 || state == 84 || state == 85 || state == 88) {
                phone.press(Phone.FIRE);
            } else if (state == 107 && integer("frame") > 15) {
                phone.press(Phone.SOFT_RIGHT);
            } else {
                phone.frames(1);
            }
        }
        throw new AssertionError("the game did not come back to the menus");
    }

    /** Starts a level from the story or challenge map, opening it first, and waits until it is in play. */
    static void play(int map, final int level) throws Exception {
        rest();
        // Start game leads to menu 8, which lists both maps. From the other map, SOFT_RIGHT goes
        // back to 8.
        if (phone.menu() == 3) {
            select(0); // Start game
            phone.press(Phone.FIRE);
            phone.untilMenuIdle(8);
        } else if (phone.menu() != map && phone.menu() != 8) {
            phone.press(Phone.SOFT_RIGHT);
            phone.untilMenuIdle(8);
        }
        if (phone.menu() == 8) {
            select(map - STORY);
            phone.press(Phone.FIRE);
            phone.untilMenu(map);
        }
        // Lock values: 1 locked, 0 open, 2 won. A locked story level is opened and a won one stays
        // 2, while a challenge level is marked 2 whatever it held.
        final byte open = (byte) (map == STORY ? 0 : 2);
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                int[] key = GameData.levelKeys[level];
                // levelKeys holds row and column counted from 1. The cursor packs them from 0 as
                // row << 8 | column, so row 2, column 1 gives 256.
                phone.set("unnamed.MainScreen", "cursorPos", Integer.valueOf(key[0] - 1 << 8 | key[1] - 1));
                byte[] locks = (byte[]) Phone.get(game, "levelLock");
                if (locks[level] == 1 || open == 2) {
                    locks[level] = open;
                }
            }
        });
        // FIRE opens the level under the cursor at its intro, state 101.
        phone.press(Phone.FIRE);
        phone.untilState(101);
        assertEquals(level, integer("levelIndex"));
        if (map == STORY && level == 0) {
            phone.press(Phone.SOFT_LEFT); // skip the tutorial
            phone.untilState(101);
        }
        begin();
    }

    /** From a level's intro panel into play, with no random balls and fast flights. */
    static void begin() throws Exception {
        // A 1000 s launchInterval with launchTimer 0 keeps random balls out for a test's whole
        // run, so every ball is one a test sent.
        put("launchInterval", 1000f, "launchTimer", 0f, "ballSpeed", 20f);
        phone.press(Phone.FIRE);
        phone.untilState(104);
    }

    /** Presses the keys of a code such as "*#0#": the key codes of *, # and the digits are their characters. */
    static void keys(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            phone.press(code.charAt(i));
        }
    }

    static void select(int item) throws Exception {
        // Loops for as long as selection never reaches item, so item has to exist on the menu.
        while (menuInt("selection") != item) {
            phone.press(Phone.DOWN);
        }
    }

    /** Picks an item of the pause menu. */
    static void choose(int item) throws Exception {
        phone.untilMenuIdle(112);
        select(item);
        phone.press(Phone.FIRE);
    }

    /** Presses key on the loss panel; the states until the level's intro panel. */
    static List<Integer> retry(int key) throws Exception {
        return trace(key, 101);
    }

    /** Presses key on the loss panel; the states from then on until the game shows state until. */
    static List<Integer> trace(int key, int until) throws Exception {
        // Keys go in only after the loss panel's 15th frame, the same wait rest() keeps.
        phone.until("the loss panel", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.state() == 107 && integer("frame") > 15;
            }
        });
        phone.press(key);
        List<Integer> seen = new ArrayList<Integer>();
        // 30 s at most. After that the list ends short and the caller's assertEquals fails instead
        // of hanging.
        long end = System.currentTimeMillis() + 30000;
        for (int state = -1; state != until && System.currentTimeMillis() < end; Thread.sleep(5)) {
            state = phone.state();
            // Equal readings in a row count once. A one-frame state can fall between two 5 ms
            // readings, so 103 is left out to keep the list the same either way.
            if (state != 103 && (seen.isEmpty() || seen.get(seen.size() - 1) != state)) {
                seen.add(state); // 103 lasts a single frame
            }
        }
        return seen;
    }

    /** Steps through the results of a win, a key whenever one is asked for; the states seen until the map. */
    static List<Integer> results() throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // The loop runs until state 1, the map, and 80 is left out for the same reason as 103 in
        // trace().
        for (int state; (state = phone.state()) != 1 && System.currentTimeMillis() < end; ) {
            if (state != 80 && (seen.isEmpty() || seen.get(seen.size() - 1) != state)) {
                seen.add(state); // 80 lasts a single frame
            }
            if (state == 81 && integer("frame") > 15 || state == 84 || state == 85 || state == 88) {
                phone.press(Phone.FIRE);
            } else {
                Thread.sleep(5);
            }
        }
        return seen;
    }

    static void untilWon() throws Exception {
        phone.until("a win", new Phone.Check() {
            public boolean ok() throws Exception {
                // Any state from 80 to 89 counts as a win.
                return phone.state() >= 80 && phone.state() <= 89;
            }
        });
        phone.frames(1);
    }

    static void untilLost() throws Exception {
        phone.until("a loss", new Phone.Check() {
            public boolean ok() throws Exception {
                // 106 or 107 marks a loss.
                return phone.state() == 106 || phone.state() == 107;
            }
        });
        phone.frames(1);
    }

    // ---- the board

    static Object board() throws Exception {
        return Phone.get(game, "board");
    }

    /** A free ball set flying in from side with this kind, as spawnBall does (between frames). */
    static Object ready(int kind, int side) throws Exception {
        // Takes the first inactive ball of the game's pool, and fails once every ball is active.
        for (Object ball : (Object[]) Phone.get(game, "balls")) {
            if (!((Boolean) phone.call(ball, "isActive")).booleanValue()) {
                phone.call(ball, "reset", kind, side, phone.get("demo.GameScreen", "ballRadius"));
                phone.call(ball, "setActive", Boolean.TRUE);
                return ball;
            }
        }
        throw new AssertionError("no free ball");
    }

    static Object launch(final int kind, final int side) throws Exception {
        // The ball leaves between() through a one-element array, since an anonymous class cannot
        // assign a local.
        final Object[] ball = new Object[1];
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                ball[0] = ready(kind, side);
            }
        });
        return ball[0];
    }

    /** Places balls of these kinds at once on the axis of a side, the way a landing ball is placed. */
    static void stack(final int side, final int... kinds) throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                for (int kind : kinds) {
                    // tryPlace puts the ball straight onto its side's axis with no flight, so a
                    // run made here clears at once.
                    phone.call(board(), "tryPlace", ready(kind, side));
                }
            }
        });
    }

    static void land(final Object ball) throws Exception {
        // isAttached turns true when the ball has landed.
        phone.until("the ball lands", new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) phone.call(ball, "isAttached")).booleanValue();
            }
        });
        phone.frames(1); // the frame it landed in ends
    }

    /** Fills the axis of side 0 to maxBallsPerAxis, no three alike, and flies one more in. */
    static void overflow() throws Exception {
        // room counts from the balls already on side 0.
        int room = integer("maxBallsPerAxis") - balls(0).size();
        int[] kinds = new int[room];
        for (int i = 0; i < room; i++) {
            // Kinds alternate so that no three alike line up. With room 7 they are 0,1,0,1,0,1,0,
            // and the flown ball is 1, landing on a full axis without a clear.
            kinds[i] = i % 2;
        }
        stack(0, kinds);
        launch(room % 2, 0);
    }

    /** The balls on the axis that lies on side now, innermost first. */
    static List<Object> balls(int side) throws Exception {
        // findColumn gives the column lying on that side now, which after a turn is a different
        // column.
        Object column = phone.call(board(), "findColumn", side);
        List<Object> balls = new ArrayList<Object>();
        for (int i = 0; i < ((Integer) phone.call(column, "getCount")).intValue(); i++) {
            balls.add(phone.call(column, "getItem", i));
        }
        return balls;
    }

    static int[] axes(Object[] columns) throws Exception {
        int[] axes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            axes[i] = ((Integer) phone.call(columns[i], "getAxis")).intValue();
        }
        return axes;
    }

    // ---- reading and setting

    /** The clip the 3D scene is drawn in, the first that drawBackground sets: "x,y,w,h". */
    static String sceneClip() throws Exception {
        final List<String> clips = new ArrayList<String>();
        // A 240×320 graphics that records each setClip is handed to drawBackground in place of the
        // canvas's.
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D screen = (Graphics2D) image.getImage().getGraphics();
        screen.setClip(0, 0, 240, 320);
        final Graphics g = new J2SEDisplayGraphics(screen, image) {
            public void setClip(int x, int y, int w, int h) {
                clips.add(x + "," + y + "," + w + "," + h);
                super.setClip(x, y, w, h);
            }
        };
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                phone.call(game, "drawBackground", g);
            }
        });
        // This throws IndexOutOfBoundsException if drawBackground sets no clip.
        return clips.get(0);
    }

    static String viewport() throws Exception {
        String v = "unnamed.Viewport";
        return phone.get(v, "originX") + "," + phone.get(v, "originY") + "," + phone.get(v, "width") + "," + phone.get(v, "height");
    }

    /** Checks that the clock runs down (-1) or up (1) in play. */
    static void assertClock(int way) throws Exception {
        float time = real("timeLeft");
        phone.frames(3);
        assertEquals(104, phone.state());
        // (after − before) · way above 0.1 means at least 0.1 s in the given direction over three
        // frames.
        assertTrue("the clock runs " + (way < 0 ? "down" : "up"), (real("timeLeft") - time) * way > 0.1f);
    }

    /** Sets fields of the game between two frames: name, value, name, value... */
    static void put(final Object... fields) throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                // Names and values alternate. An odd count ends in ArrayIndexOutOfBoundsException.
                for (int i = 0; i < fields.length; i += 2) {
                    Phone.set(game, (String) fields[i], fields[i + 1]);
                }
            }
        });
    }

    static void sound(final boolean on) throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                phone.call(game, "setSound", Boolean.valueOf(on));
            }
        });
    }

    /** Calls the canvas's hideNotify or showNotify between frames; the state of player right after. */
    static int notify(final String name, final Object player) throws Exception {
        final int[] state = new int[1];
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                // The state is read in the same between() as the call, before a later frame can
                // change the player.
                phone.call(phone.canvas, name);
                state[0] = state(player);
            }
        });
        return state[0];
    }

    static int integer(String name) throws Exception {
        // Read as a Number so that byte, short and int fields all work.
        return ((Number) Phone.get(game, name)).intValue();
    }

    static float real(String name) throws Exception {
        // Float only; a field of another type fails the cast.
        return ((Float) Phone.get(game, name)).floatValue();
    }

    static int menuInt(String name) throws Exception {
        return ((Integer) phone.get("unnamed.MainScreen", name)).intValue();
    }

    static String[] records() throws Exception {
        return (String[]) Phone.get(game, "levelRecords");
    }

    static boolean debug() throws Exception {
        return ((Boolean) phone.get("demo.MainMIDlet", "isDebugMode")).booleanValue();
    }

    static int state(Object player) throws Exception {
        return ((Integer) phone.call(player, "getState")).intValue();
    }

    static Object rms(String load, String key) throws Exception {
        // Goes through the getInstance of RecordStorage, the store the game saves with.
        return phone.call(phone.call("demo.RecordStorage", "getInstance"), load, key);
    }
}
