package unnamed;

/** Sine and cosine of whole degrees, times 10000. */
public final class Trig {

	public static int sin(int degrees) {
		// floor(x + 0.5) rounds to nearest, so sin(30) is 5000 and cos(90) is 0 despite floating
		// error.
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 10000.0 + 0.5);
	}

	public static int cos(int degrees) {
		return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 10000.0 + 0.5);
	}
}
