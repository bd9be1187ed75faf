package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The app's shared preferences: device id ("ecid"), last version code ("v"), playback rates, the
 * current title and the open book's URL.
 */
public final class AppPrefs {
    public static SharedPreferences prefs;
    // {{name}} in an asset page stands for the app string resource of that name.
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Za-z0-9_]+)\\}\\}");

    private AppPrefs() {
    }

    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("nautilus", Context.MODE_PRIVATE);
        }
    }

    /**
     * Fills an asset page: each {{name}} becomes the HTML-escaped text of the string resource of that
     * name, e.g. {{root_url}}; an unknown name is left as it is.
     */
    public static String applyTemplate(Context context, String html) {
        Matcher matcher = PLACEHOLDER.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int id = context.getResources().getIdentifier(matcher.group(1), "string", context.getPackageName());
            String value = id != 0 ? TextUtils.htmlEncode(context.getString(id)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static TitleMetadata loadCurrentTitle(Context context) {
        init(context);
        String json = prefs.getString("currentTitle", null);
        if (json == null) {
            return null;
        }
        try {
            return new TitleMetadata(new JSONObject(json));
        } catch (Throwable e) {
            DiagnosticLog.logException("current title not restored", e);
            return null;
        }
    }

    public static void saveCurrentTitle(Context context, TitleMetadata title) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (title != null) {
            editor.putString("currentTitle", title.toString());
        } else {
            editor.remove("currentTitle");
        }
        editor.apply();
    }

    public static void saveOpenbookUrl(Context context, String openbookUrl) {
        init(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (openbookUrl != null) {
            editor.putString("openbookUrl", openbookUrl);
        } else {
            editor.remove("openbookUrl");
        }
        editor.apply();
    }

    /** The openbook url saved by saveOpenbookUrl, or null. */
    public static String loadOpenbookUrl(Context context) {
        init(context);
        return prefs.getString("openbookUrl", null);
    }
}
