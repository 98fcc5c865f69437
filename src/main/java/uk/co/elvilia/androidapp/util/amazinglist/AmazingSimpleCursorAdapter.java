/*
 * SimpleCursorAdapter base for cursor-backed sectioned lists with a pinned header and optional
 * paged loading. Subclasses supply row views, the section-to-position mapping, header binding and
 * next-page requests. getView combines these: it builds the row, asks for page + 1 when the last
 * row appears while loading is enabled, and marks rows that start a section. Scroll events forward
 * the first visible row to an AmazingListView. notifyNoMorePages and notifyMayHaveMorePages toggle
 * loading and call the listener when one is set.
 */
package uk.co.elvilia.androidapp.util.amazinglist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

public abstract class AmazingSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer, AbsListView.OnScrollListener, AmazingAdapter {  
    /**
     * Current page number; nextPage increments it and resetPage returns it to initialPage.
     */
    int page = 1;
    int initialPage = 1;
    HasMorePagesListener hasMorePagesListener;
    /**
     * No automatic loading until notifyMayHaveMorePages turns it on.
     */
    boolean automaticNextPageLoading = false;
    
	public AmazingSimpleCursorAdapter(final Context context, final int layout, final Cursor cursor, final String[] from, final int[] to) {
	    super(context, layout, cursor, from, to);
	}

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);
	
	public abstract int getPositionForSection(int section);

	public abstract int getSectionForPosition(int position);

	public abstract Object[] getSections();
	
	public void setHasMorePagesListener(HasMorePagesListener hasMorePagesListener) {
		this.hasMorePagesListener = hasMorePagesListener;
	}

	/**
	 * Configures the pinned header to scroll properly when it reaches a new section.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * @return 0 if no header is shown, 2 if the header is pushed up by the next section, 1 otherwise
	 */
	public int getPinnedHeaderState(int position) {
		// No header for an invalid position or an empty list
		if (position < 0 || getCount() == 0) {
			return 0;
		}

		int realPosition = position;
		int section = getSectionForPosition(realPosition);
		// -1 here means the position lies in the last section.
		int nextSecPosition = getPositionForSection(section + 1);
		// Example: with sections starting at 0 and 5, position 4 is the last row before the next
		// section and yields 2, so the header is pushed up.
		if (nextSecPosition != -1 && realPosition == nextSecPosition - 1) {
			return 2;
		}
		return 1;
	}
	
	public void setInitialPage(int page) {
		this.initialPage = page;
	}
	
	public void resetPage() {
		this.page = initialPage;
	}
	
	protected abstract void onNextPageRequested(int page);
	
	public void nextPage() {
		page++;
	}
	
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Other list views get no pinned-header updates.
		if (view instanceof AmazingListView) {
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		}
	}
	
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View resultView = getAmazingView(position, convertView, parent);

		if (position == getCount() - 1 && automaticNextPageLoading) {
			// page is not changed here; repeated renders of the last row repeat the request for
			// the same page until nextPage runs.
			onNextPageRequested(page + 1);
		}
		
		int section = getSectionForPosition(position);
		// True only for the first position of the row's section.
		bindSectionHeader(resultView, position, getPositionForSection(section) == position);
		return resultView;
	}
	
	public void notifyNoMorePages() {
		this.automaticNextPageLoading = false;
		
		if(hasMorePagesListener != null) {
			hasMorePagesListener.noMorePages();
		}
    }
	
	public void notifyMayHaveMorePages() {
		this.automaticNextPageLoading = true;
		
		if(hasMorePagesListener != null) {
			hasMorePagesListener.mayHaveMorePages();
		}
    }
	
}
