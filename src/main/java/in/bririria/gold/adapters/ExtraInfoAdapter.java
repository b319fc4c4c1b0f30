/*
 * Shows promotional banner entries as text cards in a RecyclerView, one card per
 * BannerResponse.BannerEntry. Each card joins the banner text and the button text, and
 * createFormattedString colours the button part. Tapping a card opens the banner's url with an
 * ACTION_VIEW intent.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.data.models.misc.BannerResponse;

import java.util.List;

public class ExtraInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<BannerResponse.BannerEntry> list;
    Context context;

    public ExtraInfoAdapter(Context context, List<BannerResponse.BannerEntry> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_extra_info_card, parent, false);
        return new ExtraInfoCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExtraInfoCardViewHolder viewHolder = (ExtraInfoCardViewHolder) holder;
        final BannerResponse.BannerEntry banner = list.get(position);

        // Two spaces separate the text from the button text. The colour span starts right after
        // banner.text, so the spaces are coloured along with the button text.
        String content = banner.text + "  " + banner.buttonText;
        viewHolder.contentTextView.setText(createFormattedString(content, banner.text,
                context.getResources().getColor(R.color.promo_banner_subtext)));

        viewHolder.contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from parsing the url or starting the activity is caught, and the
                // tap then has no effect.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url)));
                } catch (Exception ex) {}
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    // Colors the part of the content that follows the substring
    public SpannableString createFormattedString(String content, String subString, int restColor) {
        int subStringEnd = subString.length();
        SpannableString ss = new SpannableString(content);
        ss.setSpan(new ForegroundColorSpan(restColor), subStringEnd, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Holds the single text view of a banner card.
     */
    class ExtraInfoCardViewHolder extends RecyclerView.ViewHolder {
        TextView contentTextView;

        public ExtraInfoCardViewHolder(View view) {
            super(view);
            this.contentTextView = view.findViewById(R.id.contentTextView);
        }
    }

}
