/*
 * Runs the message list and detail screens against a PaymentServer that is started for each test
 * and seeded through MessageRoutes. It checks paging, bold subjects for unread rows, the user's
 * unread flag and the read mark the detail screen leaves on the server. Two tests drive
 * MessageCentreViewModel directly: one retries a failed page, the other takes an empty detail
 * answer. Push tests hand a RemoteMessage to FPSFirebaseMessagingService and check the posted
 * notification and the screen its tap opens. The list helpers lay the RecyclerView out by hand so
 * row holders exist to inspect.
 */
package com.ralrinix.fps.messagecentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralrinix.fps.Screens.await;
import static com.ralrinix.fps.Screens.offline;
import static com.ralrinix.fps.Screens.text;
import static com.ralrinix.fps.tranbank.TranbankTest.started;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrinix.fps.FPSFirebaseMessagingService;
import com.ralrinix.fps.LaunchActivity;
import com.ralrinix.fps.MainActivity;
import com.ralrinix.fps.R;
import com.ralrinix.fps.SignIn;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.model.UserProfile;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.viewmodel.MessageCentreViewModel;
import com.ralrinix.fps.stub.MessageRoutes;
import com.ralrinix.fps.stub.PaymentServer;
import com.ralrinix.fps.utils.AppConstants;
import com.ralrinix.fps.utils.FpsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** The message centre (list, detail, unread state) and the push notifications that lead to it. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    /**
     * A new server for each test, stopped in tearDown, so messages seeded in one test never reach
     * the next.
     */
    private PaymentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The first screen of a run loads its classes slowly; done before signing in, so that
        // the session stays inside the minute in which TokenRefresher takes it as fresh.
        Robolectric.buildActivity(MessageCentreActivity.class).create().start().destroy();
        server = new PaymentServer().start();
        context = RuntimeEnvironment.getApplication();
        SignIn.as(context, "alice", new HashMap<String, Object>());
        // A fresh profile for each test, so the unread flag starts from UserProfile's default
        // unless a test sets it.
        FpsUtils.currentUser = new UserProfile();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Measuring with a 0 spec, then laying out in a 480 by 800 box, makes the RecyclerView bind
     * the rows that fit. Without this pass findViewHolderForAdapterPosition finds nothing. Each
     * call lays out again, so after scrollToPosition the rows around the new position are bound.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static TextView subject(Activity activity, int position) {
        // Only positions inside the laid-out window have a holder, so callers scroll before
        // reading far rows.
        return list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lblMessage);
    }

    /**
     * The tests read exactly BOLD as unread; a bold-italic style would not count.
     */
    private static boolean bold(TextView view) {
        return view.getTypefaceStyle() == Typeface.BOLD;
    }

    private Activity messages() {
        return Robolectric.buildActivity(MessageCentreActivity.class,
                new Intent(context, MessageCentreActivity.class)).setup().get();
    }

    @Test
    public void readTheMessageList() throws Exception {
        // Messages 1 to 50 are marked read and 51 and 52 unread. The list shows the newest first,
        // so position 0 is Notice 52 (bold), position 1 is Notice 51 and position 2 is Notice 50
        // (not bold).
        for (int i = 1; i <= 52; i++) {
            MessageRoutes.post(server, "alice", "Notice " + i, "Text " + i)
                    .addProperty("readOrNotStatus", i < 51);
        }
        // Another user's message: it must never be counted in this user's list.
        MessageRoutes.post(server, "bob", "For bob", "Not shown to alice");
        Activity centre = messages();
        // The first page holds 50 rows, leaving the two oldest messages for the next page.
        assertTrue(await(() -> list(centre).getAdapter().getItemCount() == 50));
        assertEquals("Notice 52", subject(centre, 0).getText().toString());
        assertTrue(bold(subject(centre, 0)));
        assertFalse(bold(subject(centre, 2)));
        assertTrue(FpsUtils.currentUser.isRemainUnreadMessages());

        // Scrolled to the end, the next page follows.
        list(centre).scrollToPosition(49);
        // Scrolling to row 49, the last of the first page, must fetch the remaining 2 rows,
        // bringing the count to 52.
        assertTrue(await(() -> list(centre).getAdapter().getItemCount() == 52));
        list(centre).scrollToPosition(51);
        assertEquals("Notice 1", subject(centre, 51).getText().toString());

        list(centre).scrollToPosition(0);
        // Row 1 is Notice 51, so the detail intent must carry message id 51.
        list(centre).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = started(centre, MessageCentreDetailActivity.class);
        assertEquals(51, ((Message) open.getSerializableExtra("messageCentre")).getMessageId());
    }

    @Test
    public void readAMessageThenTheListHasNoneUnread() throws Exception {
        // The stored time has seconds, and the detail screen is expected to show it cut to
        // minutes.
        MessageRoutes.post(server, "alice", "Payment received", "HKD 100.00 from CHAN TAI MAN")
                .addProperty("createTime", "2026-12-01T09:30:15");
        Activity centre = messages();
        assertTrue(await(() -> list(centre).getAdapter().getItemCount() == 1));
        assertTrue(FpsUtils.currentUser.isRemainUnreadMessages());
        list(centre).findViewHolderForAdapterPosition(0).itemView.performClick();

        // The detail screen is built from the very intent the list started, as the app would open
        // it.
        Activity detail = Robolectric.buildActivity(MessageCentreDetailActivity.class,
                started(centre, MessageCentreDetailActivity.class)).setup().get();
        assertTrue(await(() -> text(detail, R.id.lblMessageTitle).equals("Payment received")));
        assertEquals("HKD 100.00 from CHAN TAI MAN", text(detail, R.id.lblMessage));
        assertEquals("2026-12-01 09:30", text(detail, R.id.lblDate));
        // Opening the detail marks the first stored message as read on the server.
        assertTrue(server.messages.get(0).get("readOrNotStatus").getAsBoolean());

        // Back on the list: the server's count says none is unread.
        Activity again = messages();
        // Both conditions are awaited together, because the unread flag may settle after the rows
        // arrive.
        assertTrue(await(() -> list(again).getAdapter().getItemCount() == 1
                && !FpsUtils.currentUser.isRemainUnreadMessages()));
        assertFalse(bold(subject(again, 0)));
    }

    @Test
    public void anEmptyList() throws Exception {
        // The flag is set first, so the wait below proves that an empty answer clears it. The
        // other user's message keeps the server non-empty without giving this user any rows.
        FpsUtils.currentUser.setRemainUnreadMessages(true);
        MessageRoutes.post(server, "bob", "For bob", "Not shown to alice");
        Activity centre = messages();
        assertTrue(await(() -> !FpsUtils.currentUser.isRemainUnreadMessages()));
        assertEquals(0, list(centre).getAdapter().getItemCount());
        // An empty list raises no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() throws Exception {
        MessageRoutes.post(server, "alice", "Notice", "Text");
        MessageCentreViewModel model = new MessageCentreViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        // The first page request is made while the server cannot be reached. The second call must
        // ask for that page again, so the one message still arrives.
        offline(() -> model.loadNextPage());
        model.loadNextPage();
        assertTrue(await(() -> model.getMessages().size() == 1));
    }

    @Test
    public void aMessageTheServerNoLongerListsLeavesTheDetailEmpty() throws Exception {
        JsonObject answer = new JsonObject();
        answer.add("messageList", new JsonArray());
        // The one-off answer lists no message for this id. The model must still reach SUCCESS,
        // which the test waits on, because a null message alone cannot be told apart from one not
        // loaded yet.
        server.once.put("/gw/ifpsmicroservice/api/ifps/notifications/detail", answer);
        MessageCentreViewModel model = new MessageCentreViewModel(RuntimeEnvironment.getApplication());
        model.initLiveData();
        model.loadMessage(7);
        assertTrue(await(() -> model.getState().getValue().status == ApiResult.ResultStatus.SUCCESS));
        assertNull(model.getSingleMessage().getValue());
    }

    private Notification push(RemoteMessage message) {
        // The service is built through Robolectric so its lifecycle has run. The checks that
        // follow hold for every push: exactly one notification on the systemMessageType channel at
        // high importance, with the notice icon and group. The notification is returned for the
        // payload-specific checks.
        FPSFirebaseMessagingService service = Robolectric.setupService(FPSFirebaseMessagingService.class);
        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AppConstants.systemMessageType, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(AppConstants.systemMessageType).getImportance());
        assertEquals(R.drawable.ic_notice, notification.getSmallIcon().getResId());
        assertEquals("GROUP_1", notification.getGroup());
        return notification;
    }

    @Test
    public void aPushNotificationOpensItsMessage() throws Exception {
        // The gcm.n. keys give the RemoteMessage a notification part that carries the title and
        // body. messageCenterId and trxId travel as plain data, and the id points the tap at
        // message 7.
        Notification notification = push(new RemoteMessage.Builder("fps@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Payment received")
                .addData("gcm.n.body", "HKD 100.00 from CHAN TAI MAN")
                .addData("messageCenterId", "7").addData("trxId", "FT100001").build());
        assertEquals("Payment received", shadowOf(notification).getContentTitle().toString());
        assertEquals("HKD 100.00 from CHAN TAI MAN", shadowOf(notification).getContentText().toString());
        // getSavedIntent is the intent wrapped inside the tap's PendingIntent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageCentreDetailActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(7, ((Message) tapped.getSerializableExtra("messageCentre")).getMessageId());

        // A push the system tray showed while the app was in the background starts the app with
        // the message id: the home screen opens with the message over it.
        Intent launch = new Intent(context, LaunchActivity.class).putExtra("messageCenterId", "7");
        // The launch screen must start both the home screen and the detail; started finds each
        // among the intents it sent.
        Activity launched = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent message = started(launched, MessageCentreDetailActivity.class);
        assertNotNull(started(launched, MainActivity.class));
        assertEquals(7, ((Message) message.getSerializableExtra("messageCentre")).getMessageId());
    }

    @Test
    public void aPushWithoutAMessageIdOpensTheList() throws Exception {
        // A push with data only and no message id: the tap must open the list, with no message
        // extra.
        Notification notification = push(new RemoteMessage.Builder("fps@fcm.googleapis.com")
                .addData("title", "System maintenance").addData("body", "Sunday 02:00-04:00").build());
        assertEquals("System maintenance", shadowOf(notification).getContentTitle().toString());
        assertEquals("Sunday 02:00-04:00", shadowOf(notification).getContentText().toString());
        PendingIntent tap = notification.contentIntent;
        assertEquals(MessageCentreActivity.class.getName(),
                shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(tap).getSavedIntent().hasExtra("messageCentre"));
    }
}
