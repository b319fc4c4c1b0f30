/*
 * Supplies rows for a drawer menu list backed by DrawerMenuItem entries, inflating the given
 * layout for each row. Position 0 is drawn as a logo row with the menu-item layout hidden. Every
 * later position is a normal item showing its title and icon.
 */
package in.bririria.gold.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.data.models.misc.DrawerMenuItem;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem>{
	int layoutResourceId;
	Context mContext;
	ArrayList<DrawerMenuItem> list;
	
	public DrawerMenuAdapter(Context mContext, int layoutResourceId, ArrayList<DrawerMenuItem> list) {
		super(mContext, layoutResourceId, list);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.list = list;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View row;
		ImageView iconImage, logoImage;
		BorderedLayout itemLayout;
		TextView titleTextView;
		
		// A fresh row is inflated on every call and convertView is not reused. The cast requires
		// mContext to be an Activity.
		row = ((Activity) mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);
		iconImage = row.findViewById(R.id.icon);
		logoImage = row.findViewById(R.id.logoImageView);
		itemLayout = row.findViewById(R.id.itemLayout);
		titleTextView = row.findViewById(R.id.titleTextView);

		// The first row shows the logo instead of a menu item
		if(position == 0){
			logoImage.setVisibility(View.VISIBLE);
			itemLayout.setVisibility(View.GONE);
		}
		else{
			logoImage.setVisibility(View.GONE);
			itemLayout.setVisibility(View.VISIBLE);
		}

		// The title and icon are set for position 0 as well, even though its item layout is
		// hidden.
		titleTextView.setText(list.get(position).getTitle());
		iconImage.setImageResource(list.get(position).getImage());
		return row;
	}

}
