/*
 * General alert dialog that shows an optional title, message, image and up to two buttons. The
 * caller sets its content through chained setters and then calls show or showDialog. onCreate
 * reads those fields once to hide unused views, and the type passed to the constructor picks the
 * icon or progress mode. Button clicks go to the stored callbacks through onClick, and the content
 * view plays a pop-in animation each time the dialog starts.
 */
package in.bririria.gold.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class CustomDialog extends Dialog
        implements View.OnClickListener {

    /**
     * The type values, checked in the switch in onCreate; any other value leaves the layout's own
     * image in place.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    private Context mContext;

    String title;
    String message;
    String posText;
    String negText;

    Drawable image;

    private int dialogType;

    /**
     * The window's content view, found in onCreate; onStart animates it, so onCreate must have run
     * first, which Dialog does on the first show.
     */
    private View mDialogView;

    private BorderedLayout btnPositive;
    private BorderedLayout btnNegative;
    private TextView negButtonText;
    private TextView posButtonText;
    private TextView titleText;
    private TextView messageText;
    private ImageView dialogImage;
    private ProgressBar progressBar;

    private Callback confirmClick;
    private Callback cancelClick;

    public interface Callback{
        void onClick(CustomDialog dialog);
    }


    public CustomDialog(@NonNull Context context, int type) {
        super(context);
        this.mContext = context;
        this.dialogType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(this.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);

        mDialogView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        dialogImage = findViewById(R.id.dialog_image);
        progressBar = findViewById(R.id.progress_bar);
        titleText = findViewById(R.id.dailog_title);
        messageText = findViewById(R.id.dailog_message);

        posButtonText = findViewById(R.id.dialog_btn_pos_text);
        negButtonText = findViewById(R.id.dialog_btn_neg_text);

        btnPositive = findViewById(R.id.dialog_btn_pos);
        btnNegative = findViewById(R.id.dialog_btn_neg);

        if (title != null){
            titleText.setText(title);
        }else {
            titleText.setVisibility(View.GONE);
        }

        if (message != null){
            messageText.setText(message);
        }else {
            messageText.setVisibility(View.GONE);
        }

        // A null confirm text hides the button, but an empty string still shows it with blank
        // text.
        if (posText != null){
            posButtonText.setText(posText);
            btnPositive.setOnClickListener(this);
        }else {
            btnPositive.setVisibility(View.GONE);
        }

        // The cancel button is hidden when its text is null or empty; it is shown only for text
        // with at least one character.
        if (negText != null){
            if (negText.length() > 0){
                negButtonText.setText(negText);
                btnNegative.setOnClickListener(this);
            }else {
                btnNegative.setVisibility(View.GONE);
            }
        }else {
            btnNegative.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        switch (dialogType){
            case NORMAL_TYPE:
            {
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.info));
            }
            break;
            case ERROR_TYPE:
            {
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.error));
            }
            break;
            case SUCCESS_TYPE:
            {
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.success));
            }
            break;
            case WARNING_TYPE:
            {
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.warnning));
            }
            break;
            // In custom-image mode, the image from setDialogImage is shown; with no image set, the
            // image view is hidden.
            case CUSTOM_IMAGE_TYPE:{
                if (image != null){
                    dialogImage.setImageDrawable(image);
                }else {
                    dialogImage.setVisibility(View.GONE);
                }
            }
            break;
            // Progress mode hides the message even when content text was set, and shows the
            // spinner instead.
            case PROGRESS_TYPE:{
                dialogImage.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    public CustomDialog setDialogImage(Drawable image){
        this.image = image;
        return this;
    }

    public CustomDialog setTitleText(String title){
        this.title = title;
        return this;
    }

    /**
     * An overload taking a String, so calling it with a String stores the title for onCreate
     * instead of setting the window title; it does the same as setTitleText.
     */
    public CustomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomDialog setContentText(String message) {
        this.message = message;
        return this;
    }

    public CustomDialog setConfirmButton(String text, Callback callback) {
        this.posText = text;
        this.confirmClick = callback;
        return this;
    }

    public CustomDialog setCancelButton(String text, Callback callback) {
        this.negText = text;
        this.cancelClick = callback;
        return this;
    }

    /**
     * Neither button closes the dialog by itself, so a callback that wants to close it must call
     * dismiss on the dialog it receives.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_btn_neg){
            if (this.cancelClick != null){
                this.cancelClick.onClick(this);
            }
        }else if (view.getId() == R.id.dialog_btn_pos){
            if (this.confirmClick != null){
                this.confirmClick.onClick(this);
            }
        }
    }

    /**
     * Runs on every show, so the pop-in animation plays again each time the dialog appears.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }

    /**
     * The context must be an Activity, because of the cast; show is skipped when that Activity is
     * finishing or destroyed.
     */
    public void showDialog(){
        if (!((Activity) mContext).isFinishing() && !((Activity)mContext).isDestroyed()){
            show();
        }
    }
}
