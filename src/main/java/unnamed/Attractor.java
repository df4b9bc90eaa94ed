package unnamed;

/**
 * A point that pulls the particles of the emitters it is set on
 * (FireParticle.setAttractor) and absorbs those that reach it.
 */
public final class Attractor {

	/** Told once for each particle that reaches the attractor. */
	public interface AbsorbListener {
		void onAbsorbed(Particle p);
	}

	/** Where it is, in world units. */
	public float[] position = new float[3];

	/** [0] pull strength (speed = strength / distance), [2] share of the velocity turned toward the pull each step. */
	public float[] params = new float[3];

	public AbsorbListener absorbListener;
}
