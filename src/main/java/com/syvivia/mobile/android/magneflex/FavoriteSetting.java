/*
 * Holds one saved site entry (title, tile color, default and full-screen flags, URL, login field
 * values and element IDs, and an optional preview image) and converts it to and from a JSON
 * string. ToString writes each field under a fixed snake_case key and stores the preview as Base64
 * PNG text. FromString reads the same keys back, so the two key lists must be changed together.
 * getCopy and fromFavoriteSetting copy every field between instances, and share the preview Bitmap
 * rather than duplicating it.
 */
package com.syvivia.mobile.android.magneflex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSetting {
    public String Title;
    /**
     * Color text given to Color.parseColor by the list adapter. A new entry gets white, and text
     * that fails to parse is also drawn white.
     */
    public String TileColor;

    /**
     * FavoritesFragment.setDefault sets this on one entry and clears it on all the others.
     */
    public boolean IsDefault;
    public boolean FullScreeen;
    public String SiteURL;
    public String UsernameValue;
    public String PasswordValue;
    public String UsernameID;
    public String PasswordID;
    public String SubmitID;

    /**
     * Null means no preview. It is then written as an empty site_preview string, and the list
     * shows a placeholder drawable.
     */
    public Bitmap SitePreview ;

    /**
     * Every string starts empty rather than null, so a fresh entry can be serialized and bound
     * without null checks.
     */
    public FavoriteSetting (){
        this.Title="";
        this.TileColor="#FFFFFF";
        this.IsDefault=false;
        this.FullScreeen = false;
        this.SiteURL = "";
        this.UsernameValue = "";
        this.PasswordValue = "";
        this.UsernameID = "";
        this.PasswordID = "";
        this.SubmitID = "";
        this.SitePreview = null;
    }
    /**
     * The caller's values are stored as given, null included. The login fields start empty and the
     * preview starts null.
     */
    public FavoriteSetting (String title, String tileColor, boolean isDefault, boolean fullScreeen, String siteURL){

        this.Title = title;
        this.TileColor = tileColor;

        this.IsDefault = isDefault;
        this.FullScreeen=fullScreeen;

        this.SiteURL = siteURL;

        this.UsernameValue = "";
        this.PasswordValue = "";
        this.UsernameID = "";
        this.PasswordID = "";
        this.SubmitID = "";
        this.SitePreview = null;

    }

    /**
     * Returns an empty string when the argument is null or JSON building throws. Otherwise it
     * returns a JSON object with one key per field.
     */
    public static String ToString(FavoriteSetting aFavoriteSetting){

        String strSetting = "";

        if(aFavoriteSetting != null) {

            try {
                JSONObject jObject  = new JSONObject();
                jObject.put("title",aFavoriteSetting.Title);
                jObject.put("tile_color",aFavoriteSetting.TileColor);
                jObject.put("is_default",aFavoriteSetting.IsDefault);
                jObject.put("full_screen",aFavoriteSetting.FullScreeen);
                jObject.put("site_url",aFavoriteSetting.SiteURL);
                jObject.put("username_value",aFavoriteSetting.UsernameValue);
                jObject.put("password_value",aFavoriteSetting.PasswordValue);
                jObject.put("username_id",aFavoriteSetting.UsernameID);
                jObject.put("password_id",aFavoriteSetting.PasswordID);
                jObject.put("submit_id",aFavoriteSetting.SubmitID);

                String base64Image = "";

                // The preview is encoded in its own try block. A compress or encode failure
                // therefore leaves site_preview empty but still saves every other field.
                try {
                    if (aFavoriteSetting.SitePreview != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 does not change the
                        // output.
                        aFavoriteSetting.SitePreview.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte imageBuffer [] = baos.toByteArray();
                        base64Image = Base64.encodeToString(imageBuffer,Base64.DEFAULT);
                    }
                }
                catch (Exception e){} // on failure the preview is stored empty
                jObject.put("site_preview",base64Image);

                strSetting =  jObject.toString();
            }catch (JSONException e) {}
        }

        return strSetting;
    }
    /**
     * Never returns null, because it starts from a default entry and fills fields in key order. A
     * missing key or bad JSON throws a JSONException, which is swallowed. Fields read before the
     * failure keep their parsed values and the rest keep their defaults. For example, an object
     * without site_url gives the title, color and flags, but an empty URL, empty login fields and
     * no preview.
     */
    public static FavoriteSetting FromString(String strFavoriteSetting){

        FavoriteSetting aFavoriteSetting = new FavoriteSetting();

        if(strFavoriteSetting!=null) {

            try {
                JSONObject jObject  = new JSONObject(strFavoriteSetting);
                aFavoriteSetting.Title = jObject.getString("title");
                aFavoriteSetting.TileColor = jObject.getString("tile_color");
                aFavoriteSetting.IsDefault = jObject.getBoolean("is_default");

                // Strings without this key leave FullScreeen false. Calling getBoolean alone would
                // throw and skip every field read after it.
                if (jObject.has("full_screen")) { // optional key
                    aFavoriteSetting.FullScreeen = jObject.getBoolean("full_screen");
                }

                aFavoriteSetting.SiteURL = jObject.getString("site_url");
                aFavoriteSetting.UsernameValue = jObject.getString("username_value");
                aFavoriteSetting.PasswordValue = jObject.getString("password_value");
                aFavoriteSetting.UsernameID = jObject.getString("username_id");
                aFavoriteSetting.PasswordID = jObject.getString("password_id");
                aFavoriteSetting.SubmitID = jObject.getString("submit_id");

                String base64SitePreview = jObject.getString("site_preview");
                // An empty value means no preview was stored. decodeByteArray returns null for
                // bytes it cannot read, which leaves SitePreview null.
                if(base64SitePreview!=null && !base64SitePreview.isEmpty()) {
                    try {
                        byte[] decodedString = Base64.decode(base64SitePreview, Base64.DEFAULT);
                        aFavoriteSetting.SitePreview = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                    catch (Exception e){}
                }

            }catch (JSONException e) {}
        }

        return aFavoriteSetting;
    }

    /**
     * Copies field by field. The preview Bitmap reference is shared, not duplicated, so pixel
     * changes or recycling affect both entries.
     */
    public FavoriteSetting getCopy(){

        FavoriteSetting aFavoriteSetting = new FavoriteSetting();
        aFavoriteSetting.Title = this.Title;
        aFavoriteSetting.TileColor = this.TileColor;
        aFavoriteSetting.IsDefault = this.IsDefault;
        aFavoriteSetting.FullScreeen = this.FullScreeen;
        aFavoriteSetting.SiteURL = this.SiteURL;
        aFavoriteSetting.UsernameValue = this.UsernameValue;
        aFavoriteSetting.PasswordValue = this.PasswordValue;
        aFavoriteSetting.UsernameID = this.UsernameID;
        aFavoriteSetting.PasswordID = this.PasswordID;
        aFavoriteSetting.SubmitID = this.SubmitID;
        aFavoriteSetting.SitePreview = this.SitePreview;

        return  aFavoriteSetting;
    }
    /**
     * Overwrites every field of this entry in place, so references to this object held elsewhere
     * (such as in a list) see the new values. A null argument throws NullPointerException.
     */
    public void fromFavoriteSetting(FavoriteSetting aFavoriteSetting){
        this.Title = aFavoriteSetting.Title;
        this.TileColor = aFavoriteSetting.TileColor;
        this.IsDefault = aFavoriteSetting.IsDefault;
        this.FullScreeen = aFavoriteSetting.FullScreeen;
        this.SiteURL = aFavoriteSetting.SiteURL;
        this.UsernameValue = aFavoriteSetting.UsernameValue;
        this.PasswordValue = aFavoriteSetting.PasswordValue;
        this.UsernameID = aFavoriteSetting.UsernameID;
        this.PasswordID = aFavoriteSetting.PasswordID;
        this.SubmitID = aFavoriteSetting.SubmitID;
        this.SitePreview = aFavoriteSetting.SitePreview;

    }

}
