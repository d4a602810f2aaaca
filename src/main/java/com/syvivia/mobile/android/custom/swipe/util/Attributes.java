package com.syvivia.mobile.android.custom.swipe.util;

/**
 * Holds the swipe settings shared by swipeable list adapters.
 */
public class Attributes {
	/**
	 * The reaction to be taken when a swipeable item is opened up.
	 */
	public enum Mode {
		/**
		 * Only one swipeable item can be opened at any given time.
		 */
		Single,
		/**
		 * Multiple swipeable items can be opened simultaneously.
		 */
		Multiple
	}
}
