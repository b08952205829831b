/*
 * Inflates a bar that holds a volume seek bar and a horizontal list of music entries taken from
 * MusicManager, and hands out hooks so callers can listen to the seek bar and to music picks. Once
 * a VideoProject is attached, the seek bar position is worked out from the project's video and
 * music volumes. setShowVolumeProgress reads videoProject, so it depends on setVideoProject having
 * run first, and setVideoProject already calls it.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.resources.MusicManager;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.MusicListAdapter;

import mobi.alriro.ffplayerlib.core.VideoProject;

public class MusicView extends FrameLayout {
    private MusicListAdapter adapter;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private VideoProject videoProject;
    public MusicView(@NonNull Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         inflater.inflate(R.layout.view_music_bar, this, true);
        seekBar = (SeekBar) findViewById(R.id.sounds_seek_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager( layoutManager);
        // The adapter is built once here, and setOnMusicListener and release both pass straight
        // through to it.
        adapter=new MusicListAdapter(getContext(), MusicManager.getInstance(getContext()));
        recyclerView.setAdapter(adapter);
    }
    /**
     * Hides the whole layout that wraps the seek bar, not only the bar itself.
     */
    public void hideSeekBar(){
        findViewById(R.id.music_seek_bar_layout).setVisibility(GONE);
    }
    public void setVideoProject(VideoProject videoProject){
        this.videoProject=videoProject;
        setShowVolumeProgress();
    }
    public void addOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener){
          seekBar.setOnSeekBarChangeListener(listener);
    }
    public void setOnMusicListener(MusicListAdapter.OnMusicListener onMusicListener){
        adapter.setOnMusicListener(onMusicListener);
    }
    public void release(){
        adapter.release();
    }
    /**
     * With no music parts the bar shows video volume only, so 0.8 becomes 80. With music the bar
     * is split at 50. A video volume below 1 maps to 0 to 50, so 0.6 becomes 30. Otherwise the
     * music volume maps to 50 to 100 in reverse, so music 0.4 becomes 50 + 30 = 80 and music 1
     * becomes 50.
     */
    public void setShowVolumeProgress(){
        int res;
        if(videoProject.getMusicPartSize()==0){

            res=Math.round(videoProject.getVideoVolume()*100);
        }else{
            if(videoProject.getVideoVolume()<1f){
                res=Math.round(videoProject.getVideoVolume()*50);
            }else{
                float mv=videoProject.getMusicVolume();
                res=50+Math.round((1-mv)*50);
            }
        }
        seekBar.setProgress(res);
    }

}
