/*
 * Callbacks the favorites list raises, each with the row position the user tapped.
 */
package com.syvivia.mobile.android.magneflex;

public interface FavoriteSettingsAdapter {
    public void onEdit(int index);
    public void onDelete(int index);
    public void onDefaultChange(int index);
    public void onSelect(int index);

}
