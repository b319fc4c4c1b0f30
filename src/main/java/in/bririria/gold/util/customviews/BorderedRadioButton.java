/*
 * Gives a radio button a rounded face on a border with a shadow strip below it, and a pressed look
 * that sinks the face by half the shadow. Defaults come from resources in init, XML values from
 * parseAttrs, and refresh turns the fields into a pressed and an unpressed layer stack. With the
 * click effect on, both go into a state selector set as the background; otherwise only the
 * unpressed stack is used. Each setter writes one field and calls refresh, so the background
 * follows the latest values.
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

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import in.bririria.gold.R;

/**
 * The same shadow, border and face background as BorderedLayout, on a radio button. It reads
 * BorderedLayout's styleable, but skips the border width. The face inset is always 10 pixels.
 */
public class BorderedRadioButton extends AppCompatRadioButton implements View.OnTouchListener {

    private int mButtonColor;
    private int mBorderColor;
    private int mShadowColor;
    private int mShadowHeight;
    private boolean isClickEffectEnabled = true;

    private int mCornerRadius;

    private Drawable unpressedDrawable;
    private Drawable pressedDrawable;

    /**
     * Only init runs here, not refresh, so the bordered background appears only after refresh or a
     * setter is called.
     */
    public BorderedRadioButton(Context context) {
        super(context);
        init();
        this.setOnTouchListener(this);
    }


    public BorderedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs);
        this.setOnTouchListener(this);
    }

    public BorderedRadioButton(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        init();
        parseAttrs(context, attrs);
        this.setOnTouchListener(this);
    }

    /**
     * Returning false leaves the event unconsumed, so the radio button still gets its click and
     * pressed state, which the selector follows.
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
     * Defaults only; if getResources returns null the fields keep 0. Runs before parseAttrs so XML
     * values override these.
     */
    private void init() {
        isClickEffectEnabled = true;
        Resources res = getResources();
        if (res == null) return;
        mButtonColor = res.getColor(R.color.custombutton_default_color);
        mBorderColor = res.getColor(R.color.custombutton_default_color);
        mShadowColor = res.getColor(R.color.custombutton_default_shadow_color);
        mShadowHeight = res.getDimensionPixelSize(R.dimen.custombutton_default_shadow_height);
        mCornerRadius = res.getDimensionPixelSize(R.dimen.custombutton_default_conner_radius);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        // Only attributes present in the XML are visited by the loop below, so absent ones keep
        // the values from init.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderedLayout);
        if (ta == null) return;

        for (int i = 0; i < ta.getIndexCount(); i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.BorderedLayout_buttonFillColor) {
                mButtonColor = ta.getColor(attr, ContextCompat.getColor(context, R.color.custombutton_default_color));
            } else if (attr == R.styleable.BorderedLayout_buttonBorderColor) {
                mBorderColor = ta.getColor(attr, ContextCompat.getColor(context, R.color.custombutton_default_color));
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
        // Recycled once reading ends; refresh uses only the fields, not the TypedArray.
        ta.recycle();
        refresh();
    }

    public void refresh() {
        pressedDrawable = createPressedDrawable();
        unpressedDrawable = createUnpressedDrawable();
        updateBackground(unpressedDrawable);
    }

    /**
     * The argument only guards against null; with the effect off a newly built unpressed stack is
     * set.
     */
    private void updateBackground(Drawable drawable) {

        if (drawable == null) return;
        if (isClickEffectEnabled) {
            setBackground(makeSelector());
        } else {
            setBackground(createUnpressedDrawable());
        }
    }

    /**
     * The pressed entry must precede the empty state set, because a StateListDrawable takes the
     * first entry that matches and the empty set matches any state.
     */
    public StateListDrawable makeSelector() {
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        res.addState(new int[]{}, unpressedDrawable);
        return res;
    }

    private LayerDrawable createPressedDrawable() {

        // Four x and y radius pairs, one per corner, all equal.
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
        // Transparent when pressed, so the shadow strip vanishes as the face sinks.
        shadowDrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadowDrawable, borderDrawable, buttonDrawable});
        drawable.setLayerInset(0, 0, 0, 0, 0);
        // The border shifts down without changing height: with mShadowHeight 6 the top and bottom
        // insets are both 3, summing to the unpressed 6.
        drawable.setLayerInset(1, 0, mShadowHeight / 2, 0, mShadowHeight - (mShadowHeight / 2));
        int margin = 10;
        // With mShadowHeight 6 the face insets are left 10, top 13, right 10, bottom 13.
        drawable.setLayerInset(2, margin, margin + (mShadowHeight / 2), margin, margin + (mShadowHeight - (mShadowHeight / 2)));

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

        // Drawn in array order: shadow at the back, face on top.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadowDrawable, borderDrawable, buttonDrawable});
        drawable.setLayerInset(0, 0, 0, 0, 0);
        // The bottom mShadowHeight pixels stay uncovered by the border, showing the shadow color
        // there.
        drawable.setLayerInset(1, 0, 0, 0, mShadowHeight);
        int margin = 10;
        // With mShadowHeight 6 the insets are 10, 10, 10 and 16, so a 10-pixel border ring
        // surrounds the face.
        drawable.setLayerInset(2, margin, margin, margin, margin + mShadowHeight);

        return drawable;
    }


    public boolean isClickEffectEnabled() {
        return isClickEffectEnabled;
    }

    /**
     * Turning the effect off installs only the unpressed stack, so pressing no longer changes the
     * look.
     */
    public void setClickEffectEnabled(boolean clickEffectEnabled) {
        isClickEffectEnabled = clickEffectEnabled;
        refresh();
    }

    public int getButtonColor() {
        return mButtonColor;
    }

    public void setButtonColor(int mButtonColor) {
        this.mButtonColor = mButtonColor;
        refresh();
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
        refresh();
    }

    /**
     * Overrides TextView's text shadow color getter, so it returns the background shadow color
     * rather than the color of any text shadow set on the button.
     */
    @Override
    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
        refresh();
    }

    public int getShadowHeight() {
        return mShadowHeight;
    }

    /**
     * In pixels; it sets the strip height and the pressed shift, half of it rounded down at the
     * top.
     */
    public void setShadowHeight(int mShadowHeight) {
        this.mShadowHeight = mShadowHeight;
        refresh();
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * In pixels, applied to all four corners of every layer.
     */
    public void setCornerRadius(int mCornerRadius) {
        this.mCornerRadius = mCornerRadius;
        refresh();
    }
}
