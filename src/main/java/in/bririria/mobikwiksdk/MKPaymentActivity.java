/*
 * Shows the payment page in a WebView. It reads an HTML template from a raw resource and fills in
 * the gateway endpoint and one hidden input per extra of the launching intent, then loads the
 * result. Script in the page reports its result through the bridge registered as
 * "PaymentJSInterface", which calls onMKResponseReceived. That method hands the data to the
 * MKPaymentService singleton and closes the activity. A back press notifies the same singleton
 * before the default handling runs.
 */
package in.bririria.mobikwiksdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MKPaymentActivity extends AppCompatActivity implements MKResponseReceiver {
    private static final String TAG = MKPaymentActivity.class.getSimpleName();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mkpayment);

        WebView webView = findViewById(R.id.web_view_main);
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = findViewById(R.id.progress_web_view);
        progressBar.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and reappears on any lower value. For example, a redirect
                // to a new page drops progress back to about 10 and shows the bar again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Every navigation, including redirects from the form post, is loaded in this same
            // WebView. Returning true stops the system from handing the URL to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // "PaymentJSInterface" is the global object name the page script must use. This activity
        // serves as both the context and the receiver of the response.
        webView.addJavascriptInterface(new MKPaymentJSInterface(this, this), "PaymentJSInterface");
        // The filled template is loaded as inline HTML rather than fetched from a URL.
        webView.loadDataWithBaseURL("", generateForm(), "text/html", "UTF-8", "");
    }

    private String generateForm() {
        InputStream inputStream = getResources().openRawResource(R.raw.mobikwik_pay_form);
        StringBuilder htmlContent = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so template lines are joined with no newlines
                // between them.
                htmlContent.append(line);
            }
            reader.close();
        }
        catch (IOException e) {
        }
        Bundle bundle = this.getIntent().getExtras();
        // Each extra becomes one hidden input, including the "checksum" extra added by the
        // service.
        StringBuilder inputs = new StringBuilder();
        // Values are HTML-escaped so they cannot break out of the attribute
        for (String key : bundle.keySet()) inputs.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", key, TextUtils.htmlEncode(String.valueOf(bundle.getString(key)))));
        String host;
        // The stage is "PROD" only if doPayment was given exactly "PROD". Any other value,
        // including "UNSET" before any doPayment, selects the test endpoint.
        switch (MKPaymentService.getStage()) {
            case "PROD":
                host = "https://api.zaakpay.com/api/paymentTransact/V8";
                break;
            case "TEST": default:
                host = "https://zaakstaging.zaakpay.com/api/paymentTransact/V8";
        }
        // The template is a format string with two %s slots, host first and then the inputs, so a
        // literal percent sign in it must be written %%.
        return String.format(htmlContent.toString(), host, inputs.toString());
    }

    @Override
    public void onBackPressed() {
        // The service is notified first, so the client's onNavigateBack fires before the activity
        // closes.
        MKPaymentService.getMKPaymentServiceInstance().onBackPressed();
        super.onBackPressed();
    }

    public void onMKResponseReceived(String data) {
        MKPaymentService.getMKPaymentServiceInstance().onMKResponseReceived(data);
        finish();
    }
}
