package it.sephiroth.android.library.imagezoom.easing;

/**
 * Stand-in for the imagezoom cubic easing: fast at first, slowing to a stop at the end.
 */
public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double start, double change, double duration) {
        double t = time / duration - 1.0;
        return change * (t * t * t + 1.0) + start;
    }
}
