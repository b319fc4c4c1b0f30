/*
 * Feeds a ViewPager with image pages, one per Integer in list, and loads each image into the
 * page's ImageView through Glide. instantiateItem adds the inflated page to the container and
 * returns the page itself as its key. That is why isViewFromObject compares by identity and
 * destroyItem casts the key back to a View to remove it.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import in.bririria.gold.R;

import java.util.ArrayList;

public class HowToPagerAdapter extends PagerAdapter {
    public ArrayList<Integer> list;
    private Context mContext;

    public HowToPagerAdapter(Context context, ArrayList<Integer> list) {
        this.mContext = context;
        this.list = list;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_how_to, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);

        // Glide treats an Integer model as a resource id and loads it as a bitmap.
        Glide.with(mContext).asBitmap().load(list.get(position)).into(imageView);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
