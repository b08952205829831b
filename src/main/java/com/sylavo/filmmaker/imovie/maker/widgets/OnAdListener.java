/*
 * Callback with one hook for a load and one for a close.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

public interface OnAdListener {
    void load();
    void close();
}
