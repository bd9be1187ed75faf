package unnamed;

import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.AuthCoordinatorLayout;

import org.json.JSONObject;

/**
 * The auth view: a web view under a title and a cancel button, added hidden to Activity_Main's
 * auth holder (tag "fragAuth") on "auth:view:open" and slid in and out over the client view. Its
 * root is an AuthCoordinatorLayout, whose yFraction the slide animators move.
 */
public class AuthFragment extends Fragment {
    public WebView webView;
    public MutableContextWrapper contextWrapper;
    public String titleText;
    public String cancelText;
    /**
     * Set while a load asked for by the client runs; a main-frame error during it is reported to
     * the client as "auth:view:failure".
     */
    public boolean loadRequested = false;
    public TextView titleView;
    public Button cancelButton;

    /**
     * Tells the client that the user left the auth view; the client then conceals it.
     */
    public static void cancel() {
        try {
            final JSONObject message = new JSONObject();
            message.accumulate("name", "auth:view:canceled");
            message.accumulate("dest", "client");
            ClientBridge.send(message);
        } catch (Throwable ex) {
            DiagnosticLog.logError(5008, ex);
        }
    }

    /**
     * Creates the auth web view before the fragment is added, so a URL can be loaded into it at
     * once. Like the app's other web views, its context is a wrapper that is pointed at the
     * activity that shows it.
     */
    public void initialize() {
        contextWrapper = new MutableContextWrapper(NautilusApp.instance);
        webView = new WebView(contextWrapper);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadRequested = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (loadRequested && request.isForMainFrame()) {
                    loadRequested = false;
                    NautilusApp.postViewFailure("auth", new ErrorInfo(0, String.valueOf(error.getDescription()), null), request.getUrl().toString());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment restored by the framework was never initialized.
        if (webView == null) {
            initialize();
        }
        contextWrapper.setBaseContext(requireActivity());
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        final AuthCoordinatorLayout root = new AuthCoordinatorLayout(inflater.getContext(), null);
        root.setBackgroundColor(Color.WHITE);

        final LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout header = new LinearLayout(inflater.getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        titleView = new TextView(inflater.getContext());
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        cancelButton = new Button(inflater.getContext());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        header.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        showTexts();
        return root;
    }

    /**
     * The texts arrive with "auth:view:open", after the view exists; they are shown on reveal.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTexts();
        }
    }

    private void showTexts() {
        titleView.setText(titleText);
        cancelButton.setText(cancelText);
    }
}
