/*
 * One launch option: an image index, a title, a description and a selected flag. All fields are
 * public and the constructor sets all four.
 */
package com.syvivia.mobile.android.magneflex;

public class LaunchSetting {

    public String Title;
    public String Description;
    public  int ImageIndex;
    public  boolean Selected;

    public LaunchSetting (int imageIndex, String title, String description, boolean selected){
        this.ImageIndex = imageIndex;
        this.Title = title;
        this.Description = description;
        this.Selected = selected;
    }
}
