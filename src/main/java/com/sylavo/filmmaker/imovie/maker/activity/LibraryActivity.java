/*
 * Lets the user pick a music track and preview the part of it that the project would use.
 * loadMusic builds the track list on a worker thread, and showList installs it. A tap goes to
 * chooseMusic, which resets the controller's window and starts a new MediaPlayer. While it plays,
 * progressRunnable polls every 100 ms through handler. Dragging the controller pauses playback,
 * writes the new bounds into selectRes and restarts from the window start.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.widgets.PlayMusicControllerView;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.LibraryAdapter;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.activity.FragmentActivityTemplate;

/**
 * "My Music": lists the device's music. A tapped track plays from the start of a window as long
 * as the project ("video_time", ms), which the controller below moves. OK returns the track under
 * "AUDIO_RES"; leaving any other way returns no data.
 */
public class LibraryActivity extends FragmentActivityTemplate {
    private static final String VIDEO_TIME = "video_time";
    private static final String AUDIO_RES = "AUDIO_RES";

    /**
     * Defaults to 0 when the caller passes no "video_time" extra.
     */
    private long videoTime;
    private RecyclerView listView;
    private TextView emptyText;
    private PlayMusicControllerView controllerView;
    /**
     * The track being previewed. The controller callbacks change its start and end, and done
     * returns it with that window.
     */
    private MusicRes selectRes;
    /**
     * Null when nothing has been chosen or when preparing the track failed.
     */
    private MediaPlayer player;
    private Handler handler = new Handler();

    /**
     * Moves the controller with the preview and loops it within the chosen window.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // When playback is paused or stopped, the runnable does not post itself again, so
            // polling ends by itself.
            if (player != null && selectRes != null && player.isPlaying()) {
                int position = player.getCurrentPosition();
                // Loops the preview inside the window; for example, with a window of 10000 to
                // 40000 ms, a position of 40050 jumps back to 10000.
                if (position >= selectRes.getEndTime()) {
                    player.seekTo((int) selectRes.getStartTime());
                    position = (int) selectRes.getStartTime();
                }
                controllerView.setPlayProgress(position);
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        videoTime = getIntent().getLongExtra(VIDEO_TIME, 0);

        ((TextView) findViewById(R.id.library_title_text)).setTypeface(RightVideoApplication.TextFont);
        emptyText = (TextView) findViewById(R.id.library_empty_text);

        findViewById(R.id.library_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.library_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        listView = (RecyclerView) findViewById(R.id.library_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        controllerView = (PlayMusicControllerView) findViewById(R.id.library_controller);
        controllerView.setOnMusicPlayControllerListener(new PlayMusicControllerView.OnMusicPlayControllerListener() {
            @Override
            public void onScrollPlayBefore() {
                // Playback pauses while the window is dragged, so the preview never plays from
                // outside the new bounds.
                pausePlay();
            }

            @Override
            public void onStartTime(long start) {
                if (selectRes != null) {
                    selectRes.setStartTime(start);
                }
            }

            @Override
            public void onEndTime(long stop) {
                if (selectRes != null) {
                    selectRes.setEndTime(stop);
                }
            }

            @Override
            public void onScrollPlayAfter() {
                // Restarts from the window's new start, which onStartTime has just written into
                // selectRes.
                resumePlay();
            }

            @Override
            public void onScrollChangePlayTime(long time) {

            }
        });

        loadMusic();
    }

    /**
     * The adapter reads the media store in its constructor, so it is built off the main thread.
     * The scan header calls this again to pick up new music.
     */
    private void loadMusic() {
        new Thread() {
            @Override
            public void run() {
                // Built on the worker thread because its constructor queries the store; only the
                // finished adapter reaches the main thread.
                final LibraryAdapter adapter = new LibraryAdapter(LibraryActivity.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showList(adapter);
                    }
                });
            }
        }.start();
    }

    private void showList(LibraryAdapter adapter) {
        // Each new adapter gets its listeners here, because every rescan builds a fresh one.
        adapter.setOnItemClickListener(new LibraryAdapter.OnItemClickListener() {
            @Override
            public void onClick(MusicRes res, int position) {
                chooseMusic(res);
            }

            @Override
            public void onClick() {
                loadMusic();
            }
        });
        // Replaces any earlier adapter, so a rescan shows the new list in place of the old.
        listView.setAdapter(adapter);
        // With no music at all the adapter shows nothing, not even the header.
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void chooseMusic(MusicRes res) {
        selectRes = res;
        controllerView.setVisibility(View.VISIBLE);
        // Resets the window to the track start; the listener copies it into res.
        controllerView.setTime(res.getMusicTotalTime(), videoTime);
        // Only one MediaPlayer exists at a time; the previous track's player and polling stop
        // before the new one is made.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(res.getMusicNativePath());
            // prepare is synchronous and runs on the main thread; a failure lands in the catch
            // below.
            player.prepare();
            resumePlay();
        } catch (Exception e) {
            // The track is still returned; only the preview is missing.
            e.printStackTrace();
            releasePlayer();
        }
    }

    private void resumePlay() {
        if (player != null && selectRes != null) {
            // Each resume seeks to the window start, so playback after a drag or pause always
            // restarts there rather than continuing.
            player.seekTo((int) selectRes.getStartTime());
            player.start();
            // Removing before posting keeps a single polling chain, even when resume is called
            // several times in a row.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    private void pausePlay() {
        // Polling stops before the player pauses, so the controller is not updated after playback
        // halts.
        handler.removeCallbacks(progressRunnable);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            // After release the player is set to null, so the checks elsewhere treat it as absent.
            player.release();
            player = null;
        }
    }

    /**
     * A track must be chosen.
     */
    private void done() {
        if (selectRes == null) {
            Toast.makeText(this, R.string.library_warning_no_music, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops the preview before the result is sent.
        pausePlay();
        Intent data = new Intent();
        data.putExtra(AUDIO_RES, selectRes);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses the preview and stops the polling.
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player and stops polling. The next line also drops a showList post still
        // pending from loadMusic.
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
    }
}
