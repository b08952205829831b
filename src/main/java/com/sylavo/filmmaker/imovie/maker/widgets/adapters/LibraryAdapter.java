/*
 * Lists audio tracks from the device's media store under a fixed header row and keeps one track
 * highlighted. Position 0 is the header, and position p shows resList entry p-1. Clicks on either
 * row type go to one OnItemClickListener with two onClick overloads. The header calls the
 * no-argument one; a track passes its MusicRes and adapter position, after which update moves the
 * highlight. The track list is read once, in the constructor.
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

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEAD_HOLDER=0;
    private static final int NORMAL_HOLDER=1;
    /**
     * Adapter position of the highlighted track; -1 means none is highlighted.
     */
    private int selectedPos=-1;
    private List<MusicRes> resList;
    private Context context;
    private OnItemClickListener listener;
    private SimpleDateFormat formatter;

    public LibraryAdapter(Context context){
        this.context=context;
        MusicInfoProvider musicInfoProvider = new MusicInfoProvider(context);
        // May be null when the media store has no audio rows. In that case getItemCount reports 0,
        // so not even the header appears.
        resList = musicInfoProvider.getList();
        // Formats durations in milliseconds as minutes and seconds. The GMT zone keeps the local
        // offset from shifting the value, so 185000 ms shows as 03:05.
        formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder=null;
        View convertView;

        if(viewType==NORMAL_HOLDER) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_library_item, null, true);
            holder=new Holder(convertView);
        }else{
            convertView=LayoutInflater.from(context).inflate(R.layout.layout_item_scan,null,true);
            convertView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,ScreenInfoUtil.dip2px(context,74)));
            holder=new HeadHolder(convertView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int myPosition) {

        if(holder instanceof Holder){
            if(resList!=null){
                // Shift by one to skip the header row.
                final MusicRes res=resList.get(myPosition-1);
                ((Holder)holder).name.setText(res.getMusicName());
                ((Holder)holder).time.setText(formatter.format(res.getMusicTotalTime()));

                if (selectedPos == myPosition&&myPosition!=0) {
                    ((Holder)holder).selected.setImageResource(R.mipmap.img_mymusic_point_pressed);
                } else {
                    ((Holder)holder).selected.setImageResource(R.mipmap.img_mymusic_point);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The highlight moves only when a listener is registered.
                        if(listener!=null){
                            listener.onClick(res,myPosition);
                            update(myPosition);
                        }
                    }
                });
            }
        }else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One more than the track count, for the header, or 0 when there is no list.
        return resList!=null?resList.size()+1:0;
    }

    @Override
    public int getItemViewType(int position) {
        return position==0?HEAD_HOLDER:NORMAL_HOLDER;
    }

    class HeadHolder extends RecyclerView.ViewHolder{

        public HeadHolder(View itemView) {
            super(itemView);
        }
    }

    class Holder extends RecyclerView.ViewHolder{

        private ImageView selected;
        private TextView name;
        private TextView time;
        Holder(View itemView) {
            super(itemView);
            selected=(ImageView)itemView.findViewById(R.id.img_selected_music);
            name=(TextView)itemView.findViewById(R.id.txt_music_name);
            time=(TextView)itemView.findViewById(R.id.txt_music_time);

            name.setTypeface(RightVideoApplication.TextFont);
            time.setTypeface(RightVideoApplication.TextFont);
        }
    }

    public void update(int pos){
        // Both the old and the new positions are refreshed, so the old row loses its highlight and
        // the new one gains it.
        int oldPOS=selectedPos;
        selectedPos=pos;
        notifyItemChanged(oldPOS);
        notifyItemChanged(selectedPos);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }

    /**
     * The no-argument onClick fires for the header row and the two-argument one for tracks.
     */
    public interface OnItemClickListener{
        void onClick(MusicRes res,int position);
        void onClick();
    }
}
