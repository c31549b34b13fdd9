/*
 * A zoomable, pannable Android view that shows one page from FCNativeInterface. A background
 * RenderThread first fits the page into the view as one bitmap. When zoomed, it later renders
 * sharper view-sized tiles for the current scale and offsets. Pinch, double-tap, fling and drag
 * all change the shared scale and offsets and set needsTileUpdate, which the render thread polls.
 * onDraw draws the newest matching tile, or else the fitted bitmap under a translate-and-scale
 * transform. Nothing renders until setPDFPageNumber has been called and onSizeChanged has queued a
 * request; release stops the thread and recycles the bitmap.
 */
package pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Scroller;

import java.util.concurrent.LinkedBlockingDeque;

import jp.co.obranix.finalcode.reader.fc.FCNativeInterface;

public class PdfView extends View {
	/**
	 * Stays -1 until the render thread gets a usable handle, and goes back to -1 after the thread
	 * leaves its loop.
	 */
	private long pageHandle = -1;
	private int pageNumber = -1;
	private Bitmap pageBitmap = null;
	private int pageWidth = -1;
	private int pageHeight = -1;
	/**
	 * Page size in pixels at scale 1, fitted inside the view with the aspect ratio kept; stays
	 * zero until the first successful render.
	 */
	private int fittedWidth = 0;
	private int fittedHeight = 0;
	/**
	 * 1 means the fitted page; pinch clamps it to [1, maxScale] and double-tap sets it to 1 or
	 * maxScale. It is volatile because the render thread reads it.
	 */
	private volatile float scale = 1f;
	private float maxScale = 8f;
	/**
	 * Translation in view pixels, applied before scaling, so content point p appears at offset +
	 * scale * p.
	 */
	private float offsetX;
	private float offsetY;
	private float lastX;
	private float lastY;
	/**
	 * The pointer whose movement drives the drag; it is handed to another finger on
	 * ACTION_POINTER_UP.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private boolean dragged = false;
	private Paint paint = new Paint();
	private Thread renderThread = null;
	/**
	 * Set when a pinch, double-tap, fling or drag ends; the render thread clears it and renders
	 * one tile.
	 */
	private boolean needsTileUpdate = false;
	RenderThread renderer = null;
	private Scroller scroller;
	private ScaleGestureDetector scaleDetector;
	private Handler handler;
	private GestureDetector gestureDetector;
	/**
	 * The render thread clears this before adding a tile, and onDraw clears it before putting back
	 * the one it drew.
	 */
	private LinkedBlockingDeque<PageTile> tiles = new LinkedBlockingDeque<PageTile>(
			32);
	/**
	 * Set by a touch-down during a fling; the fling runnable sees it on its next pass, aborts the
	 * scroller and resets it.
	 */
	private boolean stopFling = false;

	/**
	 * A view-sized pixel array rendered for one scale, offset and view size. left, top,
	 * scaledWidth and scaledHeight record where the page lies inside it, so onDraw can paint the
	 * margins.
	 */
	private class PageTile {
		public float scale;
		public float offsetX;
		public float offsetY;
		public int viewWidth = 0;
		public int viewHeight = 0;
		public int scaledWidth = 0;
		public int scaledHeight = 0;
		public int left = 0;
		public int top = 0;
		public int[] pixels = null;

		/**
		 * Exact float equality with the view's live state, so any zoom, pan, resize or re-fit
		 * after the tile was requested makes it stale.
		 */
		public boolean isCurrent() {
			return scale == PdfView.this.scale && offsetX == PdfView.this.offsetX
					&& offsetY == PdfView.this.offsetY
					&& viewWidth == getWidth() 
					&& viewHeight == getHeight()
					&& scaledWidth == Math.round(PdfView.this.fittedWidth * PdfView.this.scale)
					&& scaledHeight == Math.round(PdfView.this.fittedHeight * PdfView.this.scale);
		}

	}

	public PdfView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event. With scale 2, factor 1.5 and
				// maxScale 8, scale becomes 3.
				float factor = detector.getScaleFactor();
				scale = Math.max(1.0f, Math.min(scale * factor, maxScale));

				if (scale < maxScale) {
					float focusx = detector.getFocusX();
					float focusy = detector.getFocusY();
					// Anchors on the focus point. With focus 100, offsetX 0 and factor 1.5:
					// scaledx is 150, so offsetX becomes -50. Content under x=100 then stays
					// there, since -50 + 1.5 * 100 = 100.
					float scaledx = (focusx - offsetX) * factor;
					float scaledy = (focusy - offsetY) * factor;
					offsetX -= scaledx - (focusx - offsetX);
					offsetY -= scaledy - (focusy - offsetY);
				}

				// At fitted scale the page must sit exactly where the fitted bitmap draws it, with
				// no leftover shift.
				if (scale == 1.0f) {
					offsetX = 0f;
					offsetY = 0f;
				}

				invalidate();
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Tiles are requested only once the pinch ends; until then the fallback bitmap is
				// drawn stretched.
				needsTileUpdate = true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float focusx;
				float focusy;
				float scaledx;
				float scaledy;
				// Double-tap toggles between the fitted scale and maxScale.
				if (scale > 1.0f) {
					scale = 1.0f;
					offsetX = 0f;
					offsetY = 0f;
				} else {
					// Offsets are zeroed first, so the anchoring gives offsetX = x * (1 - scale).
					// With a tap at 100 and maxScale 8, offsetX is -700, and -700 + 8 * 100 = 100
					// keeps the tapped point under the finger.
					scale = maxScale;
					offsetX = 0f;
					offsetY = 0f;
					focusx = e.getX();
					focusy = e.getY();
					scaledx = (focusx - offsetX) * scale;
					scaledy = (focusy - offsetY) * scale;
					offsetX -= scaledx - (focusx - offsetX);
					offsetY -= scaledy - (focusy - offsetY);
				}

				invalidate();
				needsTileUpdate = true;
				return true;
			}

			@Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // Confines the fling to a box 400 px each way around the lift point.
                int minx = (int) (e2.getX() - 400.0f);
                int maxx = (int) (e2.getX() + 400.0f);
                int miny = (int) (e2.getY() - 400.0f);
                int maxy = (int) (e2.getY() + 400.0f);
                // The scroller tracks a virtual finger position starting where the finger lifted.
                // Each frame, the change in that position is added to the offsets.
                scroller.fling((int) e2.getX(), (int) e2.getY(), (int) velocityX, (int) velocityY, minx, maxx, miny,
                        maxy);

                // A frame loop on the view's handler, captured in onSizeChanged: the runnable
                // reposts itself until the scroller finishes.
                handler.post(new Runnable() {
                    public void run() {
                        if (stopFling) {
                            stopFling = false;
                            scroller.abortAnimation();
                            return;
                        }

                        scroller.computeScrollOffset();

                        int newX = scroller.getCurrX();
                        int newY = scroller.getCurrY();

                        if (scale > 1.0f) {
                            // lastX and lastY were last set by the drag path at the finger
                            // position, which is also where the scroller starts, so the first
                            // delta does not jump.
                            float deltaX = newX - lastX;
                            float deltaY = newY - lastY;
                            offsetX += deltaX;
                            offsetY += deltaY;

                            // compute bounds
                            int viewWidth = getWidth();
                            int viewHeight = getHeight();
                            int actualFittedWidth = Math.round(fittedWidth * scale);
                            int actualFittedHeight = Math.round(fittedHeight * scale);
                            int scaledWidth = Math.round(viewWidth * scale);
                            int scaledHeight = Math.round(viewHeight * scale);

                            // left is the zoomed page's centred margin, clamped to 0 when the page
                            // is wider than the view. The page's left edge sits on screen at
                            // offsetX + minX. For a 1000 px view, fittedWidth 800 and scale 2:
                            // left is 0 and minX is 200, so offsets in [-800, -200] keep both
                            // edges outside the view.
                            float left = (viewWidth - actualFittedWidth) / 2;
                            float top = (viewHeight - actualFittedHeight) / 2;
                            float minX = (scaledWidth - actualFittedWidth) / 2;
                            float minY = (scaledHeight - actualFittedHeight) / 2;
                            left = left < 0 ? 0 : left;
                            top = top < 0 ? 0 : top;

                            // The fling stops as soon as a page edge comes inside its margin; the
                            // render thread later pulls the page back.
                            if (offsetX + minX > left) {
                                scroller.abortAnimation();
                            }

                            if (viewWidth - (minX + offsetX + actualFittedWidth) > left) {
                                scroller.abortAnimation();
                            }

                            if (offsetY + minY > top) {
                                scroller.abortAnimation();
                            }
                            if (viewHeight - (minY + offsetY + actualFittedHeight) > top) {
                                scroller.abortAnimation();
                            }

                            lastX = newX;
                            lastY = newY;
                            invalidate();
                        }

                        if (!scroller.isFinished()) {
                            handler.post(this);
                        } else {
                            // Only a finished fling asks for a tile, so no tile is rendered
                            // mid-scroll.
                            needsTileUpdate = true;
                        }
                    }
                });

                return true;
            }
		});

		setDrawingCacheEnabled(true);

		// Fill paint in the background colour, used for margins and for clearing before the page
		// is drawn.
		paint.setStyle(Paint.Style.FILL);

		scroller = new Scroller(context, new BounceInterpolator());

		// The render thread runs from construction until release stops it.
		renderer = new RenderThread();
		renderThread = new Thread(renderer);
		renderThread.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// getHandler returns the handler only once the view is attached, and a size change is the
		// first point this code uses. Each size change queues one render, which re-fits the page
		// to the new size.
		handler = getHandler();
		renderer.requestRender();
	}

	/**
	 * The stop flag is checked once per loop pass. Joining therefore waits for the current pass, a
	 * sleep of up to 100 ms, and the native cleanup loop at the end of run.
	 */
	public void release(boolean waitForRenderExit) {
		if (renderer != null && renderThread != null) {
			renderer.stop();
			if (waitForRenderExit) {
				try {
					renderThread.join();
				} catch (InterruptedException e) {
				}
			}
		}

		if (pageBitmap != null) {
			pageBitmap.recycle();
		}

		pageBitmap = null;
		renderer = null;
		renderThread = null;

		destroyDrawingCache();
	}

	public boolean isScrolling() {
		return !scroller.isFinished();
	}

	public float getCurrentScale() {
		return scale;
	}

	// -1 = prev page, 1 = next page, 0 no change)
	public int getNextPage() {
		// Uses the same edge test as the fling. At scale 1 with zero offset, offsetX + minX equals
		// left, so the method returns 0.
		int width = getWidth();
		int actualFittedWidth = Math.round(fittedWidth * scale);
		int scaledWidth = Math.round(width * scale);

		float left = (width - actualFittedWidth) / 2;
		float minX = (scaledWidth - actualFittedWidth) / 2;
		left = left < 0 ? 0 : left;

		// flip to previous page if offset beyond left
		if (offsetX + minX > left) {
			return -1;
		}

		// flip to next page if offset beyond right
		if (width - (minX + offsetX + actualFittedWidth) > left) {
			return 1;
		}

		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		// Only the newest tile is used; older ones are dropped. A tile made for a different scale,
		// offset or view size is not drawn, and nothing else is drawn in that frame. A current
		// tile is kept, behind any newer one, for the redraws until zoom or pan changes.
		PageTile tile = tiles.pollLast();
		tiles.clear();

		if (tile != null) {
			if (tile.isCurrent()) {
				tiles.addFirst(tile);
				canvas.drawBitmap(tile.pixels, 0, tile.viewWidth, 0, 0, tile.viewWidth, tile.viewHeight,
						true, null);
				// These four rects cover the strips outside the page. When the zoomed page
				// overflows the view, left is negative or the far edge passes the view, and those
				// rects are empty.
				canvas.drawRect(0f, 0f, tile.left, tile.viewHeight, paint);
				canvas.drawRect(tile.left + tile.scaledWidth, 0f, tile.viewWidth, tile.viewHeight, paint);
				canvas.drawRect(0f, 0f, tile.viewWidth, tile.top, paint);
				canvas.drawRect(0f, tile.top + tile.scaledHeight, tile.viewWidth, tile.viewHeight, paint);
			}
		} else {
			// Fallback: the fitted bitmap stretched by the canvas transform, which is blurry at
			// high zoom until a tile arrives. The render thread recycles the bitmap only under the
			// same lock.
			synchronized (this) {
				if (pageBitmap != null) {
					// Translate, then scale, so the bitmap maps through offset + scale * p, the
					// same mapping the tiles use.
					canvas.translate(offsetX, offsetY);
					canvas.scale(scale, scale);
					canvas.drawBitmap(pageBitmap, 0f, 0f, null);
				} else {
					// Before the first bitmap exists, the whole view is filled with the background
					// colour.
					canvas.drawPaint(paint);
				}
			}
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		// Keeps the margin paint the same colour as the view background.
		paint.setColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// The scale detector only receives events while two or more pointers are down.
		if (ev.getPointerCount() > 1) {
			scaleDetector.onTouchEvent(ev);
		}

		// Events a gesture listener consumes, such as a double-tap, skip the manual drag path.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		float x, y, deltaX, deltaY;
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getX();
			y = ev.getY();
			if (!scroller.isFinished()) {
				// The fling itself is stopped by its runnable, on the handler thread.
				stopFling = true;
			}
			lastX = x;
			lastY = y;
			activePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the active pointer's coordinates are followed, so a second finger does not make
			// the drag jump.
			final int pointerIndex = ev.findPointerIndex(activePointerId);
			if (pointerIndex == -1) {
				// Bizzare multitouch error (try to ignore)
				break;
			}

			x = ev.getX(pointerIndex);
			y = ev.getY(pointerIndex);

			// Dragging moves the page only when zoomed and not pinching, but lastX and lastY are
			// still updated so the next drag starts without a jump.
			if (!scaleDetector.isInProgress() && scale > 1f) {
				deltaX = x - lastX;
				deltaY = y - lastY;
				// The render thread clamps the offsets under the same lock.
				synchronized (this) {
					offsetX += deltaX;
					offsetY += deltaY;
				}
			}

			lastX = x;
			lastY = y;

			invalidate();
			dragged = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			if (dragged) {
				needsTileUpdate = true;
				dragged = false;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Index of the lifting pointer. If it was the active one, the other of the first two
			// pointers takes over from its own position.
			final int pointerIndex2 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex2);
			if (pointerId == activePointerId) {
				final int newIndex = pointerIndex2 == 0 ? 1 : 0;
				lastX = ev.getX(newIndex);
				lastY = ev.getY(newIndex);
				activePointerId = ev.getPointerId(newIndex);
			}
			break;
		case MotionEvent.ACTION_UP:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			if (dragged) {
				needsTileUpdate = true;
				dragged = false;
			}
			break;
		}
		return true;
	}

	public void setPDFPageNumber(int pageNumber) {
		// Read by the render thread; rendering starts on the next pending request.
		this.pageNumber = pageNumber;
	}

	public void setMaxScale(float scale) {
		// Used by both the pinch clamp and double-tap.
		this.maxScale = scale;
	}

	/**
	 * Polls roughly every 100 ms. It fits and renders the page whenever a request is pending, and
	 * renders a tile whenever needsTileUpdate is set.
	 */
	private class RenderThread implements Runnable {
		private volatile boolean stopped = false;
		/**
		 * Decremented only after a successful render, so a failed attempt is retried after 10 ms.
		 */
		private int pendingRequests = 0;

		public RenderThread() {

		}

		public void requestRender() {
			synchronized (this) {
				pendingRequests++;
			}
		}

		public void stop() {
			stopped = true;
		}

		@Override
		public void run() {
			for (;;) {
				if (stopped) {
					break;
				}

				boolean renderPending = false;
				synchronized (this) {
					renderPending = pendingRequests > 0;
				}

				// Nothing happens until a page number is set.
				if (renderPending && pageNumber != -1) {
					// drop the previous page bitmap, not while onDraw draws it
					synchronized (PdfView.this) {
						if (pageBitmap != null) {
							pageBitmap.recycle();
							pageBitmap = null;
						}
					}
					postInvalidate();

					boolean rendered = false;

					// load the page
					if (pageHandle == -1) {
						// A result of -1 ends the thread. A result of -99 leaves the handle at -1,
						// so the next pass asks again. Any other value is kept as the handle.
						pageHandle = FCNativeInterface.b(pageNumber);
						if (pageHandle == -1) {
							stopped = true;
							break; // failed, no more attempts, the view is trash
						}
						
						if (pageHandle == -99) {
							pageHandle = -1;
						}
					}

					if (pageHandle != -1) {
						// scale and plop
						int viewWidth = getWidth();
						int viewHeight = getHeight();

						pageHeight = FCNativeInterface.getPDFPageHeight(pageHandle);
						pageWidth = FCNativeInterface.getPDFPageWidth(pageHandle);

						// Takes the smaller ratio, so the page fits both ways. For a 1000x1600
						// view and a 600x800 page, the ratios are 1.667 and 2.0. The scale is
						// 1.667, giving 1000x1333 with tempY 133 (integer division).
						float scale = (float) viewWidth / pageWidth < (float) viewHeight / pageHeight
								? (float) viewWidth / pageWidth
								: (float) viewHeight / pageHeight;

						fittedWidth = Math.round(pageWidth * scale);
						fittedHeight = Math.round(pageHeight * scale);

						float tempX = (viewWidth - fittedWidth) / 2;
						float tempY = (viewHeight - fittedHeight) / 2;

						// render to a bitmap on this thread
						int[] pixels = FCNativeInterface.a(pageHandle, 0, 0, fittedWidth, fittedHeight,
								fittedWidth, fittedHeight, 0);
						// A null array leaves rendered false, which leads to a 10 ms pause and a
						// retry of the same request.
						if (pixels != null) {
							// drawn in full before onDraw sees it
							Bitmap bitmap;
							// possible OOM, we'll live on a little longer
							try {
								// The bitmap is the full view size, with the page centred on the
								// background fill.
								bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
							} catch (OutOfMemoryError e) {
								// poor man's workaround to help when on a
								// memory crunch
								if (pageBitmap != null) {
									pageBitmap.recycle();
									pageBitmap = null;
								}
								// ARGB_4444 uses two bytes per pixel instead of four.
								bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
							}
							Canvas c = new Canvas(bitmap);
							c.drawPaint(paint);
							c.drawBitmap(pixels, 0, fittedWidth, tempX, tempY, fittedWidth, fittedHeight, true, null);
							synchronized (PdfView.this) {
								pageBitmap = bitmap;
							}
								
							// Every successful render resets zoom and pan, so a resize drops the
							// user's zoom.
							offsetX = 0f;
							offsetY = 0f;
							PdfView.this.scale = 1f;

							synchronized (this) {
								// One request is consumed per render, so several queued size
								// changes lead to as many renders.
								pendingRequests--;
							}

							postInvalidate();
							rendered = true;
						}
					}

					if (!rendered) {
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
						continue;
					}
				}

				if (needsTileUpdate) {
					needsTileUpdate = false;
					long sleepMillis = 100L;
					// Tiles are rendered only when zoomed and no fling is running; otherwise the
					// flag is just cleared.
					if (scale > 1f && scroller.isFinished()) {
						// compute bounds
						int viewWidth = getWidth();
						int viewHeight = getHeight();
						int actualFittedWidth = Math.round(fittedWidth * scale);
						int actualFittedHeight = Math.round(fittedHeight * scale);
						int scaledWidth = Math.round(viewWidth * scale);
						int scaledHeight = Math.round(viewHeight * scale);

						int left = (viewWidth - actualFittedWidth) / 2;
						int top = (viewHeight - actualFittedHeight) / 2;
						float fleft = left;
						float ftop = top;
						float minX = (scaledWidth - actualFittedWidth) / 2;
						float minY = (scaledHeight - actualFittedHeight) / 2;
						fleft = fleft < 0 ? 0 : fleft;
						ftop = ftop < 0 ? 0 : ftop;

						// Pulls the zoomed page back so no edge sits beyond its centred margin,
						// then renders at the clamped offset. Panning moves the offsets under the
						// same lock.
						synchronized (PdfView.this) {
							// Pulls each edge back to its margin. In the 1000/800/scale 2 example,
							// offsetX -100 puts the edge at 100 > 0, so offsetX becomes -200.
							if (offsetX + minX > fleft) {
								offsetX -= (offsetX + minX) - fleft;
							}

							if (viewWidth - (minX + offsetX + actualFittedWidth) > fleft) {
								offsetX += viewWidth - (minX + offsetX + actualFittedWidth) - fleft;
							}

							if (offsetY + minY > ftop) {
								offsetY -= (offsetY + minY) - ftop;
							}
							if (viewHeight - (minY + offsetY + actualFittedHeight) > ftop) {
								offsetY += viewHeight - (minY + offsetY + actualFittedHeight) - ftop;
							}
						}

						postInvalidate();

						float scaledleft = (viewWidth - fittedWidth) / 2;
						float scaledtop = (viewHeight - fittedHeight) / 2;
						// The screen position of the zoomed page's top-left corner, which equals
						// offset + minX. In that example, -200 + 100 * 2 = 0.
						int x = Math.round(offsetX + scaledleft*scale);
						int y = Math.round(offsetY + scaledtop*scale);
						PageTile pt = new PageTile();
						pt.scale = scale;
						pt.offsetX = offsetX;
						pt.offsetY = offsetY;
						pt.viewWidth = viewWidth;
						pt.viewHeight = viewHeight;
						pt.scaledWidth = actualFittedWidth;
						pt.scaledHeight = actualFittedHeight;
						pt.left = left;
						pt.top = top;
						pt.pixels = FCNativeInterface.a(pageHandle, x, y, actualFittedWidth,
								actualFittedHeight, viewWidth, viewHeight, 0);
						if (pt.pixels == null) {
							sleepMillis = 10L;
						} else {
							// A tile is dropped if zoom, pan or size changed while it was being
							// rendered.
							if (pt.isCurrent()) {
								tiles.clear();
								tiles.addLast(pt);
								postInvalidate();
							}
						}
					}
					try {
						// After a null pixel array the pause is 10 ms instead of 100 ms.
						Thread.sleep(sleepMillis);
					} catch (Exception ex) {
					}
				} else {
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
				}
			}

			if (pageHandle != -1) {
			    // After the loop, FCNativeInterface.c is called again every 10 ms while it returns
			    // -99. The handle and page number are then reset.
			    while (FCNativeInterface.c(pageHandle) == -99) {
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {
					}
			    }
				
				pageHandle = -1;
				pageNumber = -1;
			}
		}
	}
}
