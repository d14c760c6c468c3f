package mathutil;

import lib.math.fixed.FixedMath;

/**
 * Angle conversions between degrees and radians on fixed-point values
 *
 */
public class LongMath {
	/**
	 * Degrees to radians: value * (PI / 180) in fixed point. The ratio is computed first, so
	 * rounding error in PI/180 is scaled by value.
	 */
	public static long toRadians(long value) {
		return FixedMath.multiply(FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180)), FixedMath
				.toFixed(value));
	}
	
	public static long toRadians(String value) {
		return FixedMath.multiply(FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180)), FixedMath
				.parse(value));
	}

	/**
	 * Radians to degrees: (180 * value) / PI. Multiplying first keeps precision but can overflow
	 * for large fixed-point inputs.
	 */
	public static long toDegrees(long value) {
		return FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(180), FixedMath
				.toFixed(value)), FixedMath.PI);
	}
	
	/**
	 * Same as toDegrees, but the radian value is parsed from text.
	 */
	public static long toDegrees(String value) {
		return FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(180), FixedMath
				.parse(value)), FixedMath.PI);
	}
}
