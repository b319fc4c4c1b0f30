// Stand-in for the expandable-layout library's ExpandableLinearLayout
// (com.github.aakira.expandablelayout.ExpandableLinearLayout). Small local replacement: a
// LinearLayout whose height animates between 0 (collapsed) and its children's natural height
// (expanded). It starts collapsed and reads no custom XML attributes. Vertical growth only.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * Heights flow through onMeasure, which measures the children, keeps that as contentHeight, then
 * reports animatedHeight while an animation runs, otherwise the full height when expanded or 0
 * when collapsed. expand and collapse flip the flag before animateTo starts a ValueAnimator whose
 * updates set animatedHeight and call requestLayout. cancelAnimation resets animatedHeight to -1,
 * and a cancelled run skips its end callbacks.
 */
public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {
    private boolean expanded = false;
    private boolean inRecyclerView = false;
    private int duration = DEFAULT_DURATION;
    private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    private ExpandableLayoutListener listener;

    private ValueAnimator animator;
    private int animatedHeight = -1;   // height shown while animating, -1 when not animating
    private int contentHeight = 0;     // natural height from the last measure
    private int shownHeight = 0;       // height from the last measure as displayed

    public ExpandableLinearLayout(Context context) {
        super(context);
        init(null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    // Vertical unless the XML sets android:orientation.
    private void init(AttributeSet attrs) {
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentHeight = getMeasuredHeight();
        int height;
        if (animatedHeight >= 0) {
            height = animatedHeight;
        } else {
            height = expanded ? contentHeight : 0;
        }
        shownHeight = height;
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /** Measures the children again (e.g. after their content changed) and relayouts. */
    public void initLayout() {
        requestLayout();
    }

    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    public boolean isInRecyclerView() {
        return inRecyclerView;
    }

    @Override
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    @Override
    public void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        animateTo(true);
    }

    @Override
    public void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        animateTo(false);
    }

    /** Jumps to the state with no animation and no listener calls. */
    @Override
    public void setExpanded(boolean expanded) {
        cancelAnimation();
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = Math.max(0, duration);
    }

    @Override
    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    private void animateTo(final boolean open) {
        int from = animatedHeight >= 0 ? animatedHeight : shownHeight;
        cancelAnimation();
        if (open && contentHeight == 0) {
            // Not measured yet (e.g. never laid out while collapsed): measure the children now.
            int widthSpec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentHeight = getMeasuredHeight();
        }
        int to = open ? contentHeight : 0;

        if (listener != null) {
            if (open) listener.onPreOpen(); else listener.onPreClose();
        }

        boolean animatorsOff = Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled();
        if (duration == 0 || animatorsOff || from == to) {
            animatedHeight = -1;
            requestLayout();
            if (listener != null) {
                listener.onAnimationStart();
                listener.onAnimationEnd();
                if (open) listener.onOpened(); else listener.onClosed();
            }
            return;
        }

        animatedHeight = from;
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedHeight = Math.max(0, (Integer) animation.getAnimatedValue());
                requestLayout();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) listener.onAnimationStart();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == valueAnimator) {
                    animator = null;
                }
                if (cancelled) {
                    return;
                }
                animatedHeight = -1;
                requestLayout();
                if (listener != null) {
                    listener.onAnimationEnd();
                    if (open) listener.onOpened(); else listener.onClosed();
                }
            }
        });
        animator = valueAnimator;
        valueAnimator.start();
    }

    private void cancelAnimation() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        animatedHeight = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Jump to the end so the listener still hears onOpened / onClosed.
        ValueAnimator running = animator;
        if (running != null) {
            running.end();
        }
        super.onDetachedFromWindow();
    }
}
