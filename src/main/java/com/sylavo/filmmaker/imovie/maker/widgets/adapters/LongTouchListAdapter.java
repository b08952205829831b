/*
 * Shows the resources of a WBManager as icon-and-name tiles and turns raw touches into a
 * press-and-hold gesture. ACTION_DOWN starts a timer. The first later event that is not up or
 * cancel and arrives more than 200 ms after the down fires itemLongClick and shows the selection
 * mark. Lifting the finger before that shows a reminder image for one second. Any lift or cancel
 * reports itemUp and hides the mark. The timer state lives in adapter fields, so all rows share
 * it. release recycles the icons of every holder created so far.
 */
package com.sylavo.filmmaker.imovie.maker.widgets.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.widgets.OnItemTouchListener;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.resource.WBRes;
import mobi.alriro.lib.resource.manager.WBManager;

public class LongTouchListAdapter extends RecyclerView.Adapter<LongTouchListAdapter.MyHolder> {
    private Context mContext;
    private WBManager itemMananger;
    private List<MyHolder> holderList;
    /**
     * True from ACTION_DOWN until the hold fires, the finger lifts, or the gesture is cancelled.
     */
    private boolean isLongClicking = false;
    private OnItemTouchListener touchListener;
    private long touhDownTime;

    public LongTouchListAdapter(Context context, WBManager itemMananger) {
        mContext = context;
        this.itemMananger = itemMananger;
        holderList = new ArrayList<>();
    }


    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.layout_filter_item, null, true);
        convertView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final MyHolder holder = new MyHolder(convertView);

        holderList.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        //将Holder中的参数取出来然后进行设置
        BitmapUtil.RecycleImageView(holder.item);
        WBRes res = itemMananger.getRes(position);
        holder.item.setImageBitmap(res.getIconBitmap());
        holder.name.setText(res.getName());
        holder.name.setTypeface(RightVideoApplication.TextFont);

        holder.itemView.setTag(res);
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // Starts the hold timer; the long click itself is fired only by a later event,
                    // normally ACTION_MOVE.
                    touhDownTime = System.currentTimeMillis();
                    isLongClicking = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    if (touchListener!=null){
                        touchListener.itemUp();
                        // A flag still set at lift means the hold was never detected, so a short
                        // tap shows the reminder for one second instead of selecting.
                        if (isLongClicking){
                            holder.remind.setVisibility(View.VISIBLE);
                            // The Handler is bound to the Looper of the thread running onTouch,
                            // the UI thread, so the hide runs there after 1000 ms.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.remind.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                            isLongClicking = false;
                        }
                        holder.selected.setVisibility(View.GONE);
                    }
                }else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    isLongClicking = false;
                    if (touchListener!=null){
                        touchListener.itemUp();
                        holder.selected.setVisibility(View.GONE);
                    }
                }

                // Checked after every event. For example, a down at t=0 followed by a move at 250
                // ms fires here, while a move at 150 ms does not. Clearing the flag first makes it
                // fire once per gesture.
                if (isLongClicking&&System.currentTimeMillis()-touhDownTime>200){
                    isLongClicking = false;
                    touchListener.itemLongClick(position);
                    holder.selected.setVisibility(View.VISIBLE);
                }
                // Consuming every event keeps the later move and up events coming to this
                // listener.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemMananger.getCount();
    }

    public void release(){
        // Recycles the bitmaps of every holder ever created, not only the visible ones, and then
        // forgets the holders.
        for (MyHolder holder:holderList){
            BitmapUtil.RecycleImageView(holder.item);
        }
        holderList.clear();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private ImageView item;
        private ImageView selected;
        private TextView name;
        private ImageView remind;

        public MyHolder(View itemView) {
            super(itemView);
            item = (ImageView) itemView.findViewById(R.id.effect_item);
            selected = (ImageView) itemView.findViewById(R.id.effect_selected);
            name = (TextView) itemView.findViewById(R.id.effect_name);
            remind = (ImageView) itemView.findViewById(R.id.effect_remind);
        }
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener){
        touchListener = onItemTouchListener;
    }
}
