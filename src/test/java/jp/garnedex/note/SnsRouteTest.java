/*
 * Follows the note's SNS routes: the user chooses Twitter (item 0) or Facebook (item 1), agrees to
 * the terms and signs in. Then they write a message with a photo, post the page and share it.
 * Robolectric's WebView loads no pages, so post plays the browser's part with real HTTP requests
 * to the server. The test then replays the callbacks the app's WebView clients would get. Each
 * test ends by reading what standIns.server.note stored, both the posted page's pixels and the
 * share record.
 */
package jp.garnedex.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.host.Gallery;
import jp.garnedex.host.Host;
import jp.garnedex.host.ManagedDialogs;
import jp.garnedex.note.activity.BookMessageThanksActivity;
import jp.garnedex.note.activity.BookSelectActivity;
import jp.garnedex.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The note's SNS route, signing in, a Facebook photo, and sharing the posted page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class SnsRouteTest {

	@Rule
	public final StandIns standIns = new StandIns();

	/** What the WebView's browser would send and get back. */
	private static String post(String url, String form) throws Exception {
		// Sends the form body as UTF-8 and returns the whole response as a string. An error status
		// makes getInputStream throw, which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the first capture group of the first match, failing with the regex and the text when
	 * nothing matches.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/** Signs in on the SNS page as the given user and returns the screen the app opens next. */
	private Activity signIn(int snsItem, String user) throws Exception {
		Activity intro = NoteFlow.openNote();
		NoteFlow.tap(intro, "メッセージを投稿する");
		NoteFlow.pickItem(snsItem);
		Activity terms = NoteFlow.next(intro);
		NoteFlow.tap(terms, "同意して進む");
		Activity auth = NoteFlow.next(terms);

		// The WebView's part: the sign-in page posted to, its form sent, the result page's alert.
		WebView web = (WebView) ((ViewGroup) auth.findViewById(com.sybevo.android.greendroid.R.id.gd_action_bar_content_view)).getChildAt(0);
		// The sign-in entry point takes sns=tw for item 0 and sns=fb otherwise, and returns a form
		// whose action is the result page.
		String form = post(new ConfigPreferences(auth).getAPIUrl("api.oauth"), "sns=" + (snsItem == 0 ? "tw" : "fb") + "&t=android");
		String resultUrl = find("action=\"([^\"]+)\"", form);
		// Posting the user name to the result page yields a page whose alert text is what the
		// app's chrome client reads.
		String alert = find("alert\\(\"([^\"]*)\"\\)", post(resultUrl, "name=" + user));
		ShadowWebView shadow = shadowOf(web);
		// Replays page start, alert and page finish in that order, as a real page load would call
		// them.
		shadow.getWebViewClient().onPageStarted(web, resultUrl, null);
		shadow.getWebChromeClient().onJsAlert(web, resultUrl, alert, null);
		shadow.getWebViewClient().onPageFinished(web, resultUrl);
		return NoteFlow.next(auth);
	}

	@Test
	public void facebookPhotoComesBackAndTheShareReachesTheServer() throws Exception {
		Activity select = signIn(1, "fbuser");
		assertTrue(select instanceof BookSelectActivity);
		NoteFlow.tap(select, "文章と写真で応援");
		Activity message = NoteFlow.next(select);
		((EditText) message.findViewById(R.id.edittxt_book_message_message)).setText("がんばれ日本！");

		message.findViewById(R.id.btn_book_message_photo).performClick();
		NoteFlow.pickItem(1);
		Activity album = NoteFlow.next(message);
		ListView albums = album.findViewById(R.id.list_book_fbalbum);
		// The first album opens its photo grid.
		albums.performItemClick(null, 0, 0);
		Activity photos = NoteFlow.next(album);
		GridView grid = photos.findViewById(R.id.grid_book_fbphoto);
		assertEquals(5, grid.getCount());
		// A cell is ignored until its page of the album has arrived.
		assertTrue(Host.waitFor(10000, () -> {
			// Clicks the fifth cell again on each poll until a click starts a screen, for up to 10
			// seconds.
			grid.performItemClick(null, 4, 4);
			return shadowOf(photos).peekNextStartedActivity() != null;
		}));
		Activity confirm = NoteFlow.next(photos);
		ImageView picture = confirm.findViewById(R.id.img_book_fbconfirm);
		// The confirm screen must have loaded the picture before it is used.
		assertTrue(Host.waitFor(10000, () -> picture.getDrawable() != null));
		NoteFlow.tap(confirm, "この写真を使う");
		// Each finished screen's result is handed back down the chain: confirm to photos, photos
		// to album, album to message.
		NoteFlow.giveResult(confirm, photos);
		NoteFlow.giveResult(photos, album);
		NoteFlow.giveResult(album, message);
		Bitmap photo = ((BitmapDrawable) ((ImageView) message.findViewById(R.id.btn_book_message_photo)).getDrawable()).getBitmap();
		// The chosen photo's centre pixel must match within 12 per colour channel.
		assertTrue(NoteFlow.near(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2), 0x6A1B9A));

		NoteFlow.tap(message, "投稿内容確認");
		Activity preview = NoteFlow.next(message);
		NoteFlow.tap(preview, "投稿する");
		Activity share = NoteFlow.next(preview);
		assertEquals(new ConfigPreferences(share).getDefaultFacebookMessage(),
				((TextView) share.findViewById(R.id.txt_book_share_facebook_default_message)).getText().toString());
		((EditText) share.findViewById(R.id.txt_book_share_comment)).setText("見てね");
		// The visibility choice tapped here is expected to arrive in the share record as scope 1.
		NoteFlow.tap(share, "公開");
		NoteFlow.tap(share, "紹介する");
		Activity shareConfirm = NoteFlow.next(share);
		NoteFlow.tap(shareConfirm, "紹介する");
		assertTrue(NoteFlow.next(shareConfirm) instanceof BookMessageThanksActivity);

		Map<String, Object> posted = standIns.server.note.messages.get(0);
		assertEquals("fbuser", posted.get("nickname"));
		assertEquals("がんばれ日本！", posted.get("message"));
		// The photo (the album's fifth, a purple circle) fills the page's photo frame.
		assertTrue(NoteFlow.shows(NoteFlow.page(posted), 40 + 170, 40 + 170, 0x6A1B9A));
		// The share record repeats the posted message's share_id, with the comment typed above as
		// its text.
		assertEquals(Map.of("share_id", posted.get("share_id"), "sns", "fb", "text", "見てね", "scope", "1"),
				standIns.server.note.shares.get(0));
	}

	@Test
	public void twitterShareOfAPageWithAGalleryPhotoReachesTheServer() throws Exception {
		// Registers the Gallery content provider under the authority "media" so the app's picker
		// can query it.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		File picture = new File(Host.app().getCacheDir(), "IMG_0001.png");
		// Copies a picture from the server's data directory into the cache so the gallery has a
		// file to hand out.
		Files.copy(new File(StubServer.DATA, "static/note/photo3.png").toPath(), picture.toPath());
		Activity select = signIn(0, "twuser");
		NoteFlow.tap(select, "文章と写真で応援");
		Activity message = NoteFlow.next(select);
		((EditText) message.findViewById(R.id.edittxt_book_message_message)).setText("いけ！");
		message.findViewById(R.id.btn_book_message_photo).performClick();
		// Answers the photo button's picker with the new gallery entry.
		Gallery.pick(message, gallery.add(picture));
		NoteFlow.tap(message, "投稿内容確認");
		Activity preview = NoteFlow.next(message);
		NoteFlow.tap(preview, "投稿する");
		Activity share = NoteFlow.next(preview);
		// No comment is typed on this share, so its text is expected to be the default Twitter
		// message.
		NoteFlow.tap(share, "紹介する");
		assertTrue(NoteFlow.next(share) instanceof BookMessageThanksActivity);

		Map<String, Object> posted = standIns.server.note.messages.get(0);
		// The gallery's photo (a green 640x480) in the page's photo frame.
		assertTrue(NoteFlow.shows(NoteFlow.page(posted), 200, 200, 0x2E7D32));
		Map<String, Object> shared = standIns.server.note.shares.get(0);
		assertEquals(posted.get("share_id"), shared.get("share_id"));
		assertEquals("tw", shared.get("sns"));
		assertEquals(new ConfigPreferences(share).getDefaultTwitterMessage(), shared.get("text"));
	}
}
