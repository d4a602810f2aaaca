/*
 * Binds each saved site entry to a swipeable list row and sends taps on the row's controls back to
 * a FavoriteSettingsAdapter as row positions. getView inflates or reuses a row and fills in the
 * title, tile color, default star and preview from the entry at that position. It then tags every
 * clickable view with the position, so the shared click listeners can read it back. The list
 * passed in is the same list the fragment edits, and after the fragment changes it,
 * notifyDataSetChanged rebinds the rows with their new positions.
 */
package com.syvivia.mobile.android.magneflex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.mobile.android.custom.swipe.SwipeLayout;

import java.util.ArrayList;

public class FavoriteSettingsListViewAdapter extends ArrayAdapter<FavoriteSetting> {

    /**
     * Receives row actions. May be null, in which case taps do nothing.
     */
    private FavoriteSettingsAdapter mFavoriteSettingsAdapter = null;
    /**
     * The same list object handed to the ArrayAdapter superclass, kept here to read entries by
     * position.
     */
    private ArrayList<FavoriteSetting> mFavoriteSetting;
    /**
     * Layout resource inflated for each new row.
     */
    private int mAdapterView;


    public FavoriteSettingsListViewAdapter(Context context, int resource, ArrayList<FavoriteSetting> aFavoriteSetting, FavoriteSettingsAdapter aFavoriteSettingsAdapter) {
        super(context, resource, aFavoriteSetting);

        mAdapterView = resource;
        mFavoriteSetting = aFavoriteSetting;
        mFavoriteSettingsAdapter = aFavoriteSettingsAdapter;
    }

    /**
     * One listener is shared by all rows. The index comes from the clicked view's tag, set in
     * getView, rather than a captured variable, so a reused row reports the position it currently
     * shows.
     */
    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int favoriteSettingIndex = (Integer)view.getTag();
            if(mFavoriteSettingsAdapter!=null)
                mFavoriteSettingsAdapter.onEdit(favoriteSettingIndex);
        }
    };
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int favoriteSettingIndex = (Integer)view.getTag();
            if(mFavoriteSettingsAdapter!=null)
                mFavoriteSettingsAdapter.onDelete(favoriteSettingIndex);
        }
    };

    @Override
    public View getView(final int position, View aConvertView, ViewGroup parent) {
        // A reused row still carries its earlier tags and listeners. They are set again below on
        // every call so the row reports its current position.
        View view = aConvertView;

        if (view == null) {
            LayoutInflater layoutInflater =  LayoutInflater.from(getContext());
            view = layoutInflater.inflate(mAdapterView , parent, false);
        }

        LinearLayout leftPanel = (LinearLayout)view.findViewById(R.id.leftPanel);
        LinearLayout rightPanel = (LinearLayout)view.findViewById(R.id.rightPanel);
        ImageView editImageView = (ImageView)view.findViewById(R.id.editImageView);
        ImageView deleteImageView = (ImageView)view.findViewById(R.id.deleteImageView);
        TextView editTextView = (TextView)view.findViewById(R.id.editTextView);
        TextView deleteTextView = (TextView)view.findViewById(R.id.deleteTextView);
        ImageView siteImageView = (ImageView)view.findViewById(R.id.siteImageView);
        Button titleButton = (Button)view.findViewById(R.id.titleButton);
        final ImageView favoriteImageView = (ImageView)view.findViewById(R.id.favoriteImageView);
        TextView defaultTextView = (TextView)view.findViewById(R.id.defaultTextView);

        final SwipeLayout swipeLayout =(SwipeLayout)view.findViewById(R.id.swipe);
        // Attaches the two side panels to the swipe container. This runs on every bind, including
        // for reused rows.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left,leftPanel);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right,rightPanel);

        FavoriteSetting favoriteSetting = mFavoriteSetting.get(position);

        if(favoriteSetting!=null){

            titleButton.setText(favoriteSetting.Title);
            // parseColor throws on bad text such as an empty string; that tile is then drawn
            // white, the color of a new entry's tile.
            try {
                int color = Color.parseColor(favoriteSetting.TileColor);
                favoriteImageView.setBackgroundColor(color);
                titleButton.setBackgroundColor(color);
            }
            catch (Exception e){
                favoriteImageView.setBackgroundColor(Color.WHITE);
                titleButton.setBackgroundColor(Color.WHITE);
            }

            // A filled star marks the default entry; an empty star marks any other.
            if(favoriteSetting.IsDefault) {
                favoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
            }
            else
                favoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);

            if(siteImageView!=null) {
                if(favoriteSetting.SitePreview!=null) {
                    // Crops the top-left 60x60 pixels of the stored preview to use as the
                    // thumbnail.
                    Bitmap site_preview = Bitmap.createBitmap(favoriteSetting.SitePreview,0,0,60,60);
                    siteImageView.setImageBitmap(site_preview);
                }
                else
                    siteImageView.setImageResource(R.drawable.document);

                // Tapping the thumbnail selects the entry, the same as tapping the title.
                siteImageView.setTag(position);
                siteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int favoriteSettingIndex = (Integer)view.getTag();
                        if(mFavoriteSettingsAdapter!=null)
                            mFavoriteSettingsAdapter.onSelect(favoriteSettingIndex);
                    }
                });
            }
        }

        // Edit and delete each have an icon and a text view. Both views of each pair use the same
        // listener and tag, so either one triggers the same action.
        if(editImageView!=null) {
            editImageView.setTag(position);
            editImageView.setOnClickListener(mEditClickListener);
        }
        if(editTextView!=null) {
            editTextView.setTag(position);
            editTextView.setOnClickListener(mEditClickListener);
        }

        if(deleteImageView!=null) {
            deleteImageView.setTag(position);
            deleteImageView.setOnClickListener(mDeleteClickListener);
        }
        if(deleteTextView!=null) {
            deleteTextView.setTag(position);
            deleteTextView.setOnClickListener(mDeleteClickListener);
        }

        // Tapping the star asks the receiver to make this entry the default.
        if(favoriteImageView!=null) {
            favoriteImageView.setTag(position);
            favoriteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int favoriteSettingIndex = (Integer)view.getTag();
                    if(mFavoriteSettingsAdapter!=null)
                        mFavoriteSettingsAdapter.onDefaultChange(favoriteSettingIndex);
                }
            });
        }

        // The title has no null check, unlike the other views.
        titleButton.setTag(position);
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int favoriteSettingIndex = (Integer)view.getTag();
                if(mFavoriteSettingsAdapter!=null)
                    mFavoriteSettingsAdapter.onSelect(favoriteSettingIndex);
            }
        });

        return view;
    }

}
