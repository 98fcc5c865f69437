package uk.co.elvilia.androidapp.util.amazinglist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws a pinned section header over its top rows. The header's state, text and
 * alpha come from the AmazingAdapter (getPinnedHeaderState / configurePinnedHeader); an adapter
 * that is also a scroll listener is registered as this list's scroll listener.
 */
public class AmazingListView extends ListView {

	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;
	private AmazingAdapter adapter;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		if (view != null) {
			// measureChild reads the child's layout params, so the header needs some before the
			// first measure.
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// A fading edge would show through the header.
			setFadingEdgeLength(0);
		}
		// Has the new header measured and laid out.
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter leaves adapter null, which turns the pinned header off.
		this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
		// An adapter that is no scroll listener keeps the list's current listener.
		if (adapter instanceof OnScrollListener) {
			setOnScrollListener((OnScrollListener) adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			// Runs after every layout, so the header follows each scroll.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Shows, hides or pushes up the pinned header for the first visible row.
	 */
	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		// Adapter positions do not count the list's own header views.
		position -= getHeaderViewsCount();
		int y = 0;
		int alpha = 255;
		// 1 keeps the header at the top, fully opaque; 2 pushes it; any other value hides it.
		switch (adapter.getPinnedHeaderState(position)) {
		case 1:
			break;
		case 2:
			// The last row of a section: the header moves up with that row's bottom edge and fades.
			View firstView = getChildAt(0);
			if (firstView != null && firstView.getBottom() < headerHeight) {
				y = firstView.getBottom() - headerHeight;
				// Integer arithmetic: with a 60 px header and a first row ending at 45, y = -15
				// and alpha = 255 * 45 / 60 = 191.
				alpha = 255 * (headerHeight + y) / headerHeight;
			}
			break;
		default:
			headerVisible = false;
			return;
		}
		adapter.configurePinnedHeader(headerView, position, alpha);
		// Laid out again only when its offset changed.
		if (headerView.getTop() != y) {
			headerView.layout(0, y, headerWidth, headerHeight + y);
		}
		headerVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// The header is no child of the list, so super does not draw it; drawn after the rows,
			// it covers them.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
