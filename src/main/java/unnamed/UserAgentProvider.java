package unnamed;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * The app's web view, one for the client and one for the bifocal view, kept app-wide by
 * NautilusApp. Its context is a MutableContextWrapper pointed at the activity that shows it.
 */
public class UserAgentProvider extends WebView {
    public final boolean bifocal;
    public final MutableContextWrapper contextWrapper;
    public final WebViewBinding binding;

    public UserAgentProvider(Context context, boolean bifocal) {
        this(new MutableContextWrapper(context), bifocal);
    }

    private UserAgentProvider(MutableContextWrapper contextWrapper, boolean bifocal) {
        super(contextWrapper);
        this.contextWrapper = contextWrapper;
        this.bifocal = bifocal;
        this.binding = new WebViewBinding(this);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + NautilusApp.instance.getProductInfo());
        addJavascriptInterface(NautilusApp.instance.clientBridge, ClientBridge.JS_INTERFACE);
        setWebViewClient(binding);
        setWebChromeClient(binding.chromeClient());
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    /**
     * Takes the view out of the holder that showed it last, so the caller can add it to its own.
     */
    public void prepare() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Called when the holder that shows the view goes away: the view leaves it and lets go of
     * that activity and progress view.
     */
    public void release() {
        prepare();
        binding.activity = null;
        binding.view = null;
        contextWrapper.setBaseContext(NautilusApp.instance);
    }
}
