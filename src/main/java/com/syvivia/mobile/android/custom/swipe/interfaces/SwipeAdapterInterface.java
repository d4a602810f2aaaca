package com.syvivia.mobile.android.custom.swipe.interfaces;

/**
 * Interface to set swipe items. The adapter which want to take swipe feature must implement it.
 * 
 */
public interface SwipeAdapterInterface {

	/**
	 * Returns the identifier for this type of layout.
	 *
	 * @param position
	 * @return
	 */
	public int getSwipeLayoutResourceId(int position);
	
	/**
	 * Causes any view bound to this adapter to refresh its display.
	 */
	public void notifyDatasetChanged();
}
