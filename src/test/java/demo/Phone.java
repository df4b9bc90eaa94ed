package demo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless launcher, as a phone runs it: its
 * own thread paints a frame every 60 ms. The game's classes live in the
 * emulator's MIDlet class loader, so their state is read by reflection; key
 * presses and direct calls run on the emulator's event thread, between frames.
 */
final class Phone {
    /**
     * Negative game-action key codes; STAR and POUND are the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    final MIDlet midlet;
    final Canvas canvas;
    /** The demo.GameScreen the canvas runs. */
    final Object game;

    private Phone(MIDlet midlet, Canvas canvas) throws Exception {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = get(canvas, "world");
    }

    /** Starts demo.MainMIDlet on a 240x320 screen with RMS in memory. */
    static Phone start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "demo.MainMIDlet"});
        // Polls up to 3000 times at 10 ms, about 30 seconds, for the MIDlet to show its canvas.
        for (int i = 0; i < 3000; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() != null) {
                return new Phone(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Class type(String name) throws Exception {
        // Loads through the MIDlet's loader, because the same name from the test's loader would be
        // a separate class with its own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class type, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up the
        // superclasses.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** A static field of a game class. */
    Object get(String className, String name) throws Exception {
        // Null receiver: only static fields work here.
        return field(type(className), name).get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    int menu() throws Exception {
        return ((Integer) get("unnamed.MainScreen", "pathState")).intValue();
    }

    int state() throws Exception {
        // The field is a byte, boxed as Byte by reflection.
        return ((Byte) get(game, "state")).intValue();
    }

    /** Calls a method of the game by name (static when target is a class name). */
    Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only: the first such method wins, searching
                // the subclass first; invoke unboxes boxed arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs r on the emulator's event thread, between two frames, and waits for it. */
    void between(final Action r) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // MIDP runs callSerially runnables on the event thread after pending repaints.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    // Catches every Throwable so test assertions reach the caller and done is
                    // always set; otherwise the wait below would never end.
                    failure[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The loop guards against spurious wakeups.
            while (!done[0]) {
                done.wait();
            }
        }
        if (failure[0] != null) {
            throw new Exception(failure[0]);
        }
    }

    /** Presses and releases a key, then waits until the game has taken it in a frame. */
    void press(final int keyCode) throws Exception {
        between(new Action() {
            public void run() throws Exception {
                call(canvas, "keyPressed", Integer.valueOf(keyCode));
                call(canvas, "keyReleased", Integer.valueOf(keyCode));
            }
        });
        until("the key is taken", new Check() {
            public boolean ok() throws Exception {
                // holdIndex back at 0 means the game has taken the key.
                return ((Integer) get("unnamed.MainScreen", "holdIndex")).intValue() == 0;
            }
        });
        frames(1);
    }

    /** Waits for n more frames to be painted. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            between(new Action() {
                public void run() {
                }
            });
            // Longer than the 60 ms frame period, so a frame can paint between passes.
            Thread.sleep(70);
        }
    }

    void until(String what, Check check) throws Exception {
        // 30-second limit; the check runs on the test thread every 10 ms, not between frames.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    void untilMenu(final int pathState) throws Exception {
        until("menu state " + pathState, new Check() {
            public boolean ok() throws Exception {
                return menu() == pathState;
            }
        });
    }

    void untilState(final int state) throws Exception {
        until("game state " + state, new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        });
    }

    /** Answers the sound prompt and waits for the main menu to be idle. */
    Phone toMainMenu(boolean sound) throws Exception {
        untilMenu(1);
        // SOFT_LEFT answers the sound prompt with sound on, SOFT_RIGHT with sound off.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        untilMenu(2);
        until("press any key", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) get("unnamed.MainScreen", "tick")).intValue() > 21;
            }
        });
        press(FIRE);
        untilMenuIdle(3);
        return this;
    }

    /** Waits until the menu shows pathState and its items stand still. */
    void untilMenuIdle(final int pathState) throws Exception {
        until("menu " + pathState + " idle", new Check() {
            public boolean ok() throws Exception {
                // nextState -1 means no screen change is pending.
                return menu() == pathState && ((Boolean) get("unnamed.MainScreen", "idle")).booleanValue()
                        && ((Integer) get("unnamed.MainScreen", "nextState")).intValue() == -1;
            }
        });
    }

    interface Action {
        void run() throws Exception;
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
