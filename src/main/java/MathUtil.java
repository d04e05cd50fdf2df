/**
 * Helpers for wrapping and clamping values
 */
final class MathUtil {

    /**
       * Wrap the given value between a minimum and a maximum value
       * @param value value to wrap
       * @param min minimum value
       * @param max maximum value
       * @return the wrapped value
       */
    static final float wrap(float value, float min, float max) {
        float modulo;
        // Java's % keeps the sign of the dividend, so a value below min is moved up by one range,
        // for example wrap(-1, 0, 10) = 9.
        modulo = ((value - min) % (max - min));
        if (modulo < 0) {
            modulo += (max - min);
        }
        return modulo + min;
    }

    /**
       * Constrain (as opposed to wrap) a value between two extremes
       * @param val value to constrain between the given min and max, return min or max if value exceeds bounds
       * @param min minimum allowed value for val
       * @param max maximum allowed value for val
       * @return the constrained value to lie within min and max
       */
    static final float clampFloat(float val, float min, float max) {
        // If min exceeds max, the result is max.
        return(Math.min(Math.max(val, min), max));
    }

    /**
       * Constrain (as opposed to wrap) a value between two extremes
       * @param val value to constrain between the given min and max
       * @param min minimum allowed value for val
       * @param max maximum allowed value for val
       * @return the constrained value to lie within min and max
       */
    static final int clampInt(int val, int min, int max) {
        // Same rule as clampFloat; clampInt(15, 0, 10) = 10.
        return(Math.min(Math.max(val, min), max));
    }
}
