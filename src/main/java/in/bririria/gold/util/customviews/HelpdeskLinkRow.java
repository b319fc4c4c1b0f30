/*
 * A row that shows a HelpTopicLink's text fully underlined. When tapped, it passes the same link
 * object to the LinkCallback given through setCallback. Taps made before a callback is set are
 * ignored.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.data.models.misc.HelpTopicLink;

public class HelpdeskLinkRow extends FrameLayout {

    public interface LinkCallback {
        void onLinkClick(HelpTopicLink link);
    }

    private TextView stringTextView;
    private LinkCallback callback;

    public HelpdeskLinkRow(Context context, final HelpTopicLink link) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_helpdesk_link_row, this, true);
        stringTextView = findViewById(R.id.stringTextView);
        stringTextView.setText(createFormattedString(link.getText()));

        stringTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onLinkClick(link);
                }
            }
        });
    }

    public void setCallback(LinkCallback callback) {
        this.callback = callback;
    }

    /**
     * The underline span covers 0 to the full length, so for "FAQ" it spans 0..3. Because the span
     * is INCLUSIVE_INCLUSIVE, text inserted later at either end is underlined too.
     */
    public SpannableString createFormattedString(String text) {
        SpannableString underlinedText = new SpannableString( text );
        underlinedText.setSpan( new UnderlineSpan(), 0, underlinedText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return underlinedText;
    }
}
