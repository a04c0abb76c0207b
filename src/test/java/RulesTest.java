/*
 * Checks single rules of the game by reflection on one instance, started once before all the
 * tests. The tests run in name order because they share that instance. Many of them change shared
 * fields, pools or counts and set them back at the end, so that later tests start from the main
 * menu's state. The rules cover awards and high scores, collisions and bounces, font layout, pool
 * limits, items, the key sequence, lives, menu choice, saving, scoring, the sequence controller,
 * soft keys and wall bricks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules the jobs rest on, checked in one running game that waits on its main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startToMenu();
    }

    @Test
    public void awardIsEarnedOnceInAChallenge() throws Exception {
        GameDriver.call("setIdle");
        GameDriver.set("slotMode", true);
        // With slot mode on, these results count for challenge 0: its award and slotHighScores[0]
        // are what change.
        GameDriver.set("currentSlot", -1);
        GameDriver.set("challengeSlot", 0);
        // 7999 is one below 8000, the lowest score this test shows earning award 0. It is still a
        // new high score for slot 0.
        GameDriver.set("score", 7999);
        GameDriver.call("showResults");
        assertFalse("below the target score", ((boolean[]) GameDriver.get("awards"))[0]);
        assertTrue(GameDriver.get("newHighScore").equals(true));
        GameDriver.set("score", 8000);
        GameDriver.call("showResults");
        assertTrue(((boolean[]) GameDriver.get("awards"))[0]);
        assertTrue(GameDriver.get("awardEarned").equals(true));
        // The third call scores the 8000 already stored, so neither awardEarned nor newHighScore
        // is raised and the stored score stays 8000.
        GameDriver.set("score", 8000);
        GameDriver.call("showResults");
        assertFalse("a kept award is not earned again", GameDriver.get("awardEarned").equals(true));
        assertFalse("an equal score is no new high score", GameDriver.get("newHighScore").equals(true));
        assertEquals(8000, ((int[]) GameDriver.get("slotHighScores"))[0]);
        // showResults leads to the results state, 22, which the test then leaves back to the main
        // menu.
        GameDriver.waitForState(22, 5000);
        GameDriver.pressNext();
        GameDriver.waitForState(40, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0);
        // Slot mode and the score are put back for the tests that follow.
        GameDriver.set("slotMode", false);
        GameDriver.set("score", 0);
    }

    @Test
    public void ballsCollideAndBounce() throws Exception {
        Class<?> actors = GameDriver.gameClass("Actor2");
        Object ball = actors.newInstance();
        Object brick = actors.newInstance();
        // The centres are 50 apart vertically, less than the summed half-heights 38 + 60 = 98, so
        // the ball and brick overlap.
        place(ball, 1000, 1000, 90, 90, 38, 38);
        place(brick, 1000, 1050, 240, 120, 120, 60);
        assertTrue(GameDriver.invoke(ball, "collidesWith", brick).equals(true));
        // Now 200 apart vertically, more than 98: no hit.
        place(brick, 1000, 1200, 240, 120, 120, 60);
        assertFalse(GameDriver.invoke(ball, "collidesWith", brick).equals(true));
        // 200 apart horizontally, more than the half-widths 38 + 120 = 158: no hit.
        place(brick, 1200, 1000, 240, 120, 120, 60);
        assertFalse(GameDriver.invoke(ball, "collidesWith", brick).equals(true));

        // a hit on the top or bottom turns the vertical speed round, a hit on a side the horizontal
        setField(ball, "maxSpeed", 30);
        // hitSideY 1 marks a top or bottom hit. velY -30 turns positive while velX 10 keeps its
        // sign.
        bounce(ball, 10, -30, 0, 1);
        assertTrue((Integer) field(ball, "velY") > 0 && (Integer) field(ball, "velX") > 0);
        // hitSideX 1 marks a side hit. velX 30 turns negative while velY -10 stays negative.
        bounce(ball, 30, -10, 1, 0);
        assertTrue((Integer) field(ball, "velX") < 0 && (Integer) field(ball, "velY") < 0);
        // a ball going almost straight up gets some sideways speed
        bounce(ball, 0, -40, 0, 1);
        assertTrue((Integer) field(ball, "velX") != 0 && (Integer) field(ball, "velY") > 0);
    }

    @Test
    public void fontWidthsMatchTheLayout() throws Exception {
        Object font = GameDriver.get("font");
        // layoutText fills this array. For a single line, index 0 holds its width. From index 2,
        // each line takes four ints: its width, its vertical offset, its start in the text and its
        // length. A negative width ends the list.
        int[] layout = new int[512];
        for (String text : new String[] {"Main menu", "Chapter 2 unlocked!", "a  b"}) {
            // 1000 is wider than any of these texts, so each stays on one line. The double space
            // in "a  b" must be measured the same way by the layout and by Font.stringWidth.
            GameDriver.call("layoutText", text, 1000, layout);
            assertEquals(text, GameDriver.invoke(font, "stringWidth", text), layout[0]);
            assertEquals("one line", -1, layout[6]);
        }
        String text = "one two three four five six seven eight nine ten";
        // At a width of 60 the words must wrap onto several lines, none wider than 60.
        GameDriver.call("layoutText", text, 60, layout);
        StringBuilder words = new StringBuilder();
        int lines = 0;
        for (int entry = 2; layout[entry] >= 0; entry += 4) {
            String line = text.substring(layout[entry + 2], layout[entry + 2] + layout[entry + 3]);
            assertTrue(line + " fits", layout[entry] <= 60);
            assertEquals(layout[entry], GameDriver.invoke(font, "stringWidth", line));
            // Line n sits n lineGaps below the first.
            assertEquals(lines * (Integer) GameDriver.field(font.getClass(), "lineGap").get(font), layout[entry + 1]);
            words.append(lines++ > 0 ? " " : "").append(line);
        }
        assertTrue(lines > 2);
        // Joining the lines with single spaces must rebuild the text, so wrapping drops only the
        // single space at each break.
        assertEquals(text, words.toString());
        GameDriver.call("layoutText", "one<brk>two", 1000, layout);
        // Index 7 is the second line's offset; with <brk> it is two lineGaps down rather than one.
        assertEquals("<brk> adds a line gap", 2 * (Integer) GameDriver.field(font.getClass(), "lineGap").get(font), layout[7]);
    }

    @Test
    public void fullPoolsTakeNoMoreShotsOrItems() throws Exception {
        Object[][] pools = (Object[][]) GameDriver.get("actorPools", "Actor2");
        int[] counts = (int[]) GameDriver.get("poolCounts", "Actor2");
        int shots = counts[5];
        int items = counts[4];
        // Pool 5 (shots) and pool 4 (items) are marked full by setting their counts to each pool's
        // length.
        counts[5] = pools[5].length;
        counts[4] = pools[4].length;
        // fireShot and dropItem on the first actor of pool 3 must then leave both counts at
        // capacity, not push them past it.
        GameDriver.invoke(pools[3][0], "fireShot", 0, 0, 0);
        GameDriver.invoke(pools[3][0], "dropItem", 0, 0, 0);
        assertEquals(pools[5].length, counts[5]);
        assertEquals(pools[4].length, counts[4]);
        counts[5] = shots;
        counts[4] = items;
    }

    @Test
    public void itemsActWhenCaught() throws Exception {
        GameDriver.set("lives", 3);
        // applyItem takes an item kind and a second value. Kind 2 turns 3 lives into 4.
        GameDriver.call("applyItem", 2, 0);
        assertEquals("an extra life", 4, GameDriver.get("lives"));
        GameDriver.set("powerCharges", 0);
        GameDriver.call("applyItem", 3, 0);
        assertEquals("a power charge", 1, GameDriver.get("powerCharges"));
        ((int[]) GameDriver.get("poolCounts", "Actor2"))[0] = 1;
        // Pool 0's count is set to 1 first; with that, item 0 sets pendingBalls to 3.
        GameDriver.call("applyItem", 0, 0);
        assertEquals("more balls", 3, GameDriver.get("pendingBalls", "Actor2"));
        ((int[]) GameDriver.get("poolCounts", "Actor2"))[0] = 0;
        // The second value matters for kind 5: 1 becomes the target badge, and the timer becomes
        // 240.
        GameDriver.call("applyItem", 5, 1);
        assertEquals("a stage change", 1, GameDriver.get("targetBadge"));
        assertEquals("with its time", 240, GameDriver.get("timeLeft"));
        // setStage(0, false) and the zeroed lives and charges restore the game for the next tests.
        GameDriver.call("setStage", 0, false);
        GameDriver.set("lives", 0);
        GameDriver.set("powerCharges", 0);
    }

    @Test
    public void keySequenceRestartsOnAWrongKey() throws Exception {
        // The fourth key, 2, breaks the 1, 3, 7, 9 sequence. The 9 after it does not finish the
        // sequence, so matching starts over rather than skipping the wrong key.
        for (int key : new int[] {'1', '3', '7', '2', '9'}) {
            GameDriver.press(key);
        }
        assertFalse(GameDriver.get("cheatsEnabled").equals(true));
        GameDriver.cheat();
        assertTrue(GameDriver.get("cheatsEnabled").equals(true));
    }

    @Test
    public void livesRunOutIntoTheLevelEnd() throws Exception {
        GameDriver.set("slotMode", false);
        GameDriver.set("lives", 2);
        // loseLife returns whether the game is over. From 2 lives it returns false, leaves 1, and
        // sets respawnTimer to 20.
        assertFalse(GameDriver.call("loseLife").equals(true));
        assertEquals(1, GameDriver.get("lives"));
        assertEquals("the ball comes back", 20, GameDriver.get("respawnTimer"));
        // Losing the last life returns true and sets levelEndTimer to 30.
        assertTrue(GameDriver.call("loseLife").equals(true));
        assertEquals(30, GameDriver.get("levelEndTimer"));
        GameDriver.set("lives", 8);
        // A life can be added below 9: yes at 8, no at 9.
        assertTrue(GameDriver.call("canAddLife").equals(true));
        GameDriver.set("lives", 9);
        assertFalse(GameDriver.call("canAddLife").equals(true));
        // gameOver and both timers are cleared for the tests that follow.
        GameDriver.set("gameOver", false);
        GameDriver.set("levelEndTimer", 0);
        GameDriver.set("respawnTimer", 0);
    }

    @Test
    public void menuChoosesByTextIdentity() throws Exception {
        String[] texts = (String[]) GameDriver.get("texts");
        // selectItem matches by reference: texts[5], the very String object behind item 2, selects
        // it.
        GameDriver.call("selectItem", texts[5]);
        assertEquals(2, GameDriver.get("selectedIndex"));
        // A new String equal to "Help" is a different object, so it matches no item and
        // selectedIndex ends at 0.
        GameDriver.call("selectItem", new String("Help"));
        assertEquals("an equal string is not the item", 0, GameDriver.get("selectedIndex"));
    }

    @Test
    public void paddleSendsTheBallUpToTheSideItWasHit() throws Exception {
        Object ball = GameDriver.gameClass("Actor2").newInstance();
        Object paddle = ((Object[][]) GameDriver.get("actorPools", "Actor2"))[1][0];
        int[] counts = (int[]) GameDriver.get("poolCounts", "Actor2");
        int paddles = counts[1];
        // Only this paddle is counted while the test runs; its hit half-width is 150 around x
        // 1200.
        counts[1] = 1;
        place(paddle, 1200, 2100, 300, 100, 150, 50);
        setField(paddle, "hitVelX", 0);
        setField(paddle, "hitVelY", 0);
        // The ball is placed 100 left of, at, and 100 right of the paddle's x. Each time,
        // bounceOffPaddle must send it up with a velX of sign -1, 0 and +1.
        for (int side = -1; side <= 1; side++) {
            setField(ball, "x", 1200 + 100 * side);
            GameDriver.invoke(ball, "bounceOffPaddle", paddle);
            assertTrue("up", (Integer) field(ball, "velY") < 0);
            assertEquals("to the side it was hit", side, Integer.signum((Integer) field(ball, "velX")));
        }
        // The paddle count is put back for the tests that follow.
        counts[1] = paddles;
    }

    @Test
    public void resourceArraysAreReadWhole() throws Exception {
        // a stream may hand over fewer bytes than asked for, as a jar's does
        GameDriver.set("resourceStream", new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {0, 0, 0, 4, 1, 2, 3, 4}) {
            // Each read hands over at most one byte, so readByteArray must keep reading until all
            // four bytes after the length are in.
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        }));
        // The stream starts with the big-endian int 4, the length, followed by the four data
        // bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) GameDriver.call("readByteArray"));
        // The field is cleared so later reads do not use this stream.
        GameDriver.set("resourceStream", null);
    }

    @Test
    public void savesAndLoadsProgress() throws Exception {
        GameDriver.set("chapter", 2);
        GameDriver.set("level", 4);
        GameDriver.set("cutscenesSeen", 7);
        ((int[]) GameDriver.get("slotHighScores"))[3] = 1234;
        ((boolean[]) GameDriver.get("awards"))[5] = true;
        // The values set above are saved, overwritten with 0 and loaded back. Both calls must
        // return true, loadSave must restore every value, and canContinue in GameScreen3 must be
        // set afterwards.
        assertTrue(GameDriver.call("saveProgress").equals(true));
        GameDriver.set("chapter", 0);
        GameDriver.set("level", 0);
        GameDriver.set("cutscenesSeen", 0);
        ((int[]) GameDriver.get("slotHighScores"))[3] = 0;
        ((boolean[]) GameDriver.get("awards"))[5] = false;
        assertTrue(GameDriver.call("loadSave").equals(true));
        assertEquals(2, GameDriver.get("chapter"));
        assertEquals(4, GameDriver.get("level"));
        assertEquals(7, GameDriver.get("cutscenesSeen"));
        assertEquals(1234, ((int[]) GameDriver.get("slotHighScores"))[3]);
        assertTrue(((boolean[]) GameDriver.get("awards"))[5]);
        assertTrue(GameDriver.get("canContinue", "GameScreen3").equals(true));
    }

    @Test
    public void scoresHitsAndBonuses() throws Exception {
        GameDriver.set("score", 0);
        GameDriver.set("slotMode", false);
        GameDriver.set("bossLevel", false);
        // scoreHit(0, 0, 2, false) adds 100, taking the score from 0 to 100; scoreHit(1, 0, 1,
        // false) then adds 80, giving 180.
        GameDriver.call("scoreHit", 0, 0, 2, false);
        assertEquals(100, GameDriver.get("score"));
        GameDriver.call("scoreHit", 1, 0, 1, false);
        assertEquals(180, GameDriver.get("score"));
        // A third argument of 0, or a second argument of 4, adds nothing.
        GameDriver.call("scoreHit", 0, 0, 0, false);
        GameDriver.call("scoreHit", 0, 4, 1, false);
        assertEquals("no count or the boss: no score", 180, GameDriver.get("score"));
        // scoreBonus(2, 1, false) adds 500: 180 becomes 680.
        GameDriver.call("scoreBonus", 2, 1, false);
        assertEquals(680, GameDriver.get("score"));
        GameDriver.set("bossLevel", true);
        GameDriver.call("scoreHit", 0, 0, 1, false);
        assertEquals("bricks score nothing on the boss level", 680, GameDriver.get("score"));
        GameDriver.set("bossLevel", false);
        GameDriver.set("slotMode", true);
        // In slot mode neither call changes the score.
        GameDriver.call("scoreHit", 0, 0, 1, false);
        GameDriver.call("scoreBonus", 0, 1, false);
        assertEquals("a bonus stage scores through its sequence", 680, GameDriver.get("score"));
        GameDriver.set("slotMode", false);
        GameDriver.set("score", 0);
    }

    @Test
    public void sequenceSpawnsTheWholeFirstRowOfANewStage() throws Exception {
        Class<?> sequence = GameDriver.gameClass("SequenceController");
        int[][][] patterns = (int[][][]) GameDriver.field(sequence, "PATTERNS").get(null);
        Object type = GameDriver.field(sequence, "type").get(null);
        // The controller is set to type 1, stage 0, with one stage left and index -1, before any
        // row of stage 0 has been spawned.
        GameDriver.field(sequence, "type").set(null, 1);
        GameDriver.field(sequence, "stage").set(null, 0);
        GameDriver.field(sequence, "stageLeft").set(null, 1);
        GameDriver.field(sequence, "index").set(null, -1);
        java.lang.reflect.Method advance = sequence.getDeclaredMethod("advance");
        advance.setAccessible(true);
        // One advance per row of stage 0's pattern, plus one more, must move to stage 1. There,
        // remaining must equal the length of its first row.
        for (int row = 0; row <= patterns[0].length; row++) {
            advance.invoke(null);
        }
        assertEquals(1, GameDriver.field(sequence, "stage").get(null));
        assertEquals(patterns[1][0].length, GameDriver.field(sequence, "remaining").get(null));
        // type is put back to the value read before the test.
        GameDriver.field(sequence, "type").set(null, type);
    }

    @Test
    public void softKeysShowTheCommandsSet() throws Exception {
        // setCommands sets the commands of the two soft keys, and getCommand(0) and getCommand(1)
        // read them back; -1 means none.
        GameDriver.call("setCommands", new int[] {5, 3});
        assertEquals(5, GameDriver.call("getCommand", 0));
        assertEquals(3, GameDriver.call("getCommand", 1));
        GameDriver.call("setCommands", new int[] {-1, -1});
        assertEquals(-1, GameDriver.call("getCommand", 0));
        assertEquals(-1, GameDriver.call("getCommand", 1));
        GameDriver.call("setCommands", new int[] {0, -1});
        assertEquals(0, GameDriver.call("getCommand", 0));

        // on a menu the left soft key chooses the highlighted item; the right one goes back to it
        GameDriver.press(GameDriver.DOWN);
        // Two presses down from Play reach Help, item 2, which the left soft key opens as menu 5.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForMenu(5);
        // In the Help menu the right soft key holds command 2.
        assertEquals(2, GameDriver.call("getCommand", 1));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0);
        // Going back highlights Help, the item the Help menu was opened from.
        assertEquals("Help", ((String[]) GameDriver.get("menuItems"))[(Integer) GameDriver.get("selectedIndex")]);
        GameDriver.assertNoGameErrors();
    }

    @Test
    public void wallBrickCountsOnceAfterItsEntrance() throws Exception {
        Class<?> actors = GameDriver.gameClass("Actor2");
        int[] counts = (int[]) GameDriver.get("poolCounts", "Actor2");
        // Pools 2 and 3 and the wall-brick count start empty, so the brick spawned next is the
        // only one.
        counts[2] = 0;
        counts[3] = 0;
        GameDriver.field(actors, "wallBricks").set(null, 0);
        byte[] board = (byte[]) GameDriver.get("boardPattern");
        // Every board cell is -1 except cell 0, which is 2; spawnPatternRow(0) must then spawn
        // exactly one actor into pool 2.
        java.util.Arrays.fill(board, (byte) -1);
        board[0] = 2;
        GameDriver.call("spawnPatternRow", 0);
        Object brick = ((Object[][]) GameDriver.get("actorPools", "Actor2"))[2][0];
        assertEquals(1, counts[2]);
        // The brick is updated for as long as its phase stays 8, up to 20 frames, so that its
        // entrance can finish.
        for (int frame = 0; frame < 20 && (Integer) field(brick, "phase") == 8; frame++) {
            GameDriver.invoke(brick, "update", 0);
        }
        // Even after its entrance, countBricksLeft must leave the brick out and return 0.
        assertEquals("a wall brick is never waited for", 0, actors.getMethod("countBricksLeft").invoke(null));
        counts[2] = 0;
        GameDriver.field(actors, "wallBricks").set(null, 0);
    }

    /**
     * Sets an actor's x, y, width, height and hit half-sizes by reflection; the collision checks
     * above are built from these values.
     */
    static void place(Object actor, int x, int y, int width, int height, int halfWidth, int halfHeight) throws Exception {
        setField(actor, "x", x);
        setField(actor, "y", y);
        setField(actor, "width", width);
        setField(actor, "height", height);
        setField(actor, "hitHalfW", halfWidth);
        setField(actor, "hitHalfH", halfHeight);
    }

    /**
     * Gives the ball a velocity and a hit side, then calls bounce with null as its argument.
     */
    static void bounce(Object ball, int velX, int velY, int sideX, int sideY) throws Exception {
        setField(ball, "velX", velX);
        setField(ball, "velY", velY);
        setField(ball, "hitSideX", sideX);
        setField(ball, "hitSideY", sideY);
        GameDriver.invoke(ball, "bounce", (Object) null);
    }

    /**
     * Finds the field on the object's own class through GameDriver.field and writes the value
     * there.
     */
    static void setField(Object target, String name, Object value) throws Exception {
        GameDriver.field(target.getClass(), name).set(target, value);
    }

    static Object field(Object target, String name) throws Exception {
        return GameDriver.field(target.getClass(), name).get(target);
    }
}
