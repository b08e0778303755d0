/*
 * Turns incoming push messages into system notifications and saves each new messaging token.
 * onCreate registers the notification channel before any message is shown. onMessageReceived
 * merges the notification payload with the custom data map and passes plain strings to
 * showRichNotification. showRichNotification adds a countdown from getCountdownText, downloads a
 * picture through getBitmapFromURL, and posts a notification whose tap and optional button open
 * MainActivity with the action URL as an extra. The only state the methods share is CHANNEL_ID and
 * the "fcm_token" preferences file.
 */
package com.selvedex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class NotificationService extends FirebaseMessagingService {

    /**
     * Both the channel created in createNotificationChannel and every builder use this id, so
     * changing it in one place alone breaks the link between notifications and their channel
     * settings.
     */
    private static final String CHANNEL_ID = "selvedex_notifications";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is registered once per service creation, before any message arrives.
        // Creating a channel that already exists with the same id does not duplicate it.
        createNotificationChannel();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FCM", "Message received from: " + remoteMessage.getFrom());

        // Get notification data
        String title = "";
        String body = "";
        String imageUrl = "";

        // Data-only messages have no notification part, so title and body stay empty strings.
        // imageUrl may still be filled from the data map below.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            if (remoteMessage.getNotification().getImageUrl() != null) {
                imageUrl = remoteMessage.getNotification().getImageUrl().toString();
            }
        }

        // Get custom data
        Map<String, String> data = remoteMessage.getData();
        // Every key is optional. A missing key gives null, and each later use checks for null
        // before reading the value.
        String type = data.get("type");
        String actionText = data.get("action_text");
        String actionUrl = data.get("action_url");
        String dataImageUrl = data.get("image_url");
        String deadline = data.get("deadline");

        // Use image from data if notification image is empty
        if ((imageUrl == null || imageUrl.isEmpty()) && dataImageUrl != null) {
            // The data map's image_url is used only when the notification payload gave no image. A
            // payload image always takes priority.
            imageUrl = dataImageUrl;
        }

        // Log for debugging
        Log.d("FCM", "Title: " + title + ", Body: " + body + ", Type: " + type);
        Log.d("FCM", "Image: " + imageUrl + ", Action: " + actionText);

        // Create rich notification
        showRichNotification(title, body, type, imageUrl, actionText, actionUrl, deadline);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Save token when new one is generated
        SharedPreferences prefs = getSharedPreferences("fcm_token", MODE_PRIVATE);
        // Each new token overwrites the previous one under the same key. apply() writes to disk
        // asynchronously.
        prefs.edit().putString("token", token).apply();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 (O). Below that, CHANNEL_ID passed to the builder is
        // ignored, and setPriority controls how prominently the notification appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "SelveDex Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notifications for airdrops and tasks");
            channel.enableVibration(true);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void showRichNotification(String title, String body, String type,
            String imageUrl, String actionText, String actionUrl,
            String deadline) {

        // Add countdown to body if deadline exists
        String finalBody = body;

        // A deadline that cannot be parsed yields an empty countdown, which leaves the body
        // unchanged rather than appending blank lines.
        if (deadline != null && !deadline.isEmpty()) {
            String countdownText = getCountdownText(deadline);
            if (!countdownText.isEmpty()) {
                finalBody = body + "\n\n" + countdownText;
            }
        }

        // Create intent for when notification is tapped
        Intent intent = new Intent(this, MainActivity.class);
        // Without an action URL the tap still opens MainActivity, just with no notification_url
        // extra.
        if (actionUrl != null && !actionUrl.isEmpty()) {
            intent.putExtra("notification_url", actionUrl);
        }
        // CLEAR_TOP removes activities above an existing MainActivity, so a tap reuses that task
        // instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id doubles as request code, so each notification gets its own
        // PendingIntents (id for the tap, id + 1 for the action button). Each fires only once.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Build notification with rich style
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(finalBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(Color.parseColor("#FF6B35"))
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Load BIG image if exists
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The download blocks until it finishes or times out. If no bitmap comes back, the
            // BigTextStyle set above stays in place.
            try {
                Bitmap bitmap = getBitmapFromURL(imageUrl);
                // A non-null bitmap replaces BigTextStyle with BigPictureStyle. Passing null to
                // bigLargeIcon hides the small right-side image once the notification is expanded,
                // and finalBody moves into the summary line.
                if (bitmap != null) {
                    // Set large icon (small image on right)
                    builder.setLargeIcon(bitmap);

                    // Set big picture style (large image when expanded)
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setBigContentTitle(title)
                            .setSummaryText(finalBody));
                }
            } catch (Exception e) {
                Log.e("FCM", "Error loading notification image: " + e.getMessage());
            }
        }

        // Add action button if action text and URL exist
        if (actionText != null && !actionText.isEmpty() &&
                actionUrl != null && !actionUrl.isEmpty()) {

            // This intent carries the same extra as the tap intent. It gets its own PendingIntent
            // so that tapping the button and tapping the notification stay separate.
            Intent actionIntent = new Intent(this, MainActivity.class);
            actionIntent.putExtra("notification_url", actionUrl);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Only if both actionText and actionUrl are non-empty is a button added. Otherwise the
            // notification has a tap target alone.
            PendingIntent actionPendingIntent = PendingIntent.getActivity(this, notificationId + 1,
                    actionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            builder.addAction(android.R.drawable.ic_menu_view, actionText, actionPendingIntent);
        }

        // Show notification
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    private Bitmap getBitmapFromURL(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // The 5 s connect and 10 s read limits cap how long posting the notification can be
            // delayed by a slow image host.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.connect();

            // decodeStream returns null for data it cannot decode. Try-with-resources closes the
            // stream before finally disconnects the connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e("FCM", "Error downloading image: " + e.getMessage());
            // Every failure collapses to null, which the caller treats the same as "no image".
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String getEmojiForType(String type) {
        if (type == null)
            return "📬";
        switch (type.toLowerCase()) {
            case "task_reminder":
                return "🎯";
            case "new_airdrop":
                return "🪂";
            case "reward_alert":
                return "💰";
            case "deadline_warning":
                return "⏰";
            case "general_update":
                return "📢";
            case "system":
                return "⚙️";
            case "airdrop":
                return "🪂";
            case "task":
                return "📋";
            default:
                return "📬";
        }
    }

    private String getCountdownText(String deadlineStr) {
        try {
            // The pattern expects a UTC timestamp with milliseconds, for example
            // 2024-01-01T12:00:00.000Z. A string without the .SSS part throws and falls into the
            // catch below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date deadline = sdf.parse(deadlineStr);
            long now = System.currentTimeMillis();
            long diff = deadline.getTime() - now;

            // A deadline at or before now produces an EXPIRED label rather than a negative
            // countdown.
            if (diff <= 0)
                return "⏰ EXPIRED";

            // The hours and minutes take the remainder within the day and within the hour. For
            // example, diff = 93,780,000 ms gives 1 day, 2 h and 3 min, shown as "1d 2h 3m".
            long days = diff / (24 * 60 * 60 * 1000);
            long hours = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
            long minutes = (diff % (60 * 60 * 1000)) / (60 * 1000);

            // Beyond three days the minutes are dropped, so 4 days 5 h 59 m shows as "4d 5h".
            // Under one hour only the minutes show, and 30 s rounds down to "0m".
            if (days > 3) {
                return "⏰ " + days + "d " + hours + "h";
            } else if (days >= 1) {
                return "⏰ " + days + "d " + hours + "h " + minutes + "m";
            } else if (hours > 0) {
                return "⏰ " + hours + "h " + minutes + "m";
            } else {
                return "⏰ " + minutes + "m";
            }
        } catch (Exception e) {
            Log.e("FCM", "Error parsing deadline: " + e.getMessage());
            // An empty result tells showRichNotification to keep the body unchanged.
            return "";
        }
    }
}
