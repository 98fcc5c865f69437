package uk.co.elvilia.androidapp.indexer;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

/**
 * Section indexer over a cursor sorted on one column. Rows with a non-null value in either flag
 * column are filed under the first section whatever their name. Each letter's found position is
 * cached until the data changes.
 */
public class CinemaListAlphabetIndexer extends DataSetObserver implements SectionIndexer {
	    
	    protected Cursor mDataCursor;
	    
	    protected CharSequence mAlphabet;	    
	    private int mAlphabetLength;
	    private String[] mAlphabetArray;

	    /**
	     * Keyed by a letter's char code. Integer.MIN_VALUE from get() means the letter has no
	     * cached position.
	     */
	    private SparseIntArray mAlphaMap;
	    private Collator mCollator;
	    
	    protected int mColumnIndex;
	    protected int mColumnIndexPrimary;
	    protected int mColumnIndexFav;
	    
	    /**
	     * Constructs the indexer.
	     * 
	     * @param cursor the data set
	     * @param sortedColumnIndex the index of the column on which the data set is sorted
	     * @param alphabet a string containing all the alphabet letters
	     */
	    public CinemaListAlphabetIndexer(Cursor cursor, int sortedColumnIndex, int primaryColumnIndex, int favColumnIndex, CharSequence alphabet) {
	        mDataCursor = cursor;
	        mColumnIndex = sortedColumnIndex;
	        mAlphabet = alphabet;
	        mAlphabetLength = alphabet.length();

	        mAlphabetArray = new String[mAlphabetLength];
	        for (int i = 0; i < mAlphabetLength; i++) {
	        	mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
	        }

	        mAlphaMap = new SparseIntArray(mAlphabetLength);
	        
	        if (cursor != null) {
	            // Registering lets onChanged and onInvalidated clear the cached positions.
	            cursor.registerDataSetObserver(this);
	        }

	        mCollator = Collator.getInstance();
	        // PRIMARY strength ignores case and accents, so "a", "A" and "á" all compare equal.
	        mCollator.setStrength(Collator.PRIMARY);
	        
	        /** Cinemalist: columns marking primary and favourite cinemas **/
	        mColumnIndexPrimary = primaryColumnIndex;
	        mColumnIndexFav = favColumnIndex;
	    }

	    public Object[] getSections() {
	        return mAlphabetArray;
	    }

	    /**
	     * Moves the observer to the new cursor. Cached positions belonged to the old cursor, so
	     * they are dropped.
	     */
	    public void setCursor(Cursor cursor) {
	        if (mDataCursor != null) {
	            mDataCursor.unregisterDataSetObserver(this);
	        }
	        mDataCursor = cursor;
	        if (mDataCursor != null) {
	            mDataCursor.registerDataSetObserver(this);
	        }

	        mAlphaMap.clear();
	    }

	    /**
	     * Performs a compariston of two strings for the purpose of sorting.  This method
	     * will only compare strings based on the first letter of each string.
	     * @param word1 the string that appears first
	     * @param word2 the string that appears second
	     * @return the collator's result of comparing the first letter of word1 with word2
	     */
	    protected int compare(String word1, String word2) {
	    	if (word1 == null || word1.length() == 0) word1 = " "; // a null or empty string is compared as a single space
	    	// Only the first character is compared. For example, "Bath" against "b" gives 0.
	    	String firstLetter = word1.substring(0, 1);
	        return mCollator.compare(firstLetter, word2);
	    }

	    /**
	     * Uses a binary search to find the position of the first item in the data set
	     * with a value greater than or equal to the given value.  
	     * @return The position of the item that was found
	     */
	    public int getPositionForSection(int sectionIndex) {
	        Cursor cursor = mDataCursor;
	        if (cursor == null || mAlphabet == null) {
	            return 0;
	        }
	        // The first section always maps to row 0, where the flagged rows are grouped.
	        if (sectionIndex <= 0) {
	            return 0;
	        }
	        if (sectionIndex >= mAlphabetLength) {
	            sectionIndex = mAlphabetLength - 1;
	        }

	        // The binary search moves the cursor, so its position is restored before returning.
	        int savedCursorPos = cursor.getPosition();
	        int count = cursor.getCount();

	        char letter = mAlphabet.charAt(sectionIndex);
	        String targetLetter = Character.toString(letter);
	        
	        int key = letter;
	        // Bounds of the search range
	        int start = 0;
	        int end = count;
	        int pos;

	        // See if the letter is already in the map, if yes, use it to reduce the numebr of elements searched
	        int pos1 = mAlphaMap.get(key, Integer.MIN_VALUE);
	        if (Integer.MIN_VALUE != pos1) {
	            if (pos1 >= 0) {
	                // Found it, return the cached position
	                return pos1;
	            } else {
	                // Not found but we have an upper bound, the actual position is the negation
	                end = -pos1;
	            }
	        }

	        if (sectionIndex > 0) {
	            // Get the first letter of the previous section
	            char prevLetter = mAlphabet.charAt(sectionIndex - 1);
	            int prevKey = prevLetter;
	            // The data is sorted, so the previous letter's cached position is a lower bound
	            // for this letter.
	            int pos2 = mAlphaMap.get(prevKey, Integer.MIN_VALUE);
	            if (pos2 != Integer.MIN_VALUE) {
	                // Found it, we can use it as the lower bound
	                start = Math.abs(pos2);
	            }
	        }

	        // Do a binary search for the correct position
	        pos = (start + end) / 2;
	        while (pos < end) {
	            cursor.moveToPosition(pos);
	
	            String curName;
	            // favourite and primary cinemas are placed under the first section
	            if (cursor.isNull(mColumnIndexFav) && cursor.isNull(mColumnIndexPrimary)) {
	            	curName = cursor.getString(mColumnIndex);
	            }
	            else {
	            	curName = mAlphabetArray[0];
	            }
	            if (curName != null) {
	                int diffIndex = compare(curName, targetLetter);
	                if (diffIndex != 0) {
	                    if (diffIndex < 0) {
	                        // Current item is "less than" target, search the lower part of
	                        // the set.
	                        start = pos + 1;
	                        // No row is at or after the target letter, so the result is count, one
	                        // past the last row.
	                        if (start >= count) {
	                            pos = count;
	                            break;
	                        }
	                    } else {
	                        // Current item is "greater than" target, search the upper part
	                        // of the set.
	                        end = pos;
	                    }
	                    pos = (start + end) / 2;
	                } else { // diff == 0
	                    // Found potential letter, make sure it's the first one
	                    if (start != pos) {
	                        // Not the first, search higher for the real first
	                        end = pos;
	                        pos = (start + end) / 2;
	                    } else {
	                        // Found the first one
	                        break;
	                    }
	                }
	            } else {
	                // Current item is null, start looking lower
	                if (pos != 0) {
	                    // Go lower.
	                    pos--;
	                } else {
	                    // Null value at the first line, stop at position 0
	                    break;
	                }
	            }
	        }

	        // The result is cached even when it equals count.
	        mAlphaMap.put(key, pos);
	        cursor.moveToPosition(savedCursorPos);
	        return pos;
	    }

	    
	    /**
	     * Finds the letter corresponding to the given position.
	     * @return The index of the letter in the alphabet
	     */
	    public int getSectionForPosition(int position) {
	        Cursor cursor = mDataCursor;

	        int curPosition = cursor.getPosition();
	        // The cursor is moved only long enough to read the name, then restored.
	        cursor.moveToPosition(position);
	        String curName;
	        if (cursor.isNull(mColumnIndexFav) && cursor.isNull(mColumnIndexPrimary)) {
	        	curName = cursor.getString(mColumnIndex);
	        }
	        else {
	        	curName = mAlphabetArray[0];
	        }
	        cursor.moveToPosition(curPosition);
	        
	        // Linear scan over the alphabet. A name whose first letter matches no section, such as
	        // a leading digit not in the alphabet, falls back to section 0.
	        for (int i = 0; i < mAlphabetLength; i++) {
	            char letter = mAlphabet.charAt(i);
	            String letterString = Character.toString(letter);
	            int diffIndex = compare(curName, letterString);
	            if (diffIndex == 0) {
	                return i;
	            }
	        }

	        return 0;
	    }
	    
	    @Override
	    public void onChanged() {
	        super.onChanged();
	        // Row positions may have shifted, so every cached position is discarded.
	        mAlphaMap.clear();
	    }
	    
	    @Override
	    public void onInvalidated() {
	        super.onInvalidated();
	        mAlphaMap.clear();
	    }
}
