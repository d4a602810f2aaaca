/*
 * Callback that receives a selection's ID and item when it is updated.
 */
package com.syvivia.mobile.android.magneflex;

public interface SelectionAdapter
{
    void onSelectionUpdate(
        int selectedID, SelectionItem selectionItem);
}
