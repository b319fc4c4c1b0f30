/*
 * Shows help topics as expandable cards in a RecyclerView. Each bind collapses the card, fills its
 * header and body text, rebuilds its link rows, and shows an email button when the topic asks for
 * one. Tapping the card or its arrow toggles the ExpandableLinearLayout. The layout's listener
 * rotates the arrow between 270 and 90 degrees and records the open state per position in
 * expandState. The email button casts mContext to Activity and its application context to
 * BriririaApplication.
 */
package in.bririria.gold.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.misc.HelpTopic;
import in.bririria.gold.data.models.misc.HelpTopicLink;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.HelpdeskLinkRow;

import java.util.ArrayList;

public class HelpDeskAdapter extends RecyclerView.Adapter<HelpDeskAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Open state keyed by list position. The constructor sets it to false for every index, and the
     * layout listener's onOpened and onClosed update it.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    public ArrayList<HelpTopic> list;

    public HelpDeskAdapter(Context mContext, ArrayList<HelpTopic> list) {
        this.mContext = mContext;
        this.list = list;

        for (int i = 0; i < list.size(); i++) {
            expandState.append(i, false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expandable_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are not recycled. Each bind starts collapsed with the arrow at 270 degrees,
        // which matches the start angle of the open animation.
        holder.setIsRecyclable(false);
        holder.expandableLinearLayout.setInRecyclerView(true);
        holder.expandableLinearLayout.setExpanded(false);
        holder.toggleImage.setRotation(270f);
        holder.expandableLinearLayout.setInterpolator(Utils.createInterpolator(6));
        holder.headerTextView.setText(list.get(position).getText());
        holder.expandableTextView.setText(list.get(position).getSubText());

        // onPreOpen and onPreClose start the arrow rotation before the layout moves, so the arrow
        // ends at 90 degrees when open and 270 when closed.
        holder.expandableLinearLayout.setListener(new ExpandableLayoutListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
            }

            @Override
            public void onPreOpen() {
                createRotateAnimator(holder.toggleImage, 270f, 90f).start();
            }

            @Override
            public void onPreClose() {
                createRotateAnimator(holder.toggleImage, 90f, 270f).start();
            }

            @Override
            public void onOpened() {
                expandState.put(position, true);
            }

            @Override
            public void onClosed() {
                expandState.put(position, false);
            }
        });

        holder.itemRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleButtonClick(holder.expandableLinearLayout);
            }
        });

        holder.toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleButtonClick(holder.expandableLinearLayout);
            }
        });

        // Clearing the link container first keeps repeated binds from stacking duplicate link
        // rows.
        holder.linksLinearLayout.removeAllViews();
        // Links are shown only when the list is non-null and non-empty; otherwise the container is
        // hidden.
        if (list.get(position).getLinks() != null && list.get(position).getLinks().size() > 0) {
            holder.linksLinearLayout.setVisibility(View.VISIBLE);

            for (HelpTopicLink entry : list.get(position).getLinks()) {
                HelpdeskLinkRow row = new HelpdeskLinkRow(mContext, entry);
                row.setCallback(new HelpdeskLinkRow.LinkCallback() {
                    @Override
                    public void onLinkClick(HelpTopicLink link) {
                        handleLink(link);
                    }
                });
                holder.linksLinearLayout.addView(row);
            }
        } else {
            holder.linksLinearLayout.setVisibility(View.GONE);
        }

        // The Boolean is null-checked before it is unboxed; a null or false value hides the
        // button.
        if (list.get(position).getEmailVisible() != null && list.get(position).getEmailVisible() == true) {
            holder.emailButtonLayout.setVisibility(View.VISIBLE);
            holder.emailButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the support email from the application's remoteConfig and the topic's
                    // header text, read from the view at click time.
                    Functions.composeSupportEmail((Activity) mContext, ((BriririaApplication) mContext.getApplicationContext()).remoteConfig.supportEmail, holder.headerTextView.getText().toString());
                }
            });
        } else {
            holder.emailButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the layout between expanded and collapsed. Its listener then turns the arrow and
     * updates expandState.
     */
    private void onToggleButtonClick(ExpandableLayout expandableLayout) {
        expandableLayout.toggle();
    }

    /**
     * Opens the link's url with an ACTION_VIEW intent started from mContext.
     */
    private void handleLink(HelpTopicLink link) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
    }


    @Override
    public int getItemCount() {
        if (list.size() > 0) {
            return list.size();
        }
        return 0;
    }

    /**
     * Views of one help card, looked up once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        BorderedLayout itemRootLayout;
        ExpandableLinearLayout expandableLinearLayout;
        ImageView toggleImage;
        TextView headerTextView;
        TextView expandableTextView;
        LinearLayout linksLinearLayout;
        BorderedLayout emailButtonLayout;
        TextView emailButtonTextView;

        public ViewHolder(View view) {
            super(view);

            itemRootLayout = view.findViewById(R.id.itemRootLayout);
            toggleImage = view.findViewById(R.id.toggleButton);
            headerTextView = view.findViewById(R.id.headerTextView);
            expandableTextView = view.findViewById(R.id.expandableTextView);
            expandableLinearLayout = view.findViewById(R.id.expandableLayout);
            linksLinearLayout = view.findViewById(R.id.linksLayout);
            emailButtonTextView = view.findViewById(R.id.emailTextView);
            emailButtonLayout = view.findViewById(R.id.emailButtonLayout);
        }
    }

    /**
     * Builds a 200 ms animator on the view's rotation property from one angle to another but does
     * not start it; callers call start().
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(200);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }
}
