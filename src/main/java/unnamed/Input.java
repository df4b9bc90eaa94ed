package unnamed;

/**
 * The key state read each frame. MainScreen's pressKey/releaseKey queue the
 * held mask after every key event; poll() turns that queue into the keys that
 * went down since the last poll, and the masks of the last presses are kept
 * for key sequences.
 */
public final class Input {
    /** Keys that went down before the last poll. */
    public static int pressed;
    /** Keys held down at the last poll. */
    public static int held;
    /** Masks of the last key presses, the newest last. */
    private static int[] sequence = new int[4];

    /** Takes the key events MainScreen has queued since the last poll. */
    public static void poll() {
        // pressed collects every up-to-down change across the queued masks, so a key pressed and
        // released within one frame still counts. The queue {1, 0, 1} starting from held 0 gives
        // pressed 1.
        pressed = 0;
        for (int i = 0; i < MainScreen.holdIndex; i++) {
            pressed |= MainScreen.keyHeld[i] & ~held;
            held = MainScreen.keyHeld[i];
        }
        // Emptying the queue means each key event is counted by one poll only.
        MainScreen.holdIndex = 0;
    }

    public static boolean pressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean anyKey() {
        return pressed != 0;
    }

    /** Whether the last key presses were the given masks, in this order. */
    public static boolean pressedSequence(int[] masks) {
        for (int i = 0; i < masks.length; i++) {
            // Compares against the newest masks.length presses, so masks may hold at most
            // sequence.length (4) entries.
            if (sequence[sequence.length - masks.length + i] != masks[i]) {
                return false;
            }
        }
        return true;
    }

    /** Forgets this frame's presses and the last key sequence. */
    public static void clear() {
        pressed = 0;
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = 0;
        }
    }

    /** Forgets every key, held ones too. */
    public static void reset() {
        clear();
        held = 0;
        MainScreen.keyMask = 0;
        MainScreen.holdIndex = 0;
    }

    public static void onKeyPressed(int keyCode) {
        // Drops the oldest press. A key code with no mapping is recorded here as 0.
        System.arraycopy(sequence, 1, sequence, 0, sequence.length - 1);
        sequence[sequence.length - 1] = MainScreen.keyToMask(keyCode);
    }

    public static void onKeyReleased(int keyCode) {
        // a release reaches the held mask through MainScreen's queue
    }
}
