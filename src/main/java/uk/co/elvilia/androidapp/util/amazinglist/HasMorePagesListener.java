/*
 * Callbacks the paging adapters invoke when automatic loading is turned off or on.
 */
package uk.co.elvilia.androidapp.util.amazinglist;

public interface HasMorePagesListener {
	void noMorePages();
	void mayHaveMorePages();
}
