/*
 * Shows MusicManager's resources as a row of tiles, each about a quarter of the screen wide, with
 * a mark on the selected tile. Tapping a tile's image passes its MusicRes to the OnMusicListener
 * and moves the mark. The mark is held in a static field, so the choice survives new adapter
 * instances. Icons are recycled before each rebind, and for every created holder on release.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.resources.MusicManager;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 音乐界面--音乐影片列表
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MyHolder>{
    private Context mContext;
    private MusicManager itemMananger;
    private List<MyHolder> holders;
    /**
     * Static, so it is shared by all instances and kept across screens. It starts at 0, so the
     * first tile is marked until another is picked.
     */
    public static int selectPos=0;

    public MusicListAdapter(Context context, MusicManager itemMananger) {
        mContext = context;
        this.itemMananger = itemMananger;
        holders = new ArrayList<>();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.layout_music_item, null, true);
        // Screen width divided by 4.2 leaves room for four tiles and part of a fifth; for example,
        // a 1080 px wide screen gives 257 px tiles.
        int size=(int)(ScreenInfoUtil.screenWidth(mContext)/4.2f);
        RecyclerView.LayoutParams layoutParams=new RecyclerView.LayoutParams(size,RecyclerView.LayoutParams.MATCH_PARENT);
        convertView.setLayoutParams(layoutParams);
        final MyHolder holder = new MyHolder(convertView);

        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        //将Holder中的参数取出来然后进行设置
        final WBRes res = itemMananger.getRes(position);
        // Works only while the manager holds MusicRes objects; any other WBRes fails this cast.
        final MusicRes musicRes=(MusicRes)res;
        holder.name.setText(musicRes.getMusicName());
        holder.name.setTypeface(RightVideoApplication.TextFont);
        BitmapUtil.RecycleImageView(holder.item);
        holder.item.setImageBitmap(res.getIconBitmap());
        if (selectPos==position){
            holder.selected.setVisibility(View.VISIBLE);
        }else {
            holder.selected.setVisibility(View.INVISIBLE);
        }
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection moves only when a listener is registered.
                if(onMusicListener!=null){
                    onMusicListener.onMusic(musicRes);
                    setSelectPos(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemMananger.getCount();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private ImageView item;
        private ImageView selected;
        private TextView name;

        public MyHolder(View itemView) {
            super(itemView);
            item=(ImageView)itemView.findViewById(R.id.music_item);
            selected=(ImageView)itemView.findViewById(R.id.music_selected);
            name=(TextView)itemView.findViewById(R.id.music_name);
        }
    }

    public void setSelectPos(int pos){
        // Refreshes the old position before changing it and then the new one, so one tile loses
        // the mark and the other gains it.
        notifyItemChanged(selectPos);
        selectPos=pos;
        notifyItemChanged(selectPos);
    }

    public void setOnMusicListener(OnMusicListener onMusicListener){
        this.onMusicListener=onMusicListener;
    }

    private OnMusicListener onMusicListener;
    public interface OnMusicListener{
        void onMusic(MusicRes res);
    }

    public void release(){
        // Recycles the icons of every holder created so far, then forgets the holders.
        for (MyHolder holder:holders){
            BitmapUtil.RecycleImageView(holder.item);
        }
        holders.clear();
    }
}
