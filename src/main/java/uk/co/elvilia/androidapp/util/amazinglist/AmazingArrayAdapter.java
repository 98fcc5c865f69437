/*
 * ArrayAdapter base for sectioned lists with a pinned header and optional page-by-page loading.
 * getView wraps the subclass's getAmazingView. It asks for the next page when the last row is
 * rendered while automatic loading is on, and tells bindSectionHeader whether the row opens its
 * section. onScroll passes the first visible position to an AmazingListView so it can reposition
 * the header. The notify methods switch automatic loading and inform the registered listener.
 */
package uk.co.elvilia.androidapp.util.amazinglist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.List;

public abstract class AmazingArrayAdapter<T> extends ArrayAdapter<T> implements SectionIndexer, AbsListView.OnScrollListener, AmazingAdapter {
    /**
     * The current page; nextPage increments it and resetPage restores initialPage.
     */
    int page = 1;
    int initialPage = 1;
    HasMorePagesListener hasMorePagesListener;
    /**
     * Stays off until notifyMayHaveMorePages is called.
     */
    boolean automaticNextPageLoading = false;
    
    public AmazingArrayAdapter(final Context context, final int resource, final List<T> objects) {
		super(context, resource, objects);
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
		// A result of -1 is taken to mean there is no following section.
		int nextSecPosition = getPositionForSection(section + 1);
		// With sections starting at 0 and 5, position 4 lies in section 0 just before position 5,
		// giving 2; position 3 gives 1.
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
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView) {
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		}
	}
	
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View resultView = getAmazingView(position, convertView, parent);

		if (position == getCount() - 1 && automaticNextPageLoading) {
			// Only requests page + 1 without advancing page, so each render of the last row asks
			// for the same page until nextPage is called.
			onNextPageRequested(page + 1);
		}
		
		int section = getSectionForPosition(position);
		// The header is shown only on the row where its section begins.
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
