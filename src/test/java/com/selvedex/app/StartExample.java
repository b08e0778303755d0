/*
 * Runs the app once end to end under Robolectric, doing the launcher's and the messaging SDK's
 * part. It launches MainActivity, sets up NotificationService and prints its channels, then saves
 * the token given as a system property. It turns the properties file named by the message property
 * into a message and hands it to the service. For each posted notification it prints the title,
 * text, style, icon, actions and tap intent, then replays the tap into MainActivity and prints the
 * URL the WebView loaded.
 */
package com.selvedex.app;

import static android.content.Context.MODE_PRIVATE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The start example: does the host's part that can't be had here (Android's launcher, and the FCM
 * SDK with Google Play services) for the app under Robolectric, and prints what the app did.
 * {@code mvn -B -q test -Dtest=StartExample -Dmessage=examples/airdrop.properties -Dtoken=TEXT}
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Builds a message as the FCM SDK does from one on the wire: {@code title}, {@code body} and
     * {@code image} go into the notification payload, every other field into the data.
     */
    static RemoteMessage message(Map<String, String> fields) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            // Only these three names are moved under the gcm.n. prefix. The gcm.n.e flag is
            // written once for each of them, so repeating it changes nothing, and a message
            // without them stays data-only.
            if (key.equals("title") || key.equals("body") || key.equals("image")) {
                bundle.putString("gcm.n.e", "1");
                key = "gcm.n." + key;
            }
            bundle.putString(key, field.getValue());
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent carries no notification_url, so this first launch shows the permission
        // path and loads no URL.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + ", importance "
                    + channel.getImportance() + ", vibration " + channel.shouldVibrate());
        }

        // The token comes from -Dtoken. Without that property, null is passed on and null is
        // printed back.
        service.onNewToken(System.getProperty("token"));
        System.out.println("saved token: " + service.getSharedPreferences("fcm_token", MODE_PRIVATE)
                .getString("token", null));

        Properties file = new Properties();
        // Read as UTF-8 because Properties.load on a raw stream assumes ISO-8859-1 and would
        // garble non-ASCII text in the message file.
        try (Reader reader = new InputStreamReader(
                new FileInputStream(System.getProperty("message")), UTF_8)) {
            file.load(reader);
        }
        Map<String, String> fields = new TreeMap<>();
        for (String name : file.stringPropertyNames()) {
            fields.put(name, file.getProperty(name));
        }
        service.onMessageReceived(message(fields));

        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Bundle extras = notification.extras;
            System.out.println("notification on " + notification.getChannelId()
                    + "\n  title: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n  text: " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n  style: " + extras.getString(Notification.EXTRA_TEMPLATE)
                    + "\n  large icon: " + (notification.getLargeIcon() != null));
            // actions is null when no button was added, so an empty array stands in to skip the
            // loop.
            for (Notification.Action action : notification.actions == null
                    ? new Notification.Action[0] : notification.actions) {
                System.out.println("  action: " + action.title);
            }
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("  tap: " + tap.getComponent().getClassName()
                    + ", notification_url " + tap.getStringExtra("notification_url"));
            // Replays the tap as the launcher would, so the printed URL is what the user would see
            // after tapping.
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            WebView webView = (WebView) shadowOf(screen).getContentView();
            System.out.println("after the tap the WebView loaded: "
                    + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
