/*
 * Bridges java.net cookie handling to the Android web cookie store. put stores each Set-Cookie and
 * Set-Cookie2 value under the response URL, and get returns that store's cookie string for the
 * request URL as a single Cookie header. Neither override uses the store or policy passed to the
 * superclass.
 */
package unnamed;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The java.net cookie handler, backed by the web views' cookie store, so HttpURLConnection requests
 * share the web client's session.
 */
public final class LogWriter extends java.net.CookieManager {
    /**
     * Must be set before the first request, since both put and get call it.
     */
    public android.webkit.CookieManager cookieManager;

    public LogWriter(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // The status line comes with a null name.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String value : header.getValue()) {
                    // Each value is passed whole and the web cookie store parses its attributes.
                    cookieManager.setCookie(url, value);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookie = cookieManager.getCookie(uri.toString());
        if (cookie == null) {
            // Without a stored cookie, no Cookie header is added to the request.
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
