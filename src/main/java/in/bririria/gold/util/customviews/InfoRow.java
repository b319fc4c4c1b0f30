/*
 * A read-only row built from a layout that shows the text passed to its constructor. The class
 * offers no method to change that text later.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.bririria.gold.R;

public class InfoRow extends FrameLayout {

    private TextView stringTextView;

    public InfoRow(Context context, String strText) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_info_row, this, true);
        stringTextView = findViewById(R.id.stringTextView);
        stringTextView.setText(strText);
    }
}
