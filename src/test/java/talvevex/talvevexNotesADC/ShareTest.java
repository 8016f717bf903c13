/*
 * Tests note sharing against a local test server reached through the Ui rule's server. One install
 * signs up, writes a note and shares it, either as a public link or as a collaboration link.
 * Ui.switchInstall then turns to a second install that opens the link, picks a folder and gets a
 * copy or a shared note. Premium, which collaboration needs on both ends, is set on the server
 * account and fetched with GetMessage. Further tests cover stopping a share, a collaborator
 * leaving, read-only opening during another's edit, and the account screen. The shared type read
 * from DBoperations is 1 after a link share, 2 while collaborating and 0 once sharing stops.
 */
package talvevex.talvevexNotesADC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import talvevex.talvevexNotesADC.database.DBoperations;
import talvevex.talvevexNotesADC.database.FolderStore;
import talvevex.talvevexNotesADC.database.NoteStore;
import talvevex.talvevexNotesADC.note.NoteActivity;
import talvevex.talvevexNotesADC.preferences.PreferencesActivity;
import talvevex.talvevexNotesADC.purchase.ManageSubscriptionActivity;
import talvevex.talvevexNotesADC.purchase.PurchaseActivity;
import talvevex.talvevexNotesADC.serversync.GetMessage;
import talvevex.talvevexNotesADC.serversync.RegisterActivity;
import talvevex.talvevexNotesADC.serversync.SendHttp;
import talvevex.talvevexNotesADC.serversync.SyncIntroductionActivity;
import talvevex.talvevexNotesADC.serversync.getshared.AddSharedNote;
import talvevex.talvevexNotesADC.serversync.getshared.WebInterceptActivity;

@RunWith(NotesTestRunner.class)
public class ShareTest {
	private final Context app = Ui.app();
	@Rule
	public final Ui local = new Ui();
	private Activity signedUp;

	/**
	 * Registers the mail on the current install. The next started activity is taken off the
	 * shadow, so a later Ui.started sees only what follows.
	 */
	private void signUp(String mail) {
		signedUp = Ui.signIn(RegisterActivity.class, mail, "secret");
		Ui.started(signedUp);
	}

	/** Signs up on this install and writes a plain text note in My notes; the note screen stays open. */
	private ActivityController<NoteActivity> signedUpWithANote(String mail, String text) {
		signUp(mail);
		// With checklists off, the new note uses the plain text title field typed below.
		Ui.prefs().edit().putBoolean("checklistStandard", false).commit();
		ActivityController<NoteActivity> note = Ui.open(NoteActivity.createForNewNote(signedUp, "My notes"));
		Ui.type(note.get(), R.id.note_plaintext_title, text);
		return note;
	}

	private ActivityController<NoteActivity> reopen(long id) {
		return Ui.open(NoteActivity.createForNote(signedUp, "My notes", NoteStore.getNoteListItem(app, id, true), false));
	}

	/** The account pays (the one way to premium: test code) or its premium ends; the app fetches the date. */
	private long paid(String mail, boolean paid) {
		// 30 days ahead in ms, or 0 to end premium. The app learns the date only through the
		// GetMessage fetch that follows.
		long until = paid ? System.currentTimeMillis() + 30 * 86400000L : 0;
		local.server.getAccount(mail).paidUntil = until;
		GetMessage.getMessages(app, true);
		Ui.idle();
		return until;
	}

	/** Picks entry which of the note's share menu and waits for the server. */
	private static void share(NoteActivity note, int which) {
		note.findViewById(R.id.note_control_share).performClick();
		Ui.idle();
		// The share menu is the latest alert dialog. which is the item's index, and idle lets the
		// server call finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Ui.idle();
	}

	/** Opens a shared link on this install and puts the note in Work. */
	private static WebInterceptActivity openLink(String hash) {
		WebInterceptActivity web = Ui.start(WebInterceptActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mobislenotes://" + hash)));
		Ui.pickFolder("Work");
		return web;
	}

	/** Ada, paid, opens her note Plan to collaborators; Bo then signs up on a second install. Returns the link's hash. */
	private String collaborationOfferedToASecondInstall() {
		ActivityController<NoteActivity> note = signedUpWithANote("ada@example.org", "Plan");
		paid("ada@example.org", true);
		share(note.get(), 3);
		// Destroying the note screen lets the share intent reach the started activities.
		note.pause().stop().destroy();
		Intent sent = Ui.started(note.get()).getParcelableExtra(Intent.EXTRA_INTENT);
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(" https://notes-sync.example/preview/"));
		Ui.switchInstall();
		signUp("bo@example.org");
		FolderStore.createFolder(app, new FolderListItem(0, "Work", 0, false));
		// The hash is everything after the last slash, so ".../preview/abc" gives "abc".
		return text.substring(text.lastIndexOf('/') + 1);
	}

	/** Bo, paid, joins Ada's note through the link; the note comes with the next sync. Returns its id. */
	private long collaborating() {
		String hash = collaborationOfferedToASecondInstall();
		paid("bo@example.org", true);
		Intent shown = Ui.started(openLink(hash));
		assertEquals(FolderActivity.class.getName(), shown.getComponent().getClassName());
		long id = shown.getLongExtra("openSpecificNote", 0);
		assertEquals("Plan", NoteStore.getAll(app, "Work").get(0).title);
		// Type 2 marks the note as collaborated, not just published.
		assertEquals(2, DBoperations.getInstance(app).getSharedType(id));
		return id;
	}

	@Test
	public void aNotePublishedAsALinkShowsItsPageAndIsCopiedOnASecondInstallAfterSigningIn() throws IOException {
		ActivityController<NoteActivity> note = signedUpWithANote("ada@example.org", "Recipe");
		long id = note.get().getIntent().getLongExtra("note.id", 0);
		// Entry 1 publishes the note and puts its preview URL on the clipboard.
		share(note.get(), 1);
		note.pause().stop().destroy();
		String url = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertTrue(url, url.startsWith("https://notes-sync.example/preview/"));
		// The database is set back to version 1 and reopened in a new process, so its upgrade
		// runs. The published note must keep type 1 through it.
		DBoperations.getInstance(app).setVersion(1);
		Ui.newProcess();
		FolderStore.getDbOperations(app);
		Ui.idle();
		assertEquals(1, DBoperations.getInstance(app).getSharedType(id));

		Ui.switchInstall();
		FolderStore.createFolder(app, new FolderListItem(0, "Work", 0, false));
		String page = page(url);
		assertTrue(page, page.contains("<h1>Recipe</h1>"));
		// The preview page carries an app link in its first href, followed as a browser would:
		// through the router, then WebInterceptActivity.
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(href.find());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(href.group(1)));
		Intent open = Ui.started(Ui.start(RedirectUrlActivity.class, link));
		WebInterceptActivity web = Ui.start(WebInterceptActivity.class, open);
		// Without an account, confirming sends the user to the sync introduction. Registering and
		// returning RESULT_CODE_REGISTERED resumes the copy into the picked folder.
		Ui.positive();
		Intent intro = Ui.started(web);
		assertEquals(SyncIntroductionActivity.class.getName(), intro.getComponent().getClassName());
		signUp("bo@example.org");
		shadowOf(web).receiveResult(intro, SyncIntroductionActivity.RESULT_CODE_REGISTERED, null);
		Ui.idle();
		Ui.pickFolder("Work");
		long copy = Ui.started(web).getLongExtra("openSpecificNote", 0);
		assertEquals("Recipe", NoteStore.getAll(app, "Work").get(0).title);
		// The copy gets its own id on the second install.
		assertTrue(copy != id && NoteStore.getNoteListItem(app, copy, true) != null);

		Ui.switchInstall();
		note = reopen(id);
		// Entry 4 stops the public link. The type drops to 0 and the page then answers 404.
		share(note.get(), 4);
		note.pause();
		assertEquals(0, DBoperations.getInstance(app).getSharedType(id));
		assertNull(page(url));
	}

	/** The web page of a share link, as a browser gets it from the server; null when there is none (404). */
	private String page(String url) throws IOException {
		HttpURLConnection get = (HttpURLConnection) new URL(SendHttp.rebase(app, url)).openConnection();
		// A 404 returns null; any other code reads the whole body as UTF-8.
		return get.getResponseCode() == 404 ? null : new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void aFolderPickedWithoutTheServersNoteShowsAServerError() {
		WebInterceptActivity web = Ui.start(WebInterceptActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mobislenotes://16none")));
		// handleResponse gets the folder directly, for a hash the server has no note for, and must
		// show the server error.
		new AddSharedNote(web).handleResponse("Work");
		Ui.idle();
		assertEquals(app.getString(R.string.server_error), Ui.message());
	}

	@Test
	public void collaboratingWithoutPremiumOpensThePurchaseWhereBuyingAnswersUnpaid() {
		ActivityController<NoteActivity> note = signedUpWithANote("ada@example.org", "Plan");
		share(note.get(), 3);
		note.pause();
		assertEquals(app.getString(R.string.must_be_premium_to_collaborate), Ui.message());
		Ui.positive();
		ShadowActivity.IntentForResult purchase = shadowOf(note.get()).getNextStartedActivityForResult();
		// The purchase screen is started for result with request code 3001.
		assertEquals(3001, purchase.requestCode);
		PurchaseActivity buy = Ui.start(PurchaseActivity.class, purchase.intent);
		buy.findViewById(R.id.buy).performClick();
		Ui.idle();
		// The test server answers a purchase as unpaid, so the screen stays open with a failure
		// message.
		assertEquals(app.getString(R.string.purchase_failed), Ui.message());
		assertFalse(buy.isFinishing());
	}

	@Test
	public void theServerRefusesCollaborationWithoutPremium() {
		String hash = collaborationOfferedToASecondInstall();
		WebInterceptActivity web = openLink(hash);
		assertEquals(app.getString(R.string.must_be_premium_to_collaborate), Ui.message());
		Ui.positive();
		ShadowActivity.IntentForResult purchase = shadowOf(web).getNextStartedActivityForResult();
		// Cancelling the purchase ends the link screen as well.
		shadowOf(web).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
		assertTrue(web.isFinishing());

		paid("bo@example.org", true);
		paid("ada@example.org", false);
		openLink(hash);
		// Now the joiner pays but the owner does not, so the server refuses with the creator
		// message and no note is added to Work.
		assertEquals(app.getString(R.string.creator_of_note_must_be_premium), Ui.message());
		assertTrue(NoteStore.getAll(app, "Work").isEmpty());
		Ui.switchInstall();
		ActivityController<NoteActivity> note = reopen(NoteStore.getAll(app, "My notes").get(0).listPosition);
		share(note.get(), 3);
		note.pause();
		assertEquals(app.getString(R.string.must_be_premium_to_collaborate), Ui.message());
	}

	@Test
	public void theOwnerListsTheCollaboratorsAndStoppingTakesTheNoteFromThem() {
		long id = collaborating();
		Ui.switchInstall();
		ActivityController<NoteActivity> note = reopen(id);
		share(note.get(), 1);
		// Entry 4 on a collaborated note lists the owner as "you" followed by the collaborators.
		share(note.get(), 4);
		assertEquals(app.getString(R.string.collaborating_with_part1) + " " + app.getString(R.string.you) + ", bo@example.org",
				Ui.message());
		// The first pick of entry 5 leaves the type at 2; only the second brings it to 0. The
		// collaborator's install then loses the note on its next folder load.
		share(note.get(), 5);
		assertEquals(2, DBoperations.getInstance(app).getSharedType(id));
		share(note.get(), 5);
		assertEquals(0, DBoperations.getInstance(app).getSharedType(id));
		note.pause().stop().destroy();

		Ui.switchInstall();
		Ui.folder();
		assertTrue(NoteStore.getAll(app, "Work").isEmpty());
	}

	@Test
	public void aCollaboratorWhoLeavesLeavesTheOwnersNoteAsItIs() {
		long id = collaborating();
		ActivityController<NoteActivity> note = Ui.open(NoteActivity.createForNote(signedUp, "Work", NoteStore.getAll(app, "Work").get(0), false));
		// Option 5 leaves the collaboration after confirming. The note goes from Work on this
		// install but stays in the owner's My notes.
		Ui.option(note.get(), 5);
		Ui.positive();
		note.pause().stop().destroy();
		Ui.idle();
		assertTrue(NoteStore.getAll(app, "Work").isEmpty());

		Ui.switchInstall();
		Ui.folder();
		assertEquals(id, NoteStore.getAll(app, "My notes").get(0).listPosition);
	}

	@Test
	public void aNoteOpensReadOnlyWhileACollaboratorEditsIt() throws Exception {
		long id = collaborating();
		ActivityController<NoteActivity> note = Ui.open(NoteActivity.createForNote(signedUp, "Work", NoteStore.getAll(app, "Work").get(0), false));
		Ui.type(note.get(), R.id.note_plaintext_title, "Plan B");
		// The sleeps give the edit and the later open time to reach the server. The owner then
		// sees Plan B with the text and controls disabled.
		Thread.sleep(1500);
		Ui.idle();
		note.pause().stop().destroy();
		Ui.idle();

		Ui.switchInstall();
		note = reopen(id);
		Thread.sleep(1500);
		Ui.idle();
		note.pause();
		assertEquals("Plan B", note.get().getTitle());
		assertFalse(note.get().findViewById(R.id.note_plaintext).isEnabled());
		assertFalse(note.get().findViewById(R.id.note_controlls).isEnabled());
	}

	@Test
	public void aPaidAccountSeesItsPremiumDateAndInvitesFriendsWithACode() {
		signUp("cy@example.org");
		long until = paid("cy@example.org", true);
		PreferencesActivity settings = Ui.settings(new Intent(app, PreferencesActivity.class));
		Ui.click(settings, "manageAccount");
		ManageSubscriptionActivity manage = Ui.start(ManageSubscriptionActivity.class, Ui.started(settings));
		// The summary shows the paid-until date formatted as "dd MMM -yy" after the
		// premium_expires text.
		assertEquals(app.getString(R.string.premium_expires) + " " + DateFormat.format("dd MMM -yy", until),
				manage.findPreference("text").getSummary().toString());
		assertEquals("You can invite 6 more friends to earn free Premium.", manage.findPreference("invite").getSummary().toString());
		Ui.click(manage, "invite");
		Ui.idle();
		String text = ((Intent) Ui.started(manage).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The invite text ends with a blank line and a register link with a code of digits and
		// lower case letters.
		assertTrue(text, text.matches("(?s).*\n\nhttps://sample-app\\.example/register/[0-9a-z]+"));
	}
}
