/*
 * Follows the note's nickname route from the introduction screen. The user picks the third list
 * item, enters a nickname, agrees to the terms, draws a stroke, previews and posts. The drawn page
 * must reach standIns.server as a 600x800 PNG, with the stroke where the canvas centre falls. A
 * second test checks that a nickname containing a listed word brings up a refusal dialog and opens
 * no further screen. Native graphics mode makes drawing produce real pixels that can be checked.
 */
package jp.garnedex.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.util.Map;

import greendroid.app.GDActivity;
import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.host.ManagedDialogs;
import jp.garnedex.menu.activity.MenuActivity;
import jp.garnedex.note.activity.BookDrawActivity;
import jp.garnedex.note.activity.BookMessageThanksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The note's nickname route, drawing a page and posting it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class NicknameRouteTest {

	@Rule
	public final StandIns standIns = new StandIns();

	/** Chooses the nickname route and enters the nickname. */
	private Activity nickname(String name) throws Exception {
		Activity intro = NoteFlow.openNote();
		NoteFlow.tap(intro, "メッセージを投稿する");
		// Item 2 of the list dialog is the nickname route; the nickname dialog then shows.
		NoteFlow.pickItem(2);
		AlertDialog dialog = (AlertDialog) Host.dialog();
		((EditText) dialog.findViewById(R.id.txt_book_introduction_nickname)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return intro;
	}

	@Test
	public void drawnPageReachesTheServerAsAPngOfThePageSize() throws Exception {
		Activity terms = NoteFlow.next(nickname("応援太郎"));
		NoteFlow.tap(terms, "同意して進む");
		Activity select = NoteFlow.next(terms);
		NoteFlow.tap(select, "手書きで応援");
		BookDrawActivity draw = (BookDrawActivity) NoteFlow.next(select);
		// The window is drawn once before the stroke, as the screen would show it.
		NoteFlow.show(draw);

		// A stroke across the middle of the drawing panel, which shows the page's canvas centred.
		View panel = draw.findViewById(R.id.panel_draw);
		// Centre of the panel; the stroke runs from 30 px left of it to 30 px right, with one move
		// in between.
		float cx = panel.getWidth() / 2f, cy = panel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 30, cy, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx, cy, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, cx + 30, cy, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx + 30, cy, 0));

		ViewGroup bar = ((GDActivity) draw).getActionBar_2();
		// The last item on the action bar is the one that leads on to the preview.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Activity preview = NoteFlow.next(draw);
		NoteFlow.tap(preview, "投稿する");
		Activity thanks = NoteFlow.next(preview);
		assertTrue(thanks instanceof BookMessageThanksActivity);

		Map<String, Object> message = standIns.server.note.messages.get(0);
		assertEquals("応援太郎", message.get("nickname"));
		BufferedImage page = NoteFlow.page(message);
		assertEquals(600, page.getWidth());
		assertEquals(800, page.getHeight());
		// The canvas (520x620 at 40,40) has its centre at 300,350 on the page: the black stroke.
		assertTrue(NoteFlow.shows(page, 300, 350, 0x000000));
		// The point 300,200 lies inside the canvas (40 to 560 wide, 40 to 660 high) but 150 px
		// above the stroke, so it must stay white.
		assertTrue(NoteFlow.shows(page, 300, 200, 0xFFFFFF));

		NoteFlow.tap(thanks, "トップへ戻る");
		assertEquals(MenuActivity.class.getName(), shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nicknameWithAListedWordIsRefused() throws Exception {
		// The refusal dialog may take time to appear, so it is polled for up to 10 seconds.
		Activity intro = nickname("ばかやろう");
		assertTrue(Host.waitFor(10000, () -> Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView())
				.contains("使用できない言葉が含まれています。")));
		// The refused nickname must not lead to any further screen.
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
