import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the built MIDlet under MicroEmulator's headless launcher, loaded by MicroEmulator's MIDlet
 * class loader with the jad's properties, and drives its Canvas with key presses. The game's classes
 * come from that loader, so their members are reached by name.
 */
final class GameDriver {
    /**
     * The number keys are sent as their character codes. -6 and -7 are the left and right soft
     * keys.
     */
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', RESUME = '0';
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Object screen;

    /**
     * Everything written to System.err in this JVM, across every test, is kept here.
     */
    static final StringBuffer errors = new StringBuffer();

    // Starts the game with this jad's properties and a record store kept in memory or in files;
    // a folder before target/classes overrides the game's resources. Waits for its Canvas.
    static void start(String jad, String recordStore, String... folder) throws Exception {
        // The folder goes first on the class path, so its resources are found before the built
        // ones.
        String path = folder.length > 0 ? folder[0] + java.io.File.pathSeparator + "target/classes" : "target/classes";
        final String[] args = {"--rms", recordStore, "--propertiesjad", jad, "--appclasspath", path, "Main"};
        // System.err is wrapped only on the first start; a later start keeps the same copy instead
        // of stacking another.
        if (midlet == null) {
            final java.io.PrintStream err = System.err;
            System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    errors.append((char) b);
                    err.write(b);
                }
            }, true));
        }
        // Headless.main runs on a daemon thread, so it neither blocks this method nor keeps the
        // JVM alive.
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // A second start in the same JVM waits for a new MIDlet, not the one from the previous
        // test.
        MIDlet previous = midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous
                || Display.getDisplay(midlet).getCurrent() == null
                || !Display.getDisplay(midlet).getCurrent().getClass().getName().equals("GameScreen3")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        screen = Display.getDisplay(midlet).getCurrent();
    }

    // Starts the game and answers the start-up: splash screens, the title, the sound question (off)
    static void startToMenu() throws Exception {
        start("target/program.jad", "memory");
        answerStartUp();
    }

    static void answerStartUp() throws Exception {
        // State 91 runs the splash screens; splashIndex 3 is the title, which waits for fire.
        waitForState(91, 15000);
        waitFor("the title", 15000, () -> ((Integer) get("splashIndex")) == 3);
        press(FIRE);
        waitForMenu(12);
        choose("Sound: off");
        waitForMenu(0);
    }

    // Fails on a stack trace printed so far that passes through the game's own code; with no sound
    // device, MicroEmulator's failures to open one are expected
    static void assertNoGameErrors() {
        // Records whether the trace being read began with one of the expected sound-device
        // failures.
        boolean expected = false;
        for (String line : errors.toString().split("\n")) {
            // Lines starting with a tab are frames of the trace whose heading came last.
            if (!line.startsWith("\t")) {
                expected = line.matches(".*(MidiUnavailable|LineUnavailable|No line matching|MediaException).*");
            } else if (!expected && line.matches("\\s+at (Game|Actor|Dialogue|Font|Sprite|Channel|Sequence|Main)\\W.*")) {
                throw new AssertionError("the game printed an exception:\n" + errors);
            }
        }
    }

    static void cheat() throws Exception {
        for (int key : new int[] {'1', '3', '7', '9'}) {
            press(key);
        }
    }

    // From the main menu: Play, (New game,) the chapter, every cutscene skipped, until play starts
    static void play(String chapter) throws Exception {
        choose("Play");
        // Play leads to the chapter menu (7) or, when there is a game to continue, to menu 6 with
        // New game.
        waitFor("the play menu", 5000, () -> state() == 80 && ((Integer) get("menuId") == 7 || (Integer) get("menuId") == 6));
        // Waits as waitForMenu does before reading the menu's items.
        Thread.sleep(600);
        if ((Integer) get("menuId") == 6) {
            choose("New game");
            waitForMenu(7);
        }
        choose(chapter);
        skipToPlay();
    }

    static void skipToPlay() throws Exception {
        waitFor("play", 30000, () -> {
            // && binds tighter than ||: this skips any cutscene (30), and in state 10 presses only
            // once currentSlot is 0 or more.
            if (state() == 30 || state() == 10 && (Integer) get("currentSlot") >= 0) {
                press(state() == 30 ? RIGHT_SOFT : LEFT_SOFT);
            }
            return state() == 0;
        });
    }

    static void skipCutscene() throws Exception {
        waitFor("the cutscene's end", 10000, () -> {
            if (state() == 30) {
                press(RIGHT_SOFT);
            }
            return state() != 30;
        });
    }

    // From the main menu: Extras, then one of its pages
    static void openExtras(String page, int pageState) throws Exception {
        choose("Extras");
        waitForMenu(2);
        choose(page);
        waitForState(pageState, 5000);
    }

    static void pause() throws Exception {
        // The right soft key in play opens the pause menu, menu 1.
        press(RIGHT_SOFT);
        waitForMenu(1);
    }

    // The cheat's item in the pause menu
    static void nextLevel() throws Exception {
        pause();
        choose("Next level");
    }

    // Keeps the paddle in the half of the field away from the ball until the results show
    static void loseEveryLife() throws Exception {
        steer("the results", 150000, true, () -> state() == 20);
    }

    // Waits for the next soft key (left) and presses it
    static void pressNext() throws Exception {
        // Waits until getCommand(0) returns 1 before pressing the left soft key.
        waitFor("the next soft key", 10000, () -> (Integer) call("getCommand", 0) == 1);
        press(LEFT_SOFT);
    }

    static void press(int key) throws Exception {
        call("keyPressed", key);
        // Leaves 160 ms after the press and after the release, so the game's loop runs with the
        // key down and then up.
        Thread.sleep(160);
        call("keyReleased", key);
        Thread.sleep(160);
    }

    static void hold(int key, int millis) throws Exception {
        call("keyPressed", key);
        Thread.sleep(millis);
        call("keyReleased", key);
    }

    // Plays: launches the ball and keeps the paddle under it, until the check holds
    static void autoplay(String what, long millis, Check until) throws Exception {
        steer(what, millis, false, until);
    }

    // Launches the ball and keeps the paddle under it, or in the other half of the field to miss it, until the check holds
    static void steer(String what, long millis, boolean miss, Check until) throws Exception {
        Class<?> actors = gameClass("Actor2");
        // The key currently held down, or 0 for none.
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("played without reaching " + what + "; the game is in state " + state());
            }
            int want = 0;
            int[] counts = (int[]) get("poolCounts", "Actor2");
            // Steers only in play, and only while pool 0 has a ball.
            if (state() == 0 && counts[0] > 0) {
                Object ball = ((Object[][]) get("actorPools", "Actor2"))[0][0];
                int x = (Integer) field(actors, "x").get(ball);
                int offset = x - (Integer) get("paddleX", "Actor2");
                if (miss) {
                    // Missing: the paddle heads for the half away from the ball, with the halves
                    // split at x 1200.
                    want = x < 1200 ? RIGHT : LEFT;
                } else {
                    // Following: a band of 60 either side of the ball leaves the paddle still
                    // instead of flipping between keys.
                    want = offset < -60 ? LEFT : offset > 60 ? RIGHT : 0;
                }
                // A ball waiting on the paddle is launched with fire.
                if ((Boolean) actors.getMethod("isWaiting").invoke(null)) {
                    press(FIRE);
                }
            }
            // Only a change is sent, and the old key is released before the new one is pressed.
            if (want != held) {
                if (held != 0) {
                    call("keyReleased", held);
                }
                if (want != 0) {
                    call("keyPressed", want);
                }
                held = want;
            }
            Thread.sleep(20);
        }
        // Releases the held key, so the next step starts with no key down.
        if (held != 0) {
            call("keyReleased", held);
        }
    }

    // Moves the menu's selection to the item that reads text, then presses fire
    static void choose(String text) throws Exception {
        String[] items = (String[]) get("menuItems");
        int index = java.util.Arrays.asList(items).indexOf(text);
        if (index < 0) {
            throw new AssertionError(text + " is not in " + java.util.Arrays.toString(items));
        }
        // Moves with DOWN only, pressing until the selection reaches the item.
        while ((Integer) get("selectedIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static int state() throws Exception {
        return (Integer) get("state", "GameScreen3");
    }

    static void waitForState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> state() == state);
    }

    // A menu is shown when its panel is in (state 80) and its id is menuId
    static void waitForMenu(int menuId) throws Exception {
        waitFor("menu " + menuId, 15000, () -> state() == 80 && (Integer) get("menuId") == menuId);
        // Lets the menu settle before its items and selection are read.
        Thread.sleep(600);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what + "; the game is in state " + state());
            }
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        return field(screen.getClass(), name).get(screen);
    }

    // A static field of one of the game's classes
    static Object get(String name, String className) throws Exception {
        return field(gameClass(className), name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(screen.getClass(), name).set(screen, value);
    }

    static Class<?> gameClass(String name) throws Exception {
        // The game's classes are loaded by the screen's class loader, so they are found through
        // it.
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the superclasses are searched in
        // turn.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Calls a method of the game's screen by name and argument count
    static Object call(String name, Object... args) throws Exception {
        return invoke(screen, name, args);
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Methods are matched by name and parameter count only, and the first match is
                // called.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
