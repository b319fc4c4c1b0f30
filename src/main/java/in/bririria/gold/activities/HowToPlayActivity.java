package in.bririria.gold.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.bririria.gold.R;
import in.bririria.gold.adapters.HowToPagerAdapter;
import in.bririria.gold.util.LocaleHelper;

import java.util.ArrayList;

public class HowToPlayActivity extends AppCompatActivity implements View.OnClickListener{

    private ViewPager pager;
    private TextView skipTextView;
    private HowToPagerAdapter adapter;
    /**
     * Filled after the adapter is created. Each fill ends with notifyDataSetChanged so the pager
     * picks up the pages.
     */
    private ArrayList<Integer> imageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
        pager = findViewById(R.id.pager);
        skipTextView = findViewById(R.id.skipTextView);
        skipTextView.setOnClickListener(this);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager, true);

        adapter = new HowToPagerAdapter(this, imageList);
        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the last page the label becomes "close", since the same view ends the screen.
                // With an empty list, size()-1 is -1 and never matches.
                if(position == imageList.size()-1)
                    skipTextView.setText(getResources().getString(R.string.close));
                else
                    skipTextView.setText(getResources().getString(R.string.skip));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The WHATS_NEW extra shows only the two what's-new pages and writes the preference flag.
        // The full tutorial also ends with those pages but leaves the flag untouched.
        if (getIntent().hasExtra("WHATS_NEW")) {
            addWhatsNewImages();
            savePreferences();
        }
        else
    	    addImages();
    }

    @Override
    public void onClick(View v) {
        // Skip and close are the same view, so either one simply finishes.
        if(v.getId() == R.id.skipTextView)      //close button
            finish();
    }

    private void addImages() {
        imageList.add(R.drawable.howto_01);
        imageList.add(R.drawable.howto_02);
        imageList.add(R.drawable.howto_03);
        imageList.add(R.drawable.howto_04);
        imageList.add(R.drawable.howto_05);
        imageList.add(R.drawable.howto_06);
        imageList.add(R.drawable.howto_08);

        imageList.add(R.drawable.whats_new_1);
        imageList.add(R.drawable.whats_new_2);
        adapter.notifyDataSetChanged();
    }

    private void addWhatsNewImages()
    {
        imageList.add(R.drawable.whats_new_1);
        imageList.add(R.drawable.whats_new_2);
        adapter.notifyDataSetChanged();
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	public void savePreferences(){
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// apply() writes in the background. Nothing here waits for the result.
		editor.putBoolean("showWhatsNew_98", false);
		editor.apply();
	}
}
