package unnamed;

/**
 * An emitter: how its particles start (spawn) and live (step).
 * Its streams (ParticleStream) own the particles.
 */
public abstract class ParticleBase {

	/** 0: the colour fades through a gradient; 1: the texture region steps through frames. */
	protected int mode;
	/** Texture region of a particle: left texel, top texel, size in texels. */
	protected short texLeft;
	protected short texTop;
	protected short texSize;
	/** Texture frames in a particle's life. */
	protected int segments;
	/** The brightness a living particle reaches. */
	protected float peakValue;
	/** Half width and half height of a particle's quad, in world units. */
	float width;
	/**
	 * Package-private: ParticleStream.draw and Particle.getSize read them directly.
	 */
	float height;
	private String name;

	/**
	 * @param type           the mode (BallSystem passes 1)
	 * @param textureName    the emitter's name
	 * @param color          the brightness a living particle reaches
	 * @param particleWidth  half width of the quad, in hundredths of a world unit
	 * @param particleHeight half height of the quad, in hundredths of a world unit
	 */
	public ParticleBase(int appearance, byte type, String textureName,
	                    float color, int maxParticles,
	                    int particleWidth, int particleHeight,
	                    int segments) {
		this.mode = type;
		this.name = textureName;
		// The float passed as color is a brightness, not an ARGB value.
		this.peakValue = color;
		// Hundredths to world units: a particleWidth of 250 gives a half width of 2.5.
		this.width = particleWidth / 100.0f;
		this.height = particleHeight / 100.0f;
		this.segments = segments;
	}

	public final String getName() {
		return name;
	}

	/** Resets p for its next start and marks it inactive. */
	public abstract void spawn(Particle p, float lifeFrac);

	/** Ages and moves p by one frame; ends it (spawn) when its age runs out. */
	public abstract void step(Particle p, float dt);

	/** Sets the texture region: texCoord is its left texel. */
	public abstract void initParticle(short texCoord, short indices,
	                                  short colors, int baseParticle);
}
