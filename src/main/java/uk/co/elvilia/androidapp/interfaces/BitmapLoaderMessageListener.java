/*
 * Two no-argument callbacks, signalling a load's success or its error.
 */
package uk.co.elvilia.androidapp.interfaces;

public interface BitmapLoaderMessageListener {
	public void loadSuccess ( );
	public void loadError ( );
}
