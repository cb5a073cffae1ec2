/*
 * Drag tracker that pulls a chart series element outward or inward along its own radius and stores
 * the result as the data point's explosion. onStart copies the element's outline into points and
 * records the press position. Each moveBy projects the pointer onto the radius and shifts points
 * through tryMove. finish turns the outline's final distance from the plot centre into an
 * explosion percentage. shape holds the committed outline: commitBounds fills it, drawShadow draws
 * it, and isClamped reports whether it differs from points.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;

public class RotationHandle extends DragTracker {

	private SeriesElement host;

	private Region shape;

	private Region points;

	private int originX;

	private int originY;

	/**
	 * Displacement along the radius already applied to points, so each moveBy translates only the
	 * difference.
	 */
	private int offsetX;

	private int offsetY;

	public RotationHandle(ChartInputHandler input, SeriesElement host) {
		super(input);

		this.host = host;

		shape = new Region();
	}

	@Override
	public boolean canDrag() {
		return true;
	}

	@Override
	public void commitBounds() {
		shape.copyFrom(points);
	}

	@Override
	public Rect getBounds() {
		Rect r = points.getBounds();
		r.inflate(model.scrollX, model.scrollY);
		return r;
	}

	/**
	 * r2 = r * 100 / (percent + 100) is the radius without explosion, and the result is how far
	 * the outline point at index count / 4 lies beyond it. For r 100 and explosion 25, r2 is 80,
	 * so a point 110 from the centre gives 30.
	 */
	private double computeOffset() {
		final int cx = host.parent.getClipRegion().left + host.parent.getClipRegion().getHalfWidth();
		final int cy = host.parent.getClipRegion().top + host.parent.getClipRegion().getHalfHeight();

		final int r = host.parent.getClipRegion().getHalfWidth();
		final int percent = host.dataPoint.getExplosion();

		double r2 = (double) r - (double) (r * percent) / (double) (percent + 100);
		int mi = points.count / 4;
		return Math.sqrt((points.xs[mi] - cx) * (points.xs[mi] - cx) + (points.ys[mi] - cy) * (points.ys[mi] - cy)) - r2;
	}

	@Override
	public ChartElement2 getTarget() {
		return host;
	}

	@Override
	public int getKind() {
		return 32;
	}

	/**
	 * For series type 6 the first outline point is used. Otherwise the offset is laid along the
	 * item's angle in degrees, so an offset of 30 at angle 0 gives cx + 30.
	 */
	private int computeX() {
		if (host.parent.model.getSeriesType() == 6) {
			return points.xs[0];
		}

		final int cx = host.parent.getClipRegion().left + host.parent.getClipRegion().getHalfWidth();
		return (int) (cx + computeOffset() * Math.cos(host.parent.getValueAt(host.getIndex()) * Math.PI / 180) + 0.5);
	}

	private int computeY() {
		if (host.parent.model.getSeriesType() == 6) {
			return points.ys[0];
		}

		final int cy = host.parent.getClipRegion().top + host.parent.getClipRegion().getHalfHeight();
		return (int) (cy + computeOffset() * Math.sin(host.parent.getValueAt(host.getIndex()) * Math.PI / 180) + 0.5);
	}

	@Override
	public void endDrag(boolean finished) {
		if (finished) {
			model.markPlotLayout();
		}
		invalidateBounds();
	}

	@Override
	public void drawTo(Canvas cv) {
		cv.drawPolygon(points);
	}

	@Override
	public void drawShadow(Canvas cv) {
		cv.drawPolygon(shape);
	}

	@Override
	public boolean isClamped() {
		if (shape.sameAs(points)) {
			return false;
		}

		return true;
	}

	// Keeps the points inside the view and on the item's side of the plot centre.
	private boolean tryMove(double itemAngle, int dx, int dy) {
		Rect b = points.getBounds();
		boolean result = true;

		if (b.left + dx < ((Rect) model).left + model.scrollX || b.left + dx + b.width > ((Rect) model).left + ((Rect) model).width - model.scrollX || b.top + dy < ((Rect) model).top
				+ model.scrollY || b.top + dy + b.height > ((Rect) model).top + ((Rect) model).height - model.scrollY) {
			result = false;
		} else {
			final int cx = host.parent.getClipRegion().left + host.parent.getClipRegion().getHalfWidth();
			final int cy = host.parent.getClipRegion().top + host.parent.getClipRegion().getHalfHeight();

			final int x = computeX();
			final int y = computeY();

			// Rejects a step that would carry the anchor past the centre to the side opposite the
			// item's direction. At angle 0 with the anchor at cx + 10, a dx of -15 lands at cx - 5
			// and fails.
			if (Math.cos(itemAngle * Math.PI / 180) >= 0 && x + dx < cx) {
				result = false;
			} else if (Math.cos(itemAngle * Math.PI / 180) < 0 && x + dx > cx) {
				result = false;
			} else if (Math.sin(itemAngle * Math.PI / 180) >= 0 && y + dy < cy) {
				result = false;
			} else if (Math.sin(itemAngle * Math.PI / 180) < 0 && y + dy > cy) {
				result = false;
			}

			if (!result) {
				// After a rejected step, the outline is moved so that its anchor sits on the
				// centre.
				points.translate(cx - x, cy - y);
			}
		}

		if (result) {
			points.translate(dx, dy);
		}

		return result;
	}

	@Override
	public void moveBy(int x, int y) {
		double angle = host.parent.getValueAt(host.getIndex());
		final int cx = host.parent.getClipRegion().left + host.parent.getClipRegion().getHalfWidth();
		final int cy = host.parent.getClipRegion().top + host.parent.getClipRegion().getHalfHeight();

		final int r = host.parent.getClipRegion().getHalfWidth();
		int px = cx + (int) (r * Math.cos(angle * Math.PI / 180) + 0.5);
		int py = cy + (int) (r * Math.sin(angle * Math.PI / 180) + 0.5);

		// Projection of the drag onto the item's radius.
		double d;

		if (py == cy) {
			d = Math.abs(x - originX);
		} else if (px == cx) {
			d = Math.abs(y - originY);
		} else {
			// Distance from the pointer to the line that passes through the drag start
			// perpendicular to the radius; c2 normalises the line equation.
			double l2 = (double) (px - cx) / (py - cy);
			double b2 = (double) (originX * (cx - px)) / (py - cy) - originY;
			double c2 = Math.sqrt(l2 * l2 + 1);
			d = Math.abs(l2 * x + y + b2) / c2;
		}

		if (!ChartLayoutHelper.segmentsCross(originX, originY, x, y, cx, cy)) {
			d = -d;
		}

		int dx = (int) (d * Math.cos(angle * Math.PI / 180) + 0.5);
		int dy = (int) (d * Math.sin(angle * Math.PI / 180) + 0.5);

		// Offsets advance only when the step is accepted, so a rejected step is retried in full on
		// the next event.
		if (tryMove(angle, dx - offsetX, dy - offsetY)) {
			offsetX = dx;
			offsetY = dy;
		}
	}

	@Override
	public void resizeBy(int x, int y) {
	}

	@Override
	public void onStart(int x, int y) {
		points = host.parent.getBoundsAt(host.getIndex());
		super.onStart(x, y);

		offsetX = offsetY = 0;

		originX = x;
		originY = y;
	}

	@Override
	public void finish() {
		int r, x, y, px, cx, cy, percent;
		double d;

		cx = host.parent.getClipRegion().left + host.parent.getClipRegion().getHalfWidth();
		cy = host.parent.getClipRegion().top + host.parent.getClipRegion().getHalfHeight();

		r = host.parent.getClipRegion().getHalfWidth();
		percent = host.dataPoint.getExplosion();

		// px is the exploded part of the radius, so with r 100 and explosion 25 it is 20. An
		// anchor 120 from the centre then yields 100 * 120 / 80 = 150.
		px = r * percent / (percent + 100);
		x = computeX();
		y = computeY();

		d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
		host.dataPoint.setExplosion((int) (100.0 * d / (r - px) + 0.5));
	}
}
