/*
 * Robolectric tests that drive NotificationService with messages built by StartExample.message and
 * check what it posts to the NotificationManager. They also check what MainActivity loads when
 * launched with a notification's tap intent. The tests cover the channel, the saved token and the
 * manifest entries. They pin down the expected behaviour: the countdown appended to the body, the
 * optional action button, the big-picture image with its fallback to big text, and messages that
 * carry only data.
 */
package com.selvedex.app;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String URL = "https://example.com/airdrops/42";
    /**
     * Durations in milliseconds, so that, for example, DAY + 2 * HOUR + 3 * MINUTE is the deadline
     * expected to read "1d 2h 3m".
     */
    private static final long MINUTE = 60_000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * JUnit makes a new instance for each test, so every test gets its own service, set up with
     * onCreate already run; channelIsCreatedWithHighImportance relies on that.
     */
    private final NotificationService service = Robolectric.setupService(NotificationService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    /** Hands the service a message of these field/value pairs and returns the one it posted. */
    private Notification receive(String... fields) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come as name, value pairs; an odd count throws here on the missing value.
            map.put(fields[i], fields[i + 1]);
        }
        // Clears earlier posts so that a test calling receive more than once still finds exactly
        // one notification, the one for this message.
        manager.cancelAll();
        service.onMessageReceived(StartExample.message(map));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** A deadline this far from now, in the service's format, with half a minute to spare. */
    private static String deadline(long fromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The extra half minute keeps the remaining time above the whole minutes asked for while
        // the message is handled: 45 minutes asked gives about 45m 30s, still read as 45m.
        return format.format(new Date(System.currentTimeMillis() + fromNow + 30_000));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so an expected "" means the
        // service set empty text.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static String loadedUrl(Intent intent) {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The content view is the WebView that MainActivity set, and its last loaded URL is null
        // when no notification_url extra came in.
        return shadowOf((WebView) shadowOf(screen).getContentView()).getLastLoadedUrl();
    }

    @Test
    public void messageBecomesNotificationWithCountdownAndAction() {
        Notification notification = receive("title", "Airdrop", "body", "Claim it",
                "action_text", "Claim", "action_url", URL,
                "deadline", deadline(DAY + 2 * HOUR + 3 * MINUTE));
        assertEquals("selvedex_notifications", notification.getChannelId());
        assertEquals("Airdrop", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Claim it\n\n⏰ 1d 2h 3m", text(notification, Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        assertEquals("Claim", notification.actions[0].title.toString());
        // getSavedIntent reads the Intent wrapped inside the PendingIntent, so the button and the
        // tap can be checked the same way.
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        for (Intent intent : new Intent[] {action, tap}) {
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(URL, intent.getStringExtra("notification_url"));
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void tapShowsTheUrlOnlyWhenGiven() {
        Notification withUrl = receive("title", "T", "body", "B", "action_url", URL);
        assertEquals(URL, loadedUrl(shadowOf(withUrl.contentIntent).getSavedIntent()));
        // A launch with no extra loads nothing, so a URL is shown only when the intent carries
        // one.
        assertNull(loadedUrl(new Intent(service, MainActivity.class)));
        // The second notification must carry its own URL, not the one from the first.
        Notification later = receive("title", "T", "body", "B", "action_url", URL + "/next");
        assertEquals(URL + "/next", loadedUrl(shadowOf(later.contentIntent).getSavedIntent()));
    }

    @Test
    public void newTokenIsSaved() {
        service.onNewToken("token-1");
        assertEquals("token-1", service.getSharedPreferences("fcm_token", MODE_PRIVATE)
                .getString("token", null));
    }

    @Test
    public void channelIsCreatedWithHighImportance() {
        NotificationChannel channel = manager.getNotificationChannel("selvedex_notifications");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void manifestRegistersServiceAndLauncher() {
        PackageManager packages = service.getPackageManager();
        // The intent action that a messaging service is registered for; the query must resolve it
        // to NotificationService within this package.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(service.getPackageName());
        assertEquals(NotificationService.class.getName(),
                packages.queryIntentServices(event, 0).get(0).serviceInfo.name);
        assertEquals(MainActivity.class.getName(), packages
                .getLaunchIntentForPackage(service.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void countdownRules() {
        // Expected formats by distance: from 4 days only days and hours, under that days, hours
        // and minutes (with 0h kept), under a day hours and minutes, under an hour minutes, past
        // EXPIRED. A deadline without the millisecond part adds no countdown line.
        String[][] cases = {
                {deadline(4 * DAY + 5 * HOUR + 30 * MINUTE), "B\n\n⏰ 4d 5h"},
                {deadline(3 * DAY + 10 * MINUTE), "B\n\n⏰ 3d 0h 10m"},
                {deadline(2 * HOUR + 5 * MINUTE), "B\n\n⏰ 2h 5m"},
                {deadline(45 * MINUTE), "B\n\n⏰ 45m"},
                {deadline(-2 * MINUTE), "B\n\n⏰ EXPIRED"},
                {"2026-12-20T18:00:00Z", "B"},
        };
        for (String[] c : cases) {
            Notification notification = receive("title", "T", "body", "B", "deadline", c[0]);
            assertEquals(c[1], text(notification, Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void imageGivesBigPictureAndFailedDownloadKeepsText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG held in memory, served below as the image to download.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            // "image" goes into the notification payload and "image_url" into the data, and both
            // are expected to give the large icon and big-picture style.
            for (String key : new String[] {"image", "image_url"}) {
                Notification notification = receive("title", "T", "body", "B", key, url);
                assertNotNull(notification.getLargeIcon());
                assertEquals("android.app.Notification$BigPictureStyle",
                        text(notification, Notification.EXTRA_TEMPLATE));
            }
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Opening and then closing a socket yields a port that nothing listens on, so the download
        // fails and the notification must still post, as big text without an icon.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Notification plain = receive("title", "T", "body", "B",
                "image", "http://127.0.0.1:" + closedPort + "/a.png");
        assertNull(plain.getLargeIcon());
        assertEquals("android.app.Notification$BigTextStyle",
                text(plain, Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void dataOnlyMessageAndHalfGivenAction() {
        // Only action_text is given: without action_url no button is added, and the missing title
        // and body become empty text.
        Notification dataOnly = receive("action_text", "Claim");
        assertEquals("", text(dataOnly, Notification.EXTRA_TITLE));
        assertEquals("", text(dataOnly, Notification.EXTRA_TEXT));
        assertNull(dataOnly.actions);
        // The reverse half, an action_url with no action_text, also gives no button, while the tap
        // still uses the URL.
        assertNull(receive("title", "T", "body", "B", "action_url", URL).actions);
    }
}
