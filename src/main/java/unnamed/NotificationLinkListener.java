/*
 * Click handler for a notification details screen. A URL starting with http:, https:, tel: or geo:
 * opens through a view intent; any other value, including null or empty, opens the stored target
 * activity by package and class name. Either way the details activity then finishes.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalnolia.tools.androidpn.client.NotificationDetailsActivity;

public class NotificationLinkListener implements View.OnClickListener {

    final NotificationDetailsActivity activity;
    private final String url;


    public NotificationLinkListener(NotificationDetailsActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (this.url != null && this.url.length() > 0 && (this.url.startsWith("http:") || this.url.startsWith("https:") || this.url.startsWith("tel:") || this.url.startsWith("geo:"))) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        } else {
            intent = new Intent().setClassName(NotificationDetailsActivity.getTargetPackage(activity), NotificationDetailsActivity.getTargetClass(activity));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // finish comes after startActivity, so the details screen closes only once the next screen
        // has been launched.
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
