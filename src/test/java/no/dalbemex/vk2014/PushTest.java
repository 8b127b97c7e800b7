package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import no.dalbemex.vk2014.activities.MessagesDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration and push messages, handed to GCMIntentService as the push service would. */
public class PushTest extends AppTestBase {

	/** Each test is a fresh app process: no screen is up. */
	@Before
	public void freshProcess() {
		NewLoggedInMenu.active = false;
		MessagesDetail.messagesDetailIsactive = false;
		GCMIntentService.setMessageListener(null);
		GCMIntentService.setNewsListener(null);
	}

	/** Delivers an intent to the push service on a worker thread, as the IntentService does. */
	static void deliver(Intent intent) throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		worker.join();
	}

	static void push(String type, String title, String text, String senderGuid, String senderId) throws Exception {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.putExtra("key1", title).putExtra("key2", text).putExtra("key3", type).putExtra("key4", "vk");
		i.putExtra("key5", senderGuid).putExtra("userId", senderId);
		deliver(i);
	}

	/** The hub asks for a push registration; the token that comes back is uploaded to the server. */
	@Test
	public void registrationUploadsPushToken() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(hub.getApplication()).getNextStartedService().getAction());
		assertTrue(hub.gcmRegisteringProcessOngoing);
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-kari-1"));
		waitFor("uploaded", () -> !hub.gcmRegisteringProcessOngoing);
		assertEquals("device-kari-1", PreferenceManager.getDefaultSharedPreferences(context()).getString("push_token", null));
		assertTrue(server.rows("pushTokens").contains("\"deviceToken\":\"device-kari-1\""));
		assertTrue(stored("uploadedPushToken", "kari-nordmann").getBoolean("uploaded"));
	}

	/** A message push with the hub up refreshes my conversations and the badge, and posts nothing. */
	@Test
	public void messagePushWithHubUpReachesListener() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "Messages");
		ListView convs = (ListView) hub.findViewById(android.R.id.list);
		waitFor("conversations", () -> rows(convs).toString().contains("Ola Hansen"));
		olaWrites("Kaffe etterpå?");
		push("2", "Ola Hansen", "Kaffe etterpå?", "ola-hansen", "2");
		waitFor("refreshed", () -> rows(convs).toString().contains("Kaffe etterpå?"));
		String badge = fetchMe(storedToken()).getString("unreadMessages") + " Messages";
		waitFor("badge", () -> badge.equals(menuRow(hub, "Messages")));
		assertEquals(0, notifications().size());
	}

	/** With the hub down, a message push posts a notification that opens the sender's thread. */
	@Test
	public void messagePushWithHubDownOpensThread() throws Exception {
		storeEvent(storeLogin("kari@example.com", "kari2014"), "vk");
		olaWrites("Er du ledig?");
		push("2", "Ola Hansen", "Er du ledig?", "ola-hansen", "2");
		assertEquals(1, notifications().size());
		Intent open = opens(notifications().get(0));
		assertEquals(MessagesDetail.class.getName(), open.getComponent().getClassName());
		MessagesDetail thread = Robolectric.buildActivity(MessagesDetail.class, open).setup().get();
		assertEquals("Ola Hansen", thread.getSupportActionBar().getTitle());
		waitFor("thread", () -> rows((ListView) thread.findViewById(R.id.messagesDetailList)).toString().contains("Er du ledig?"));
	}

	/** News: with the hub up the News badge counts its event's; with the hub down a notification opens the news. */
	@Test
	public void newsPushWithHubUpAndDown() throws Exception {
		ActivityController<NewLoggedInMenu> up = startHub("kari@example.com", "kari2014");
		NewLoggedInMenu hub = up.get();
		openMenu(hub, "People");
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("key1", "Velkommen").putExtra("key3", "1").putExtra("key4", "nd"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("News", menuRow(hub, "News"));
		push("1", "Lunsj", "Lunsjen er klar", "", "");
		waitFor("badge", () -> "1 News".equals(menuRow(hub, "News")));
		assertEquals(0, notifications().size());
		up.pause().stop();
		push("1", "Lunsj", "Lunsjen er klar", "", "");
		waitFor("notification", () -> notifications().size() == 1);
		Intent open = opens(notifications().get(0));
		assertEquals(NewLoggedInMenu.class.getName(), open.getComponent().getClassName());
		NewLoggedInMenu again = Robolectric.buildActivity(NewLoggedInMenu.class, open).setup().get();
		assertEquals("News", again.getSupportActionBar().getTitle());
	}

	/** With the hub down, news of an event I am not registered to posts nothing; news of mine comes with its icon. */
	@Test
	public void newsPushWithHubDownIsForMyEventsWithTheirIcon() throws Exception {
		storeEvent(storeLogin("kari@example.com", "kari2014"), "vk");
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("key1", "Velkommen").putExtra("key3", "1").putExtra("key4", "nd"));
		assertEquals(0, notifications().size());
		push("1", "Lunsj", "Lunsjen er klar", "", "");
		waitFor("notification", () -> notifications().size() == 1);
		assertNotNull(notifications().get(0).getLargeIcon());
	}

	/** Messages switched off in Profile silence message pushes only; after logout nothing is posted. */
	@Test
	public void pushSilencedBySettingsAndLogout() throws Exception {
		ActivityController<NewLoggedInMenu> up = startHub("kari@example.com", "kari2014");
		NewLoggedInMenu hub = up.get();
		tapMenuRow(hub, "Kari Nordmann");
		waitFor("profile", () -> hub.findViewById(R.id.chkMess) != null);
		hub.findViewById(R.id.chkMess).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		up.pause().stop();
		push("2", "Ola Hansen", "Hallo", "ola-hansen", "2");
		assertEquals(0, notifications().size());
		push("1", "Lunsj", "Lunsjen er klar", "", "");
		waitFor("notification", () -> notifications().size() == 1);
		up.start().resume();
		assertEquals(0, notifications().size());
		hub.findViewById(R.id.logout).performClick();
		up.pause().stop();
		push("1", "Lunsj", "Lunsjen er klar", "", "");
		assertEquals(0, notifications().size());
	}
}
