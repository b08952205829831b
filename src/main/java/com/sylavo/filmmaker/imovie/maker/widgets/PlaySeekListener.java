/*
 * Callbacks that report a new seek time and a delete-button state outward.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

public interface PlaySeekListener {
    /** 向外通知播放新的时间 */
    void onPlaySeek(long newTime);

    /** 向外通知删除按钮的状态 */
    void onDelButtonState(int state);
}
