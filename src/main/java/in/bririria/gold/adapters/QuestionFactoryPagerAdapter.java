/*
 * Feeds a ViewPager with one card per banner entry, showing the entry's text as title and subText
 * as description. Entries whose url is not empty also get the buttonText appended in a separate
 * color, and tapping the card opens that url with an ACTION_VIEW intent. The public list is read
 * by position and by size, so any change to it has to be followed by notifying the pager.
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

import androidx.viewpager.widget.PagerAdapter;

import in.bririria.gold.R;
import in.bririria.gold.data.models.misc.BannerResponse;

import java.util.ArrayList;

public class QuestionFactoryPagerAdapter extends PagerAdapter {

    private Context mContext;
    public ArrayList<BannerResponse.BannerEntry> list;

    public QuestionFactoryPagerAdapter(Context context, ArrayList<BannerResponse.BannerEntry> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated without attaching to the container, because the adapter adds the view itself
        // below and returns it as the page key.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_question_factory_pager, collection, false);
        TextView titleTextView = layout.findViewById(R.id.titleTextView);
        TextView descriptionTextView = layout.findViewById(R.id.descriptionTextView);
        final BannerResponse.BannerEntry item = list.get(position);
        titleTextView.setText(item.text);
        descriptionTextView.setText(item.subText);
        collection.addView(layout);
        // Cards with an empty url keep the plain description and get no click listener.
        if (!item.url.isEmpty()) {
            // Overwrites the plain subtext set above; the subtext keeps the default text color and
            // only the space plus button text gets the promo subtext color.
            descriptionTextView.setText(createFormattedString(item.subText + " " + item.buttonText, item.subText, mContext.getResources().getColor(R.color.promo_banner_subtext)));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is captured as final, so the tap opens the url of the card that
                    // was built, whatever later happens to the list.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                }
            });
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself as the key, so an identity check is
        // enough.
        return view == object;
    }

    /**
     * text must start with prefix. Colors from the end of that prefix to the end,
     * e.g. "Win" + " " + "Play" colors 3..8, the space and "Play".
     */
    public SpannableString createFormattedString(String text, String prefix, int textColor) {
        int prefixEnd = prefix.length();
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(textColor), prefixEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills 80% of the pager width, so part of the next card stays visible.
        return 0.8f;
    }
}
