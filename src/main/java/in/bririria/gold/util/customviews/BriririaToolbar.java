/*
 * Inflates a toolbar layout into this FrameLayout and hides the option icon and text areas until
 * setters reveal them. Clicks on the back and option icons go to callbacks the caller registers.
 * Each setter returns this, so calls can be chained after construction.
 */
package in.bririria.gold.util.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.gold.R;

public class BriririaToolbar extends FrameLayout implements View.OnClickListener {
  private BorderedLayout zToolbarLayout;
  private BackButtonCallback backButtonCallback;
  private OptionButtonCallback optionButtonCallback;
  private ImageView backButton;
  private ImageView optionImage;
  private LinearLayout textLayout, extraLayout;
  private TextView subText, subHeader, title;
  Context mContext;

  public BriririaToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);

    mContext = context;
    // Attaching to this view makes the inflated views its children, so the findViewById calls
    // below can locate them.
    LayoutInflater.from(context).inflate(R.layout.view_bririria_toolbar, this, true);

    zToolbarLayout = findViewById(R.id.toolbar_layout);
    extraLayout = findViewById(R.id.extraLayout);
    textLayout = findViewById(R.id.ztoolbar_2_text_layout);
    title = findViewById(R.id.ztoolbar_2_title);
    subText = findViewById(R.id.ztoolbar_2_text);
    subHeader = findViewById(R.id.ztoolbar_2_header);
    backButton = findViewById(R.id.backButton);
    optionImage = findViewById(R.id.optionImage);

    backButton.setOnClickListener(this);
    optionImage.setOnClickListener(this);

    // This must run after the lookups above, because init dereferences those fields.
    init();
  }


  /**
   * Hides the option icon, the text block and extraLayout. Calling it again later resets only
   * visibility; callbacks and texts set earlier stay in place.
   */
  public void init() {
    optionImage.setVisibility(GONE);
    textLayout.setVisibility(GONE);
    extraLayout.setVisibility(GONE);
  }

  /**
   * A null or empty value leaves the current title unchanged instead of blanking it.
   */
  public BriririaToolbar setZInnerToolbar(String value) {
    if(value != null && !value.isEmpty()) {
      title.setText(value);
    }

    return this;
  }

  public BriririaToolbar setBackButton(BackButtonCallback callbackAction) {
    backButtonCallback = callbackAction;
    return this;
  }

  /**
   * Same as the one-argument form but also swaps the back icon to the given drawable resource.
   */
  public BriririaToolbar setBackButton(BackButtonCallback callbackAction, int imageRes) {
    this.backButtonCallback = callbackAction;
    backButton.setImageResource(imageRes);
    return this;
  }

  /**
   * Reveals both the option icon and extraLayout, undoing what init hid.
   */
  public BriririaToolbar setOptionButton(OptionButtonCallback callbackAction) {
    optionButtonCallback = callbackAction;
    optionImage.setVisibility(VISIBLE);
    extraLayout.setVisibility(VISIBLE);
    return this;
  }

  public BriririaToolbar setOptionButton(OptionButtonCallback callbackAction, int imageRes) {
    this.optionButtonCallback = callbackAction;
    optionImage.setVisibility(VISIBLE);
    extraLayout.setVisibility(VISIBLE);
    optionImage.setImageResource(imageRes);
    return this;
  }

  /**
   * Shows both containers, then hides each text view whose argument is null or empty. For example,
   * ("5 items", null) shows only the sub text.
   */
  public BriririaToolbar setExtraText(String infoText, String header) {
    extraLayout.setVisibility(VISIBLE);
    textLayout.setVisibility(VISIBLE);

    if(infoText != null && !infoText.isEmpty()) {
    subText.setText(infoText);
    subText.setVisibility(VISIBLE);
    } else
      subText.setVisibility(GONE);

    if(header != null && !header.isEmpty()) {
    subHeader.setText(header);
    subHeader.setVisibility(VISIBLE);
    } else
      subHeader.setVisibility(GONE);
    return this;
  }

  /**
   * Both icons share this listener, so the clicked view's id decides which callback runs.
   */
  public void onClick(View v) {
    if (v.getId() == R.id.backButton) {
      backButtonCallback.onBackButtonClick();
    } else if (v.getId() == R.id.optionImage) {
      optionButtonCallback.onOptionButtonClick();
    }
  }

  public TextView getSubText() {
    return subText;
  }

  public BorderedLayout getzToolbarLayout() {
    return zToolbarLayout;
  }

  public interface BackButtonCallback {
    void onBackButtonClick();
  }

  public interface OptionButtonCallback {
    void onOptionButtonClick();
  }

}
