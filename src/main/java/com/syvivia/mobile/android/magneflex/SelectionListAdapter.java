/*
 * Callback for a list choice by ID, or for its cancellation.
 */
package com.syvivia.mobile.android.magneflex;

public interface SelectionListAdapter
{
    void onSelection(int selectedID);
    void onCancelSelection();
}
