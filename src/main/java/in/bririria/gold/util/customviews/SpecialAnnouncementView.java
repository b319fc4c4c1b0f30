/*
 * A card announcement with a logo, a hero image, an HTML message and two bordered buttons.
 * setTncScreen fills all of these, stores the callback and attaches the click listeners. Each tap
 * on the message or a button goes to whichever Callback is stored at tap time, so a later
 * setCallback redirects taps without rebinding anything. No listener exists until setTncScreen
 * runs, so taps before that do nothing.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;

public class SpecialAnnouncementView extends FrameLayout {

    public interface Callback {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
        void onMessageClick();
    }

    ImageView logoImageView;
    ImageView heroImageView;
    TextView messageTextView;
    TextView positiveButtonTextView;
    TextView negativeButtonTextView;
    BorderedLayout positiveButtonBorderedLayout;
    BorderedLayout negativeButtonBorderedLayout;

    private Callback callback;

    public SpecialAnnouncementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_special_announcement, this, true);
        logoImageView = findViewById(R.id.logoImageView);
        heroImageView = findViewById(R.id.heroImageView);
        messageTextView = findViewById(R.id.messageTextView);
        positiveButtonTextView = findViewById(R.id.positiveButtonText);
        negativeButtonTextView = findViewById(R.id.negativeButtonText);
        positiveButtonBorderedLayout = findViewById(R.id.positiveButton);
        negativeButtonBorderedLayout = findViewById(R.id.negativeButton);
    }

    /**
     * The message is parsed with Html.fromHtml, so tags such as <b> render as styled text rather
     * than literally. The logo is made visible here.
     */
    public void setTncScreen(String message, Drawable drawable, String positiveButtonText, String negativeButtonText, Callback callback) {
        this.callback = callback;

        logoImageView.setVisibility(VISIBLE);
        heroImageView.setImageDrawable(drawable);
        messageTextView.setText(Html.fromHtml(message));
        messageTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners read the field through SpecialAnnouncementView.this rather than
                // the method parameter, which is why a later setCallback takes effect.
                SpecialAnnouncementView.this.callback.onMessageClick();
            }
        });

        positiveButtonTextView.setText(positiveButtonText);
        positiveButtonBorderedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialAnnouncementView.this.callback.onPositiveButtonClick();
            }
        });

        negativeButtonTextView.setText(negativeButtonText);
        negativeButtonBorderedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SpecialAnnouncementView.this.callback.onNegativeButtonClick();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

}
