package uk.co.elvilia.androidapp.util.amazinglist;

import android.view.View;

/**
 * An interface defining the public methods of an 'amazing list' adapter.
 */
public interface AmazingAdapter {

	int getPositionForSection(int section);

	int getSectionForPosition(int position);

	Object[] getSections();

    void setHasMorePagesListener(HasMorePagesListener listener);

	void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * Implementations return 0 (no header), 1 (shown) or 2 (pushed up by next section).
	 */
	int getPinnedHeaderState(int position);
}
