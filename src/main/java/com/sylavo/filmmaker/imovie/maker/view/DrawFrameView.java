/*
 * Draws time-bound frame effects over the video and creates them from frame resources. playTime
 * stores the current time and triggers a redraw; onDraw then draws each FramePart in the list
 * whose time range contains that time. setVideoProject replaces the initially empty list with the
 * one the project returns. createFramePart chooses a FramePart subclass by matching substrings of
 * the resource's frame path, sizes it to this view's current width and height, and registers it
 * with the project.
 */
package com.sylavo.filmmaker.imovie.maker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.resources.GifFrameRes;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.PartInterface;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.frame.DropGifFramePart;
import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.frame.GifFramePart;
import mobi.alriro.ffplayerlib.frame.HatFramePart;
import mobi.alriro.ffplayerlib.frame.LightFramePart;
import mobi.alriro.ffplayerlib.frame.LoveFramePart;
import mobi.alriro.ffplayerlib.frame.MonochGifFramePart;
import mobi.alriro.ffplayerlib.frame.RabbitFramePart;
import mobi.alriro.ffplayerlib.frame.RainFramePart;
import mobi.alriro.ffplayerlib.frame.StarFramePart;

public class DrawFrameView extends View {
    private VideoProject videoProject;
    /**
     * Playback time last passed to playTime, used by onDraw to select and draw parts.
     */
    private long nowTime;
    /**
     * Starts empty so onDraw has a list to loop over before a project is set.
     */
    private List<PartInterface> framePartList;

    public DrawFrameView(Context context) {
        super(context);
        iniView();
    }

    public DrawFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView(){
        framePartList =new ArrayList<>();
    }

    public void setVideoProject(VideoProject project) {
        this.videoProject = project;
        framePartList =project.getFramePartList();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        for(PartInterface part: framePartList){
            // Entries that are not FrameParts are skipped; only FrameParts whose range contains
            // nowTime are drawn.
            if(part instanceof FramePart) {
                if (part.contains(nowTime)) {
                    ((FramePart) part).draw(canvas, nowTime);
                }
            }
        }

    }

    public void playTime(long nowTime){
        this.nowTime = nowTime;
        // invalidate schedules onDraw, which draws the frame at the new time.
        invalidate();
    }

    /**
     * getWidth and getHeight give the current layout size, so calling this before the view is laid
     * out passes 0 for both.
     */
    public FramePart createFramePart(GifFrameRes frameRes, long startTime, long endTime) {
        FramePart newPart = null;
        // Branch order decides the subclass: specific file names and keywords are tested before
        // the generic ".webp" check, so a path containing "15.webp" becomes a LoveFramePart even
        // though it also contains ".webp", and a path like "rain.webp" becomes a RainFramePart.
        if(frameRes.getFramePath().contains("15.webp")){
            newPart = new LoveFramePart(RightVideoApplication.PhoneWidth(), getContext(), frameRes.getFramePath(),
                    startTime,  endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("11.webp")){
            newPart = new MonochGifFramePart(RightVideoApplication.PhoneWidth(), getContext(), frameRes.getFramePath(),
                    startTime,  endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("12.webp") || frameRes.getFramePath().contains("13.webp") ){
            newPart = new DropGifFramePart(RightVideoApplication.PhoneWidth(), getContext(), frameRes.getFramePath(),
                    startTime,  endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("rain")){
            // The rain, star, light and hat parts get no Context or path; the rabbit part also
            // gets the path.
            newPart = new RainFramePart(RightVideoApplication.PhoneWidth(), startTime, endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("star")){
            newPart = new StarFramePart(RightVideoApplication.PhoneWidth(), startTime, endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("light")){
            newPart = new LightFramePart(RightVideoApplication.PhoneWidth(), startTime, endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("hat")){
            newPart = new HatFramePart(RightVideoApplication.PhoneWidth(), startTime, endTime, getWidth(), getHeight());
        }else if(frameRes.getFramePath().contains("rabbit")){
            newPart = new RabbitFramePart(RightVideoApplication.PhoneWidth(), startTime, endTime, getWidth(), getHeight(), frameRes.getFramePath());
        }else if(frameRes.getFramePath().contains(".webp")){
            newPart = new GifFramePart(RightVideoApplication.PhoneWidth(), getContext(), frameRes.getFramePath(),
                    startTime,  endTime, getWidth(), getHeight());
        }
        // The part is added to the project and also returned so the caller can keep a handle to
        // it.
        videoProject.addFramePart(newPart);

        return newPart;
    }

    public void release() {

    }
}
