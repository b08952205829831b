/*
 * Callback reporting a long click at an item position and a touch release.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

public interface OnItemTouchListener {
    void itemLongClick(int currentPos);
    void itemUp();
}
