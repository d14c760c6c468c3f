package lib.math.fixed;

import java.math.BigDecimal;

/**
 * Stand-in for the fixed-point maths library the Prayer Times part was built against; no
 * registry serves it. Values are longs with FRACTION_BITS fractional bits. It holds only the
 * members the part calls and hands the arithmetic to java.lang.Math.
 */
public class FixedMath {
	public static final int FRACTION_BITS = 32;
	private static final double ONE = (double) (1L << FRACTION_BITS);
	public static final long PI = fromDouble(Math.PI);

	private static long fromDouble(double value) {
		return Math.round(value * ONE);
	}

	private static double toDouble(long value) {
		return value / ONE;
	}

	public static long toFixed(long value) {
		return value << FRACTION_BITS;
	}

	/** Decimal text (sign, up to 9 decimals) to fixed point, rounded to nearest. */
	public static long parse(String text) {
		return fromDouble(Double.parseDouble(text.trim()));
	}

	public static long add(long a, long b) {
		return a + b;
	}

	public static long subtract(long a, long b) {
		return a - b;
	}

	public static long multiply(long a, long b) {
		return fromDouble(toDouble(a) * toDouble(b));
	}

	public static long divide(long a, long b) {
		return fromDouble(toDouble(a) / toDouble(b));
	}

	public static long abs(long value) {
		return Math.abs(value);
	}

	public static long sqrt(long value) {
		return fromDouble(Math.sqrt(toDouble(value)));
	}

	public static long sin(long radians) {
		return fromDouble(Math.sin(toDouble(radians)));
	}

	public static long cos(long radians) {
		return fromDouble(Math.cos(toDouble(radians)));
	}

	public static long tan(long radians) {
		return fromDouble(Math.tan(toDouble(radians)));
	}

	public static long asin(long value) {
		return fromDouble(Math.asin(clamp(toDouble(value))));
	}

	public static long acos(long value) {
		return fromDouble(Math.acos(clamp(toDouble(value))));
	}

	private static double clamp(double value) {
		return Math.max(-1.0, Math.min(1.0, value));
	}

	public static long atan(long value) {
		return fromDouble(Math.atan(toDouble(value)));
	}

	/** Largest integer not above the value, as a plain number. */
	public static long floor(long value) {
		return value >> FRACTION_BITS;
	}

	/** Smallest integer not below the value, as a plain number. */
	public static long ceil(long value) {
		return -((-value) >> FRACTION_BITS);
	}

	/** Integer part (towards zero), as a plain number. */
	public static long toInt(long value) {
		return value < 0 ? -((-value) >> FRACTION_BITS) : value >> FRACTION_BITS;
	}

	/** The value rounded to the given number of decimals, still in fixed point. */
	public static long round(long value, int decimals) {
		double scale = Math.pow(10, decimals);
		return fromDouble(Math.floor(toDouble(value) * scale + 0.5) / scale);
	}

	/** Decimal text (at most 9 decimals) that always holds a "." */
	public static String format(long value) {
		String text = new BigDecimal(toDouble(value)).setScale(9, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
		return text.indexOf('.') < 0 ? text + ".0" : text;
	}
}
