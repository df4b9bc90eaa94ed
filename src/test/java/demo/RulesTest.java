/*
 * Checks game rules on board, ball, sprite, mesh, font, text and input objects of the running
 * game, built and driven through reflection inside Phone.between. One game is started to the main
 * menu before all tests, and its game object and ball radius are kept in static fields. board()
 * makes a fresh board with three balls to clear and seven per axis; land places balls and kinds
 * reads the axes back as a string. win and challenge set level, mode and result fields and call
 * winLevel. Tests that change progress fields copy them with save and put them back with restore,
 * so later tests see the game as it was.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the menus and play rest on, checked on fresh objects and the game at the main menu. */
public class RulesTest {
    /**
     * Set once in toMainMenu and shared by every test; tests that change the game's fields must
     * put them back.
     */
    private static Phone phone;
    private static Object game;
    /**
     * The screen's ball radius, passed to each ball made by ball().
     */
    private static Float radius;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        phone = Phone.start().toMainMenu(false);
        game = phone.game;
        radius = (Float) phone.get("demo.GameScreen", "ballRadius");
    }

    @Test
    public void landingRunOfThreeClearsWithItsColourAtTheBottoms() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object board = board();
                // true means the game goes on after the last ball lands.
                assertTrue(land(board, 0, 1, 2, 0, 2));
                // three of colour 2 on the axis, the run at the top broken by colour 0: no clear
                assertTrue(land(board, 0, 2));
                // Side 0 now holds five balls with colour 2 in the second, fourth and fifth
                // places, and nothing has been cleared.
                assertEquals("1,2,0,2,2|||", kinds(board));
                land(board, 1, 2, 0, 2);
                land(board, 2, 0, 2);
                land(board, 3, 2);
                frame(board); // the bottom is the innermost min(column heights) = 1 ball of each side axis
                assertEquals("1,2,0,2,2|2,0,2|0,2|2", kinds(board));
                // The score before the clearing landing, so the difference below is the points of
                // that landing alone.
                int score = score();
                assertTrue(land(board, 0, 2));
                // Trace: the new 2 makes three 2s at the top of side 0, which go; the bottoms of
                // sides 1 and 3 are also colour 2 and go with them, while side 2's bottom is 0 and
                // stays, leaving "1,2,0|0,2|0,2|".
                assertEquals("1,2,0|0,2|0,2|", kinds(board));
                assertEquals("combo of 3 + 2 balls: 10 * 2^4", 160, score() - score);
            }
        });
    }

    @Test
    public void fullAxisLosesUnlessTheLandingClearsAndTheBombTakesTheInnermostBalls() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object board = board();
                // Seven balls fill side 0, the limit set in board().
                assertTrue(land(board, 0, 0, 0, 1, 1, 0, 1, 1));
                // The three 1s at the top clear, leaving 0,0,1,1,0, so the full axis does not end
                // the game.
                assertTrue("an eighth ball that clears", land(board, 0, 1));
                assertTrue(land(board, 0, 1, 0));
                assertEquals("0,0,1,1,0,1,0|||", kinds(board));
                // Side 0 is full again with 0 at the top, so a 1 makes no run and the landing
                // returns false.
                assertFalse("an eighth ball that does not clear", land(board, 0, 1));

                // A fresh board for the second case, so the lost game above has no effect on it.
                board = board();
                land(board, 0, 0, 1);
                land(board, 2, 1, 2, 0);
                land(board, 3, 0, 2);
                int score = score();
                // popFront on side 0 removes the innermost ball of each axis that has balls,
                // whatever its colour: 0 from side 0, 1 from side 2 and 0 from side 3, three balls
                // in all.
                phone.call(board, "popFront", 0);
                assertEquals("1||2,0|2", kinds(board));
                assertEquals("combo of 3: 10 * 2^2", 40, score() - score);
            }
        });
    }

    @Test
    public void quarterTurnMovesEachColumnAndItsBallsToTheNextSide() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object board = board();
                // Placed with tryPlace directly so the test keeps this ball and can read its
                // position after the turn.
                Object onX = ball(0, 0);
                phone.call(board, "tryPlace", onX);
                land(board, 1, 1);
                land(board, 2, 2);
                land(board, 3, 0);
                // Ten updates of 0.1 each before the ball's position is read on the x+ axis.
                for (int i = 0; i < 10; i++) {
                    frame(board);
                }
                float[] p = (float[]) phone.call(onX, "getPosition");
                assertTrue("on x+ before the turn", p[0] > 1 && Math.abs(p[1]) < 0.01f);
                Object[] columns = (Object[]) Phone.get(board, "columns");
                assertTrue((Boolean) phone.call(board, "isReady"));
                phone.call(board, "scrollXTo", 90f);
                // isReady is false while the turn runs.
                assertFalse((Boolean) phone.call(board, "isReady"));
                phone.call(board, "scrollXTo", 90f); // ignored until the turn ends
                // counter-clockwise about z: x+ -> y+ -> x- -> y- -> x+, z stays
                int[] sides = { 2, 3, 1, 0, 4, 5 };
                for (int i = 0; i < 6; i++) {
                    assertEquals("column " + i, sides[i], i(phone.call(columns[i], "getAxis")));
                }
                // Twenty more updates of 0.1 let the turn finish, after which isReady is true
                // again.
                for (int i = 0; i < 20; i++) {
                    frame(board);
                }
                assertTrue((Boolean) phone.call(board, "isReady"));
                p = (float[]) phone.call(onX, "getPosition");
                assertTrue("on y+ after the turn", Math.abs(p[0]) < 0.01f && p[1] > 1);
                land(board, 0, 1); // findColumn(0) is now column 3
                // Side 0 holds column 3's 0 plus the new 1, side 1 column 2's 2, side 2 the ball
                // placed first on column 0, and side 3 column 1's 1.
                assertEquals("each side holds the column turned onto it", "0,1|2|0|1", kinds(board));
            }
        });
    }

    @Test
    public void storyWinClearsTheLevelOpensItsLinksAndGivesEachTitleOnce() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                // The level, title, record and result fields are copied here and put back in the
                // finally block, whatever the test does.
                Object[] saved = save();
                try {
                    byte[] lock = (byte[]) Phone.get(game, "levelLock");
                    Vector rewards = (Vector) Phone.get(game, "rewardList");
                    // mapType 14 is the map used here for story play; the challenge test below
                    // uses 15.
                    phone.set("unnamed.MainScreen", "mapType", 14);
                    Arrays.fill(lock, (byte) 1);
                    lock[0] = 2;
                    lock[2] = 2;
                    // Each title entry set to 1 is one not yet given; the game sets an entry to 0
                    // when it gives that title.
                    Arrays.fill((byte[]) Phone.get(game, "playerTitle"), (byte) 1);
                    // level 1 (row 1, column 0 on the map) links to levels 2, 3 and 4
                    win(1, 1 << 8);
                    assertEquals(80, phone.state());
                    // Level 1 goes from 1 to 2, its links 3 and 4 go from 1 to 0, and level 2,
                    // already 2, stays 2.
                    assertArrayEquals(new byte[] { 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, lock);
                    // No title is given for this win, so every entry is still 1.
                    assertEquals(0, rewards.size());

                    // Every level is now at 2 except level 14, which is at 0, so winning it
                    // completes the set.
                    Arrays.fill(lock, (byte) 2);
                    lock[14] = 0;
                    win(14, 7 << 8);
                    assertEquals("the last level's title, then the one for every level", "[0, 4]", rewards.toString());
                    // Titles 0 and 4 were given and their entries set to 0; the second win of
                    // level 14 below finds them at 0 and gives nothing.
                    assertEquals("[0, 1, 1, 1, 0]", Arrays.toString((byte[]) Phone.get(game, "playerTitle")));
                    rewards.removeAllElements();
                    win(14, 7 << 8);
                    assertEquals(0, rewards.size());
                } finally {
                    restore(saved);
                }
            }
        });
    }

    @Test
    public void challengeWinKeepsTheBestRecordPerModeAndTitlesThreeBreaks() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object[] saved = save();
                try {
                    byte[] lock = (byte[]) Phone.get(game, "levelLock");
                    // A copy of the lock bytes, compared at the end to show that challenge wins
                    // change none of them.
                    byte[] before = (byte[]) lock.clone();
                    String[] records = (String[]) Phone.get(game, "levelRecords");
                    byte[] breaks = (byte[]) Phone.get(game, "recordBreak");
                    Vector rewards = (Vector) Phone.get(game, "rewardList");
                    phone.set("unnamed.MainScreen", "mapType", 15);
                    Arrays.fill((byte[]) Phone.get(game, "playerTitle"), (byte) 1);
                    // The list is emptied so only titles given in this test are counted.
                    rewards.removeAllElements();
                    // mode 0, speed: the shorter time taken (totalTime 180 - timeLeft) is the record
                    Phone.set(game, "totalTime", 180f);
                    records[3] = "100.0";
                    breaks[3] = 0;
                    // Trace with totalTime 180 and record 100.0: 90 left takes 90 (broken, count
                    // 1); 80 left takes 100 (not below 90); 100 left takes 80 (count 2); 110 left
                    // takes 70 (count 3, title 1 given); 120 left takes 60, a new record but the
                    // count stays 3 and the title is not given again.
                    float[] left = { 90, 80, 100, 110, 120 };
                    boolean[] broken = { true, false, true, true, true };
                    int[] counts = { 1, 1, 2, 3, 3 };
                    for (int i = 0; i < left.length; i++) {
                        challenge(0, 3, 0, left[i]);
                        assertEquals("try " + i, broken[i], (Boolean) Phone.get(game, "newRecord"));
                        assertEquals("try " + i, counts[i], breaks[3]);
                        assertEquals(i < 3 ? "[]" : "[1]", rewards.toString());
                    }
                    // mode 1, score: the higher score; mode 2, endurance: the longer time
                    records[2] = "660";
                    records[4] = "120.0";
                    breaks[2] = 2;
                    breaks[4] = 2;
                    challenge(1, 2, 600, 0);
                    challenge(2, 4, 0, 100);
                    // 600 is below 660 and 100 is below 120.0, so neither record changes; level 3
                    // keeps the 60.0 set by the last speed try.
                    assertEquals("60.0 660 120.0", records[3] + " " + records[2] + " " + records[4]);
                    challenge(1, 2, 700, 0);
                    challenge(2, 4, 0, 130);
                    assertEquals("700 130.0", records[2] + " " + records[4]);
                    // The third breaks on levels 2 and 4 give titles 3 and 2, after title 1 from
                    // speed.
                    assertEquals("[1, 3, 2]", rewards.toString());
                    assertEquals("[1, 0, 0, 0, 1]", Arrays.toString((byte[]) Phone.get(game, "playerTitle")));
                    assertArrayEquals("a challenge opens no level", before, lock);
                } finally {
                    restore(saved);
                }
            }
        });
    }

    @Test
    public void recordStoreKeepsEachKeysOwnRecord() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                // The keys below share prefixes ("rules_level", "rules_level1", "rules_level10"),
                // so each load must match the whole key and not a key that begins with it.
                Object store = phone.call("demo.RecordStorage", "getInstance");
                phone.call(store, "saveBytes", "rules_level1", new byte[] { 1, 2, 3 });
                phone.call(store, "saveString", "rules_level10", "720");
                phone.call(store, "saveIntArray", "rules_times", new int[] { -5, 123456789 });
                // Writing a key again replaces its value, here with a shorter array and a longer
                // string.
                phone.call(store, "saveBytes", "rules_level1", new byte[] { 9, 8 });
                phone.call(store, "saveString", "rules_level10", "1300");
                // A string with non-ASCII letters must come back unchanged.
                phone.call(store, "saveString", "rules_name", "Grüße");
                assertEquals("Grüße", phone.call(store, "loadString", "rules_name"));
                assertArrayEquals(new byte[] { 9, 8 }, (byte[]) phone.call(store, "loadBytes", "rules_level1"));
                assertEquals("1300", phone.call(store, "loadString", "rules_level10"));
                // A negative and a large int come back as they went in.
                assertArrayEquals(new int[] { -5, 123456789 }, (int[]) phone.call(store, "loadIntArray", "rules_times"));
                // "rules_level" was never saved, so it loads as null even though two saved keys
                // begin with it.
                assertNull(phone.call(store, "loadBytes", "rules_level"));
                assertNull(phone.call(store, "loadString", "rules_none"));
            }
        });
    }

    @Test
    public void spritesDrawFlippedTilesAndEachSpriteOfAnImage() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object tutorial = make("demo.SpriteAnimator", "/res/common/tutorial.dat", "/res/common/02.png");
                // The first frame's tile bytes, edited in place below to flip every tile.
                byte[] tiles = ((byte[][]) Phone.get(Phone.get(tutorial, "spriteData"), "tiles"))[0];
                int upright = painted(tutorial, "drawFrame");
                assertTrue(upright > 0);
                for (int flip = 1; flip <= 3; flip++) {
                    // Byte 1 of each group of four is set to the flip value 1, 2 or 3.
                    for (int i = 1; i < tiles.length; i += 4) {
                        tiles[i] = (byte) flip;
                    }
                    // frameIndex is reset so each draw is of the same frame as the upright count.
                    Phone.set(tutorial, "frameIndex", 0);
                    // Flipping moves pixels but must not add or lose any, so the painted count
                    // stays equal.
                    assertEquals("tiles flipped " + flip, upright, painted(tutorial, "drawFrame"));
                }
                // a second sprite of the menu sprite's files
                assertTrue(painted(make("unnamed.AnimatedSprite", "/res/common/r1.act", "/res/common/r1.png"), "draw") > 0);
            }
        });
    }

    @Test
    public void meshSpreadsEachFaceNormalOverItsVertices() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object state = Phone.get(game, "textureA");
                short[] normals = { 1, 2, 3, 4, 5, 6 };
                // Six normal values are two faces of three components; 18 position shorts with
                // type 0 are six vertices, two triangles of three.
                Object triangles = make("unnamed.TriangleMesh", new short[18], normals, null, null, 0, state);
                // Each vertex copies its face's normal: three copies of 1,2,3, then three of
                // 4,5,6.
                assertArrayEquals(new short[] { 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6 }, vertexNormals(triangles));
                // With type 1, 24 position shorts are eight vertices, two quads of four, so each
                // normal is copied four times.
                Object quads = make("unnamed.TriangleMesh", new short[24], normals, null, null, 1, state);
                assertArrayEquals(new short[] { 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6 }, vertexNormals(quads));
            }
        });
    }

    @Test
    public void wrapLinesBreaksAtSpacesAndLineFeedsWithinTheWidth() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                Object font = Phone.get(game, "fontSmall");
                String text = "Balls fly in from four sides and land on the axes of the cube.\n"
                        + "Keep the axes from filling up. Balls of one colour clear\n\nin threes";
                // Three widths give three different wrappings of the same text, each checked the
                // same way.
                int[] widths = { 100, 150, 183 };
                for (int w = 0; w < widths.length; w++) {
                    // Each line comes back as start index, inclusive end index and pixel width; a
                    // width of 0 marks an empty line.
                    short[][] lines = (short[][]) phone.call(font, "wrapLines", text, widths[w]);
                    String words = "", starts = ",";
                    for (int i = 0; i < lines.length; i++) {
                        short[] l = lines[i];
                        if (l[2] == 0) {
                            continue; // an empty line
                        }
                        String line = text.substring(l[0], l[1] + 1);
                        String at = widths[w] + ": line " + i + " [" + line + "]";
                        // A line has no leading or trailing spaces and is bounded on each side by
                        // whitespace or an end of the text, so no word is cut.
                        assertTrue(at, line.trim().equals(line) && (l[0] == 0 || text.charAt(l[0] - 1) <= ' ')
                                && (l[1] + 1 == text.length() || text.charAt(l[1] + 1) <= ' '));
                        // A line may be wider than the limit only when it is one word with no
                        // space.
                        assertTrue(at + " is too wide", l[2] <= widths[w] || line.indexOf(' ') < 0);
                        // Only lines followed by a non-empty line with no line feed between them
                        // are checked for room.
                        if (i + 1 < lines.length && lines[i + 1][2] != 0 && text.substring(l[1], lines[i + 1][0]).indexOf('\n') < 0) {
                            String next = text.substring(lines[i + 1][0]).split("[ \n]")[0];
                            // The next line's first word plus a space must not have fitted, so
                            // each line takes as many words as it can.
                            assertTrue(at + " had room for " + next, width(font, line + " " + next) >= widths[w]);
                        }
                        words += line + " ";
                        starts += l[0] + ",";
                    }
                    // Joined with single spaces, the lines give the text with line feeds as spaces
                    // and runs of spaces collapsed, so no word is lost or repeated.
                    assertEquals(text.replace('\n', ' ').replaceAll(" +", " "), words.trim());
                    for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
                        // Each line feed starts a new line at the next index, except the first of
                        // two line feeds in a row, whose follower starts the empty line.
                        assertTrue("a line starts after " + i, text.charAt(i + 1) == '\n' || starts.indexOf("," + (i + 1) + ",") >= 0);
                    }
                }
            }
        });
    }

    @Test
    public void textLoaderGivesLineNAsTextNWithItsLineBreaks() throws Exception {
        final Vector expected = new Vector();
        // The expected texts come from the same file read directly as UTF-8, one line per text,
        // with each literal backslash-n turned into a line feed.
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/res/common/txt.lang"), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            expected.addElement(line.replace("\\n", "\n"));
        }
        in.close();
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                String[] texts = (String[]) phone.call(make("unnamed.TextLoader"), "load", "/res/common/txt.lang");
                assertArrayEquals(expected.toArray(), texts);
                String howTo = texts[i(phone.get("demo.ConstantIds", "IDS_HOW_TO_PLAY_SCROLL"))];
                // The how-to-play text holds real line feeds and no backslash left over from the
                // escapes.
                assertTrue(howTo.indexOf('\n') > 0 && howTo.indexOf('\\') < 0);
            }
        });
    }

    @Test
    public void keySequencesAndPollingSeeEachPressOnce() throws Exception {
        phone.between(new Phone.Action() {
            public void run() throws Exception {
                String input = "unnamed.Input";
                int[] unlock = (int[]) Phone.get(game, "keysUnlockAll"); // *#1#
                try {
                    // reset clears the input state so presses from earlier tests do not count.
                    phone.call(input, "reset");
                    keys(Phone.STAR, Phone.POUND, '1', Phone.POUND);
                    assertTrue((Boolean) phone.call(input, "pressedSequence", unlock));
                    phone.call(input, "clear");
                    // clear forgets the keys so far, so the same sequence no longer matches.
                    assertFalse((Boolean) phone.call(input, "pressedSequence", unlock));
                    keys(Phone.STAR, Phone.POUND, '1', '2', Phone.POUND);
                    // The 2 between 1 and # breaks the unlock sequence, yet the last two presses,
                    // 2 then #, match a two-key sequence.
                    assertFalse((Boolean) phone.call(input, "pressedSequence", unlock));
                    assertTrue((Boolean) phone.call(input, "pressedSequence", new int[] { mask('2'), mask(Phone.POUND) }));

                    phone.call(input, "reset");
                    int fire = mask(Phone.FIRE), left = mask(Phone.LEFT);
                    keys(Phone.FIRE);
                    // A key pressed and released before a poll is seen as pressed once and not
                    // held.
                    assertEquals("pressed and released in one frame", fire + " 0", poll());
                    assertEquals("0 0", poll());
                    phone.call(phone.canvas, "keyPressed", Phone.LEFT);
                    // A key still down is pressed in the first poll and only held in the next.
                    assertEquals(left + " " + left, poll());
                    assertEquals("0 " + left, poll());
                    keys(Phone.FIRE);
                    // Tapping FIRE while LEFT is down shows FIRE pressed and LEFT held but not
                    // pressed again.
                    assertEquals("the held key is not pressed again", fire + " " + left, poll());
                    phone.call(phone.canvas, "keyReleased", Phone.LEFT);
                    assertEquals("0 0", poll());
                } finally {
                    // Reset again so the keys left by this test reach no later test.
                    phone.call(input, "reset");
                }
            }
        });
    }

    // --- the board

    private static Object board() throws Exception {
        // Both limits are set on the game before the board is made from it: three balls to clear,
        // seven balls per axis.
        Phone.set(game, "ballsToKnock", 3);
        Phone.set(game, "maxBallsPerAxis", 7);
        Object board = make("demo.ColumnBoard", game);
        phone.call(board, "setBackdrop", ball(-1, -1));
        return board;
    }

    private static Object ball(int kind, int side) throws Exception {
        Object ball = make("demo.BarMover", game, radius, -1, -1);
        // reset gives the new ball its kind, its side and the radius.
        phone.call(ball, "reset", kind, side, radius);
        return ball;
    }

    /** Lands balls of these kinds on a side in turn; whether the last landing kept the game going. */
    private static Boolean land(Object board, int side, int... kinds) throws Exception {
        // Stays null when no kinds are given, and then the method returns null.
        Object going = null;
        for (int i = 0; i < kinds.length; i++) {
            // Each ball is new, so a board never receives the same ball twice.
            going = phone.call(board, "tryPlace", ball(kinds[i], side));
        }
        return (Boolean) going;
    }

    /** The kinds on the axes of sides 0 to 3, innermost first: "0,1|2||1". */
    private static String kinds(Object board) throws Exception {
        String s = "";
        for (int side = 0; side < 4; side++) {
            // findColumn gives the column now on that side, so after a turn the string follows
            // sides rather than columns.
            Object axis = phone.call(board, "findColumn", side);
            for (int i = 0; i < i(phone.call(axis, "getCount")); i++) {
                s += (i > 0 ? "," : "") + i(phone.call(phone.call(axis, "getItem", i), "getKind"));
            }
            s += side < 3 ? "|" : "";
        }
        return s;
    }

    private static void frame(Object board) throws Exception {
        // One update of 0.1 with a zero three-component vector.
        phone.call(board, "update", 0.1f, new float[3]);
    }

    private static int score() throws Exception {
        return i(Phone.get(game, "score"));
    }

    // --- results

    private static void challenge(int mode, int level, int score, float timeLeft) throws Exception {
        Phone.set(game, "mode", mode);
        Phone.set(game, "score", score);
        Phone.set(game, "timeLeft", timeLeft);
        // Challenges win with cursor 0; the mode decides which of score and timeLeft makes the
        // record.
        win(level, 0);
    }

    private static void win(int level, int cursor) throws Exception {
        Phone.set(game, "levelIndex", level);
        // cursorPos is a static field of MainScreen and is set before winLevel runs.
        phone.set("unnamed.MainScreen", "cursorPos", cursor);
        phone.call(game, "winLevel");
    }

    /**
     * The fields the result tests change, copied by save and put back by restore in this order.
     */
    private static final String[] KEPT = { "levelLock", "playerTitle", "recordBreak", "levelRecords", "rewardList", "state",
            "newRecord", "levelIndex", "mode", "score", "timeLeft", "totalTime" };

    /** Copies of the game's progress and result fields, to put back after a test. */
    private static Object[] save() throws Exception {
        // Two extra slots keep MainScreen's static mapType and cursorPos.
        Object[] saved = new Object[KEPT.length + 2];
        for (int i = 0; i < KEPT.length; i++) {
            Object v = Phone.get(game, KEPT[i]);
            // Arrays and the Vector are cloned because the tests change them in place; boxed
            // values need no copy.
            saved[i] = v instanceof byte[] ? ((byte[]) v).clone() : v instanceof String[] ? ((String[]) v).clone()
                    : v instanceof Vector ? ((Vector) v).clone() : v;
        }
        saved[KEPT.length] = phone.get("unnamed.MainScreen", "mapType");
        saved[KEPT.length + 1] = phone.get("unnamed.MainScreen", "cursorPos");
        return saved;
    }

    private static void restore(Object[] saved) throws Exception {
        for (int i = 0; i < KEPT.length; i++) {
            // The copies become the fields' values, so the fields hold new arrays rather than the
            // ones the test edited.
            Phone.set(game, KEPT[i], saved[i]);
        }
        phone.set("unnamed.MainScreen", "mapType", saved[KEPT.length]);
        phone.set("unnamed.MainScreen", "cursorPos", saved[KEPT.length + 1]);
    }

    // --- drawing

    /** Draws a sprite at the centre of a blank screen; the pixels it paints. */
    private static int painted(Object sprite, String draw) throws Exception {
        // A fresh 240 by 320 image, drawn at its centre 120, 160.
        Image image = Image.createImage(240, 320);
        phone.call(sprite, draw, image.getGraphics(), 120, 160);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Counts pixels that differ from the top-left pixel, which the draw is expected to
            // leave blank.
            count += rgb[i] != rgb[0] ? 1 : 0;
        }
        return count;
    }

    private static short[] vertexNormals(Object mesh) throws Exception {
        // The mesh's normals object keeps its values in a field named shorts.
        return (short[]) Phone.get(Phone.get(mesh, "normals"), "shorts");
    }

    // --- text and keys

    private static int width(Object font, String s) throws Exception {
        // textWidth takes a char array, so the string is converted first.
        return i(phone.call(font, "textWidth", s.toCharArray()));
    }

    private static int mask(int keyCode) throws Exception {
        // The bit that MainScreen.keyToMask gives for a key code, as used in the pressed and held
        // masks.
        return i(phone.call("unnamed.MainScreen", "keyToMask", keyCode));
    }

    /** Input.poll(), then the keys pressed and held: "pressed held". */
    private static String poll() throws Exception {
        phone.call("unnamed.Input", "poll");
        // pressed and held are static fields of Input, read after poll has updated them.
        return phone.get("unnamed.Input", "pressed") + " " + phone.get("unnamed.Input", "held");
    }

    /** Presses and releases keys on the game's canvas, as the phone delivers them. */
    private static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            // No poll runs between the press and the release, so both fall within one frame.
            phone.call(phone.canvas, "keyPressed", codes[i]);
            phone.call(phone.canvas, "keyReleased", codes[i]);
        }
    }

    private static Object make(String type, Object... args) throws Exception {
        // Takes the first declared constructor with the same number of parameters, even a private
        // one; a type with several constructors of that count gets whichever reflection lists
        // first.
        for (Constructor k : phone.type(type).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        // No constructor had that many parameters.
        throw new NoSuchMethodException(type);
    }

    private static int i(Object number) {
        // Turns any boxed number, such as an Integer, Byte or Float, into an int.
        return ((Number) number).intValue();
    }
}
