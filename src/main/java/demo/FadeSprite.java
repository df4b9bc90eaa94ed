/*
 * Shows a flat textured quad for a fixed run of frames after activate, fading its alpha as a phase
 * advances. init builds the mesh once; activate starts a 20-frame countdown; each tick while
 * frames remain updates the target, draws, steps the colour and counts down; draw renders only
 * while frames remain. The value, target, phase and colour fields are shared with the superclass.
 */
package demo;

import unnamed.Cursor;
import unnamed.ParticleFactory;
import unnamed.Renderer3D;

public final class FadeSprite extends ColorBarView {
    private Cursor mesh;
    private int remainingFrames;
    private int stepAmount;
    private short halfSizeY;

    public FadeSprite(GameScreen screen) {
        super(screen);
    }

    /**
     * Zeroing the countdown hides the quad, and equal start and end colours keep stepColor on its
     * solid-colour branch.
     */
    public final void setLevel(float level, float extra) {
        remainingFrames = 0;
        super.currentValue = level;
        super.targetValue = level;
        super.phase = 0.0f;
        setColors(-1, -1, 0.0f);
    }

    public final void init(float halfWidth, float halfHeight, short[] uvs) {
        short halfX = ParticleFactory.toFixed(halfWidth);
        halfSizeY = ParticleFactory.toFixed(halfHeight);
        // Four corners whose second coordinate is zero, each at plus or minus the converted half
        // width and half height.
        short[] corners = {(short) (-halfX), 0, (short) (-halfSizeY), halfX, 0, (short) (-halfSizeY), (short) (-halfX), 0, halfSizeY, halfX, 0, halfSizeY};
        mesh = ParticleFactory.newCursor((byte) 0, super.context.textureB, 4);
        mesh.setGeometry(corners, uvs);
    }

    protected final void setTarget(float target) {
        if (remainingFrames > 0) {
            super.targetValue = target;
            // Targets inside core radius plus ball radius collapse to zero, the same threshold
            // below which activate refuses to start.
            if (super.targetValue < GameScreen.coreRadius + GameScreen.ballRadius) {
                super.targetValue = 0.0f;
            }
        }
    }

    public final void setColors(int fromArgb, int toArgb, float step) {
        super.setColors(fromArgb, toArgb, step);
        // Setting colours resets the per-tick decrement to one, so an activation lasts exactly 20
        // ticks.
        stepAmount = 1;
    }

    public final void tick(float delta) {
        if (remainingFrames > 0) {
            setTarget(delta);
            animateValue();
            stepColor();
            remainingFrames -= stepAmount;
        }
    }

    protected final void animateValue() {
        // The mesh is not drawn again once the value is within 0.001 of the target.
        if (Math.abs(super.targetValue - super.currentValue) <= 0.001f) {
            return;
        }
        mesh.draw(0, super.context.getCamera(), super.currentValue, GameScreen.ballRadius * 2.0f * 6.0f, super.context.getBoard().getBackdropOrigin(), null, null);
    }

    protected final void stepColor() {
        if (fromColor == toColor) {
            mesh.setColor(fromColor);
        } else {
            if (phase < 0.0f) {
                return;
            }
            phase += stepSize;
            // Fade the alpha channel out as the phase advances
            int color = fromColor & 0xFFFFFF | (((int) (255.0f * (1.0f - phase))) << 24);
            mesh.setColor(color);
        }
    }

    public final void draw(Renderer3D target) {
        if (remainingFrames > 0) {
            int previous = super.context.textureB.getCompositeMode();
            // The composite mode is switched only for this draw and then restored, so other users
            // of the shared texture keep their setting.
            super.context.textureB.setCompositeMode(2);
            mesh.draw(target);
            super.context.textureB.setCompositeMode(previous);
        }
    }

    public final void activate(float value) {
        if (value < GameScreen.coreRadius + GameScreen.ballRadius) {
            return;
        }
        remainingFrames = 20;
        super.currentValue = value;
    }
}
