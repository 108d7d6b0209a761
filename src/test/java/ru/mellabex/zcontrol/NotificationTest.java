/*
 * Checks how ZActivity turns JSON messages into Android notifications: the channel and colour
 * chosen by level, big text, source buttons, id numbering and cancelling. Messages come either
 * from ZFCMService.onMessageReceived or from ZActivity.sendNotification directly. setUp resets
 * ZActivity's static id counter, pending action and pending token before each test, so ids start
 * at 10000. The last test follows a button's intent back through onNewIntent into the pending
 * action JSON that is held for the native side.
 */
package ru.mellabex.zcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mellabex.zcontrol.LaunchTest.field;
import static ru.mellabex.zcontrol.LaunchTest.setField;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** FCM messages, notifications, their buttons and the native hand-over. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    /**
     * The Robolectric application, fetched again before each test.
     */
    private Application app;

    /**
     * Shadow of the notification manager, which lets tests fetch posted notifications by id and
     * count them.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // These statics outlive a single test, so they are reset. With the counter at 10000, the
        // ids the tests expect follow from it: 10000, 10003, 10006.
        setField("nextNotifyId", 10000);
        setField("pendingActionJSON", "");
        ZActivity.pendingFCMToken = "";
    }

    private static Intent buttonIntent(Notification notification, int index)
    {
        // getSavedIntent returns the Intent wrapped in the button's PendingIntent, which is what
        // the button would deliver.
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void fcmDataMessagePostsNotification()
    {
        // FCM hands a message to the service that the manifest registers for MESSAGING_EVENT.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Checks that the manifest routes MESSAGING_EVENT to ZFCMService before the service is
        // built from that same intent.
        assertEquals(ZFCMService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        ZFCMService service = Robolectric.buildService(ZFCMService.class, event).create().get();
        // A data message with title, body and level 1 posts at id 10000 on the "Mellabex" channel.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Котёл").addData("body", "Перегрев").addData("level", "1").build());

        Notification posted = notifications.getNotification(10000);
        assertEquals("Котёл", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Перегрев", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mellabex", posted.getChannelId());

        // A non-numeric level and a message with no data both post nothing, so the count stays at
        // one.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "x").addData("level", "high").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        assertEquals(1, notifications.size());
    }

    @Test
    public void levelsGoToTheirChannelsAndColours()
    {
        // The big text is accepted under both "extend" and "extent".
        ZActivity.sendNotification(app, "{\"title\":\"a\",\"level\":0,\"extend\":\"long text\"}");
        ZActivity.sendNotification(app, "{\"title\":\"b\",\"level\":1,\"extent\":\"other text\"}");
        ZActivity.sendNotification(app, "{\"title\":\"c\",\"level\":5}");

        // Each post advances the id by 3, so the three messages land at 10000, 10003 and 10006.
        Notification high = notifications.getNotification(10000);
        // Level 0 goes to the high-importance channel with colour 0xFFFF4256.
        assertEquals("Mellabex Importance", high.getChannelId());
        assertEquals(0xFFFF4256, high.color);
        assertEquals("long text", high.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("Mellabex Importance").getImportance());

        // Level 1 goes to the default channel with colour 0xFFFFBD00.
        Notification normal = notifications.getNotification(10003);
        assertEquals("Mellabex", normal.getChannelId());
        assertEquals(0xFFFFBD00, normal.color);
        assertEquals("other text", normal.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                app.getSystemService(NotificationManager.class).getNotificationChannel("Mellabex").getImportance());

        // Level 5 matches neither branch: it gets colour 0xFF0066FF, no big text and no buttons.
        Notification plain = notifications.getNotification(10006);
        assertEquals(0xFF0066FF, plain.color);
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertNull(plain.actions);
    }

    @Test
    public void sourceTypesAddTheirButtons()
    {
        // Covers both ways to name a source: a nested "source" object with "uid", and flat
        // "source_type" with "source_id".
        ZActivity.sendNotification(app, "{\"title\":\"d\",\"source\":{\"type\":\"device\",\"uid\":\"42\"}}");
        ZActivity.sendNotification(app, "{\"title\":\"g\",\"source_type\":\"group_shared\",\"source_id\":\"7\"}");

        Notification device = notifications.getNotification(10000);
        // A device source gets journal and control buttons, and a shared group gets accept and
        // decline buttons. Each button carries its own notification id.
        assertButton(device, 0, "Журнал", "ACTION_JRN", "device", "42", 10000);
        assertButton(device, 1, "Управление", "ACTION_HMI", "device", "42", 10000);

        Notification group = notifications.getNotification(10003);
        assertButton(group, 0, "Принять", "ACTION_GSY", "group_shared", "7", 10003);
        assertButton(group, 1, "Отказаться", "ACTION_GSN", "group_shared", "7", 10003);
    }

    /** The button's title, and its intent's action with the action-prefixed extras. */
    private static void assertButton(Notification notification, int index, String title, String action,
                                     String type, String id, int nid)
    {
        assertEquals(title, notification.actions[index].title.toString());
        Intent button = buttonIntent(notification, index);
        assertEquals(action, button.getAction());
        // Extra keys are prefixed with the action name, e.g. "ACTION_JRN_SOURCE_TYPE", so
        // different actions do not share keys.
        assertEquals(type, button.getStringExtra(action + "_SOURCE_TYPE"));
        assertEquals(id, button.getStringExtra(action + "_SOURCE_ID"));
        // -1 as the default makes a missing nid extra fail the check.
        assertEquals(nid, button.getIntExtra(action + "_NID", -1));
    }

    @Test
    public void idsWrapAfter60000() throws Exception
    {
        // From 59998, adding the step of 3 would give 60001, which passes 60000, so the next id
        // starts again at 10000.
        setField("nextNotifyId", 59998);
        ZActivity.sendNotification(app, "{\"title\":\"last\"}");
        ZActivity.sendNotification(app, "{\"title\":\"first\"}");

        assertEquals("last", notifications.getNotification(59998).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first", notifications.getNotification(10000).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelNotificationByIdOrAll()
    {
        ZActivity.sendNotification(app, "{\"title\":\"a\"}");
        ZActivity.sendNotification(app, "{\"title\":\"b\"}");
        ZActivity.sendNotification(app, "{\"title\":\"c\"}");

        // Cancelling one id removes only that notification, and -1 removes all of them.
        ZActivity.cancelNotification(app, 10003);
        assertNull(notifications.getNotification(10003));
        assertEquals(2, notifications.size());

        ZActivity.cancelNotification(app, -1);
        assertEquals(0, notifications.size());
    }

    @Test
    public void buttonIntentBecomesPendingActionKeptForNative() throws Exception
    {
        ZActivity activity = LaunchTest.launch();
        // The flat "source_uid" key also names the source id, as the "42" in the expected JSON
        // shows.
        ZActivity.sendNotification(app, "{\"title\":\"d\",\"source_type\":\"device\",\"source_uid\":\"42\"}");
        List<Notification> posted = notifications.getAllNotifications();
        // The newest posted notification is used; button 0 is the journal button.
        Intent journal = buttonIntent(posted.get(posted.size() - 1), 0);

        // The button's intent is turned into compact JSON with action, type, id and nid, and kept
        // as the pending action.
        activity.onNewIntent(journal);
        String json = "{\"action\":\"ACTION_JRN\",\"type\":\"device\",\"id\":\"42\",\"nid\":10000}";
        assertEquals(json, field("pendingActionJSON"));

        // An intent without an action leaves the kept action unchanged.
        activity.onNewIntent(new Intent());
        assertEquals(json, field("pendingActionJSON"));

        // completeAssignCppSide(): with no native side, both the token and the action stay kept.
        ZActivity.pendingFCMToken = "token";
        // The native side never ran in this test, so completeAssignCppSide delivers nothing and
        // clears nothing.
        ZActivity.completeAssignCppSide();
        assertEquals("token", ZActivity.pendingFCMToken);
        assertEquals(json, field("pendingActionJSON"));
    }
}
