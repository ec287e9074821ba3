/*
 * Shows each push message that carries a notification payload as a local notification, with the
 * push icon and accent colour, on the channel whose id is the package name. Data-only messages are
 * ignored, and token refreshes are not acted on.
 */
package info.zenberex.fwe.vamkareEn;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token){
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "info.zenberex.fwe.vamkareEn");
        builder.setSmallIcon(R.drawable.push_icon)
            .setColor(
                ContextCompat
                    .getColor(this, R.color.custom_notification_color)
            )
            .setContentTitle(title)
            .setContentText(body);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the one shown before it.
        manager.notify(0, builder.build());
    }
}
