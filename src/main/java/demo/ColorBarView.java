/*
 * Draws a square mesh whose half-size follows a value and whose color can pulse from one ARGB
 * color to another and back. init must run first, because it creates the 48-short mesh that
 * setLevel and animateValue fill. tick sets a new target, moves the size halfway toward it and
 * advances the color pulse. draw renders with composite mode 2 and then restores the previous
 * mode.
 */
package demo;

import unnamed.BaseMesh;
import unnamed.FireParticle;
import unnamed.Matrix4;
import unnamed.ParticleFactory;
import unnamed.Renderer3D;

/**
 * Base component for bars: a single colored vertex mesh that tracks a float value.
 *
 */
public class ColorBarView {

    public static final int[] PALETTE = new int[]{-16731900, -16751910, -870912, -1569792, -458588, -16777216};

    protected GameScreen context;
    private BaseMesh mesh;
    private Matrix4 transform = new Matrix4();

    protected int fromColor;
    protected int toColor;
    protected float phase = 0.0F;
    private float peakTime = 1.0F;
    private float endTime = 2.0F;
    protected float stepSize = 0.1F;
    protected float targetValue;
    protected float currentValue;
    private short depth;

    public ColorBarView(GameScreen context) {
        this.context = context;
    }

    /**
     * Set the bar level and depth, rebuilding vertices.
     */
    public void setLevel(float level, float depthValue) {
        // Both values jump to level so no easing follows, and setting both colors to -1 makes
        // stepColor apply a plain color.
        currentValue = level;
        targetValue = level;
        phase = 0.0F;
        setColors(-1, -1, 0.0F);
        stepColor();
        short fixed = ParticleFactory.toFixed(level);
        depth = ParticleFactory.toFixed(depthValue);
        // Sixteen vertices of three shorts each form four quads of side level, one per quadrant,
        // meeting at the origin, so the square spans -level to level at the given depth.
        short[] vertices = new short[]{fixed, fixed, depth, 0, fixed, depth, fixed, 0, depth, 0, 0, depth, (short) -fixed, fixed, depth, (short) -fixed, 0, depth, 0, fixed, depth, 0, 0, depth, 0, 0, depth, (short) -fixed, 0, depth, 0, (short) -fixed, depth, (short) -fixed, (short) -fixed, depth, 0, 0, depth, 0, (short) -fixed, depth, fixed, 0, depth, fixed, (short) -fixed, depth};
        mesh.setPositions(vertices);
    }

    public void draw(Renderer3D renderer) {
        int prev = context.textureB.getCompositeMode();
        // Restoring the previous mode afterwards keeps this setting from leaking into later draws.
        context.textureB.setCompositeMode(2);
        renderer.renderScene(mesh, transform);
        context.textureB.setCompositeMode(prev);
    }

    /**
     * Set the from/to colors and the phase step size, restarting the phase.
     */
    public void setColors(int fromColor, int toColor, float stepSize) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.stepSize = stepSize;
        this.phase = 0.0F;
    }

    protected void setTarget(float target) {
        targetValue = target;
        // Targets inside the core radius plus one ball radius collapse to zero.
        if (targetValue < GameScreen.coreRadius + GameScreen.ballRadius) {
            targetValue = 0.0F;
        }
    }

    public void tick(float speed) {
        setTarget(speed);
        animateValue();
        stepColor();
    }

    protected void stepColor() {
        // Equal colors mean no pulse is running.
        if (fromColor == toColor) {
            mesh.setDefaultColor(fromColor);
            return;
        }
        // Phase rises by stepSize and serves as the blend factor up to peakTime, then peakTime -
        // (phase - peakTime) falls back toward 0. With stepSize 0.1 the color reaches toColor
        // after about ten calls and returns after about ten more; alpha is forced opaque.
        if (phase >= 0.0F && phase <= peakTime) {
            phase += stepSize;
            int argb = FireParticle.lerpColor(fromColor, toColor, Math.abs(phase));
            argb = argb & 16777215 | 255 << 24;
            mesh.setDefaultColor(argb);
        } else if (phase <= endTime) {
            phase += stepSize;
            int argb = FireParticle.lerpColor(fromColor, toColor, Math.abs(peakTime - (phase - peakTime)));
            argb = argb & 16777215 | -16777216;
            mesh.setDefaultColor(argb);
        } else {
            // Past endTime the pulse stops by setting both colors to -1.
            setColors(-1, -1, 0.0F);
        }
    }

    /**
     * Smoothly animate current value toward target.
     */
    protected void animateValue() {
        // Halves the gap on each call, so moving from 0 toward 8 gives 4, 6, 7, 7.5 and so on,
        // stopping once within 0.001.
        if (Math.abs(targetValue - currentValue) <= 0.001F) return;
        currentValue = currentValue + (targetValue - currentValue) / 2.0F;
        short fixed = ParticleFactory.toFixed(currentValue);
        short[] vertices = new short[]{fixed, fixed, depth, 0, fixed, depth, fixed, 0, depth, 0, 0, depth, (short) -fixed, fixed, depth, (short) -fixed, 0, depth, 0, fixed, depth, 0, 0, depth, 0, 0, depth, (short) -fixed, 0, depth, 0, (short) -fixed, depth, (short) -fixed, (short) -fixed, depth, 0, 0, depth, 0, (short) -fixed, depth, fixed, 0, depth, fixed, (short) -fixed, depth};
        mesh.setPositions(vertices);
    }

    public final int getFromColor() {
        return fromColor;
    }

    public final int getToColor() {
        return toColor;
    }

    public void init(float level, float depthValue, short[] texCoords) {
        // The mesh must exist before setLevel, since setLevel writes positions into it.
        mesh = ParticleFactory.newIndexedBuffer(new short[48], null, null, texCoords, 1, context.textureB);
        setLevel(level, depthValue);
    }
}
