/*
 * Flattens sections into one row list for a ListView: rows run section by section, a header row
 * followed by that section's items. getCount, getSectionForPosition and
 * getPositionInSectionForPosition each walk the sections from the start, adding 1 plus the item
 * count for each. They use counts cached until notifyDataSetChanged or notifyDataSetInvalidated
 * clears them. getView, getItem, getItemId and getItemViewType choose between header and item from
 * those results. For example, sections of 2 and 3 items give 7 rows; row 3 is the header of
 * section 1 and row 4 is its item 0.
 */
package uk.co.elvilia.androidapp.util.fixedheader;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a sectioned list: each section is one header row followed by its items. A header row
 * has the position -1 in its section.
 */
public abstract class SectionBaseAdapter extends BaseAdapter {
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    /**
     * Item counts per section; a missing key means that section hasn't been asked yet.
     */
    private final SparseIntArray mSectionCountCache = new SparseIntArray();
    /**
     * -1 means not yet computed, for this field and for mSectionCount.
     */
    private int mCount = -1;
    private int mSectionCount = -1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before observers are told, so the list's next getCount reads fresh
        // counts. A subclass whose data changes must call one of these two methods, or the old
        // counts stay.
        clearCache();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        clearCache();
        super.notifyDataSetInvalidated();
    }

    private void clearCache() {
        mSectionCountCache.clear();
        mCount = -1;
        mSectionCount = -1;
    }

    protected int getCachedNumberOfSections() {
        if (mSectionCount < 0) {
            mSectionCount = getNumberOfSections();
        }
        return mSectionCount;
    }

    protected int getCachedNumberOfItemsInSection(int section) {
        // -1 works as the missing value because a real count is never negative.
        int count = mSectionCountCache.get(section, -1);
        if (count < 0) {
            count = getNumberOfItemsInSection(section);
            mSectionCountCache.put(section, count);
        }
        return count;
    }

    @Override
    public int getCount() {
        if (mCount < 0) {
            int count = 0;
            for (int i = 0; i < getCachedNumberOfSections(); i++) {
                // Every section adds its header row, even when it has no items.
                count += 1 + getCachedNumberOfItemsInSection(i);
            }
            mCount = count;
        }
        return mCount;
    }

    /**
     * Each call takes time linear in the number of sections. A position past the last row gives
     * section 0.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getCachedNumberOfSections(); i++) {
            int end = start + 1 + getCachedNumberOfItemsInSection(i);
            if (position < end) {
                return i;
            }
            start = end;
        }
        return 0;
    }

    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getCachedNumberOfSections(); i++) {
            int end = start + 1 + getCachedNumberOfItemsInSection(i);
            if (position < end) {
                // The minus one skips the header row: in the example, row 4 (section 1, start 3)
                // gives 4 - 3 - 1 = 0, and row 3 gives -1. A position past the end also gives -1,
                // so it counts as a header.
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the constants 0 and 1, so the ListView recycles header views and
        // item views separately.
        return 2;
    }
}
