package in.bririria.gold.util.customviews.customCountdownView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the time left as text, e.g. "05m 30s", and counts it down. customTimeShow picks the units
 * (day, hour, minute, second, millisecond); a hidden larger unit is folded into the next shown
 * one, so minutes and seconds for 1h 2m 5s read "62m 05s". dynamicShow sets suffixes, colours and
 * the shown units at run time. A unit without a suffix is followed by ":" when another unit comes
 * after it. Until customTimeShow or dynamicShow is called only seconds are shown.
 *
 * The layout may set android:textSize and android:textColor (used for digits and suffixes).
 * The countdown runs on the main thread and only while the view is attached to a window; it
 * resumes from the same end time when the view is attached again.
 */
public class CountdownView extends View {

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private boolean isShowDay = false;
    private boolean isShowHour = false;
    private boolean isShowMinute = false;
    private boolean isShowSecond = true;
    private boolean isShowMillisecond = false;

    /**
     * null means "no suffix set": ":" between units, nothing after the last one.
     */
    private String suffixDay;
    private String suffixHour;
    private String suffixMinute;
    private String suffixSecond;

    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint suffixPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCountdownEndListener onCountdownEndListener;

    /**
     * Absolute end in SystemClock.elapsedRealtime() millis, valid while running.
     */
    private long endTime;
    private long remainingTime;
    private boolean running = false;

    /**
     * Text pieces of the current frame: even indexes are digits, odd indexes the suffix after them.
     */
    private final ArrayList<String> pieces = new ArrayList<>();
    private String shownText = "";

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float textSize = Utils.sp2px(context, 14);
        int textColor = Color.BLACK;
        if (attrs != null) {
            // The attribute ids must be in ascending order for obtainStyledAttributes:
            // textSize (0x01010095) comes before textColor (0x01010098).
            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor});
            textSize = typedArray.getDimension(0, textSize);
            textColor = typedArray.getColor(1, textColor);
            typedArray.recycle();
        }

        timePaint.setTextSize(textSize);
        timePaint.setColor(textColor);
        suffixPaint.setTextSize(textSize);
        suffixPaint.setColor(textColor);

        updateShow();
    }

    /**
     * Starts counting down from millis, replacing any running countdown. The end listener is
     * called later from the main loop, never from inside start, so it can be set right after
     * this call. Zero or less just shows zeros and never calls the listener.
     */
    public void start(long millis) {
        handler.removeCallbacks(tickRunnable);
        if (millis <= 0) {
            running = false;
            remainingTime = 0;
            updateShow();
            return;
        }
        running = true;
        endTime = SystemClock.elapsedRealtime() + millis;
        remainingTime = millis;
        updateShow();
        scheduleNextTick();
    }

    /**
     * Stops counting; the time shown stays as it is and the end listener is not called.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener onCountdownEndListener) {
        this.onCountdownEndListener = onCountdownEndListener;
    }

    /**
     * Picks the units to show. A millisecond part is only shown together with seconds; if every
     * unit is off, seconds are shown.
     */
    public void customTimeShow(boolean isShowDay, boolean isShowHour, boolean isShowMinute, boolean isShowSecond, boolean isShowMillisecond) {
        this.isShowDay = isShowDay;
        this.isShowHour = isShowHour;
        this.isShowMinute = isShowMinute;
        this.isShowSecond = isShowSecond;
        this.isShowMillisecond = isShowMillisecond;
        onUnitsChanged();
    }

    /**
     * Applies every value set on the config; values not set keep their current state.
     */
    public void dynamicShow(DynamicConfig dynamicConfig) {
        if (dynamicConfig == null) return;

        if (dynamicConfig.isShowDay != null) isShowDay = dynamicConfig.isShowDay;
        if (dynamicConfig.isShowHour != null) isShowHour = dynamicConfig.isShowHour;
        if (dynamicConfig.isShowMinute != null) isShowMinute = dynamicConfig.isShowMinute;
        if (dynamicConfig.isShowSecond != null) isShowSecond = dynamicConfig.isShowSecond;

        if (dynamicConfig.suffixDay != null) suffixDay = dynamicConfig.suffixDay;
        if (dynamicConfig.suffixHour != null) suffixHour = dynamicConfig.suffixHour;
        if (dynamicConfig.suffixMinute != null) suffixMinute = dynamicConfig.suffixMinute;
        if (dynamicConfig.suffixSecond != null) suffixSecond = dynamicConfig.suffixSecond;

        if (dynamicConfig.timeTextColor != null) timePaint.setColor(dynamicConfig.timeTextColor);
        if (dynamicConfig.suffixTextColor != null) suffixPaint.setColor(dynamicConfig.suffixTextColor);

        onUnitsChanged();
    }

    private void onUnitsChanged() {
        if (!isShowSecond) isShowMillisecond = false;
        if (!isShowDay && !isShowHour && !isShowMinute && !isShowSecond) isShowSecond = true;
        updateShow();
        // The tick interval depends on whether milliseconds are shown.
        if (running) {
            handler.removeCallbacks(tickRunnable);
            scheduleNextTick();
        }
    }

    private void tick() {
        if (!running) return;
        remainingTime = endTime - SystemClock.elapsedRealtime();
        if (remainingTime <= 0) {
            remainingTime = 0;
            running = false;
            updateShow();
            if (onCountdownEndListener != null) {
                onCountdownEndListener.onEnd(this);
            }
            return;
        }
        updateShow();
        scheduleNextTick();
    }

    /**
     * Waits until the shown value next changes, e.g. 10100 ms left with seconds shown waits 100 ms.
     */
    private void scheduleNextTick() {
        if (!running || !isAttachedToWindow()) return;
        long interval = isShowMillisecond ? 10 : SECOND;
        long delay = remainingTime % interval;
        if (delay == 0) delay = interval;
        handler.postDelayed(tickRunnable, delay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps running and endTime, so the countdown picks up again when re-attached.
        handler.removeCallbacks(tickRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Rebuilds the text for remainingTime and redraws; the view is measured again only when the
     * text length changes, e.g. from "100" to "99".
     */
    private void updateShow() {
        long time = Math.max(0, remainingTime);
        long days = time / DAY;
        long hours = (time % DAY) / HOUR;
        long minutes = (time % HOUR) / MINUTE;
        long seconds = (time % MINUTE) / SECOND;
        int millis = (int) (time % SECOND);

        if (!isShowDay) {
            hours += days * 24;
        }
        if (!isShowHour) {
            minutes += hours * 60;
        }
        if (!isShowMinute) {
            seconds += minutes * 60;
        }

        pieces.clear();
        if (isShowDay) addPiece(Utils.formatNum((int) days), suffixDay, isShowHour || isShowMinute || isShowSecond);
        if (isShowHour) addPiece(Utils.formatNum((int) hours), suffixHour, isShowMinute || isShowSecond);
        if (isShowMinute) addPiece(Utils.formatNum((int) minutes), suffixMinute, isShowSecond);
        if (isShowSecond) addPiece(Utils.formatNum((int) seconds), suffixSecond, isShowMillisecond);
        if (isShowMillisecond) addPiece(Utils.formatMillisecond(millis), null, false);

        StringBuilder builder = new StringBuilder();
        for (String piece : pieces) {
            builder.append(piece);
        }
        String text = builder.toString();
        if (text.length() != shownText.length()) {
            requestLayout();
        }
        shownText = text;
        invalidate();
    }

    private void addPiece(String digits, String suffix, boolean hasNext) {
        String suffixText;
        if (suffix == null) {
            suffixText = hasNext ? ":" : "";
        } else {
            // A set suffix such as "m" gets a space before the next unit: "05m 30s".
            suffixText = (hasNext && !suffix.isEmpty()) ? suffix + " " : suffix;
        }
        pieces.add(digits);
        pieces.add(suffixText);
    }

    private float getContentWidth() {
        float width = 0;
        for (int i = 0; i < pieces.size(); i++) {
            width += (i % 2 == 0 ? timePaint : suffixPaint).measureText(pieces.get(i));
        }
        return width;
    }

    private float getContentHeight() {
        Paint.FontMetrics fontMetrics = timePaint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getContentWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(getContentHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centred in the space left by the padding.
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + Math.max(0, (innerWidth - getContentWidth()) / 2);
        Paint.FontMetrics fontMetrics = timePaint.getFontMetrics();
        float baseline = getPaddingTop() + (innerHeight - getContentHeight()) / 2 - fontMetrics.ascent;

        for (int i = 0; i < pieces.size(); i++) {
            Paint paint = i % 2 == 0 ? timePaint : suffixPaint;
            String piece = pieces.get(i);
            if (!piece.isEmpty()) {
                canvas.drawText(piece, x, baseline, paint);
                x += paint.measureText(piece);
            }
        }
    }
}
