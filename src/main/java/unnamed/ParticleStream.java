package unnamed;

/**
 * An emitter placed in the world: owns a fixed set of particles, which it
 * emits all at once, steps and draws as camera-facing quads.
 */
public final class ParticleStream {

	private ParticleBase emitter;
	private Particle[] particles;
	private float[] position;
	private float[] worldOffset = new float[3];
	private float[] drawPos = new float[3];
	private Cursor batch;
	private int[] spriteIds;

	/**
	 * @param count       its particles
	 * @param position    where they start, relative to the world offset
	 * @param worldOffset unused: emit places the stream (BallSystem passes null)
	 */
	public ParticleStream(ParticleBase emitter, int count,
	                      float[] position, float[] worldOffset) {
		this.emitter = emitter;
		this.position = position;
		particles = new Particle[count];
		for (int i = 0; i < count; i++) {
			// Every particle shares this stream's emitter; the count stays fixed for the stream's
			// life.
			particles[i] = new Particle(this, emitter);
		}
	}

	public float[] getPosition() {
		return position;
	}

	public float[] getWorldOffset() {
		return worldOffset;
	}

	/** Places it at the world point at and starts all its particles. */
	public void emit(float[] at) {
		// Copies three values so later changes to at leave the stream in place; at needs a length
		// of 3 or more.
		System.arraycopy(at, 0, worldOffset, 0, 3);
		for (int i = 0; i < particles.length; i++) {
			emitter.spawn(particles[i], 0.0f);
			// Must come after spawn, which leaves the particle inactive.
			particles[i].setActive(true);
		}
	}

	/** True while one of its particles lives. */
	public boolean isBusy() {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i].isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Steps each living particle. One whose age is spent (run out, or set
	 * to 0 by an attractor that absorbed it) ends here.
	 */
	public void update() {
		for (int i = 0; i < particles.length; i++) {
			Particle p = particles[i];
			if (p.isActive()) {
				emitter.step(p, 0.0f);
				if (p.getAge() <= 0.0f) {
					p.setActive(false);
				}
			}
		}
	}

	/** Ends every particle. */
	public void clear() {
		for (int i = 0; i < particles.length; i++) {
			particles[i].setActive(false);
		}
	}

	/**
	 * Draws the living particles, in the colour of the first one with its
	 * brightness as alpha (a burst's particles age together).
	 */
	public void draw(Renderer3D renderer, RenderState state, SceneNode camera) {
		if (batch == null) {
			// Built on the first draw with four vertices and one sprite per particle, so
			// spriteIds[i] belongs to particles[i].
			batch = ParticleFactory.newCursor((byte) 0, state, 4 * particles.length);
			spriteIds = new int[particles.length];
			short[] corners = new short[12];
			for (int i = 0; i < particles.length; i++) {
				spriteIds[i] = batch.addSprite(corners, null);
			}
		}
		boolean shown = false;
		for (int i = 0; i < particles.length; i++) {
			Particle p = particles[i];
			if (!p.isActive()) {
				// Hidden every frame so a dead particle's sprite from an earlier frame is not
				// drawn.
				batch.hide(spriteIds[i]);
				continue;
			}
			if (!shown) {
				// Clamped to 0..1 first: an intensity of 0.5 gives alpha 127, and 1.3 gives 255.
				float level = Math.min(Math.max(p.getIntensity(), 0.0f), 1.0f);
				batch.setColor(((int) (level * 255.0f) << 24) | (p.getColor() & 0xFFFFFF));
				shown = true;
			}
			float[] pos = p.getPosition();
			// Particle positions are relative to the world offset that emit set.
			drawPos[0] = worldOffset[0] + pos[0];
			drawPos[1] = worldOffset[1] + pos[1];
			drawPos[2] = worldOffset[2] + pos[2];
			batch.draw(spriteIds[i], camera, emitter.width, emitter.height, drawPos, p.texCoords, null);
		}
		// With no living particle, nothing is submitted.
		if (shown) {
			batch.draw(renderer);
		}
	}
}
