package it.sephiroth.android.library.imagezoom.easing;

/**
 * Stand-in for the imagezoom easing interface (no served imagezoom has this package): the value
 * at a time between 0 and duration of a move from start by change.
 */
public interface Easing {

    double easeOut(double time, double start, double change, double duration);
}
