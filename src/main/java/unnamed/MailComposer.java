package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;

/**
 * Opens the user's mail app with a message filled in.
 */
public final class MailComposer {
    private MailComposer() {
    }

    /**
     * With an attachment the message is sent as ACTION_SEND with the file as its stream, otherwise
     * as a mailto: ACTION_SENDTO. Without a context the application starts it in a new task.
     */
    public static void compose(String to, String subject, String body, Uri attachment, Context context) {
        Intent intent;
        if (attachment != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        Context starter = context != null ? context : NautilusApp.instance;
        Intent chooser = Intent.createChooser(intent, starter.getString(R.string.email_chooser_title));
        if (context == null) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        starter.startActivity(chooser);
    }
}
