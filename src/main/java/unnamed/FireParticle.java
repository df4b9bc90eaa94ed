/*
 * Drives a fire-style particle emitter. Each particle starts at its owner's position with a
 * randomized heading and speed, then loses age every step until it is respawned. Its brightness
 * ramps up, holds, then ramps down over its life. Its look changes either by fading through a
 * color gradient (mode 0) or by moving through texture frames (mode 1). An optional attractor can
 * steer particles and absorb them.
 */
package unnamed;

import java.util.Random;

public final class FireParticle extends ParticleBase {

	private Random rng;
	/**
	 * Emitter tuning: min and max speed, age decay per step, base heading, heading spread, fade-in
	 * and fade-out fractions, start age, and target speed; the last stays 0 unless setParams sets
	 * it.
	 */
	private float[] params = new float[9];
	private Attractor attractor;

	// color gradients: each row blends into the next one
	private int[][] heatColors = {
		{0xFF0000, 0xFFFF00, 0xFFFFFF},
		{0x00FF00, 0x0000FF, 0xFFFFFF},
		{0xFF0000, 0xFFFF00, 0xFFFFFF}
	};
	/**
	 * Gradient stops that lifeFrac is measured against when spawn blends rows of heatColors.
	 */
	private float[] heatStops = { 0.0f, 0.5f, 1.0f };

	public FireParticle(int appearance, byte type, String textureName,
	                    float color, int maxParticles,
	                    int particleWidth, int particleHeight,
	                    int segments) {
		super(appearance, type, textureName,
		      color, maxParticles,
		      particleWidth, particleHeight, segments);
		rng = new Random();
		params[0] = 0.10f;
		params[1] = 0.10f;
		params[2] = 0.01f;
		params[3] = 90.0f;
		params[4] = 15.0f;
		params[5] = 0.25f;
		params[6] = 0.25f;
		params[7] = 1.0f;
	}

	public void spawn(Particle p, float lifeFrac) {
		p.setActive(false);
		p.setAge(params[7]);
		p.setPosition(
			p.getOwner().getPosition()[0],
			p.getOwner().getPosition()[1],
			p.getOwner().getPosition()[2]);

		float[] vel = new float[3];
		// Both speed bounds default to 0.10, so by default speed is always 0.10.
		float speed = params[0] + rng.nextFloat() * (params[1] - params[0]);
		p.setDecay(params[2]);
		// With the defaults (90 and 15) the heading falls uniformly between 75 and 105.
		float heading = params[3] + rng.nextFloat() * params[4] * 2.0f - params[4];
		float vy = Trig.sin((int) heading) / 10000.0f;
		float vx = Trig.cos((int) heading) / 10000.0f;
		vel[0] = speed * vx;
		vel[1] = speed * vy;
		vel[2] = 0.0f;
		p.setVelocity(vel);

		float[] accel = new float[3];
		// With the target speed at 0 and the defaults, this gives (0 - 0.10) * 0.01 = -0.001, so
		// the acceleration points against the velocity and slows the particle.
		float accelMag = (params[8] - speed) * params[2];
		accel[0] = accelMag * vx;
		accel[1] = accelMag * vy;
		accel[2] = 0.0f;
		p.setAcceleration(accel);

		// pick the starting colors from the gradient position lifeFrac
		if (mode == 0) {
			int gradIdx;
			float lerpTo;
			// Example: lifeFrac 0.25 picks rows 0 and 1 with lerpTo 0.5, so red becomes 255 +
			// (int)(-127.5) = 128.
			if (lifeFrac < heatStops[1]) {
				gradIdx = 1;
				lerpTo = (lifeFrac - heatStops[0])
				         * (1.0f / (heatStops[1] - heatStops[0]));
			} else {
				gradIdx = 2;
				lerpTo = (lifeFrac - heatStops[1])
				         * (1.0f / (heatStops[2] - heatStops[1]));
			}
			int[] targetSet = heatColors[gradIdx];
			int[] blended = new int[targetSet.length];
			for (int i = 0; i < heatColors[gradIdx].length; i++) {
				blended[i] = lerpColor(heatColors[gradIdx - 1][i], heatColors[gradIdx][i], lerpTo);
			}
			p.setColors(blended);
			p.setColor(blended[0]);
		} else if (mode == 1) {
			// Maps the texSize square to four (u,v) corners: the first two pairs use the lower v,
			// the last two use texTop.
			short[] texCoords = p.texCoords;
			texCoords[0] = texLeft;
			texCoords[1] = (short)(texTop + texSize);
			texCoords[2] = (short)(texLeft + texSize);
			texCoords[3] = (short)(texTop + texSize);
			texCoords[4] = texLeft;
			texCoords[5] = texTop;
			texCoords[6] = (short)(texLeft + texSize);
			texCoords[7] = texTop;
		}

		p.setIntensity(0.0f);
		p.stepIndex = 0;
	}

	/**
	 * Sets the atlas cell: column texCoord, row 120, an 8-unit square, and one frame.
	 */
	public void initParticle(short texCoord, short indices,
	                         short colors, int baseParticle) {
		this.texLeft = texCoord;
		this.texTop = 120;
		this.texSize = 8;
		this.segments = 1;
	}

	public void step(Particle p, float dt) {
		p.setAge(p.getAge() - p.getDecay());
		// The small negative margin lets a particle reach age 0 and still be drawn once before it
		// respawns.
		if (p.getAge() < -0.001f) {
			spawn(p, dt);
			return;
		}

		// Example with 0.25 fractions: at age 0.9, intensity is peak * 0.1 / 0.25 = 0.4 * peak.
		if (1.0f - p.getAge() < params[5]) {
			p.setIntensity(peakValue * ((1.0f - p.getAge()) / params[5]));
		} else if (p.getAge() < params[6]) {
			p.setIntensity(peakValue * (p.getAge() / params[6]));
		} else {
			p.setIntensity(peakValue);
		}

		float[] pos = p.getPosition();
		float[] vel = p.getVelocity();
		// Position moves by the old velocity before acceleration updates it.
		pos[0] += vel[0];
		pos[1] += vel[1];
		pos[2] += vel[2];
		vel[0] += p.getAcceleration()[0];
		vel[1] += p.getAcceleration()[1];
		vel[2] += p.getAcceleration()[2];

		// attractor gravity: pull toward the attractor, absorb on contact
		if (attractor != null) {
			float[] origin = p.getOwner().getWorldOffset();
			float[] particlePos = p.getPosition();
			float[] particleVel = p.getVelocity();
			float[] pull = new float[3];
			float dx = attractor.position[0] - origin[0] - particlePos[0];
			float dy = attractor.position[1] - origin[1] - particlePos[1];
			float dz = attractor.position[2] - origin[2] - particlePos[2];
			float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			float speedLen = (float) Math.sqrt(particleVel[0] * particleVel[0]
			                                 + particleVel[1] * particleVel[1]
			                                 + particleVel[2] * particleVel[2]);
			// Contact is when the distance is within the particle's size plus one step of travel.
			// Setting age to 0 makes the next decay push it below the margin, so it respawns.
			if (dist < p.getSize() + speedLen) {
				p.setAge(0.0f);
				if (attractor.absorbListener != null) {
					attractor.absorbListener.onAbsorbed(p);
				}
			} else {
				// Inverse-square pull; the velocity then moves a fraction params[2] of the way
				// toward it.
				float strength = attractor.params[0] / (dist * dist);
				pull[0] = dx * strength;
				pull[1] = dy * strength;
				pull[2] = dz * strength;
				for (int i = 0; i < 3; i++) {
					particleVel[i] += (pull[i] - particleVel[i]) * attractor.params[2];
				}
			}
		}

		// gradient-based heat color fade
		if (mode == 0) {
			int gradIdx;
			float lerpTo;
			// Above age 0.5 it blends colors 0 to 1, otherwise 1 to 2. At age 0.75, lerpTo is 0.5.
			// The alpha is forced opaque.
			if (p.getAge() > 0.5) {
				gradIdx = 1;
				lerpTo = (1.0f - p.getAge()) * 2.0f;
			} else {
				gradIdx = 2;
				lerpTo = (0.5f - p.getAge()) * 2.0f;
			}
			int color = lerpColor(p.getColors()[gradIdx - 1],
			                    p.getColors()[gradIdx], lerpTo);
			p.setColor(0xFF000000 | (color & 0xFFFFFF));
		} else if (mode == 1) {
			// The frame advances by at most one texSize step per call, even if several steps were
			// skipped.
			int newStep = (int)((1.0f - p.getAge()) * segments);
			short[] texCoords = p.texCoords;
			if (newStep > p.stepIndex && newStep < segments) {
				for (int i = 0; i < texCoords.length; i += 2) {
					texCoords[i] += texSize;
				}
				p.stepIndex = newStep;
			}
		}
	}

	// Overwrites the emitter parameters with the given values
	public void setParams(float[] p) {
		// Copies p.length values, so an array longer than nine throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < p.length; i++) {
			params[i] = p[i];
		}
	}

	/**
	 * Blends each RGB channel separately and drops the alpha. t is not clamped, and the (int) cast
	 * truncates toward zero.
	 */
	public static int lerpColor(int c0, int c1, float t) {
		int r0 = (c0 >>16) & 0xFF;
		int g0 = (c0 >>8)  & 0xFF;
		int b0 =  c0       & 0xFF;
		int r1 = (c1 >>16) & 0xFF;
		int g1 = (c1 >>8)  & 0xFF;
		int b1 =  c1       & 0xFF;
		int r = r0 + (int)((r1 - r0) * t);
		int g = g0 + (int)((g1 - g0) * t);
		int b = b0 + (int)((b1 - b0) * t);
		return (r <<16) | (g<<8) | b;
	}

	public void setAttractor(Attractor attractor) {
		this.attractor = attractor;
	}
}
