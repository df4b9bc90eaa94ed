package unnamed;

/** One particle of a ParticleStream; its emitter (getData) moves it. */
public final class Particle {

	/** Texture coordinates of the quad's four corners (u, v pairs). */
	public short[] texCoords = new short[8];
	/** The texture frame it shows (mode 1). */
	public int stepIndex;

	private ParticleStream owner;
	private ParticleBase data;
	private boolean active;
	private float age;
	private float decay;
	private float[] position = new float[3];
	private float[] velocity = new float[3];
	private float[] acceleration = new float[3];
	private int[] colors;
	/**
	 * Opaque white until setColor; draw keeps only its low 24 bits and takes the alpha from the
	 * intensity.
	 */
	private int color = 0xFFFFFFFF;
	private float intensity;

	Particle(ParticleStream owner, ParticleBase data) {
		this.owner = owner;
		this.data = data;
	}

	public ParticleStream getOwner() {
		return owner;
	}

	/** The emitter: getName() tells the kind. */
	public ParticleBase getData() {
		return data;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public float getAge() {
		return age;
	}

	public void setAge(float age) {
		this.age = age;
	}

	public float getDecay() {
		return decay;
	}

	public void setDecay(float decay) {
		this.decay = decay;
	}

	/** Relative to the owner's world offset. */
	public float[] getPosition() {
		// Returns the array itself, so writes through it move the particle; setPosition also
		// writes in place.
		return position;
	}

	public void setPosition(float x, float y, float z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}

	public float[] getVelocity() {
		return velocity;
	}

	public void setVelocity(float[] velocity) {
		// Keeps the caller's array, not a copy, so later writes to it change this particle's
		// motion; setAcceleration does the same.
		this.velocity = velocity;
	}

	public float[] getAcceleration() {
		return acceleration;
	}

	public void setAcceleration(float[] acceleration) {
		this.acceleration = acceleration;
	}

	/** The gradient its colour fades through. */
	public int[] getColors() {
		return colors;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int argb) {
		this.color = argb;
	}

	public float getIntensity() {
		return intensity;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	/** Radius within which an attractor absorbs it, in world units. */
	public float getSize() {
		// data.width is half the quad's width, so the absorb radius matches the particle's visible
		// half size.
		return data.width;
	}
}
