/*
 * Binds a list of Coupon objects into RecyclerView rows, using either a vertical or a horizontal
 * layout chosen once through the constructor's listType. getItemViewType returns that same type
 * for every position, and onCreateViewHolder inflates the matching layout from it.
 * onBindViewHolder fills the shared CouponListVH fields differently for each type. Taps on a row's
 * apply button reach the Callback set through setCallback, but only for coupons whose
 * isApplicable() is true.
 */
package in.bririria.gold.adapters;

import android.content.Context;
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
import in.bririria.gold.data.models.wallet.Coupon;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponListVH> {
    public static final int LIST_TYPE_HORIZONTAL = 1;
    public static final int LIST_TYPE_VERTICAL = 0;
    Context mContext;
    Callback callback;
    public ArrayList<Coupon> coupons;
    /**
     * Any value other than LIST_TYPE_VERTICAL makes getItemViewType report every row as
     * horizontal.
     */
    int listType = LIST_TYPE_VERTICAL;

    public CouponListAdapter(final Context mContext, ArrayList<Coupon> coupons, int listType) {
        this.mContext = mContext;
        this.coupons = coupons;
        this.listType = listType;
    }

    @NonNull
    @Override
    public CouponListVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if (viewType == LIST_TYPE_VERTICAL) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false);
        } else{
            view = LayoutInflater.from(mContext).inflate(R.layout.item_horizontal_coupon, parent, false);
        }

        return new CouponListVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponListVH holder, int position) {

        if (holder.getItemViewType() == LIST_TYPE_VERTICAL) {
            holder.couponTextView.setText(coupons.get(position).getCode());
            // The validity text is shown only when it is non-null and non-empty; otherwise the
            // view is hidden so a reused row does not keep the previous coupon's text.
            if (coupons.get(position).getValidity() != null && !coupons.get(position).getValidity().isEmpty()) {
                holder.tncTextView.setText(coupons.get(position).getValidity());
                holder.tncTextView.setVisibility(View.VISIBLE);
            } else {
                holder.tncTextView.setVisibility(View.GONE);
            }

            // Both branches set the alpha because holders are reused. A non-applicable coupon is
            // dimmed to 0.4 and labelled not valid; without the else branch, a recycled row could
            // stay dimmed for an applicable coupon.
            if (!coupons.get(position).isApplicable()) {
                holder.applyButtonTextView.setText(mContext.getResources().getString(R.string.not_valid));
                holder.itemView.setAlpha(0.4f);
            } else {
                holder.applyButtonTextView.setText(mContext.getResources().getString(R.string.apply));
                holder.itemView.setAlpha(1.0f);
            }
        } else{
            holder.couponTextView.setText(mContext.getResources().getString(R.string.coupon_title));
            String code = coupons.get(position).getCode();
            String codeText = String.format(mContext.getResources().getString(R.string.coupon_code), code);
            SpannableString ss = new SpannableString(codeText);
            // Only the code inside the formatted text is coloured, found by its first occurrence.
            // For example, if the formatted text were "Code: GOLD50" with code "GOLD50", codeStart
            // is 6 and codeEnd is 12, so characters 6 to 11 get the colour.
            int codeStart = codeText.indexOf(code);
            int codeEnd = code.length() + codeStart;
            ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.expired_tournament_card_border)), codeStart,
                    codeEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.tncTextView.setText(ss);
        }

        holder.messageTextView.setText(coupons.get(position).getDescription());

        // The listener captures the position given at bind time and checks isApplicable again on
        // click. Nothing is reported when no callback is set or the coupon cannot be applied.
        holder.applyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    if (coupons.get(position).isApplicable()) {
                        callback.onApplyClick(coupons.get(position));
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // Returns the list size; an empty list gives 0 on either path.
        if (coupons.size() > 0) {
            return coupons.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (listType == LIST_TYPE_VERTICAL) {
            return LIST_TYPE_VERTICAL;
        } else {
            return LIST_TYPE_HORIZONTAL;
        }
    }


    /**
     * Returns this so the callback can be attached in the same expression that builds the adapter.
     */
    public CouponListAdapter setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Looks up the row views once per inflated row. The same fields serve both layouts, so each
     * layout's ids map onto them.
     */
    class CouponListVH extends RecyclerView.ViewHolder {
        TextView couponTextView;
        TextView messageTextView;
        TextView tncTextView;
        TextView applyButtonTextView;
        BorderedLayout applyCouponButton;

        public CouponListVH(@NonNull View itemView) {
            super(itemView);
            this.couponTextView = itemView.findViewById(R.id.couponTextView);
            this.messageTextView = itemView.findViewById(R.id.messageTextView);
            this.tncTextView = itemView.findViewById(R.id.tncTextView);
            this.applyButtonTextView = itemView.findViewById(R.id.applyButtonTextView);
            this.applyCouponButton = itemView.findViewById(R.id.applyCouponButton);
        }
    }

    public interface Callback {
        void onApplyClick(Coupon coupon);
    }

}
