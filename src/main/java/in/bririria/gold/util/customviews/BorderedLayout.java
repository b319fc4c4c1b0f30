/*
 * Draws a rounded, bordered panel with a shadow strip below it as the layout's background, and
 * optionally a pressed look that sinks the panel into that strip. Colors, border width, shadow
 * height, corner radius and the click effect start from resource defaults in init, and XML
 * attributes in parseAttrs override them. refresh then builds a pressed and an unpressed
 * three-layer drawable from those fields and installs either a state selector of both or the
 * unpressed drawable alone. Every setter stores its value and calls refresh, so the background is
 * rebuilt from the current fields each time.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import in.bririria.gold.R;

public class BorderedLayout extends RelativeLayout implements View.OnTouchListener {

    private int mButtonColor;
    private int mBorderColor;
    private int mBorderWidth;
    private int mShadowColor;
    /**
     * Shadow strip height in pixels; the pressed panel drops by half of it, rounded down.
     */
    private int mShadowHeight;
    private boolean isClickEffectEnabled = true;
    private int mCornerRadius;

    /**
     * Set by refresh and read by makeSelector, so a selector holds the drawables from the last
     * refresh.
     */
    private Drawable unpressedDrawable;
    private Drawable pressedDrawable;

    /**
     * Only init runs here, not refresh, so no bordered background is set until refresh or a setter
     * is called.
     */
    public BorderedLayout(Context context) {
        super(context);
        init();
        this.setOnTouchListener(this);
    }


    public BorderedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs);
        this.setOnTouchListener(this);
    }

    public BorderedLayout(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        init();
        parseAttrs(context, attrs);
        this.setOnTouchListener(this);
    }

    /**
     * Returning false leaves the event unconsumed, so the normal click and pressed-state handling
     * that drives the selector still happens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Get the view's visible rect
            Rect rect = new Rect();
            v.getLocalVisibleRect(rect);

            // See if it contains the touch point
            if (!rect.contains((int) event.getX(), (int) event.getY() + 3 * mShadowHeight)) {
                rect.contains((int) event.getX(), (int) event.getY() - 3 * mShadowHeight);
            }
        }
        return false;
    }

    /**
     * Defaults only; if getResources returns null every field below keeps 0. Runs before
     * parseAttrs so XML values win.
     */
    private void init() {
        isClickEffectEnabled = true;
        Resources res = getResources();
        if (res == null) return;
        mButtonColor = res.getColor(R.color.custombutton_default_color);
        mBorderColor = res.getColor(R.color.custombutton_default_color);
        mShadowColor = res.getColor(R.color.custombutton_default_shadow_color);
        mBorderWidth = 10;
        mShadowHeight = res.getDimensionPixelSize(R.dimen.custombutton_default_shadow_height);
        mCornerRadius = res.getDimensionPixelSize(R.dimen.custombutton_default_conner_radius);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderedLayout);
        if (ta == null) return;

        // Only attributes given in XML are visited.
        for (int i = 0; i < ta.getIndexCount(); i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.BorderedLayout_buttonFillColor) {
                mButtonColor = ta.getColor(attr, ContextCompat.getColor(context, R.color.custombutton_default_color));
            } else if (attr == R.styleable.BorderedLayout_buttonBorderColor) {
                mBorderColor = ta.getColor(attr, ContextCompat.getColor(context, R.color.custombutton_default_color));
            } else if (attr == R.styleable.BorderedLayout_buttonBorderWidth) {
                mBorderWidth = ta.getDimensionPixelSize(attr, 10);
            } else if (attr == R.styleable.BorderedLayout_buttonShadowColor) {
                mShadowColor = ta.getColor(attr, ContextCompat.getColor(context, R.color.custombutton_default_shadow_color));
            } else if (attr == R.styleable.BorderedLayout_buttonShadowHeight) {
                mShadowHeight = ta.getDimensionPixelSize(attr, (int) getResources().getDimension(R.dimen.custombutton_default_shadow_height));
            } else if (attr == R.styleable.BorderedLayout_buttonCornerRadius) {
                mCornerRadius = ta.getDimensionPixelSize(attr, (int) getResources().getDimension(R.dimen.custombutton_default_conner_radius));
            } else if (attr == R.styleable.BorderedLayout_buttonClickEffect) {
                isClickEffectEnabled = ta.getBoolean(attr, false);
            }

        }
        ta.recycle();
        // Runs after every attribute is read, so all layers use the final values.
        refresh();
    }

    public void refresh() {
        pressedDrawable = createPressedDrawable();
        unpressedDrawable = createUnpressedDrawable();
        updateBackground(unpressedDrawable);
    }

    /**
     * The argument is only checked for null; with the effect off, a newly built unpressed drawable
     * is set.
     */
    private void updateBackground(Drawable drawable) {

        if (drawable == null) return;
        if (isClickEffectEnabled) {
            setBackgroundDrawable(makeSelector());
        } else {
            setBackgroundDrawable(createUnpressedDrawable());
        }
    }

    /**
     * The pressed entry must come first: a StateListDrawable uses the first entry that matches,
     * and the empty state set matches every state.
     */
    public StateListDrawable makeSelector() {
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        res.addState(new int[]{}, unpressedDrawable);
        return res;
    }

    private LayerDrawable createPressedDrawable() {

        // The eight values are x and y radii for the four corners in turn, so every corner uses
        // the same radius.
        float[] radius = new float[]{mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
                mCornerRadius, mCornerRadius, mCornerRadius};

        RoundRectShape buttonShape = new RoundRectShape(radius, null, null);
        ShapeDrawable buttonDrawable = new ShapeDrawable(buttonShape);
        buttonDrawable.getPaint().setColor(mButtonColor);

        RoundRectShape borderShape = new RoundRectShape(radius, null, null);
        ShapeDrawable borderDrawable = new ShapeDrawable(borderShape);
        borderDrawable.getPaint().setColor(mBorderColor);

        RoundRectShape shadowShape = new RoundRectShape(radius, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
        // Transparent when pressed, so the strip under the panel disappears as it sinks.
        shadowDrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadowDrawable, borderDrawable, buttonDrawable});
        drawable.setLayerInset(0, 0, 0, 0, 0);
        // The border moves down by half the shadow height but keeps its unpressed height: with
        // mShadowHeight 7 the top inset is 3 and the bottom 4, still 7 in total.
        drawable.setLayerInset(1, 0, mShadowHeight / 2, 0, mShadowHeight - (mShadowHeight / 2));
        // With mBorderWidth 10 and mShadowHeight 7 the face insets are left 10, top 13, right 10,
        // bottom 14.
        drawable.setLayerInset(2, mBorderWidth, mBorderWidth + (mShadowHeight / 2), mBorderWidth, mBorderWidth + (mShadowHeight - (mShadowHeight / 2)));

        return drawable;
    }

    private LayerDrawable createUnpressedDrawable() {

        float[] radius = new float[]{mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius,
                mCornerRadius, mCornerRadius, mCornerRadius};

        RoundRectShape buttonShape = new RoundRectShape(radius, null, null);
        ShapeDrawable buttonDrawable = new ShapeDrawable(buttonShape);
        buttonDrawable.getPaint().setColor(mButtonColor);

        RoundRectShape borderShape = new RoundRectShape(radius, null, null);
        ShapeDrawable borderDrawable = new ShapeDrawable(borderShape);
        borderDrawable.getPaint().setColor(mBorderColor);

        RoundRectShape shadowShape = new RoundRectShape(radius, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
        shadowDrawable.getPaint().setColor(mShadowColor);

        // Layers draw in array order, so the shadow is at the back and the face on top.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadowDrawable, borderDrawable, buttonDrawable});
        drawable.setLayerInset(0, 0, 0, 0, 0);
        // The border leaves the bottom mShadowHeight pixels uncovered, where the shadow layer
        // shows as a strip.
        drawable.setLayerInset(1, 0, 0, 0, mShadowHeight);
        // With mBorderWidth 10 and mShadowHeight 7 the insets are 10, 10, 10 and 17, so the border
        // shows as a 10-pixel ring.
        drawable.setLayerInset(2, mBorderWidth, mBorderWidth, mBorderWidth, mBorderWidth + mShadowHeight);

        return drawable;
    }


    public int getmButtonColor() {
        return mButtonColor;
    }

    /**
     * Like the other setters, this rebuilds both drawables through refresh.
     */
    public void setmButtonColor(int mButtonColor) {
        this.mButtonColor = mButtonColor;
        refresh();
    }

    public int getmBorderColor() {
        return mBorderColor;
    }

    public void setmBorderColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
        refresh();
    }

    public int getmShadowColor() {
        return mShadowColor;
    }

    public void setmShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
        refresh();
    }

    /**
     * Sets all three colors before one refresh, so the drawables are rebuilt once instead of three
     * times.
     */
    public void setLayoutColors(int mButtonColor, int mBorderColor, int mShadowColor) {
        this.mButtonColor = mButtonColor;
        this.mBorderColor = mBorderColor;
        this.mShadowColor = mShadowColor;
        refresh();
    }
}
