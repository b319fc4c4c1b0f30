/*
 * Shows a number that counts down once a second, growing its text on each tick, and reports the
 * end to a callback. setCountNStart replaces any running Timer and goes through init to countDown,
 * which schedules a repeating task on the Timer's thread. Each task hands the work to the
 * activity's UI thread, where the count drops, the text and animation update and, at zero, the
 * Timer is cancelled.
 */
package in.bririria.gold.util.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.bririria.gold.R;

import java.util.Timer;
import java.util.TimerTask;

public class AnimatedCountdownView extends FrameLayout {

    TextView countTextView;
    public Timer timer;
    private Callback callback;

    public interface Callback{
        public void onCountDownFinish();
    }

    int startCount=0;
    int timerPeriod;
    int periodAnimation;
    int countInitialSize=40,countFinalSize=120;
    AppCompatActivity parentActivity;
    Context mContext;

    public AnimatedCountdownView(Context context) {
        super(context);
        mContext=context;
        LayoutInflater.from(context).inflate(R.layout.view_animated_countdown,this,true);
        countTextView=findViewById(R.id.countTextView);

    }

    public AnimatedCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_animated_countdown,this,true);
        countTextView=findViewById(R.id.countTextView);
    }

    /**
     * Each call stops the countdown still running, makes a new Timer and starts counting at once.
     * Call setCallback first: the last tick calls the callback without a null check.
     */
    public void setCountNStart(AppCompatActivity parentActivity, int startCount){
        this.parentActivity=parentActivity;
        this.startCount=startCount;
        if (timer != null)
            timer.cancel();
        timer = new Timer();

        init();
    }

    public void setTimerColor(int color){
        countTextView.setTextColor(color);
    }

    void init(){
        periodAnimation=1000;
        timerPeriod=startCount*1000;
        countDown();
    }

    void countDown(){
        // Delay 0 runs the first tick at once, so the start value is never shown: with startCount
        // 3 the view reads 2, then 1, then 0, and the callback runs about 2000 ms after the start.
        // Only a start of 1 or more reaches 0.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Views may only be changed on the UI thread, so each tick is posted to the
                // activity.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCount--;
                        countTextView.setText(Integer.toString(startCount));
                        animateCount();
                        if (startCount==0){
                            // A cancelled Timer cannot be scheduled again, which is why
                            // setCountNStart makes a new one.
                            timer.cancel();
                            callback.onCountDownFinish();
                        }
                    }
                });
            }
        },0, periodAnimation);
    }

    void animateCount(){
        // Grows the text from 40 to 120 sp over one tick period, so each number reaches full size
        // as the next replaces it.
        ValueAnimator animator = ValueAnimator.ofFloat(countInitialSize,countFinalSize);
        animator.setDuration(periodAnimation);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                countTextView.setTextSize(animatedValue);
            }
        });
        animator.start();
    }

    public void stopCountDown(){
        timer.purge();
        timer.cancel();
    }

    public AnimatedCountdownView setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

}
