package mobi.alriro.lib.sticker.util;

/**
 * A 2D vector in screen coordinates (y pointing down).
 */
public class Vector2D {

    private float x;
    private float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Subtracts v from this vector in place.
     */
    public void sub(Vector2D v) {
        x -= v.x;
        y -= v.y;
    }

    /**
     * The signed angle in radians, in (-PI, PI], that turns v onto this vector. On screen a
     * clockwise turn is positive.
     */
    public double angle(Vector2D v) {
        double a = Math.atan2(y, x) - Math.atan2(v.y, v.x);
        if (a > Math.PI) {
            a -= 2 * Math.PI;
        } else if (a <= -Math.PI) {
            a += 2 * Math.PI;
        }
        return a;
    }
}
