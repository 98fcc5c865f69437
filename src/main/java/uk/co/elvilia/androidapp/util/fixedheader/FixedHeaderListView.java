/*
 * A ListView that draws the header of the top row's section over its rows, shifted up as the next
 * section's header comes near. It registers itself with the superclass as its own scroll listener,
 * keeps any listener set from outside in mOnScrollListener, and forwards every callback to it.
 * onScroll finds the section of the first visible adapter row, measures and lays out that header,
 * and works out mHeaderOffset; dispatchDraw then paints the header after the rows. The nested
 * click listener shares getSectionAdapter and turns raw positions into a section and a position
 * within it.
 */
package uk.co.elvilia.androidapp.util.fixedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of a SectionBaseAdapter whose current section header stays pinned at the top while its
 * items scroll, pushed away by the next section's header.
 */
public class FixedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    private OnScrollListener mOnScrollListener;
    /**
     * The pinned header, passed back to the adapter as convertView on the next scroll; null when
     * no header is drawn.
     */
    private View mCurrentHeader;
    /**
     * Vertical shift in pixels, zero or negative.
     */
    private float mHeaderOffset;

    public FixedHeaderListView(Context context) {
        super(context);
        // Calling super bypasses the override below, which would only store this as the forwarded
        // listener and leave the list without scroll callbacks.
        super.setOnScrollListener(this);
    }

    public FixedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public FixedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are added.
     * Any adapter that isn't a SectionBaseAdapter gives null, which turns off pinning and section
     * clicks.
     */
    static SectionBaseAdapter getSectionAdapter(ListAdapter adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionBaseAdapter ? (SectionBaseAdapter) adapter : null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        SectionBaseAdapter adapter = getSectionAdapter(getAdapter());
        // Header views are not counted: with one header view and first visible item 3, this is
        // adapter row 2.
        int first = firstVisibleItem - getHeaderViewsCount();
        // No header is pinned while a list header view or footer is the top row or nothing is
        // visible; invalidate clears a header drawn before.
        if (adapter == null || first < 0 || first >= adapter.getCount() || visibleItemCount == 0) {
            mCurrentHeader = null;
            mHeaderOffset = 0;
            invalidate();
            return;
        }

        // Passing in the previous header lets the adapter reuse that view instead of inflating a
        // new one on every scroll event.
        mCurrentHeader = adapter.getSectionHeaderView(adapter.getSectionForPosition(first), mCurrentHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The width is fixed to the list's inner width and the height wraps its content. The
        // header is laid out at its own origin because it is never added as a child; dispatchDraw
        // places it.
        mCurrentHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mCurrentHeader.layout(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());

        // the next section's header pushes the pinned one up
        mHeaderOffset = 0;
        // Child i is visible row i, which is adapter row first + i, so only rows on screen are
        // checked and the first header found decides. For example, a header 48 high with the next
        // header's top at 30 gives an offset of -18; a top of 48 or more leaves 0.
        for (int i = 1; i < visibleItemCount && first + i < adapter.getCount(); i++) {
            if (adapter.isSectionHeader(first + i)) {
                int top = getChildAt(i).getTop();
                if (top < mCurrentHeader.getMeasuredHeight()) {
                    mHeaderOffset = top - mCurrentHeader.getMeasuredHeight();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so that it covers them.
        super.dispatchDraw(canvas);
        if (mCurrentHeader != null) {
            int saveCount = canvas.save();
            // Shifted by the padding plus the offset, and clipped so nothing is painted outside
            // the header's measured size.
            canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
            canvas.clipRect(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
            mCurrentHeader.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Item click listener that gets the section and the position in it; positions are counted
     * without the list's header views, whose clicks are ignored.
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
            SectionBaseAdapter adapter = getSectionAdapter((ListAdapter) adapterView.getAdapter());
            int position = rawPosition;
            if (adapterView instanceof ListView) {
                // Only a ListView reports header views; other AdapterViews keep the raw position.
                position -= ((ListView) adapterView).getHeaderViewsCount();
            }
            if (adapter == null || position < 0 || position >= adapter.getCount()) {
                return;
            }
            int section = adapter.getSectionForPosition(position);
            int positionInSection = adapter.getPositionInSectionForPosition(position);
            // -1 marks a header row, reported with the AdapterView's own id; an item click gets
            // its id from the adapter's getItemId for the section and position.
            if (positionInSection == -1) {
                onSectionClick(adapterView, view, section, id);
            } else {
                onItemClick(adapterView, view, section, positionInSection, adapter.getItemId(section, positionInSection));
            }
        }

        public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
    }
}
