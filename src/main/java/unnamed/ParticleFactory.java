package unnamed;

public final class ParticleFactory {

	public static FireParticle newFireParticle(int appearance, byte type,
	                                         String textureName, float color,
	                                         int maxParticles, int particleWidth,
	                                         int particleHeight, int segments) {
		return new FireParticle(appearance, type, textureName,
		                            color, maxParticles,
		                            particleWidth, particleHeight, segments);
	}

	public static ParticleStream newSprite(ParticleBase pe, int preset,
	                                     float[] scale, float[] offset) {
		return new ParticleStream(pe, preset, scale, offset);
	}

	public static final short toFixed(float v) {
		float s = v * 256.0f;
		if (s > Short.MAX_VALUE || s < -Short.MAX_VALUE) {
			throw new ArithmeticException("Modeling number Overflow");
		}
		return (short) s;
	}

	public static RenderState newBitmapFont(int appearance, String textureName,
	                                       int particleWidth, int particleHeight,
	                                       int segments) {
		return new TexturedState(1, textureName, particleWidth,
		                         particleHeight, segments);
	}

	public static BaseMesh newIndexedBuffer(short[] indices,
	                                      short[] texCoords, byte[] colors,
	                                      short[] widths,
	                                      int apparance, RenderState state) {
		return new TriangleMesh(indices, texCoords, colors, widths, 1, state);
	}

	public static BaseMesh newBuffer(int degree, RenderState state,
	                                int maxParticles) {
		return new TriangleMesh(1, state, maxParticles);
	}

	public static Cursor newReader(byte degree, RenderState state,
	                              int streamId) {
		return new Cursor((byte) 0, state, streamId);
	}

}
