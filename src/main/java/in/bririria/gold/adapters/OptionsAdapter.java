/*
 * Shows answer options in a RecyclerView as text rows or image tiles, with one layout for every
 * item chosen by layoutType. Each bind fills the row's content and then calls addOptionFunctions,
 * which wires tapping (only while clickable) and colours the BorderedLayout. With a scorecard
 * entry set, the correct answer gets the right mark and colours and a wrong, non-skipped response
 * gets the wrong mark; other rows stay neutral. Without a scorecard entry, colours follow
 * selectedPosition, which a tap sets before it is reported to the listener. setClickable and
 * setScorecardEntry refresh no views, so only rows bound after the call show their effect.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;

public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context mContext;
    public ArrayList<Option> list;
    public int layoutType;
    public OptionSelectedListener optionSelectedListener;
    public ScorecardResponse.ScorecardEntry scorecardEntry;
    public boolean clickable = false;
    // The option the user tapped, -1 until a tap.
    public int selectedPosition = -1;

    /**
     * Private state codes for setColors; OPTION and ANSWER_SKIP map to the same neutral colours
     * there.
     */
    private int OPTION = 0;
    private int RESPONSE = 1;
    private int ANSWER_SKIP = 2;
    private int ANSWER_WRONG = 3;
    private int ANSWER_RIGHT = 4;

    /**
     * Values for layoutType. getItemViewType returns layoutType for every position, so TYPE_LIST
     * inflates text_option_item and any other value inflates the image layout.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_GRID = 1;

    /**
     * The image branch of onBindViewHolder calls text.isEmpty(), so text must not be null; the
     * no-argument constructor keeps it as an empty string.
     */
    public static class Option {
        public String text = "";
        public Bitmap bitmap;

        public Option() {

        }

        public Option(String text, Bitmap bitmap) {
            this.text = text;
            this.bitmap = bitmap;
        }
    }

    public interface OptionSelectedListener {
        void onOptionSelected(int position);
    }

    /**
     * optionSelectedListener must be non-null once clickable is true, because onClick calls it
     * directly.
     */
    public OptionsAdapter(Context mContext, ArrayList<Option> list,
                          int layoutType,
                          OptionSelectedListener optionSelectedListener) {
        this.mContext = mContext;
        this.list = list;
        this.layoutType = layoutType;
        this.optionSelectedListener = optionSelectedListener;
    }

    public void setScorecardEntry(ScorecardResponse.ScorecardEntry scorecardEntry) {
        this.scorecardEntry = scorecardEntry;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than TYPE_LIST, TYPE_GRID included, gets the image layout and holder.
        if (viewType == TYPE_LIST) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.text_option_item, parent, false);
            return new TextOptionViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_option, parent, false);
            return new ImageOptionViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Option option = list.get(position);

        // The view type is the one onCreateViewHolder built the holder for, so the cast matches
        // the holder class.
        if (holder.getItemViewType() == TYPE_LIST) {
            TextOptionViewHolder textOptionViewHolder = (TextOptionViewHolder) holder;
            textOptionViewHolder.textView.setText(option.text);
            addOptionFunctions(textOptionViewHolder, position);
        } else {
            ImageOptionViewHolder imageOptionViewHolder = (ImageOptionViewHolder) holder;
            // With a bitmap, the text goes to the bottom label and the centre label is hidden;
            // without one, the image is cleared and the text goes to the centre. Every branch sets
            // every view's visibility, because a recycled holder would otherwise keep the previous
            // option's state.
            if (list.get(position).bitmap != null) {
                imageOptionViewHolder.imageView.setImageBitmap(option.bitmap);
                imageOptionViewHolder.centerTextView.setVisibility(View.GONE);
                if (!option.text.isEmpty()) {
                    imageOptionViewHolder.bottomTextView.setText(option.text);
                    imageOptionViewHolder.bottomTextView.setVisibility(View.VISIBLE);
                } else {
                    imageOptionViewHolder.bottomTextView.setVisibility(View.GONE);
                }
            } else {
                imageOptionViewHolder.imageView.setImageDrawable(null);
                imageOptionViewHolder.bottomTextView.setVisibility(View.GONE);
                if (!option.text.isEmpty()) {
                    imageOptionViewHolder.centerTextView.setText(option.text);
                    imageOptionViewHolder.centerTextView.setVisibility(View.VISIBLE);
                } else {
                    imageOptionViewHolder.centerTextView.setVisibility(View.GONE);
                }
            }
            addOptionFunctions(imageOptionViewHolder, position);
        }
    }

    /**
     * Common base so addOptionFunctions can handle both layouts; both inflated layouts need views
     * with the optionLayout and markImageView ids.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder {
        public BorderedLayout optionLayout;
        public ImageView markImageView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            optionLayout = itemView.findViewById(R.id.optionLayout);
            markImageView = itemView.findViewById(R.id.markImageView);
        }
    }

    class TextOptionViewHolder extends OptionViewHolder {
        public TextView textView;

        public TextOptionViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }


    class ImageOptionViewHolder extends OptionViewHolder {
        public ImageView imageView;
        public TextView centerTextView, bottomTextView;

        public ImageOptionViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            centerTextView = itemView.findViewById(R.id.centerTextView);
            bottomTextView = itemView.findViewById(R.id.bottomTextView);
        }
    }

    /**
     * Runs at the end of every bind, so the click setup and colours are redone each time a holder
     * is reused for a position.
     */
    void addOptionFunctions(OptionViewHolder optionViewHolder, int position) {
        if (clickable) {
            // The listener captures the position passed to this bind, and each bind in clickable
            // mode replaces the holder's earlier listener.
            optionViewHolder.optionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    optionSelectedListener.onOptionSelected(position);
                    // Only the tapped row is recoloured here. Later binds colour rows from
                    // selectedPosition.
                    setColors(optionViewHolder.optionLayout, RESPONSE);
                }
            });
        } else
            optionViewHolder.optionLayout.setClickable(false);

        // Without a scorecard entry, the mark icon is left as it is and only the tapped option
        // has the response colours.
        if (scorecardEntry != null) {
            // Example: answerIndex 2, responseIndex 0, not skipped. Row 2 gets the right mark and
            // right colours, row 0 the wrong mark and wrong colours, and every other row hides its
            // mark and uses neutral colours. When the response equals the answer, the first branch
            // wins, so only the right mark shows. When the entry is skipped, only the answer row
            // is marked.
            if (position == scorecardEntry.answerIndex) {
                optionViewHolder.markImageView.setVisibility(View.VISIBLE);
                optionViewHolder.markImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.right));
                setColors(optionViewHolder.optionLayout, ANSWER_RIGHT);
            } else if (!scorecardEntry.isSkipped() && position == scorecardEntry.responseIndex) {
                optionViewHolder.markImageView.setVisibility(View.VISIBLE);
                optionViewHolder.markImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wrong));
                setColors(optionViewHolder.optionLayout, ANSWER_WRONG);
            } else {
                optionViewHolder.markImageView.setVisibility(View.GONE);
                setColors(optionViewHolder.optionLayout, OPTION);
            }
        } else
            setColors(optionViewHolder.optionLayout, position == selectedPosition ? RESPONSE : OPTION);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * All positions share one view type, so the list cannot mix text rows and image tiles.
     */
    @Override
    public int getItemViewType(int position) {
        return layoutType;
    }

    /**
     * Like setScorecardEntry, this takes effect only when rows are next bound.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Sets the button, border and shadow colours of a BorderedLayout from resources for the given
     * state. A state matching none of the branches leaves the layout's colours unchanged.
     */
    public void setColors(BorderedLayout layout, int state) {
        if (state == RESPONSE) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.active_tournament_card_button),
                    mContext.getResources().getColor(R.color.active_tournament_card_border),
                    mContext.getResources().getColor(R.color.active_tournament_card_shadow));
        } else if (state == OPTION || state == ANSWER_SKIP) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.expired_tournament_card_button),
                    mContext.getResources().getColor(R.color.expired_tournament_card_border),
                    mContext.getResources().getColor(R.color.expired_tournament_card_shadow));
        } else if (state == ANSWER_WRONG)
            layout.setLayoutColors(mContext.getResources().getColor(R.color.promo_banner_color_button),
                    mContext.getResources().getColor(R.color.promo_banner_color_border),
                    mContext.getResources().getColor(R.color.promo_banner_color_shadow));
        else if (state == ANSWER_RIGHT) {
            layout.setLayoutColors(mContext.getResources().getColor(R.color.relive_tournament_card_button),
                    mContext.getResources().getColor(R.color.relive_tournament_card_border),
                    mContext.getResources().getColor(R.color.relive_tournament_card_shadow));
        }
    }
}
