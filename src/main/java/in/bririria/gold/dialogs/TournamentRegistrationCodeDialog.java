/*
 * Asks for a registration code and hands it to the host activity's registration listener. The OK
 * handler trims the input and attaches a non-empty code to the clicked view as its tag. It then
 * calls the listener of whichever details activity hosts the dialog and dismisses. Cancel just
 * dismisses.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;

/**
 * The context must be a MiniTournamentDetailsActivity or an OnTournamentDetailsActivity, because
 * the OK handler casts it to reach registerTournamentListener.
 */
public class TournamentRegistrationCodeDialog extends Dialog {
    private Button okButton;

    private Context context;
    private BriririaApplication application;

    /**
     * Casts the application context, so the app must run with BriririaApplication as its
     * Application class.
     */
    public TournamentRegistrationCodeDialog(Context context) {
        super(context);
        this.context = context;
        this.application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tournament_registration_code);
        final EditText codeEditText = findViewById(R.id.codeEditText);
        okButton = findViewById(R.id.okButton);
        Button cancelButton = findViewById(R.id.cancelButton);

        TextView headerTextView = findViewById(R.id.headerTextView);
        TextView infoTextView = findViewById(R.id.infoTextView);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of trimming, a code of only spaces counts as empty, and "  AB12 " is
                // passed on as "AB12".
                String code = codeEditText.getText().toString().trim();
                if (!code.isEmpty()) {
                    // the entered code travels to the registration listener as the view's tag
                    v.setTag(code);
                    // The listener runs before dismiss, while the dialog is still showing.
                    if (context instanceof OnTournamentDetailsActivity) {
                        ((OnTournamentDetailsActivity) context).registerTournamentListener.onClick(v);
                    } else {
                        ((MiniTournamentDetailsActivity) context).registerTournamentListener.onClick(v);
                    }
                }
                // Runs whether or not a code was entered, so an empty submission simply closes the
                // dialog.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
