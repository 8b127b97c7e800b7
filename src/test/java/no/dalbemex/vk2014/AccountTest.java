/*
 * Drives the account flows under Robolectric: the launcher with a stored login, sign-up with and
 * without a photo, signing in, the taken-email dialog, the terms links, logout and input errors.
 * Each test clicks real views, reads started intents from the shadows, builds the next screen from
 * its intent with next(), and passes result codes back by hand with receiveResult, because
 * Robolectric does not return them between activities. The static sent intent is overwritten by
 * every next() call, so tests that answer an earlier screen copy it first. Replies come through
 * Volley on the main looper, so checks wait with waitFor or waitStarted.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import no.dalbemex.vk2014.activities.SearchConference;
import no.dalbemex.vk2014.fragments.Profile;
import no.dalbemex.vk2014.login.EmailLoginDone;
import no.dalbemex.vk2014.login.LoginStart;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs S, 1, 2, 3 and 6: the launcher, sign-up, "log in instead", sign-in, the terms links and logout. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

	/** Launcher -> name -> EmailLoginDone, with the email, password and phone typed in and sent. */
	static EmailLoginDone signUp(LoginStart start, String email, String password) {
		// The names are typed on the launcher before its sign-up button is pressed;
		// signUpWithoutPhoto later reads the first name back from the stored user info, and the
		// logout test finds the profile row by both names.
		type(start, R.id.editFirstname, "Siri");
		type(start, R.id.editLastname, "Dahl");
		start.findViewById(R.id.btnsignup).performClick();
		// next() asserts that the started intent names EmailLoginDone, builds the screen from it
		// and keeps the intent in sent for answering later.
		EmailLoginDone done = next(start, EmailLoginDone.class);
		type(done, R.id.editEmail, email);
		type(done, R.id.editPassword, password);
		type(done, R.id.editPhone, "+4712345678");
		// The click only sends the form and nothing is awaited here, so a screen is returned even
		// when validation refuses the input; the error test keeps typing into it.
		done.findViewById(R.id.nextemail).performClick();
		return done;
	}

	@Test
	public void launcherOpensHubForStoredLogin() throws Exception {
		// The stored login and the stored current event are what let the launcher skip its forms.
		storeEvent(storeLogin("kari@example.com", "kari2014"), "vk");
		LoginStart start = launcher();
		// No waiting is needed: the launcher has already started the hub by the end of its own
		// setup.
		NewLoggedInMenu hub = next(start, NewLoggedInMenu.class);
		assertTrue(menuRows(hub).get(0).contains("Kari"));
		// Leaving the hub, once confirmed, closes the launcher behind it too.
		hub.onBackPressed();
		// Back on the hub asks for confirmation first; only the positive button leads to the hub
		// finishing.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor("hub closed", () -> hub.isFinishing());
		assertEquals(333, shadowOf(hub).getResultCode());
		// The hub's result is answered to the launcher by hand, with the intent that next() kept
		// when it built the hub.
		shadowOf(start).receiveResult(sent, 333, null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void signUpWithoutPhotoStoresLoginAndOpensHub() throws Exception {
		LoginStart start = launcher();
		EmailLoginDone done = signUp(start, "siri@example.com", "siri2014");
		// Sign-up, storing the login and fetching the user info all go through Volley, so the
		// hub's start is polled for.
		waitStarted(done, NewLoggedInMenu.class);
		assertEquals("true", stored("loggedinstatus", "loggedin").getString("loggedin"));
		assertEquals("Siri", stored("me", "meinfo").getString("firstname"));
		assertEquals("+4712345678", stored("me", "meinfo").getString("phoneNumber"));
		// The stored token is checked against the server, which must know the account by the typed
		// email.
		assertEquals("siri@example.com", fetchMe(storedToken()).getString("email"));
		// The hub's 333 on leaving makes sign-up report 334, and the launcher closes as well.
		Intent signup = sent;
		// The hub intent is taken off the queue without building the hub, only to answer it with
		// 333.
		shadowOf(done).receiveResult(shadowOf(done).getNextStartedActivity(), 333, null);
		assertEquals(334, shadowOf(done).getResultCode());
		// signup still holds the intent that started the sign-up screen from the launcher.
		shadowOf(start).receiveResult(signup, 334, null);
		assertTrue(start.isFinishing());
	}

	/** A password whose Basic encoding holds a "/" signs up and then signs in. */
	@Test
	public void credentialsEncodedWithSlashSignUpAndSignIn() throws Exception {
		LoginStart start = launcher();
		EmailLoginDone done = signUp(start, "siri@example.com", "vinter?2014");
		waitStarted(done, NewLoggedInMenu.class);
		// Takes the hub intent off the sign-up screen's queue; the sign-in below is judged only by
		// what the launcher starts.
		shadowOf(done).getNextStartedActivity();
		type(start, R.id.editLoginEmail, "siri@example.com");
		type(start, R.id.editLoginPassword, "vinter?2014");
		// Sign-in reuses the same email and password from the launcher's own fields; success is
		// the launcher starting the hub.
		start.findViewById(R.id.btnsignin).performClick();
		waitStarted(start, NewLoggedInMenu.class);
	}

	@Test
	public void signUpWithPhotoUploadsIt() throws Exception {
		File jpeg = new File(context().getCacheDir(), "me.jpg");
		// A 400 by 300 RGB JPEG in the app cache acts as the picked photo; its width is checked
		// again once uploaded.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		LoginStart start = launcher();
		start.findViewById(R.id.btnpickphoto).performClick();
		// The pick button asks for content with GET_CONTENT; the test answers it with a file Uri
		// as a gallery would.
		Intent pick = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		assertTrue(screenText(start).contains(context().getString(R.string.login_photo_chosen)));
		EmailLoginDone done = signUp(start, "mona@example.com", "mona2014");
		waitStarted(done, NewLoggedInMenu.class);
		// The stored user info holds the photo's URL on the server; reading that image back and
		// finding width 400 shows the picked picture was sent.
		String photo = stored("me", "meinfo").getString("photo");
		BufferedImage sent = ImageIO.read(new URL(photo));
		assertEquals(400, sent.getWidth());
		shadowOf(done).receiveResult(shadowOf(done).getNextStartedActivity(), 333, null);
		assertEquals(334, shadowOf(done).getResultCode());
	}

	/** A chosen file that is no picture is left out, and sign-up goes on as without a photo. */
	@Test
	public void signUpWithUnreadablePhotoGoesOnWithout() throws Exception {
		File text = new File(context().getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "ikke et bilde".getBytes("UTF-8"));
		LoginStart start = launcher();
		start.findViewById(R.id.btnpickphoto).performClick();
		// The text file is passed where a photo is expected; sign-up must still finish and create
		// the account.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		EmailLoginDone done = signUp(start, "mona@example.com", "mona2014");
		waitStarted(done, NewLoggedInMenu.class);
		assertEquals("mona@example.com", fetchMe(storedToken()).getString("email"));
	}

	@Test
	public void existingEmailLogsInInsteadThroughLauncher() throws Exception {
		LoginStart start = launcher();
		// The email belongs to a seeded account, so the server refuses the sign-up and a dialog is
		// shown instead of the hub.
		EmailLoginDone done = signUp(start, "ola@example.com", "whatever1");
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.error_user_already_exist_with_same_email), shadowOf(dialog).getTitle());
		// The positive button chooses to log in instead: the sign-up screen finishes with 334.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor("sign-up closed", () -> done.isFinishing());
		assertEquals(334, shadowOf(done).getResultCode());
		shadowOf(start).receiveResult(sent, 334, null);
		// Here the launcher stays open with the sign-up email copied into its sign-in field,
		// waiting for the password.
		assertFalse(start.isFinishing());
		assertEquals("ola@example.com", ((EditText) start.findViewById(R.id.editLoginEmail)).getText().toString());
		type(start, R.id.editLoginPassword, "ola2014");
		start.findViewById(R.id.btnsignin).performClick();
		waitStarted(start, NewLoggedInMenu.class);
		// The stored guid is the seeded account's, not a new one, so the sign-in reached the
		// existing user.
		assertEquals("ola-hansen", stored("me", "meinfo").getString("guid"));
		assertEquals("true", stored("loggedinstatus", "loggedin").getString("loggedin"));
		// Signed in on a new device, the hub offers the events Ola is registered to, and enters the one chosen.
		NewLoggedInMenu hub = next(start, NewLoggedInMenu.class);
		waitFor("my events", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView events = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// With no event stored on this device, the hub lists the user's events in a dialog, one
		// row each.
		assertEquals("[VK 2014]", rows(events).toString());
		shadowOf(events).performItemClick(0);
		// Choosing row 0 stores that event as the last one entered, and the menu fills with its
		// rows.
		assertEquals("vk", stored("eventlastloggedinto", "lastloggedinto").getString("slug"));
		assertTrue(menuRows(hub).contains("Programme"));
	}

	@Test
	public void termsAndPrivacyOpenInBrowser() throws Exception {
		LoginStart start = launcher();
		start.findViewById(R.id.btnsignup).performClick();
		EmailLoginDone done = next(start, EmailLoginDone.class);
		// Both buttons open their pages with ACTION_VIEW; the clause text below holds the same two
		// links as spans.
		done.findViewById(R.id.btnsecrecypolicy).performClick();
		Intent terms = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://service.example/terms", terms.getDataString());
		done.findViewById(R.id.btnprivacypolicy).performClick();
		assertEquals("http://service.example/privacy", shadowOf(done).getNextStartedActivity().getDataString());
		TextView clause = (TextView) done.findViewById(R.id.regclause);
		URLSpan[] links = ((Spanned) clause.getText()).getSpans(0, clause.getText().length(), URLSpan.class);
		assertEquals(2, links.length);
		// The second span is the privacy link; clicking it directly starts the same page as the
		// button.
		links[1].onClick(clause);
		assertEquals("http://service.example/privacy", shadowOf(done).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutFromProfileReturnsThroughSignUpToLauncher() throws Exception {
		LoginStart start = launcher();
		EmailLoginDone done = signUp(start, "eva@example.com", "eva20140");
		// Kept because next() below replaces sent with the intent that started the hub.
		Intent signup = sent;
		waitStarted(done, NewLoggedInMenu.class);
		NewLoggedInMenu hub = next(done, NewLoggedInMenu.class);
		// The profile row carries the names that signUp typed.
		tapMenuRow(hub, "Siri Dahl");
		waitFor("Profile", () -> shown(hub) instanceof Profile);
		hub.findViewById(R.id.logout).performClick();
		assertTrue(hub.isFinishing());
		// Logout finishes the hub at once with result 2 and marks the stored login as logged out.
		assertEquals(2, shadowOf(hub).getResultCode());
		assertEquals("false", stored("loggedinstatus", "loggedin").getString("loggedin"));
		// sent is now the hub's intent; the sign-up screen passes the 2 on and finishes.
		shadowOf(done).receiveResult(sent, 2, null);
		assertTrue(done.isFinishing());
		assertEquals(2, shadowOf(done).getResultCode());
		shadowOf(start).receiveResult(signup, 2, null);
		assertFalse(start.isFinishing());
		// Result 2 keeps the launcher open and makes it start the conference search.
		waitStarted(start, SearchConference.class);
		// Drains every started activity so the queue is empty before the fresh launcher is
		// checked.
		while (shadowOf(start).getNextStartedActivity() != null)
			; // the search that the hub opened for the new user
		// A new launcher starts nothing: the stored login no longer counts as logged in.
		assertNull(shadowOf(launcher()).getNextStartedActivity());
	}

	@Test
	public void signUpRulesAndSignInErrors() throws Exception {
		LoginStart start = launcher();
		// An address without the form of an email is refused with a toast, and the screen stays
		// for another try.
		EmailLoginDone done = signUp(start, "not-an-email", "siri2014");
		assertEquals(context().getString(R.string.signup_alert_no_valid_email), toast());
		type(done, R.id.editEmail, "short@example.com");
		// A five-character password is refused with the minimum-length toast, and nothing is
		// started.
		type(done, R.id.editPassword, "12345");
		done.findViewById(R.id.nextemail).performClick();
		assertEquals(context().getString(R.string.signin_requires_correct_emailpassminlength6), toast());
		assertNull(shadowOf(done).getNextStartedActivity());
		// A taken email, answered with "new account", empties the field for another address.
		type(done, R.id.editEmail, "kari@example.com");
		type(done, R.id.editPassword, "kari2014x");
		done.findViewById(R.id.nextemail).performClick();
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button chooses a new account: the email field is emptied and the screen
		// stays open.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitFor("email emptied", () -> ((EditText) done.findViewById(R.id.editEmail)).getText().length() == 0);
		assertFalse(done.isFinishing());
		// Signing in with a wrong password shows the unauthorized message and stores no login.
		type(start, R.id.editLoginEmail, "kari@example.com");
		type(start, R.id.editLoginPassword, "wrong-password");
		start.findViewById(R.id.btnsignin).performClick();
		String unauthorized = context().getString(R.string.error_unauthorized_check_login_credentials);
		waitFor("unauthorized toast", () -> unauthorized.equals(toast()));
		// Length 0 means no logged-in flag was stored, since only a successful sign-in writes one.
		assertEquals(0, stored("loggedinstatus", "loggedin").length());
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
