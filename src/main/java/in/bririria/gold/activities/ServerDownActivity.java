package in.bririria.gold.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;

public class ServerDownActivity extends AppCompatActivity {

	BriririaApplication application;
	TextView headerTextView;
	TextView footerTextView;
	Button okButton, retryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_down);

		application = (BriririaApplication) getApplicationContext();
		headerTextView = findViewById(R.id.headerTextView);
		footerTextView = findViewById(R.id.footerTextView);
		okButton = findViewById(R.id.okButton);
		retryButton = findViewById(R.id.retryButton);

		// Must run after footerTextView is found, because it writes into that view.
		handleIntent(getIntent());

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ends the whole process, not just this screen, so no activity is left behind it.
				System.exit(0);
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retry goes through a full app restart rather than returning to a previous
				// screen.
				Functions.restartApp(ServerDownActivity.this);
			}
		});
	}

	private void handleIntent(Intent intent) {
		// The message extra is optional. Without it, the footer keeps its layout text.
		String msg = intent.getStringExtra("message");
		if (msg != null) {
			footerTextView.setText(msg);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
}
