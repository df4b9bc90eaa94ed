package demo;

import java.util.Vector;

import unnamed.Attractor;
import unnamed.FireParticle;
import unnamed.Particle;
import unnamed.ParticleFactory;
import unnamed.ParticleStream;
import unnamed.Renderer3D;

/**
 * The particles of the board: a cleared ball bursts into particles of its kind
 * that fly to the wanted-ball gauge, and the bomb bursts at the board's centre.
 */
public final class BallSystem implements Attractor.AbsorbListener {
    /** Particles a cleared ball gives (mode 0 is won at targetBalls << 1 of them). */
    private static final int BALL_BURST = 2;
    private static final int BOMB_BURST = 16;
    /** Half sizes of the quads, in hundredths of a world unit (a ball's radius is 64). */
    private static final int BALL_SIZE = 30;
    private static final int BOMB_SIZE = 60;
    /** Left texel of each emitter's 8x8 region in the row v = 120 of textureB. */
    private static final int TEXEL_STEP = 8;
    private static final float[] BOARD_CENTRE = { 0.0f, 0.0f, 0.0f };

    private GameScreen game;
    private Attractor attractor;
    /** One per ball kind, then the bomb's. */
    private FireParticle[] emitters;
    /** The streams of each emitter, reused once their particles have ended. */
    private Vector[] pools;

    public BallSystem(GameScreen game) {
        this.game = game;
    }

    /**
     * Builds one emitter and one stream pool per ball kind, plus one for the bomb. This must run
     * before reset, spawn, update or draw, which all index pools and emitters. Calling it again
     * drops the old pools together with their particles.
     */
    public final void init() {
        attractor = new Attractor();
        // speed toward the gauge = 45 / distance, and 30% of the velocity turned toward it
        // each frame: a burst reaches the gauge in about 13 frames, 27 at most
        attractor.params[0] = 45.0f;
        attractor.params[2] = 0.3f;
        attractor.absorbListener = this;
        int kinds = ColorBarView.PALETTE.length;
        emitters = new FireParticle[kinds + 1];
        pools = new Vector[kinds + 1];
        for (int kind = 0; kind < kinds; kind++) {
            String name = kind == game.targetType ? "y" : "n";
            emitters[kind] = ParticleFactory.newFireParticle(1, (byte) 1, name, 1.0f, BALL_BURST, BALL_SIZE, BALL_SIZE, 1);
            // Each emitter reads its own 8-texel-wide column: kind 3 starts at u = 24, and the
            // bomb takes the column after the last kind.
            emitters[kind].initParticle((short) (kind * TEXEL_STEP), (short) 0, (short) 0, 0);
            // FireParticle's defaults, but full brightness after 5 frames instead of 25
            emitters[kind].setParams(new float[] { 0.1f, 0.1f, 0.01f, 90.0f, 15.0f, 0.05f });
            emitters[kind].setAttractor(attractor);
            pools[kind] = new Vector();
        }
        // the bomb: a ring over the board, fast and slowing down, gone within a second
        FireParticle bomb = ParticleFactory.newFireParticle(1, (byte) 1, "bomb", 1.0f, BOMB_BURST, BOMB_SIZE, BOMB_SIZE, 1);
        bomb.initParticle((short) (kinds * TEXEL_STEP), (short) 0, (short) 0, 0);
        bomb.setParams(new float[] { 0.4f, 0.8f, 0.0625f, 0.0f, 180.0f, 0.1f, 0.5f, 1.0f, 0.0f });
        emitters[kinds] = bomb;
        pools[kinds] = new Vector();
    }

    /** No particle left. */
    public final void reset() {
        for (int i = 0; i < pools.length; i++) {
            for (int j = 0; j < pools[i].size(); j++) {
                ((ParticleStream) pools[i].elementAt(j)).clear();
            }
        }
    }

    /** A cleared ball of this kind bursts at this world point. */
    public final void spawn(int kind, float[] position) {
        // The last emitter is the bomb's, so a ball kind must stay below emitters.length - 1. A
        // negative or larger kind emits nothing.
        if (kind >= 0 && kind < emitters.length - 1) {
            emit(kind, position, BALL_BURST);
        }
    }

    /** The bomb's burst at the board's centre. */
    public final void detonate() {
        emit(emitters.length - 1, BOARD_CENTRE, BOMB_BURST);
    }

    /**
     * Reuses the first stream of this emitter that is no longer busy and only creates one when all
     * of them are. A pool never shrinks, so it holds as many streams as were ever alive at once.
     */
    private void emit(int index, float[] at, int count) {
        ParticleStream stream = null;
        for (int j = 0; j < pools[index].size() && stream == null; j++) {
            ParticleStream s = (ParticleStream) pools[index].elementAt(j);
            if (!s.isBusy()) {
                stream = s;
            }
        }
        if (stream == null) {
            // count is only read here, when a stream is created, so each pool must always be fed
            // bursts of one size.
            stream = ParticleFactory.newStream(emitters[index], count, new float[3], null);
            pools[index].addElement(stream);
        }
        stream.emit(at);
    }

    /** Moves the attractor to the gauge corner aimIndex picks and steps every living particle. */
    public final void update(int aimIndex) {
        // aimIndex must index game.aimPositions. The gauge points are scaled by ballScale, the
        // same as the balls.
        float[] aim = game.aimPositions[aimIndex];
        attractor.position[0] = aim[0] * GameScreen.ballScale;
        attractor.position[1] = aim[1] * GameScreen.ballScale;
        attractor.position[2] = aim[2] * GameScreen.ballScale;
        for (int i = 0; i < pools.length; i++) {
            for (int j = 0; j < pools[i].size(); j++) {
                ((ParticleStream) pools[i].elementAt(j)).update();
            }
        }
    }

    public final void draw(Renderer3D renderer) {
        for (int i = 0; i < pools.length; i++) {
            for (int j = 0; j < pools[i].size(); j++) {
                ((ParticleStream) pools[i].elementAt(j)).draw(renderer, game.textureB, game.getCamera());
            }
        }
    }

    /** A particle reached the gauge. */
    public final void onAbsorbed(Particle p) {
        // The attractor calls this for each particle it absorbs, so the game sees one touch per
        // particle, not one per burst.
        game.onTouch(p);
    }
}
