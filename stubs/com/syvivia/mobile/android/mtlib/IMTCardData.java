/*
 * Stand-in for the card reader library's card data of a swipe (the library is not served by any
 * registry).
 */
package com.syvivia.mobile.android.mtlib;

public interface IMTCardData
{
    String getCardPAN();
    String getCardName();
    String getCardExpDate();
    String getTLVPayload();
    String getTrackDecodeStatus();
    String getTrack1Masked();
    String getTrack2Masked();
    String getTrack3Masked();
}
