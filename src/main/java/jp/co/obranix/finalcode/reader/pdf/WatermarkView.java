/*
 * Tiles the watermark lines over the view in a slanted grid. The grid is laid out on a square as
 * wide as the view's diagonal and centred on the view, then the canvas is rotated about the
 * centre, so no corner is left bare after rotation. Both setters trigger a redraw.
 */
package jp.co.obranix.finalcode.reader.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 透かし
 * Draws its texts repeated across the view, slanted and see-through so that the page under it
 * stays readable.
 */
public class WatermarkView extends View {
	/**
	 * Alpha out of 255 that setColor always applies, so the text stays see-through whatever colour
	 * is given.
	 */
	private static final int ALPHA = 0x60;
	private String[] content = new String[0];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WatermarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setContent(String[] content) {
		this.content = content;
		invalidate();
	}

	/** "#rrggbb" */
	public void setColor(String color) {
		paint.setColor(Color.parseColor(color));
		// Must follow setColor, because setting the parsed colour also sets its full alpha.
		paint.setAlpha(ALPHA);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (content.length == 0) {
			return;
		}
		float textWidth = 0;
		for (String text : content) {
			textWidth = Math.max(textWidth, paint.measureText(text));
		}
		float line = paint.getFontSpacing();
		// Each block of lines is spaced from the next by the widest line plus two line heights, so
		// no block runs into its neighbour.
		float stepX = textWidth + line * 2;
		// With two lines, stepY is three line heights: the block's own lines plus one blank line.
		float stepY = line * (content.length + 1);
		float diagonal = (float) Math.hypot(getWidth(), getHeight());
		// Example: for a 300x400 view the diagonal is 500, so left is -100 and top is -50. The
		// square runs past every edge far enough that the -30° turn cannot swing an uncovered area
		// into view.
		float left = (getWidth() - diagonal) / 2;
		float top = (getHeight() - diagonal) / 2;

		canvas.save();
		canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
		for (float y = top; y < top + diagonal; y += stepY) {
			for (float x = left; x < left + diagonal; x += stepX) {
				for (int i = 0; i < content.length; i++) {
					// Line i's baseline is i+1 line heights below y, so the first line sits wholly
					// below the grid point.
					canvas.drawText(content[i], x, y + line * (i + 1), paint);
				}
			}
		}
		canvas.restore();
	}
}
