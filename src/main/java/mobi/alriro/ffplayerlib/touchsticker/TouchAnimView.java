/*
 * Records finger-drawn or continuous frame animation parts against a playback time supplied from
 * outside, and draws the parts that are active at that time. The caller supplies the shared part
 * list with setAnimParts, chooses an effect with setSelectAnimClass or startFrameAnim, and then
 * keeps calling setPlayNowTime, which updates the current part and triggers onDraw. In TOUCH mode
 * a press asks the listener whether to start, creates a part at the current time, and feeds it
 * every move point. The part ends when the play time passes its end time. In FRAME mode the
 * current part is extended on every time tick until stopFrameAnim is called.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import mobi.alriro.ffplayerlib.frame.BarrageFramePart;
import mobi.alriro.ffplayerlib.frame.DeerFramePart;
import mobi.alriro.ffplayerlib.frame.EggFramePart;
import mobi.alriro.ffplayerlib.frame.GoldFramePart;
import mobi.alriro.ffplayerlib.frame.GoldHeartFramePart;
import mobi.alriro.ffplayerlib.frame.GrassFramePart;
import mobi.alriro.ffplayerlib.frame.MosaicFramePart;
import mobi.alriro.ffplayerlib.frame.PumpkinFramePart;
import mobi.alriro.ffplayerlib.frame.PurpleHeartFramePart;
import mobi.alriro.ffplayerlib.frame.SantaclausFramePart;
import mobi.alriro.ffplayerlib.frame.SnowFramePart;
import mobi.alriro.ffplayerlib.frame.SnowmanFramePart;
import mobi.alriro.ffplayerlib.frame.TurkeyFramePart;

public class TouchAnimView extends View {

    /**
     * Shared list owned by the caller; new parts are appended to it and it is never cleared here.
     * It must be set before touch input is accepted or startFrameAnim is called.
     */
    private List<AbsTouchAnimPart> animParts;
    /**
     * Part that is receiving touch points or frame ticks right now; null when no gesture or frame
     * animation is running.
     */
    private AbsTouchAnimPart nowAnimPart;
    private long lastTouchTime=-1;
    /**
     * Playback timestamp pushed in by setPlayNowTime. It becomes the start time of new parts and
     * the timestamp of every recorded point.
     */
    private long playNowTime;
    /**
     * Class key that createAnimPart maps to a concrete part; null disables touch creation.
     */
    private Class selectAnimClass;
    private TouchAnimListener listener;
    private AnimType animType = AnimType.TOUCH;

    public TouchAnimView(Context context) {
        super(context);
    }

    public TouchAnimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is consumed only in TOUCH mode. In FRAME mode false is returned, so events reach
        // views underneath.
        if(animType==AnimType.TOUCH){
            // Without a selected effect or a target list nothing can be recorded. The press is
            // therefore not consumed, and the rest of the gesture is not delivered here.
            if(selectAnimClass==null||animParts==null){
                return false;
            }
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                boolean isDo = false;
                // The listener decides whether a gesture may start. With no listener isDo stays
                // false, so no touch part is ever created.
                if (listener != null) {
                    isDo = listener.onStart();
                }
                if(!isDo){
                    return false;
                }
                // The new part starts at the current play time, and its first point is the press
                // location.
                nowAnimPart = createAnimPart(selectAnimClass);
                nowAnimPart.onTouch(event.getX(),event.getY(),playNowTime);
                animParts.add(nowAnimPart);

                lastTouchTime = playNowTime;

            }else if(event.getAction()==MotionEvent.ACTION_MOVE){
                // nowAnimPart can be null here if setPlayNowTime already ended the part during
                // this gesture, so later moves are dropped.
                if(nowAnimPart!=null) {
                    nowAnimPart.onTouch(event.getX(), event.getY(), playNowTime);
                }
                lastTouchTime = playNowTime;

            }else if(event.getAction()==MotionEvent.ACTION_UP){
            }
            // Any accepted press and every later event of the gesture, including UP, is reported
            // as handled.
            return true;
        }
        return false;
    }

    public void setSelectAnimClass(Class selectAnimClass) {
        this.selectAnimClass = selectAnimClass;
    }

    /**
     * Picks the part by exact class identity, so a subclass of a listed class does not match, and
     * sets that part's duration. For example, HeartAnimPart.class yields a HeartAnimPart with
     * duration 600. Any class not listed returns null.
     */
    private AbsTouchAnimPart createAnimPart(Class cla){
        AbsTouchAnimPart animPart = null;
        if(cla== BalloonAnimPart.class){
            animPart = new BalloonAnimPart(getContext(),playNowTime);
            animPart.setDuration(900);
        }else if(cla==HeartAnimPart.class){
            animPart = new HeartAnimPart(getContext(),playNowTime);
            animPart.setDuration(600);
        }else if(cla==FireAnimPart.class){
            animPart = new FireAnimPart(getContext(),playNowTime);
            animPart.setDuration(1200);
        }else if(cla==BlueFireAnimPart.class){
            animPart = new BlueFireAnimPart(getContext(),playNowTime);
            animPart.setDuration(1200);
        }else if(cla==PurpleFireAnimPart.class){
            animPart = new PurpleFireAnimPart(getContext(),playNowTime);
            animPart.setDuration(1200);
        }else if(cla==PetalAnimPart.class){
            animPart = new PetalAnimPart(getContext(),playNowTime);
            animPart.setDuration(2400);
        }else if(cla==TickerTapeAnimPart.class){
            animPart = new TickerTapeAnimPart(getContext(),playNowTime);
            animPart.setDuration(2400);
        }else if(cla==BubbleAnimPart.class){
            animPart = new BubbleAnimPart(getContext(),playNowTime);
            animPart.setDuration(1000);
        }else if(cla==MouthAnimPart.class){
            animPart = new MouthAnimPart(getContext(),playNowTime);
            animPart.setDuration(600);
        }else if(cla==StarAnimPart.class){
            animPart = new StarAnimPart(getContext(),playNowTime);
            animPart.setDuration(1000);
        }else if(cla==BoneAnimPart.class){
            animPart = new BoneAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla==ColorHeartAnimPart.class){
            animPart = new ColorHeartAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla==GlassAnimPart.class){
            animPart = new GlassAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla==FeatherAnimPart.class){
            animPart = new FeatherAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla==HazelnutAnimPart.class){
            animPart = new HazelnutAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla==LeafAnimPart.class){
            animPart = new LeafAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla== RedHeartAnimPart.class){
            animPart = new RedHeartAnimPart(getContext(),playNowTime);
            animPart.setDuration(300);
        }else if(cla== EighteenAnimPart.class){
            animPart = new EighteenAnimPart(getContext(),playNowTime);
            animPart.setDuration(500);
        }else if(cla== ColorStarAnimPart.class){
            animPart = new ColorStarAnimPart(getContext(),playNowTime);
            animPart.setDuration(800);
        }else if(cla== GoldSnowAnimPart.class){
            animPart = new GoldSnowAnimPart(getContext(),playNowTime);
            animPart.setDuration(3000);
        }else if(cla== GoldDotAnimPart.class){
            animPart = new GoldDotAnimPart(getContext(),playNowTime);
            animPart.setDuration(2000);
        }else if(cla== RoseAnimPart.class){
            animPart = new RoseAnimPart(getContext(),playNowTime);
            animPart.setDuration(4000);
        }else if(cla== MouthColorAnimPart.class){
            animPart = new MouthColorAnimPart(getContext(),playNowTime);
            animPart.setDuration(1000);
        }else if(cla== GiftAnimPart.class){
            animPart = new GiftAnimPart(getContext(),playNowTime);
            animPart.setDuration(1600);
        }else if(cla== EmojisAnimPart.class){
            animPart = new EmojisAnimPart(getContext(),playNowTime);
            animPart.setDuration(1600);
        }else if(cla== CarrotAnimPart.class){
            animPart = new CarrotAnimPart(getContext(),playNowTime);
            animPart.setDuration(1000);
        }else if(cla== ColorEggAnimPart.class){
            animPart = new ColorEggAnimPart(getContext(),playNowTime);
            animPart.setDuration(1600);
        }else if(cla== FlowerAnimPart.class){
            animPart = new FlowerAnimPart(getContext(),playNowTime);
            animPart.setDuration(4000);
        }else if(cla== GoodAnimPart.class){
            animPart = new GoodAnimPart(getContext(),playNowTime);
            animPart.setDuration(300);
        }else if(cla== GoldFramePart.class){
            animPart = new GoldFramePart(getContext(),playNowTime);
            animPart.setDuration(2100);
        }else if(cla== PumpkinFramePart.class){
            animPart = new PumpkinFramePart(getContext(),playNowTime);
            animPart.setDuration(4800);
        }else if(cla== SantaclausFramePart.class){
            animPart = new SantaclausFramePart(getContext(),playNowTime);
            animPart.setDuration(3000);
        }else if(cla== DeerFramePart.class){
            animPart = new DeerFramePart(getContext(),playNowTime);
            animPart.setDuration(3000);
        }else if(cla== SnowFramePart.class){
            animPart = new SnowFramePart(getContext(),playNowTime);
            animPart.setDuration(4200);
        }else if(cla== MosaicFramePart.class){
            animPart = new MosaicFramePart(getContext(),playNowTime);
            animPart.setDuration(4200);
        }else if(cla== BarrageFramePart.class){
            animPart = new BarrageFramePart(getContext(),playNowTime);
            animPart.setDuration(3000);
        }else if(cla== TurkeyFramePart.class){
            animPart = new TurkeyFramePart(getContext(),playNowTime);
            animPart.setDuration(3000);
        }else if(cla== SnowmanFramePart.class){
            animPart = new SnowmanFramePart(getContext(),playNowTime);
            animPart.setDuration(6000);
        }else if(cla== GoldHeartFramePart.class){
            animPart = new GoldHeartFramePart(getContext(),playNowTime);
            animPart.setDuration(4000);
        }else if(cla== PurpleHeartFramePart.class){
            animPart = new PurpleHeartFramePart(getContext(),playNowTime);
            animPart.setDuration(4000);
        }else if(cla== EggFramePart.class){
            animPart = new EggFramePart(getContext(),playNowTime);
            animPart.setDuration(4200);
        }else if(cla== GrassFramePart.class){
            animPart = new GrassFramePart(getContext(),playNowTime);
            animPart.setDuration(10000);
        }
        // The drawing area is the view's current size. Before layout both values are 0.
        if(animPart!=null) {
            animPart.setCanvasWidth(getWidth());
            animPart.setCanvasHeight(getHeight());
        }
        return animPart;
    }

    public void setAnimParts(List<AbsTouchAnimPart> animParts) {
        this.animParts = animParts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Finished parts stay in the list, and each frame only those whose span contains
        // playNowTime are drawn. Seeking back in time therefore shows earlier parts again.
        if(animParts!=null){
            for(AbsTouchAnimPart part:animParts) {
                if(part.contains(playNowTime)) {
                    part.onDraw(canvas, playNowTime);
                }
            }
        }
    }



    /**
     * Drives the view: it stores the time, advances or ends the current part, and always schedules
     * a redraw.
     */
    public void setPlayNowTime(long playNowTime) {
        this.playNowTime = playNowTime;
        if(nowAnimPart!=null) {
            if(animType==AnimType.TOUCH) {
                // Once the play time passes the part's end time, the gesture's part is released
                // and the listener is told to stop. Further moves then do nothing until a new
                // press.
                if (playNowTime > nowAnimPart.getEndTime()) {
                    nowAnimPart = null;
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            }else{
                // Keeps the end 100 ahead of the current time so the frame part never expires
                // while ticks arrive. For example, time 5000 gives end 5100. The fixed (0,0) point
                // adds one sample per tick.
                nowAnimPart.setEndTime(playNowTime+100);
                nowAnimPart.onTouch(0,0,playNowTime);
            }
        }
        invalidate();
    }

    public void setListener(TouchAnimListener listener) {
        this.listener = listener;
    }

    /**
     * Switches to FRAME mode and begins a part at the current time. The list must already be set,
     * and anim must be a class createAnimPart recognizes. The part is returned so the caller can
     * work with it.
     */
    public AbsTouchAnimPart startFrameAnim(Class anim){
        this.selectAnimClass = anim;
        animType = AnimType.FRAME;

        nowAnimPart = createAnimPart(anim);
        nowAnimPart.onTouch(0,0,playNowTime);
        animParts.add(nowAnimPart);

        lastTouchTime = playNowTime;

        return nowAnimPart;
    }

    /**
     * Clears the selected class too, so touch creation stays off until setSelectAnimClass is
     * called again. The finished part stays in the list with its last end time, and onStop is
     * always sent.
     */
    public void stopFrameAnim(){
        selectAnimClass = null;
        animType = AnimType.TOUCH;
        nowAnimPart = null;
        if (listener != null) {
            listener.onStop();
        }
    }

    public AnimType getAnimType() {
        return animType;
    }

    /**
     * onStart returns whether a touch part may be created. onStop fires when a touch part ends or
     * a frame animation is stopped.
     */
    public interface TouchAnimListener{
        boolean onStart();
        void onStop();
    }

    /**
     * TOUCH records parts from finger input, while FRAME extends one part on each time tick.
     */
    public enum AnimType{
        TOUCH,FRAME
    }
}
