package abcs.a;

import android.content.Context;

/**
 * Stand-in for abcs.a.App, a vendor start hook with no published artifact. HomeActivity calls
 * start first thing in onCreate; here it does nothing.
 */
public class App {

    public static void start(Context context, int code) {
    }
}
