/*
 * Full-screen canvas that drives the game: run requests a repaint every 60 ms, and paint times the
 * frame, updates and paints the world, and overlays debug text. Key presses and releases go both
 * to MainScreen and to Input. Hide and show events pause the world and stop or restart sound 0
 * depending on the world state.
 */
package demo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Input;

public final class GameCanvas extends Canvas implements Runnable {
    private GameScreen world = new GameScreen();
    private static boolean paused = false;
    private long lastFrameTimeMillis = 0;
    private long frameTimeMillis = 0;
    private float frameDeltaSeconds = 0;

    /**
     * Title music starts here with loop count -1, which the media API treats as repeat
     * indefinitely; any setup error is only printed.
     */
    public GameCanvas() {
        try {
            setFullScreenMode(true);
            GameScreen.setViewport(0, 0, getWidth(), getHeight());

            GameScreen.bgm = new MusicPlayer();
            GameScreen.bgm.play(new StringBuffer().append(GameScreen.resRoot).append("/title").append(".mid").toString(), "audio/midi", -1);
            Input.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void hideNotify() {
        // The world is paused only in states 80 to 89, 100 to 104 and 106 to 108.
        if (world.getState() >= 100 && world.getState() <= 104 || world.getState() >= 80 && world.getState() <= 89 || world.getState() >= 106 && world.getState() <= 108) {
            world.pause();
        }
        switch (world.getState()) {
            case 1:
                GameScreen.stopSound(0);
                break;
        }
        GameScreen.helper.onHide();
        Input.reset();
    }

    protected final void showNotify() {
        // Sound 0 is restarted only for state 1, matching the stop done in hideNotify.
        switch (world.getState()) {
            case 1:
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                GameScreen.playSound(0);
                break;
        }
        GameScreen.helper.onShow();
    }

    protected final void paint(Graphics graphics) {
        frameTimeMillis = System.currentTimeMillis();
        frameDeltaSeconds = (frameTimeMillis - lastFrameTimeMillis) / 1000f;
        lastFrameTimeMillis = frameTimeMillis;
        // At 60 ms between frames the delta is 0.06 s. Gaps of half a second or more, including
        // the first paint measured from time zero, skip the world update rather than take one huge
        // step.
        if (frameDeltaSeconds < 0.5F) {
            world.update(frameDeltaSeconds);
        } else {
            // a skipped update still takes the keys, so no press is seen twice
            Input.poll();
        }
        world.paint(graphics);
        if (MainMIDlet.isDebugMode) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Frame time is shown in milliseconds and free memory in thousands of bytes, both
            // right-aligned near the bottom edge.
            graphics.drawString(new StringBuffer().append("time:").append(frameDeltaSeconds * 1000f).toString(), getWidth(), getHeight() - 70, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(new StringBuffer().append("mem:").append(Runtime.getRuntime().freeMemory() / 1000L).toString(), getWidth(), getHeight() - 90, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Exceptions from the helper's paint hook are swallowed so they never reach the caller of
        // paint.
        try {
            GameScreen.helper.onPaint();
        } catch (Exception e) {
        }
    }

    protected final void keyReleased(int keyCode) {
        unnamed.MainScreen.releaseKey(keyCode);
        Input.onKeyReleased(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        unnamed.MainScreen.pressKey(keyCode);
        Input.onKeyPressed(keyCode);
    }

    public final void run() {
        while (true) {
            try {
                // repaint only queues a paint; the 60 ms sleep sets the pace, and exceptions are
                // printed without ending the loop.
                repaint();
                Thread.sleep(60L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
