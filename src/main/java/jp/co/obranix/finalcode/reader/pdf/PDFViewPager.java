package jp.co.obranix.finalcode.reader.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import pdfview.PdfView;

/**
 * PDFのページ送り
 * Its touches also go to the gesture detector (single tap shows or hides the bars). A zoomed page
 * that isn't pushed past its edge, or is still flinging, keeps the touch to pan.
 */
public class PDFViewPager extends ViewPager {
	private GestureDetector gestureDetector;

	public PDFViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the detector first, whoever consumes it; its result is ignored, so
		// paging is unchanged.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 表示中のページ (the adapter tags each page with its position)
		PdfView page = (PdfView) findViewWithTag(getCurrentItem());
		// Returning false leaves the move to the page, so a zoomed page pans instead of turning.
		if (page != null && (page.isScrolling() || (page.getCurrentScale() > 1f && page.getNextPage() == 0))) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
