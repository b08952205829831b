/*
 * Shows a project's video parts as a horizontal RecyclerView strip. Each part is backed by a
 * PartShowHandler that shares one single-thread executor. The strip's scroll offset nowMove is
 * tracked by hand in pixels, and adjustNowPlayFrame converts it to a global frame number for
 * VideoProgressListener.moveFrameNumber. Outside preview mode, playback drives the strip through
 * setProgress and alignmentProgress; in preview mode, user scrolling drives playback.
 * ItemTouchHelper drags swap the project's part list and partShowList together. setActivity and
 * setListener must come before initialize, and initialize before any add, delete or progress call.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.VideoActivity;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.PartAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;

public class VideoProgressView extends FrameLayout {
    private RecyclerView recyclerView;
    private LinearLayoutManager manager;
    /**
     * This is the strip's horizontal offset in pixels. It is accumulated from scroll deltas and
     * from the view's own scrollBy calls.
     */
    private int nowMove;
    /**
     * This handler is created with the view and is used to run adapter refreshes on that view's
     * thread.
     */
    private Handler handler = new Handler();
    private VideoProject project;
    /**
     * This list is kept in the same order as project.getVideoPartList(). Part i sits at adapter
     * position i + 1, as the index + 1 and from-- conversions below show.
     */
    private List<PartShowHandler> partShowList;
    private PartShowHandler.LoadListener loadListener = new PartShowHandler.LoadListener() {
        @Override
        public void loadedFinish() {
            // Posting to the handler means the refresh runs on the view's thread, whatever thread
            // reports the load.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    partAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    private ExecutorService executorService;
    private PartAdapter partAdapter;
    private VideoActivity activity;
    private VideoProgressListener listener;
    private ItemTouchHelper.Callback touchHelperCallback = new ItemTouchHelper.Callback(){

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging is off, so a drag starts only through movePart.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            // Items can only be dropped onto other part items, never onto the adapter's extra
            // items.
            return current instanceof PartAdapter.PartHolder && target instanceof PartAdapter.PartHolder;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            int swipeFlags = 0;
            if(viewHolder instanceof PartAdapter.PartHolder){
                PartAdapter.PartHolder holder = (PartAdapter.PartHolder) viewHolder;
                // holder.position is compared with partShowList indices: the first part drags only
                // right and the last only left. A single part gets RIGHT, because position 0 is
                // checked first.
                if(holder.position == 0){
                    dragFlags = ItemTouchHelper.RIGHT;
                }else if(holder.position == partShowList.size() - 1){
                    dragFlags = ItemTouchHelper.LEFT;
                }else{
                    dragFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
                }
                if(holder.position == 0){
                    swipeFlags = ItemTouchHelper.END;
                }else if(holder.position == partShowList.size() - 1){
                    swipeFlags = ItemTouchHelper.START;
                }else{
                    swipeFlags = ItemTouchHelper.END | ItemTouchHelper.START;
                }
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            // These are adapter positions. The range check below excludes the first and last
            // adapter items, and subtracting one gives the list indices. Example: dragging item 2
            // onto item 3 swaps parts 1 and 2 in both lists.
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if(from >= 1 && from <= partAdapter.getItemCount() - 2 && to >= 1 && to <= partAdapter.getItemCount() - 2){
                from--;
                to--;
                if(from < partShowList.size() && to < partShowList.size()){
                    Collections.swap(project.getVideoPartList(), from, to);
                    Collections.swap(partShowList, from, to);
                    partAdapter.onItemMove(from + 1, to + 1);
                }
                // A reorder changes which part lies under the current offset, so the frame is
                // recomputed.
                adjustNowPlayFrame(nowMove);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swiped adapter position is handed to the adapter, which performs the dismissal.
            partAdapter.onItemDismiss(viewHolder.getAdapterPosition());

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if(actionState == ItemTouchHelper.ACTION_STATE_DRAG){
                partAdapter.showMovePart();
            }else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE){
                partAdapter.hideMovePart();
            }
        }
    };
    private ItemTouchHelper touchHelper;
    private boolean delMoveFlag;
    /**
     * While a part is deleted or split, delMoveFlag and skipAUTOMove keep the scroll listener from
     * reporting frames for programmatic scrolls.
     */
    private boolean skipAUTOMove;

    public VideoProgressView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public VideoProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_progress, this, true);
        // One thread is shared by every PartShowHandler, so their tasks run one at a time.
        executorService = Executors.newSingleThreadExecutor();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside preview, any touch on the strip re-reports the frame for the current
                // offset. Returning false leaves the touch to RecyclerView's own scrolling.
                if(!activity.getPlayView().isPreview()){
                    adjustNowPlayFrame(nowMove);
                }
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            long lsatTime = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(delMoveFlag) return;
                // only user scrolling in preview mode moves the play position
                if(!activity.getPlayView().isPreview()) return;
                // nowMove follows the reported delta and is clamped at 0.
                nowMove += dx;
                if(nowMove < 0) nowMove = 0;
                // Frame reports are throttled to one per 120 ms, but the deltas in between still
                // accumulate into nowMove.
                if(System.currentTimeMillis() - lsatTime > 120){
                    if(!skipAUTOMove && !delMoveFlag)
                        adjustNowPlayFrame(nowMove);
                    lsatTime = System.currentTimeMillis();
                }
            }
        });
    }
    /**
     * This builds one PartShowHandler per project part, a new adapter and a new ItemTouchHelper.
     * It resets nowMove to 0 without scrolling the RecyclerView.
     */
    public void initialize(VideoProject project){
        this.project = project;
        nowMove = 0;
        partShowList = new ArrayList<>();
        for(VideoPart part : project.getVideoPartList()){
            PartShowHandler handler = new PartShowHandler(getContext(), part, executorService, loadListener);
            partShowList.add(handler);
        }
        partAdapter = new PartAdapter(getContext(), partShowList);
        recyclerView.setAdapter(partAdapter);
        partAdapter.setOnItemClickListener(listener);
        touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }


    public void delVideoPart(final VideoPart part){
        delMoveFlag = true;
        // The strip is scrolled back to 0, and the part is removed from the project and from
        // partShowList. After 400 ms it scrolls to where the following part begins, which is the
        // sum of the widths before the deleted one. Example: with widths 300, 200 and 400,
        // deleting the second gives 300. delMoveFlag stays set until 800 ms have passed.
        int move = 0;
        boolean isEnd = false;
        // The index is read before deletion, because it is needed to detect the last part.
        int index = project.indexOfPart(part);
        if(index == project.getVideoPartSize() - 1){
            isEnd = true;
        }

        if(partShowList.size() > 0)
            recyclerView.scrollBy(-nowMove, 0);
        project.delVideoPart(part);
        Iterator<PartShowHandler> iterator = partShowList.iterator();
        while (iterator.hasNext()){
            PartShowHandler handler  = iterator.next();
            if(handler.getVideoPart() == part){
                handler.release();
                iterator.remove();
                break;
            }
            // Only handlers before the matching one add their width, since the loop breaks on the
            // match.
            move += handler.getWidth();
        }
        // Deleting the last part returns the strip to offset 0.
        if(isEnd){
            move = 0;
        }
        final int finalMove = move;
        partAdapter.notifyDataSetChanged();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nowMove = finalMove;
                Log.i("MyData", " now move " + nowMove);
                if(nowMove != 0)
                    recyclerView.scrollBy(nowMove, 0);
                adjustNowPlayFrame(nowMove);
            }
        }, 400);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delMoveFlag = false;
            }
        }, 800);

    }

    public void addVideoPart(int index, VideoPart part){
        if(part != null){
            // The project and partShowList get the part at the same index, and the adapter is told
            // about position index + 1. A full refresh follows 400 ms later.
            project.addVideoPart(index, part);
            partShowList.add(index, new PartShowHandler(getContext(), part, executorService, loadListener));
            partAdapter.notifyItemInserted(index + 1);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    partAdapter.notifyDataSetChanged();
                }
            }, 400);

        }
    }

    public void addVideoPart(VideoPart part){
        // This appends to partShowList only; the project is not changed here. It does nothing
        // before initialize, while partShowList is still null.
        if(part != null && partShowList != null){
            partShowList.add(partShowList.size(), new PartShowHandler(getContext(), part, executorService, loadListener));
            // After the append, size() equals the new list index + 1, which is the new adapter
            // position.
            partAdapter.notifyItemInserted(partShowList.size());
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    partAdapter.notifyDataSetChanged();
                }
            }, 400);
        }
    }

    public void updatePartShowHandler(int pos){
        // Positions outside the list are ignored.
        if(pos >= 0 && pos < partShowList.size()) {
            PartShowHandler handler = partShowList.get(pos);
            handler.update();
        }
    }

    public void addSplitVideoPart(int index, VideoPart part){
        if(part != null){
            project.addVideoPart(index, part);
            partShowList.add(index, new PartShowHandler(getContext(), part, executorService, loadListener));
            partAdapter.notifyDataSetChanged();
            // width is the sum of the widths of the parts before index, which is the left edge of
            // the new part. Example: widths 300 and 200 with index 2 give 500.
            int width = 0;

            for(int i = 0, len = index; i < len; i++){

                PartShowHandler handler = partShowList.get(i);
                width += handler.getWidth();
            }
            notifyDataChanged();
            skipAUTOMove = true;
            // These two relative scrolls move the strip back to 0 and then forward to width.
            // skipAUTOMove keeps them from reporting frames.
            recyclerView.scrollBy(-nowMove, 0);
            recyclerView.scrollBy(width, 0);
            final  int finalWidth = width;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This overwrites whatever the scroll listener added during the two scrollBy
                    // calls with the intended offset.
                    nowMove = finalWidth;
                    skipAUTOMove = false;
                }
            }, 250);
        }
    }

    public void clickFirstPart(){
        if(partAdapter != null && listener != null){
            // The adapter selects its first part, and that part is reported as a click on project
            // part 0.
            PartAdapter.PartHolder h = partAdapter.clickFirstPart();
            if(h != null){
                listener.onItemClick(h, project.getVideoPart(0), 0);
            }
        }
    }

    public void setActivity(VideoActivity activity) {
        this.activity = activity;
    }

    /**
     * The play position becomes a pixel offset: the widths of earlier parts plus this part's width
     * scaled by elapsed over length. Example: earlier widths 300 + 200 and a 400 px part at 10 of
     * 40 give 600. The strip moves only forward, by at least 1 px, and never in preview.
     */
    public void setProgress(double nowPartTime, int partOrder) {
        if(partShowList == null || activity == null || activity.getPlayView() == null) return;
        if(activity.getPlayView().isPreview()) return;
        if(partOrder >= partShowList.size()) return;
        PartShowHandler handler = partShowList.get(partOrder);
        float s = (float) (nowPartTime / handler.getLengthInTime());
        float by = handler.getWidth() * s;
        for(int i = 0, len = partOrder; i < len; i++){
            PartShowHandler handler1 = partShowList.get(i);
            by += handler1.getWidth();
        }
        // Backward or sub-pixel differences are ignored, so the strip never scrolls back here.
        if(by - nowMove >= 1){
            int postX = Math.round(by - nowMove);
            recyclerView.scrollBy(postX, 0);
            nowMove += postX;
        }

    }

    public void alignmentProgress(double nowPartTime, int partOrder) {
        if(partShowList == null || activity == null || activity.getPlayView() == null) return;
        if(partOrder >= partShowList.size()) return;
        PartShowHandler handler = partShowList.get(partOrder);
        // The offset is computed as in setProgress, but this runs in preview too and scrolls
        // either way. nowMove is then set to the rounded target instead of having the delta added.
        float s = (float) (nowPartTime / handler.getLengthInTime());
        float by = handler.getWidth() * s;
        for(int i = 0, len = partOrder; i < len; i++){
            PartShowHandler handler1 = partShowList.get(i);
            by += handler1.getWidth();
        }
        float down = by - nowMove;
        if(Math.abs(down) >= 1){
            int postX = Math.round(down);
            recyclerView.scrollBy(postX, 0);
            nowMove = Math.round(by);
        }
    }

    public void setListener(VideoProgressListener listener) {
        this.listener = listener;
    }

    public void moveToStart() {
        // The scroll is relative, so undoing nowMove brings the strip back to its start.
        recyclerView.scrollBy(-nowMove, 0);
        nowMove = 0;
    }

    public List<PartShowHandler> getPartShowList() {
        return partShowList;
    }

    public int getNowMove() {
        return nowMove;
    }

    public void movePart(final PartAdapter.PartHolder holder) {
        // Long-press drag is disabled in the callback, so a reorder starts from this call.
        touchHelper.startDrag(holder);

    }

    // maps a scroll offset to a frame number across all parts
    private void adjustNowPlayFrame(int nowMove){
        // This finds the first part whose cumulative right edge reaches the offset, then adds the
        // proportional frame inside it to the frame counts of the earlier parts. Example: widths
        // 300 and 200 with frame lengths 90 and 60 and an offset of 400 give 90 + round(60 × 100 /
        // 200) = 120. An offset past the last part reports nothing.
        int move = 0;
        int nowFrame = 0;
        if(partShowList != null){
            for(int i = 0, len = partShowList.size(); i < len; i++){
                PartShowHandler ps = partShowList.get(i);
                move += ps.getWidth();
                // Because the test is >=, an offset exactly on a boundary resolves to the earlier
                // part at proportion 1.
                if(move >= nowMove){
                    move -= ps.getWidth();
                    int lessionMove = nowMove - move;
                    float lessionWithPro = (float) lessionMove / ps.getWidth();
                    int frame = Math.round(ps.getFrameLength() * lessionWithPro) + nowFrame;
                    if(frame < 0)
                        frame = 0;
                    if(listener != null)
                        listener.moveFrameNumber(frame);
                    return;
                }else{
                    nowFrame += ps.getFrameLength();
                }
            }
        }
    }

    public void cancelSelectPart() {
        partAdapter.hideSeletPart();
    }

    public void notifyDataChanged() {
        if(partAdapter != null){
            partAdapter.notifyDataSetChanged();
        }
    }

    public void release(){
        // The adapter and every handler are released and the list is cleared. The executor is then
        // shut down and set to null.
        if(partAdapter != null){
            partAdapter.release();
        }
        if(partShowList != null){
            for(PartShowHandler psh : partShowList){
                psh.release();
            }
            partShowList.clear();
        }
        executorService.shutdown();
        executorService = null;
    }
    /**
     * The listener also receives the item clicks that PartAdapter reports, together with frame
     * numbers.
     */
    public interface VideoProgressListener extends PartAdapter.OnItemClickListener{
        void moveFrameNumber(int frameNumber);
    }

}
