/*
 * Moves one bar through three phases, each run by update once per frame. First it sweeps a quarter
 * circle from a side-dependent start to an end point while its scale grows. Then it drifts in a
 * straight line along an axis set by its side. Once attached, it eases its displayed transform
 * toward a target matrix. reset chooses the start point, end point and angle from the side, and
 * the UV region from the kind. spinX, spinY, settle and setTranslation change the target matrix
 * that update chases with worldMatrix, while beginSlide queues a six-frame out-and-back squash.
 */
package demo;

import unnamed.Matrix4;

/**
 * A movable bar piece: holds its kind, side, position, rotation matrices, and pattern.
 *
 */
public final class BarMover {
    private GameScreen context;
    private Axis direction;

    private int kind;
    /**
     * Side 0 to 3 picks the sweep in reset and the drift axis in update; -1, the constructor's
     * value, matches no case, so position and angles keep their old values.
     */
    private int side = -1;
    private float lastDistance;
    private float[] position = new float[]{0.0F, 0.0F, 0.0F};
    /**
     * Target transform: reset, setTranslation, settle and the spin calls change it directly, and
     * while attached update eases worldMatrix toward it.
     */
    private Matrix4 matrix = new Matrix4();
    /**
     * Displayed transform that trails matrix; update turns it by the pending rotateX and rotateY
     * and steps its translation toward that of matrix.
     */
    private Matrix4 worldMatrix = new Matrix4();
    /**
     * Scratch arrays for the sixteen matrix elements; update reads the translation from indices 3,
     * 7 and 11.
     */
    private float[] matrixBuffer = new float[16];
    private float[] savedMatrix = new float[16];

    private boolean attached;
    private boolean running;

    private float startAngle = 0.0F;
    private float angle = 0.0F;
    private float speed;
    /**
     * Sweep radius: the core radius plus fourteen ball radii, that is seven ball diameters beyond
     * the core.
     */
    private final float radius = GameScreen.coreRadius + GameScreen.ballRadius * 2.0F * 7.0F;
    private boolean arrived = false;
    private float[] endPoint = new float[]{0.0F, 0.0F, 0.0F};

    private float widthScale;
    private float heightScale;
    /**
     * Product of the scales set in reset; slide steps keep widthScale times heightScale equal to
     * it.
     */
    private float area;

    /**
     * Pending rotation in degrees still to reach worldMatrix; rotateX turns about Z and rotateY
     * turns about X.
     */
    private float rotateX;
    private float rotateY;

    private float savedX;
    private float savedY;
    private float savedZ;
    /**
     * Slide counters: stepsLeft counts down from six, and while it is above stepsTotal the bar
     * moves out, after that it moves back.
     */
    private int stepsLeft;
    private int stepsTotal;
    private float totalX;
    private float stepX;
    private float totalY;
    private float stepY;
    private float baseScaleX;
    private float baseScaleY;
    private boolean active;

    private short[] stripePattern;

    /**
     * Eight UV region tables, one of which reset picks by kind.
     */
    private static short[] uvRegionHigh = new short[]{96, 31, 127, 31, 96, 0, 127, 0};
    private static short[] uvRegionLow = new short[]{0, 31, 31, 31, 0, 0, 31, 0};
    private static short[] uvRegionMidLow = new short[]{32, 31, 63, 31, 32, 0, 63, 0};
    private static short[] uvRegionMidHigh = new short[]{64, 63, 95, 63, 64, 32, 95, 32};
    private static short[] uvRegionMidA = new short[]{64, 31, 95, 31, 64, 0, 95, 0};
    private static short[] uvRegionLeft = new short[]{0, 63, 31, 63, 0, 32, 31, 32};
    private static short[] uvRegionRight = new short[]{96, 63, 127, 63, 96, 32, 127, 32};
    private static short[] uvRegionCenter = new short[]{32, 63, 63, 63, 32, 32, 63, 32};

    public BarMover(GameScreen context, float scale, int unused2, int ordinal) {
        this.context = context;
        // Starts with kind and side -1, so no sweep case matches and no pattern is chosen until
        // reset is called again.
        reset(-1, -1, scale);
    }

    /**
     * Reset bar state for given kind, side, and scale.
     */
    public final void reset(int kindIndex, int sideIndex, float scale) {
        direction = null;
        kind = kindIndex;
        side = sideIndex;
        // Angular speed in degrees per time unit for the sweep, seven times the ball speed.
        speed = 7.0F * context.ballSpeed;
        arrived = false;
        widthScale = scale;
        heightScale = scale;
        baseScaleX = scale;
        baseScaleY = scale;
        area = widthScale * heightScale;
        running = false;
        attached = false;
        stepsLeft = 0;
        active = false;
        // Each side starts at one board offset and ends at another, sweeping a quarter turn from
        // startAngle; for example, side 2 goes from offsets[0] to offsets[2] through angles 0 to
        // 90.
        switch (side) {
            case 0:
                position[0] = ColumnBoard.offsets[3][0];
                position[1] = ColumnBoard.offsets[3][1];
                endPoint[0] = ColumnBoard.offsets[0][0];
                endPoint[1] = ColumnBoard.offsets[0][1];
                startAngle = 270.0F;
                angle = 270.0F;
                break;
            case 1:
                position[0] = ColumnBoard.offsets[2][0];
                position[1] = ColumnBoard.offsets[2][1];
                endPoint[0] = ColumnBoard.offsets[1][0];
                endPoint[1] = ColumnBoard.offsets[1][1];
                startAngle = 90.0F;
                angle = 90.0F;
                break;
            case 2:
                position[0] = ColumnBoard.offsets[0][0];
                position[1] = ColumnBoard.offsets[0][1];
                endPoint[0] = ColumnBoard.offsets[2][0];
                endPoint[1] = ColumnBoard.offsets[2][1];
                startAngle = 0.0F;
                angle = 0.0F;
                break;
            case 3:
                position[0] = ColumnBoard.offsets[1][0];
                position[1] = ColumnBoard.offsets[1][1];
                endPoint[0] = ColumnBoard.offsets[3][0];
                endPoint[1] = ColumnBoard.offsets[3][1];
                startAngle = 180.0F;
                angle = 180.0F;
                break;
        }
        // z is zeroed for every side, including sides that match no case.
        position[2] = 0.0F;
        endPoint[2] = 0.0F;
        // matrix keeps only the start translation, and worldMatrix starts from a fresh reset.
        matrix.reset();
        matrix.translate(position[0], position[1], position[2]);
        worldMatrix.reset();
        // Kinds 0 to 7 each map to one UV table; any other kind leaves stripePattern unchanged.
        if (kind == 2) stripePattern = uvRegionMidA;
        else if (kind == 3) stripePattern = uvRegionHigh;
        else if (kind == 5) stripePattern = uvRegionCenter;
        else if (kind == 4) stripePattern = uvRegionLeft;
        else if (kind == 6) stripePattern = uvRegionMidHigh;
        else if (kind == 7) stripePattern = uvRegionRight;
        else if (kind == 0) stripePattern = uvRegionLow;
        else if (kind == 1) stripePattern = uvRegionMidLow;
    }

    /**
     * Update bar position, animation, and transformation each frame.
     */
    public final void update(float deltaTime, float[] targetPos, float[] lockedPos) {
        // A locked position overrides all movement for this frame; only lastDistance is still
        // updated.
        if (lockedPos != null) {
            position[0] = lockedPos[0];
            position[1] = lockedPos[1];
            position[2] = lockedPos[2];
        } else if (!attached) {
            if (!arrived) {
                // Scale grows linearly with the swept fraction, so at startAngle + 45 both scales
                // are half their base.
                widthScale = baseScaleX * ((angle - startAngle) / 90.0F);
                heightScale = baseScaleY * ((angle - startAngle) / 90.0F);
                // Position is computed before the angle advances, so it shows the previous frame's
                // angle; the factor converts degrees to radians.
                position[0] = radius * (float) Math.cos(angle * 0.017453292F);
                position[1] = radius * (float) Math.sin(angle * 0.017453292F);
                angle += speed * deltaTime;
                // Past a quarter turn the bar snaps to endPoint at full scale, so it lands exactly
                // on the offset instead of at the overshoot.
                if (angle > startAngle + 90.0F) {
                    arrived = true;
                    position[0] = endPoint[0];
                    position[1] = endPoint[1];
                    position[2] = endPoint[2];
                    widthScale = baseScaleX;
                    heightScale = baseScaleY;
                }
            } else {
                // After arrival the bar drifts at ball speed: sides 0 and 1 move along x, and
                // sides 2 and 3 move along y.
                float d = deltaTime * context.ballSpeed;
                switch (side) {
                    case 0:
                        position[0] = position[0] - d;
                        break;
                    case 1:
                        position[0] = position[0] + d;
                        break;
                    case 2:
                        position[1] = position[1] - d;
                        break;
                    case 3:
                        position[1] = position[1] + d;
                }
            }
        } else {
            // Pending rotation is applied in halves while above ten degrees, then the rest at
            // once. For example, 90 is applied as 45, 22.5, 11.25, 5.625 and 5.625, summing to 90
            // over five frames.
            if (Math.abs(rotateX) > 10.0F) {
                worldMatrix.rotateZ(rotateX / 2.0F);
                rotateX -= rotateX / 2.0F;
            } else {
                worldMatrix.rotateZ(rotateX);
                rotateX = 0.0F;
            }
            if (Math.abs(rotateY) > 10.0F) {
                worldMatrix.rotateX(rotateY / 2.0F);
                rotateY -= rotateY / 2.0F;
            } else {
                worldMatrix.rotateX(rotateY);
                rotateY = 0.0F;
            }
            // Both matrices are copied out so the translation column of worldMatrix can be moved
            // toward that of matrix.
            worldMatrix.getMatrix(matrixBuffer);
            matrix.getMatrix(savedMatrix);
            float move = deltaTime * context.ballSpeed;
            int i = 3;
            // Visits elements 3, 7, 11 and 15, moving each by at most ball speed times deltaTime
            // and snapping once it is closer than that; a gap of 3 with a move of 1 closes in
            // three frames.
            while (i < 16) {
                if (Math.abs(matrixBuffer[i] - savedMatrix[i]) > move) {
                    if (matrixBuffer[i] > savedMatrix[i]) {
                        matrixBuffer[i] = matrixBuffer[i] - move;
                    } else {
                        matrixBuffer[i] = matrixBuffer[i] + move;
                    }
                } else {
                    matrixBuffer[i] = savedMatrix[i];
                }
                i += 4;
            }
            worldMatrix.setMatrix(matrixBuffer);
            // Slide steps wait until both pending rotations are under ten degrees, and they need
            // attach to have set direction, since its axis is read here.
            if (stepsLeft > 0 && Math.abs(rotateX) < 10.0F && Math.abs(rotateY) < 10.0F) {
                // Frames with stepsLeft 6, 5 and 4 move out by stepX + stepY and grow one scale by
                // stepX; frames 3, 2 and 1 undo this, so position and scale return. For example,
                // beginSlide(0.3, 0.6) moves 0.3 per frame and changes the scale by 0.1. The other
                // scale is area divided by the first.
                if (stepsLeft > stepsTotal) {
                    switch (direction.getAxis()) {
                        case 0:
                            position[0] = position[0] - (stepY + stepX);
                            heightScale += stepX;
                            widthScale = area / heightScale;
                            break;
                        case 1:
                            position[0] = position[0] + (stepY + stepX);
                            heightScale += stepX;
                            widthScale = area / heightScale;
                            break;
                        case 2:
                            position[1] = position[1] - (stepY + stepX);
                            widthScale += stepX;
                            heightScale = area / widthScale;
                            break;
                        case 3:
                            position[1] = position[1] + (stepY + stepX);
                            widthScale += stepX;
                            heightScale = area / widthScale;
                    }
                } else {
                    switch (direction.getAxis()) {
                        case 0:
                            position[0] = position[0] + (stepY + stepX);
                            heightScale -= stepX;
                            widthScale = area / heightScale;
                            break;
                        case 1:
                            position[0] = position[0] - (stepY + stepX);
                            heightScale -= stepX;
                            widthScale = area / heightScale;
                            break;
                        case 2:
                            position[1] = position[1] + (stepY + stepX);
                            widthScale -= stepX;
                            heightScale = area / widthScale;
                            break;
                        case 3:
                            position[1] = position[1] - (stepY + stepX);
                            widthScale -= stepX;
                            heightScale = area / widthScale;
                    }
                }
                stepsLeft--;
            } else {
                // Without a slide step, the position follows the eased translation of worldMatrix.
                position[0] = matrixBuffer[3];
                position[1] = matrixBuffer[7];
                position[2] = matrixBuffer[11];
            }
        }
        // lastDistance is the straight-line distance to targetPos; with null it keeps its previous
        // value.
        if (targetPos != null) {
            lastDistance = (float) Math.sqrt((targetPos[0] - position[0]) * (targetPos[0] - position[0]) + (targetPos[1] - position[1]) * (targetPos[1] - position[1]) + (targetPos[2] - position[2]) * (targetPos[2] - position[2]));
        }
    }

    /**
     * Begin a six-step sliding animation, saving the current position and scale.
     * @param distX the distance added to the step along the slide
     * @param distY the distance moved along the slide
     */
    public final void beginSlide(float distX, float distY) {
        // Half the steps go out and half come back, so each step covers a third of distX and of
        // distY.
        stepsLeft = 6;
        stepsTotal = stepsLeft / 2;
        totalX = distX;
        totalY = distY;
        stepX = totalX / stepsTotal;
        stepY = totalY / stepsTotal;
        savedX = position[0];
        savedY = position[1];
        savedZ = position[2];
        // The current scales become the base that restoreState returns to.
        baseScaleX = widthScale;
        baseScaleY = heightScale;
    }

    /**
     * Puts back the position and scales saved by beginSlide and cancels any running slide; both
     * spin calls use it.
     */
    private void restoreState() {
        position[0] = savedX;
        position[1] = savedY;
        position[2] = savedZ;
        widthScale = baseScaleX;
        heightScale = baseScaleY;
        stepsTotal = 0;
        stepsLeft = 0;
        totalX = 0.0F;
        stepX = 0.0F;
    }

    public final boolean hasArrived() {
        return arrived;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final void setPattern(short[] uvPattern) {
        stripePattern = uvPattern;
    }

    public final short[] getPattern() {
        return stripePattern;
    }

    public final float getLastDistance() {
        return lastDistance;
    }

    public final float getScaleX() {
        return widthScale;
    }

    public final float getScaleY() {
        return heightScale;
    }

    /**
     * Returns the internal array, so writes by the caller move this bar.
     */
    public final float[] getPosition() {
        return position;
    }

    public final float getX() {
        return position[0];
    }

    public final float getY() {
        return position[1];
    }

    public final float getZ() {
        return position[2];
    }

    public final int getKind() {
        return kind;
    }

    public final int getSide() {
        return side;
    }

    /**
     * Switches update to the attached branch; the axis decides which way slide steps move.
     */
    public final void attach(boolean valid, Axis axis) {
        attached = true;
        direction = axis;
    }

    /**
     * Returns -1 until attach has set an axis.
     */
    public final int getDirection() {
        if (direction != null) {
            return direction.getAxis();
        }
        return -1;
    }

    public final boolean isAttached() {
        return attached;
    }

    /**
     * Sets both matrices to the same pure translation, so update has no rotation or translation to
     * ease.
     */
    public final void setTranslation(float x, float y, float z) {
        matrix.reset();
        matrix.translate(x, y, z);
        worldMatrix.copyFrom(matrix);
    }

    /**
     * Move each translation component of the matrix one ball diameter toward zero.
     */
    public final void settle(int cellSize) {
        // Elements 3, 7 and 11 hold the translation, and each one farther than 0.001 from zero
        // moves one ball diameter toward it. With ball radius 1, x = 4 becomes 2, then 0, then
        // stays 0.
        matrix.getMatrix(matrixBuffer);
        int idx = 0;
        while (idx < 3) {
            if (matrixBuffer[(idx << 2) + 3] > 0.001) {
                matrixBuffer[(idx << 2) + 3] = matrixBuffer[(idx << 2) + 3] - GameScreen.ballRadius * 2.0F;
            } else if (matrixBuffer[(idx << 2) + 3] < -0.001) {
                matrixBuffer[(idx << 2) + 3] = matrixBuffer[(idx << 2) + 3] + GameScreen.ballRadius * 2.0F;
            }
            idx++;
        }
        matrix.setMatrix(matrixBuffer);
    }

    public final void spinX(float speed) {
        // worldMatrix keeps the old matrix so the turn is not shown at once; update then applies
        // rotateX to it in halves, and restoreState cancels any slide.
        worldMatrix.copyFrom(matrix);
        matrix.rotateZ(speed);
        rotateX = speed;
        restoreState();
    }

    /**
     * Works like spinX but turns about X, recording the amount in rotateY.
     */
    public final void spinY(float speed) {
        worldMatrix.copyFrom(matrix);
        matrix.rotateX(speed);
        rotateY = speed;
        restoreState();
    }
}
