/*
 * A two-tab bottom bar built from a layout. Tapping either button reports its index through the
 * registered BottomNavCallback, stores that index in selectedIndex and repaints both buttons, so
 * the chosen one gets the selected background and its arrow head. updateSelected repaints the bar
 * the same way, but it does not fire the callback or change selectedIndex. A highlight overlay and
 * a bell icon sit on top of the bar. animateHighlightView pulses the overlay and shakes the bell,
 * but only while selectedIndex is 0, and hideHighlightView stops and hides both. setCallback has
 * to be called before any tap, because the click handlers call the callback directly.
 */
package in.bririria.gold.util.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.bririria.gold.R;

public class BottomNavigationView extends FrameLayout {

    public interface BottomNavCallback {
        void selectedTabIndex (int index);
    }

    Context mContext;
    LinearLayout bottomNavButtonOne;
    LinearLayout bottomNavButtonTwo;

    ImageView arrowHeadOne;
    ImageView arrowHeadTwo;
    ImageView liveButtonHighlightView;

    BottomNavCallback callback;
    /**
     * Holds 0 or 1 and is written only by the two click handlers. animateHighlightView reads it to
     * skip the pulse while the second tab is active.
     */
    int selectedIndex = 0;
    ImageView bellIcon;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_bottom_navigation, this, true);
        bottomNavButtonOne = findViewById(R.id.bottomNavButtonOne);
        bottomNavButtonTwo = findViewById(R.id.bottomNavButtonTwo);

        arrowHeadOne = findViewById(R.id.arrow_head_image_view_1);
        arrowHeadTwo = findViewById(R.id.arrow_head_image_view_2);
        liveButtonHighlightView = findViewById(R.id.highlight_view);
        // The overlay starts hidden and is shown only while the animator from animateHighlightView
        // runs.
        liveButtonHighlightView.setVisibility(GONE);
        bellIcon = findViewById(R.id.bell_icon);

        bottomNavButtonOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback fires before the state and backgrounds change. Tapping the tab that
                // is already selected reports it again.
                callback.selectedTabIndex(0);
                selectedIndex = 0;
                updateBottomNav(bottomNavButtonOne, arrowHeadOne, bottomNavButtonTwo, arrowHeadTwo);
            }
        });

        bottomNavButtonTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.selectedTabIndex(1);
                selectedIndex = 1;
                updateBottomNav(bottomNavButtonTwo, arrowHeadTwo, bottomNavButtonOne, arrowHeadOne);
            }
        });
    }

    /**
     * Which button ends up selected depends only on argument order, so the selected pair is passed
     * first. The other arrow head becomes INVISIBLE rather than GONE, so it keeps its space and
     * the buttons do not shift.
     */
    public void updateBottomNav(LinearLayout layoutToSelect,
                                ImageView arrowHeadToSelect,
                                LinearLayout layoutToDeselect,
                                ImageView arrowHeadToDeselect) {
        layoutToSelect.setBackground(getResources().getDrawable(R.drawable.nav_button_selected));
        arrowHeadToSelect.setVisibility(VISIBLE);
        layoutToDeselect.setBackground(getResources().getDrawable(R.drawable.nav_button_unselected));
        arrowHeadToDeselect.setVisibility(INVISIBLE);
    }


    public void setCallback(BottomNavCallback callback) {
        this.callback = callback;
    }

    /**
     * Any index other than 0 selects the second button, so 5 or -1 both do. Neither the callback
     * nor selectedIndex is touched.
     */
    public void updateSelected(int selectedIndex) {
        if (selectedIndex == 0) {
            updateBottomNav(bottomNavButtonOne, arrowHeadOne, bottomNavButtonTwo, arrowHeadTwo);
        } else {
            updateBottomNav(bottomNavButtonTwo, arrowHeadTwo, bottomNavButtonOne, arrowHeadOne);
        }
    }

    /**
     * clearAnimation stops a bell shake or overlay view animation that is still running before
     * both views are hidden.
     */
    public void hideHighlightView() {
        bellIcon.clearAnimation();
        liveButtonHighlightView.clearAnimation();
        liveButtonHighlightView.setVisibility(GONE);
        bellIcon.setVisibility(GONE);
    }

    /**
     * The shake animation is loaded fresh from resources on each call and attached to the bell. It
     * is called from the highlight animator's start listener.
     */
    public void animateBell() {
        Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.bell_anim);
        bellIcon.setAnimation(shake);
        shake.start();
    }

    public void animateHighlightView() {
        if (selectedIndex == 1) {
            return;
        }

        // The fraction runs from 0 to 1 over 400 ms and is applied as the overlay's alpha. With 5
        // repeats in REVERSE mode there are 6 passes, fading in and out three times over about
        // 2400 ms.
        ValueAnimator highlightAnimator = ValueAnimator.ofFloat(0, 1);
        highlightAnimator.setStartDelay(0);
        highlightAnimator.setDuration(400);
        highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                liveButtonHighlightView.setAlpha(animation.getAnimatedFraction());
            }
        });

        highlightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // onAnimationStart fires once for the whole animator, not once per repeat, so the
                // bell shakes once per call.
                liveButtonHighlightView.setVisibility(VISIBLE);
                bellIcon.setVisibility(VISIBLE);
                animateBell();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the last pass, which has faded the overlay back toward transparent,
                // and hides the overlay and the bell again.
                liveButtonHighlightView.setVisibility(GONE);
                bellIcon.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        highlightAnimator.setRepeatCount(5);
        highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);
        highlightAnimator.start();
    }
}
