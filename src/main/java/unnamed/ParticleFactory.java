/*
 * Static helpers that forward to constructors. Some arguments are replaced: newTexturedState
 * always passes 1 for shading, newIndexedBuffer and newBuffer pass 1 in place of primitiveType,
 * and newCursor passes 0 in place of type.
 */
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

	public static ParticleStream newStream(ParticleBase emitter, int count,
	                                     float[] position, float[] worldOffset) {
		return new ParticleStream(emitter, count, position, worldOffset);
	}

	/**
	 * Converts to 8.8 fixed point by scaling by 256. For example, 1.5 gives 384, and 0.001
	 * truncates to 0. Values scaling past ±32767 throw, so 128.0 (32768) and -128.0 both fail.
	 */
	public static final short toFixed(float v) {
		float s = v * 256.0f;
		if (s > Short.MAX_VALUE || s < -Short.MAX_VALUE) {
			throw new ArithmeticException("Modeling number Overflow");
		}
		return (short) s;
	}

	public static RenderState newTexturedState(int shading, String texturePath,
	                                       int textureMode, int compositeMode,
	                                       int cullMode) {
		return new TexturedState(1, texturePath, textureMode,
		                         compositeMode, cullMode);
	}

	public static BaseMesh newIndexedBuffer(short[] positions,
	                                      short[] normals, byte[] colors,
	                                      short[] texCoords,
	                                      int primitiveType, RenderState state) {
		return new TriangleMesh(positions, normals, colors, texCoords, 1, state);
	}

	public static BaseMesh newBuffer(int primitiveType, RenderState state,
	                                int capacity) {
		return new TriangleMesh(1, state, capacity);
	}

	public static Cursor newCursor(byte type, RenderState state,
	                              int capacity) {
		return new Cursor((byte) 0, state, capacity);
	}

}
