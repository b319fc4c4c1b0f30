/*
 * Dialog with a close control that shows an optional title and image above either a single block
 * of text or a scrollable list with one InfoRow per string. The caller sets the content through
 * chained setters before showing it, because onCreate builds the views once from those fields.
 * Content animates in on every start.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.InfoRow;

import java.util.ArrayList;
import java.util.Objects;

public class InfoDialog extends Dialog
        implements View.OnClickListener {

    private Context mContext;

    String title;
    String infoText;
    ArrayList<String> infoList;
    Drawable image;

    private View mDialogView;

    private ImageView close;
    private TextView titleText;
    private TextView infoTextView;
    private LinearLayout infoLayout;
    private ScrollView scrollView;
    private ImageView dialogImage;


    public InfoDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(this.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_info);

        mDialogView = this.getWindow().getDecorView().findViewById(android.R.id.content);

        titleText = findViewById(R.id.dailog_title);
        infoTextView = findViewById(R.id.infoTextView);
        close = findViewById(R.id.cancelButton);
        scrollView = findViewById(R.id.scrollView);
        infoLayout = findViewById(R.id.infoList);
        dialogImage = findViewById(R.id.dialog_image);

        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (image != null){
            dialogImage.setImageDrawable(image);
            dialogImage.setVisibility(View.VISIBLE);
        }else {
            dialogImage.setVisibility(View.GONE);
        }

        // The text takes priority: when it is set, the list is ignored and the scroll view is
        // hidden. When it is null, infoList must be set, since the loop goes through it.
        if (infoText != null){
            infoTextView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            infoTextView.setText(infoText);
        }else {
            infoTextView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            // Clears the container before adding rows, so no rows from the layout or an earlier
            // build stay behind; an empty list leaves an empty scroll area.
            infoLayout.removeAllViews();
            for (String text : infoList){
                InfoRow row = new InfoRow(mContext, text);
                infoLayout.addView(row);
            }
        }

        close.setOnClickListener(this);
    }

    public InfoDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public InfoDialog setInfoText(String text) {
        this.infoText = text;
        return this;
    }

    public InfoDialog setDialogImage(Drawable image){
        this.image = image;
        return this;
    }
    public InfoDialog setInfoList(ArrayList<String> infoList) {
        this.infoList = infoList;
        return this;
    }

    /**
     * Only the close control is registered, so this is the only path that dismisses the dialog
     * from inside it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelButton){
            dismiss();
        }
    }

    /**
     * Animates the content view found in onCreate each time the dialog is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }
}
