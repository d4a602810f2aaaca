/*
 * Callback interface that passes card data and debug text to a listener.
 */
package com.syvivia.mobile.android.magneflex;

import com.syvivia.mobile.android.mtlib.IMTCardData;

public interface MTOEMSpiMsrAdapter
{
	abstract public void OnCardDataReceived(IMTCardData cardData);
	abstract public void OnDebugInfo(String debugInfo);
}
