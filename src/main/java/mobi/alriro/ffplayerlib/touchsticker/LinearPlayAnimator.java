/*
 * Plays several animators one after another on a single timeline by handing each time to the child
 * that covers it.
 */
package mobi.alriro.ffplayerlib.touchsticker;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class LinearPlayAnimator extends ValueAnimator {
    private List<ValueAnimator> animators = new ArrayList<>();
    public LinearPlayAnimator(ValueAnimator...animator){
        for(ValueAnimator a:animator){
            animators.add(a);
        }
    }
    @Override
    public void setCurrentPlayTime(long playTime) {
        long currentTime=0;
        for(ValueAnimator a:animators){
            if(a.getDuration()+currentTime>playTime){
                a.setCurrentPlayTime(playTime-currentTime);
                break;
            }else{
                currentTime += a.getDuration();
            }
        }
    }
}
