package info.zenberex.fwe.vamkareEn;

import android.app.NotificationManager;

import androidx.core.app.f;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s){
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        f.d builder =
            new f.d(this, "info.zenberex.fwe.vamkareEn");
        builder.a(R.drawable.push_icon)
            .e(
                androidx.core.a.a_2
                    .b(this, R.color.custom_notification_color)
            )
            .a((CharSequence)title)
            .b(body);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(0, builder.b());
    }
}
