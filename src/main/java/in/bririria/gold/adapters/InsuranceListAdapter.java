/*
 * Lists insurance packs as selectable amount buttons, with at most one pack selected at a time.
 * The selection is held as the pack's code in selectedPackId, and an empty string means none. A
 * tap selects or clears the pack, reports this to the Callback, and then rebinds every row so the
 * tick and activated state follow selectedPackId. The amount text and the selected pack come from
 * Globals.insurancePacks at the same position, so that list must line up index for index with this
 * adapter's list.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.data.models.wallet.InsuranceResponse;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;

import java.util.ArrayList;

public class InsuranceListAdapter extends RecyclerView.Adapter<InsuranceListAdapter.InsuranceVH> {
    Context mContext;
    ArrayList<InsuranceResponse.InsurancePack> list;
    /**
     * Empty means nothing is selected; the bind check tests for emptiness before comparing codes.
     */
    String selectedPackId = "";
    Callback callback;

    /**
     * callback is used without a null check, so a non-null Callback is required.
     */
    public InsuranceListAdapter(Context context, ArrayList<InsuranceResponse.InsurancePack> list, Callback callback) {
        this.mContext = context;
        this.list = list;
        this.callback = callback;
    }

    @NonNull
    @Override
    public InsuranceVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_insurance_pack, parent, false);
        return new InsuranceVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final InsuranceVH holder, final int position) {
        // Both branches set both states because holders are reused. INVISIBLE keeps the tick's
        // space in the layout so the row does not shift.
        if (!selectedPackId.isEmpty() && selectedPackId.equals(list.get(position).getCode())) {
            holder.amountTextView.setActivated(true);
            holder.iconTick.setVisibility(View.VISIBLE);
        } else {
            holder.amountTextView.setActivated(false);
            holder.iconTick.setVisibility(View.INVISIBLE);
        }
        holder.amountTextView.setText(Functions.CoinsToRupeeString(Globals.insurancePacks.get(position).getAmount()));
        holder.packNameTextView.setText(String.format(mContext.getString(R.string.insurance_dialog_pack_name), list.get(position).getTotalUnits()));

        holder.amountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state decides the action: an inactive row becomes the selection,
                // and an active row clears it. For example, tapping pack B while pack A is
                // selected sets selectedPackId to B's code, and the rebind then deactivates A.
                if (!holder.amountTextView.isActivated()) {
                    selectedPackId = Globals.insurancePacks.get(position).getCode();
                    callback.onInsurancePackSelected(Globals.insurancePacks.get(position));
                    holder.amountTextView.setActivated(true);
                } else {
                    selectedPackId = "";
                    callback.clearSelectedInsurancePack();
                    holder.amountTextView.setActivated(false);
                }
                // Rebinding all rows is what clears the tick and activated state on the previously
                // selected pack.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class InsuranceVH extends RecyclerView.ViewHolder{
        TextView amountTextView;
        TextView packNameTextView;
        ImageView iconTick;
        public InsuranceVH(@NonNull View view) {
            super(view);
            this.iconTick = view.findViewById(R.id.icon_tick);
            this.amountTextView = view.findViewById(R.id.packAmountTextView);
            this.packNameTextView = view.findViewById(R.id.packNameTextView);
        }
    }

    public interface Callback {
        void onInsurancePackSelected(InsuranceResponse.InsurancePack pack);
        void clearSelectedInsurancePack();
    }
}
