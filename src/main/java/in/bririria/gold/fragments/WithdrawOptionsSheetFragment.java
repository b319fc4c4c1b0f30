/*
 * A bottom sheet that offers two withdrawal choices and reports the chosen one as a string.
 * onCreateView inflates the layout, finds the two bordered option views and registers the fragment
 * as their click listener. onClick maps option_1 to OPTION_PAYTM and option_2 to OPTION_BANK, then
 * hands that string to the callback given through setCallback.
 */
package in.bririria.gold.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.bririria.gold.R;
import in.bririria.gold.util.customviews.BorderedLayout;

public class WithdrawOptionsSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

	private final String OPTION_PAYTM = "paytm";
	private final String OPTION_BANK = "bank";

	private BorderedLayout option_1;
	private BorderedLayout option_2;

	private OptionCallback callback;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_withdrawal_options_sheet, container, false);

		option_1 = v.findViewById(R.id.option_1);
		option_2 = v.findViewById(R.id.option_2);

		option_1.setOnClickListener(this);
		option_2.setOnClickListener(this);

		return v;
	}

	/**
	 * The callback is read when a click happens, so it can be set before or after the view exists.
	 * While it is null, taps do nothing.
	 */
	public void setCallback(OptionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.option_1) {
			if (callback != null)
				callback.onOptionClick(OPTION_PAYTM);
		} else if (v.getId() == R.id.option_2) {
			if (callback != null)
				callback.onOptionClick(OPTION_BANK);
		}
	}

	public interface OptionCallback {
		void onOptionClick(String option);
	}
}
