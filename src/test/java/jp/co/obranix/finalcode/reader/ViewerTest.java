package jp.co.obranix.finalcode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;

import jp.co.obranix.finalcode.reader.fc.FCPDFActivity;
import jp.co.obranix.finalcode.reader.file_manager.FileManagerActivity;
import jp.co.obranix.finalcode.reader.pdf.PDFViewPager;
import pdfview.PdfView;

/** Job 7: the PDF viewer. Native graphics, so that drawn pages hold their pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends ReaderTestBase {
	private static PdfView currentPage(FCPDFActivity viewer) {
		PDFViewPager pager = viewer.findViewById(R.id.view_pager);
		// Each page view carries its position as its tag.
		return pager.findViewWithTag(pager.getCurrentItem());
	}

	/**
	 * Waits until the page's full render has ended, its reset of zoom and pan included: the
	 * bitmap is assigned before that reset, the pending count is lowered only after it.
	 */
	private static Bitmap awaitRendered(PdfView page) {
		// The renderer object doubles as the lock. Reading both fields under it sees them as one
		// state.
		Object renderer = ReflectionHelpers.getField(page, "renderer");
		idleUntil(() -> {
			synchronized (renderer) {
				return (int) ReflectionHelpers.getField(renderer, "pendingRequests") == 0
						&& ReflectionHelpers.getField(page, "pageBitmap") != null;
			}
		});
		return ReflectionHelpers.getField(page, "pageBitmap");
	}

	/** One touch event on the pager, then a pause of the clock. */
	private static void touch(View pager, long start, int action, float x, float y, long pause) {
		// Every event of a gesture shares the down time start, while its event time is the clock
		// now.
		MotionEvent event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0);
		pager.dispatchTouchEvent(event);
		event.recycle();
		// This advances the paused test clock, not real time.
		SystemClock.sleep(pause);
	}

	private static void tap(View pager, float x, float y) {
		long start = SystemClock.uptimeMillis();
		// A 60 ms hold stays a tap, well under the long-press timeout.
		touch(pager, start, MotionEvent.ACTION_DOWN, x, y, 60);
		touch(pager, start, MotionEvent.ACTION_UP, x, y, 60);
	}

	/** What the page's onDraw draws now. */
	private static Bitmap draw(PdfView page) {
		Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(drawn));
		return drawn;
	}

	/**
	 * A slow drag to the left (20 pixels a second, under any fling velocity): a page's fling
	 * re-posts itself until its scroller ends, which the paused clock never lets happen.
	 */
	private static void swipeLeft(View pager) {
		long start = SystemClock.uptimeMillis();
		// Each 40-pixel step takes 2000 ms, which is 20 pixels a second. Seven moves from 260 to
		// 20 make the drag 280 pixels long.
		touch(pager, start, MotionEvent.ACTION_DOWN, 300, 200, 2000);
		for (int x = 260; x >= 20; x -= 40) {
			touch(pager, start, MotionEvent.ACTION_MOVE, x, 200, 2000);
		}
		touch(pager, start, MotionEvent.ACTION_UP, 20, 200, 0);
		// the settling scroll ends on the frames that draw it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
	}

	@Test
	public void startGuideOpensFromTheFileListAndATapShowsTheBars() throws Exception {
		FileManagerActivity files = registeredFileList();
		FileListTest.clickRow(files, 0);
		awaitTask(files);
		FCPDFActivity viewer = next(files);

		assertEquals("1/1", label(viewer));
		// The maximum is the page count minus one, so a single page gives 0.
		assertEquals(0, ((SeekBar) viewer.findViewById(R.id.seek_bar)).getMax());
		assertEquals("FinalCode_Reader_StartGuide.pdf", ((TextView) viewer.findViewById(R.id.center_title)).getText().toString());
		// the render thread draws the page, white, into the view's bitmap
		Bitmap drawn = awaitRendered(currentPage(viewer));
		// The pixel is 40 rows above the bottom edge, at the horizontal middle. 0xffffffff is
		// opaque white.
		assertEquals(0xffffffff, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() - 40));

		View titleBar = viewer.findViewById(R.id.title_bar_layout);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
		tap(viewer.findViewById(R.id.view_pager), 160, 200);
		// A single tap is only confirmed once the double-tap timeout has passed, so the clock runs
		// 100 ms beyond it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.seek_bar).getVisibility());

		viewer.findViewById(R.id.left_back_text_menu).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void passwordPdfPagesSeekSwipeAndZoom() throws Exception {
		FileManagerActivity files = registeredFileList();
		open(files, protect(serverUrl, "deck.pdf", pdf(3, "pdf secret")));
		FCPDFActivity viewer = next(files);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.ENTER_PASSWORD), shadowOf(prompt).getTitle().toString());
		((EditText) shadowOf(prompt).getView()).setText("pdf secret");
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1/3", label(viewer));

		SeekBar seekBar = viewer.findViewById(R.id.seek_bar);
		PDFViewPager pager = viewer.findViewById(R.id.view_pager);
		// setProgress fires no stop-tracking callback, so the listener is called by hand. Progress
		// 2 is the third page.
		seekBar.setProgress(2);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("3/3", label(viewer));
		assertEquals(2, pager.getCurrentItem());

		// This jumps without animation, and idling lets the jump settle before the swipe starts.
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", label(viewer));

		// a double tap on the page's text zooms in there, and the sharp tile stays on each redraw
		PdfView page = currentPage(viewer);
		Bitmap fitted = awaitRendered(page);
		int x = 0;
		int y = 0;
		// Scans row by row for the first pixel with red at or below 128, taken as text. On a page
		// with none, getPixel throws once y passes the last row.
		while (Color.red(fitted.getPixel(x, y)) > 128) {
			x = (x + 1) % fitted.getWidth();
			y += x == 0 ? 1 : 0;
		}
		// Two taps at one point, about 120 ms apart, fall within the double-tap timeout.
		tap(pager, x, y);
		tap(pager, x, y);
		assertTrue(page.getCurrentScale() > 1f);
		Collection<?> tiles = ReflectionHelpers.getField(page, "tiles");
		// Waits until the zoom has rendered at least one sharp tile.
		idleUntil(() -> !tiles.isEmpty());
		assertTrue(draw(page).sameAs(draw(page)));

		// a zoomed page keeps the finger to pan instead of turning
		swipeLeft(pager);

		// The swipe must not have turned the page.
		assertEquals(1, pager.getCurrentItem());
	}
}
