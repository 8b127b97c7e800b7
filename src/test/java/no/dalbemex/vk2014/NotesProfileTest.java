/*
 * Drives the notes list, the note editor and the own-profile screen through a started hub, and
 * checks each outcome both on screen and on the server through call and fetchMe. Robolectric does
 * not start the editor by itself. createNote builds it from the intent the hub recorded for a
 * result and keeps its controller in a shared static field. backToNotes later feeds the editor's
 * result code back to the hub and tears down that same controller, so it must follow the
 * createNote whose editor it closes. Profile tests answer the photo chooser with an image read
 * from the server and served through the shadow content resolver.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import no.dalbemex.vk2014.activities.CreateNote;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.fragments.Notes;
import no.dalbemex.vk2014.fragments.Profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Notes, the own profile with its photo, push settings and feedback, each reached through the hub's menu. */
public class NotesProfileTest extends AppTestBase {

	/**
	 * The cast throws ClassCastException unless the hub currently shows the Notes fragment, so
	 * callers first open Notes from the menu. Note rows read as the event name followed by the
	 * note text, which is the form the waits search for.
	 */
	static List<String> noteRows(NewLoggedInMenu hub) {
		return rows(((Notes) shown(hub)).getListView());
	}

	/**
	 * Controller of the editor that createNote opened last, shared by every test in this class.
	 * backToNotes drives it through pause, stop and destroy. A second createNote before that
	 * overwrites the field and leaves the first editor's controller unreachable.
	 */
	static ActivityController<CreateNote> opened;

	/** Opens CreateNote as the Notes screen asked the hub to, and returns it. */
	static CreateNote createNote(NewLoggedInMenu hub) {
		// getNextStartedActivityForResult consumes the recorded start, so each call takes the next
		// editor the Notes screen asked for. If the tap started nothing it returns null, and
		// reading intent throws.
		Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
		// setup runs create, start, post-create, resume and visible, so the editor is fully shown
		// with the extras the Notes screen put on the intent.
		opened = Robolectric.buildActivity(CreateNote.class, started).setup();
		return opened.get();
	}

	/** The closed note's result reaches the hub, then the note is destroyed, as Android orders it. */
	static void backToNotes(NewLoggedInMenu hub, CreateNote note) {
		// The result code is read only after the editor is finishing, because a later setResult
		// could still change it.
		waitFor("note closed", note::isFinishing);
		// receiveResult finds the request code by matching this intent against the hub's
		// started-for-result intents, so it must be the very intent the editor was started with.
		// No data intent is sent, only the code.
		shadowOf(hub).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), null);
		// The rest of the lifecycle runs after delivery. The note instance stays readable
		// afterwards, so callers can still check its result code.
		opened.pause().stop().destroy();
	}

	@Test
	public void noteIsWrittenEditedSharedAndDeleted() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		tapMenuRow(hub, "Notes");
		// Waiting for the seeded note ensures the list has loaded before its first row is tapped
		// to start a new note.
		waitFor("seeded note", () -> noteRows(hub).toString().contains("VK 2014 Husk push-foredraget"));

		((Notes) shown(hub)).getListView().getChildAt(0).performClick();
		CreateNote note = createNote(hub);
		// The default of true makes a missing extra fail the assertion, so a new note must arrive
		// explicitly marked as not an edit.
		assertFalse(note.getIntent().getBooleanExtra("isedit", true));
		((EditText) note.findViewById(R.id.editNote)).setText("Kaffe i pausen");
		shadowOf(note).clickMenuItem(R.id.action_notes_save);
		backToNotes(hub, note);
		// Read after backToNotes, so this is the code the hub received. A delete below yields a
		// different code.
		assertEquals(32, shadowOf(note).getResultCode());
		waitFor("new note", () -> noteRows(hub).contains("VK 2014 Kaffe i pausen"));

		// The list is fetched once and reused for every later tap, which relies on the Notes
		// fragment staying shown while editors open and close.
		ListView list = ((Notes) shown(hub)).getListView();
		int row = noteRows(hub).indexOf("VK 2014 Kaffe i pausen");
		// Position and id are both the row index. Tapping an existing row opens the editor
		// prefilled with that note's text.
		list.performItemClick(list.getChildAt(row), row, row);
		note = createNote(hub);
		EditText text = (EditText) note.findViewById(R.id.editNote);
		assertEquals("Kaffe i pausen", text.getText().toString());
		text.setText("Kaffe og kake i pausen");
		shadowOf(note).clickMenuItem(R.id.action_notes_save);
		// Unlike the new-note save above, this save shows the success toast and keeps the editor
		// open, so sharing can follow on the same screen.
		waitFor("saved toast", () -> hub.getString(R.string.notes_successfully_uploaded).equals(toast()));
		shadowOf(note).clickMenuItem(R.id.action_notes_share);
		// The share intent arrives wrapped in a chooser, so the send intent is read from its
		// EXTRA_INTENT. The subject is the text's first word: "Kaffe og kake i pausen" gives
		// "Kaffe".
		Intent share = shadowOf(note).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Kaffe", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Kaffe og kake i pausen", share.getStringExtra(Intent.EXTRA_TEXT));
		// Back after a successful save asks nothing, which is why backToNotes can wait for
		// finishing straight away.
		note.onBackPressed();
		backToNotes(hub, note);
		waitFor("edited note", () -> noteRows(hub).contains("VK 2014 Kaffe og kake i pausen"));

		row = noteRows(hub).indexOf("VK 2014 Kaffe og kake i pausen");
		list.performItemClick(list.getChildAt(row), row, row);
		note = createNote(hub);
		shadowOf(note).clickMenuItem(R.id.action_notes_delete);
		// The positive button confirms the delete question.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		backToNotes(hub, note);
		assertEquals(33, shadowOf(note).getResultCode());
		waitFor("note gone", () -> !noteRows(hub).toString().contains("Kaffe og kake"));
		// The server is queried with the stored token, so the delete is proven beyond the local
		// list.
		assertFalse(call("GET", "me/notes?access_token=" + storedToken(), null, null).contains("Kaffe"));
	}

	/** Editing a note: a dismissed delete question, a pause, a turn of the device and a failed save lose nothing. */
	@Test
	public void noteEditSurvivesDismissedDeletePauseTurnAndFailedSave() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		tapMenuRow(hub, "Notes");
		waitFor("seeded note", () -> noteRows(hub).toString().contains("VK 2014 Husk push-foredraget"));
		ListView list = ((Notes) shown(hub)).getListView();
		int row = noteRows(hub).indexOf("VK 2014 Husk push-foredraget i Sal B.");
		list.performItemClick(list.getChildAt(row), row, row);
		// Built directly rather than through createNote, so the shared field is untouched and this
		// controller can be paused and recreated on its own.
		ActivityController<CreateNote> c = Robolectric.buildActivity(CreateNote.class, shadowOf(hub).getNextStartedActivityForResult().intent).setup();
		shadowOf(c.get()).clickMenuItem(R.id.action_notes_delete);
		// Back on the dialog dismisses the delete question without pressing any button. Idling the
		// main looper runs that dismissal before editing goes on.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) c.get().findViewById(R.id.editNote)).setText("Husk push-foredraget i Sal A.");
		shadowOf(c.get()).clickMenuItem(R.id.action_notes_save);
		// The pause and resume fall between the save request and its reply.
		c.pause().resume();
		waitFor("saved", () -> hub.getString(R.string.notes_successfully_uploaded).equals(toast()));
		// recreate destroys and rebuilds the activity, so from here on c.get() returns the new
		// instance, and the text is set on the rebuilt screen's field.
		c.recreate();
		((EditText) c.get().findViewById(R.id.editNote)).setText("Husk push-foredraget i Sal C.");
		// The count taken before saving lets the wait tell a new toast from the earlier one with
		// the same text. Finishing is accepted as the other outcome.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(c.get()).clickMenuItem(R.id.action_notes_save);
		waitFor("saved again", () -> ShadowToast.shownToastCount() > toasts || c.get().isFinishing());
		JSONArray notes = new JSONArray(call("GET", "me/notes?access_token=" + storedToken(), null, null));
		// A single note on the server proves that the saves before and after the turn updated the
		// same note instead of adding new ones.
		assertEquals(1, notes.length());
		assertEquals("Husk push-foredraget i Sal C.", notes.getJSONObject(0).getString("text"));
		// Once the server is stopped, the next save fails on the network.
		server.stop();
		((EditText) c.get().findViewById(R.id.editNote)).setText("Husk push-foredraget i Sal D.");
		shadowOf(c.get()).clickMenuItem(R.id.action_notes_save);
		waitFor("not saved", () -> hub.getString(R.string.error_you_are_in_offlinemode).equals(toast()));
		// The failed save leaves the text unsaved, so back raises the leave-without-saving
		// question.
		c.get().onBackPressed();
		assertEquals(hub.getString(R.string.notes_finish_without_saving),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void emptyNoteIsRefusedAndUnsavedNoteAsksOnBack() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		tapMenuRow(hub, "Notes");
		((Notes) shown(hub)).getListView().getChildAt(0).performClick();
		CreateNote note = createNote(hub);
		// Nothing has been typed yet, so this save is made with an empty field.
		shadowOf(note).clickMenuItem(R.id.action_notes_save);
		waitFor("empty toast", () -> hub.getString(R.string.note_is_empty).equals(toast()));
		assertFalse(note.isFinishing());
		((EditText) note.findViewById(R.id.editNote)).setText("Uferdig");
		note.onBackPressed();
		assertEquals(hub.getString(R.string.notes_finish_without_saving),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The negative answer keeps editing. The positive answer below discards the text and
		// finishes.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(note.isFinishing());
		note.onBackPressed();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(note.isFinishing());
		// The discarded text never reaches the server.
		assertFalse(call("GET", "me/notes?access_token=" + storedToken(), null, null).contains("Uferdig"));
	}

	/** Taps the profile's photo and answers the chooser with a picked gallery image; returns the chooser. */
	static Intent pickPhoto(NewLoggedInMenu hub) throws Exception {
		// The profile's emptyview is the tap target that starts the photo chooser.
		shown(hub).getView().findViewById(R.id.emptyview).performClick();
		Intent chooser = shadowOf(hub).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/1");
		// The bytes come from the server so that the later upload sends a real image. They are
		// read once and kept in memory.
		byte[] png = new java.net.URL(server.baseUrl() + "img/pick.png").openStream().readAllBytes();
		// The supplier makes a fresh stream for each open of the picked URI, so repeated reads
		// each see all the bytes.
		shadowOf(hub.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		// The result goes to the hub, since the hub recorded the chooser start.
		shadowOf(hub).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		return chooser;
	}

	@Test
	public void profileChangeAndPhotoComeBackFromMeAndShowInTheMenu() throws Exception {
		NewLoggedInMenu hub = startHub("ola@example.com", "ola2014").get();
		tapMenuRow(hub, "Ola Hansen");
		Profile profile = (Profile) shown(hub);
		((EditText) profile.getView().findViewById(R.id.editFirstName)).setText("Ole");
		Intent chooser = pickPhoto(hub);
		// The chooser wraps a GET_CONTENT intent, which is a gallery pick.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(hub).clickMenuItem(R.id.action_settings_save);
		waitFor("saved", () -> hub.getString(R.string.settings_save_ok).equals(toast()));
		JSONObject me = fetchMe(storedToken());
		assertEquals("Ole", me.getString("firstname"));
		// Only the path prefix of the server-made photo URL is checked.
		assertTrue(me.getString("photo"), me.getString("photo").contains("/photo/ola-hansen-"));
		// The cached me record must hold the same URL the server returned, so the saved profile
		// was fetched back and stored.
		assertEquals(me.getString("photo"), stored("me", "meinfo").getString("photo"));
		// The menu's first row shows the name, so the changed first name must reach it.
		assertTrue(menuRows(hub).get(0).startsWith("Ole Hansen"));
	}

	/** Locked while the profile saves, the save still ends; a photo upload cut off by the network says so. */
	@Test
	public void profileSaveEndsAfterAPauseAndAFailedPhotoUploadSaysSo() throws Exception {
		ActivityController<NewLoggedInMenu> c = startHub("ola@example.com", "ola2014");
		NewLoggedInMenu hub = c.get();
		tapMenuRow(hub, "Ola Hansen");
		((EditText) shown(hub).getView().findViewById(R.id.editFirstName)).setText("Ole");
		// The save and the pause-resume run inside whileRequestsWait, so the lifecycle change
		// lands while the save is still pending.
		whileRequestsWait(() -> {
			shadowOf(hub).clickMenuItem(R.id.action_settings_save);
			c.pause().resume();
		});
		// A save without a photo ends with this toast, not the settings_save_ok toast seen when a
		// photo is saved.
		waitFor("saved", () -> hub.getString(R.string.settings_successful_update).equals(toast()));
		assertEquals("Ole", fetchMe(storedToken()).getString("firstname"));

		List<Runnable> uploads = new ArrayList<Runnable>();
		// Async tasks are queued into the list instead of running, so the server can be stopped
		// between the upload's start and its run.
		ShadowPausedAsyncTask.overrideExecutor(uploads::add);
		pickPhoto(hub);
		shadowOf(hub).clickMenuItem(R.id.action_settings_save);
		waitFor("upload started", () -> !uploads.isEmpty());
		server.stop();
		// The queued upload runs only after the server is down, so its connection fails.
		uploads.get(0).run();
		waitFor("upload failed", () -> hub.getString(R.string.error_generic_error).equals(toast()));
	}

	@Test
	public void profileSaveRules() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		tapMenuRow(hub, "Kari");
		// A save with nothing changed is refused at once.
		shadowOf(hub).clickMenuItem(R.id.action_settings_save);
		assertEquals(hub.getString(R.string.error_no_changes_detected), toast());

		// An invalid email is written into the cached me record, which fills the profile form.
		JSONObject me = stored("me", "meinfo").put("email", "kari-at-example");
		JSONSharedPreferences.saveJSONObject(context(), "me", "meinfo", me);
		// Switching to Notes and back rebuilds the profile screen from the altered cache.
		tapMenuRow(hub, "Notes");
		tapMenuRow(hub, "Kari");
		((EditText) shown(hub).getView().findViewById(R.id.editIam)).setText("Sjef");
		shadowOf(hub).clickMenuItem(R.id.action_settings_save);
		assertEquals(hub.getString(R.string.settings_email_does_not_validate), toast());
		// The refused save leaves the server's iAm field at its old value.
		assertEquals("Prosjektleder", fetchMe(storedToken()).getString("iAm"));
	}

	@Test
	public void feedbackMailCarriesNameAndEmail() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		tapMenuRow(hub, "Kari");
		// Tapping feedbackholder starts a chooser, and the mail intent sits in its EXTRA_INTENT.
		shown(hub).getView().findViewById(R.id.feedbackholder).performClick();
		Intent mail = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body carries the user's full name and email from the profile.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Kari Nordmann"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("kari@example.com"));
	}
}
