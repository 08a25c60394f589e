/*
 * Feeds GameListing items into a list view, one row per item showing its title, its genre and a
 * network icon loaded through the shared Volley ImageLoader. Rows are recycled through a
 * GameViewHolder stored in each row's tag, so findViewById runs only when a new row is inflated.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class GameListingAdapter extends BaseAdapter {

    ImageLoader mImageLoader;

    private static int TYPE_LISTING = 0;
    private static int TYPE_CAROUSEL_MAJOR = 1;
    private List<GameListing> items = new ArrayList<GameListing>();
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * The passed list is stored without a copy, so later changes to it appear after a
     * notifyDataSetChanged. A null list gives a count of 0.
     */
    public GameListingAdapter(Context context, List list) {
        mInflater = LayoutInflater.from(context);
        items = list;
        mContext = context;
        mImageLoader = VolleyQueue.getImageLoader(context);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public GameListing getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameViewHolder holder = new GameViewHolder();

        if (convertView == null) {
            // A recycled view skips this branch and reuses the holder from its tag, so every row
            // must be created here with its tag set.
            convertView = mInflater.inflate(R.layout.gamelisting_item, null);

            // Basic Data
            holder.listingTitle = (TextView) convertView.findViewById(R.id.listingTitle);
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.game_icon);
            holder.genre = (TextView) convertView.findViewById(R.id.game_genre);

            convertView.setTag(holder);
        } else {
            holder = (GameViewHolder) convertView.getTag();
        }
        GameListing listing = getItem(position);

        holder.listingTitle.setText(listing.getListingTitle());
        holder.genre.setText(listing.getGenre());
        // The fallback icon shows while the image loads and whenever the URL is empty or the load
        // fails; setImageUrl also cancels the load still pending from the row's previous item.
        holder.icon.setDefaultImageResId(R.drawable.icon_no_image);
        holder.icon.setImageUrl(listing.getImgUrl(), mImageLoader);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_LISTING;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class CarouselViewHolder {

        NetworkImageView carousel_image;
    }

    static class GameViewHolder {

        TextView listingTitle;
        TextView genre;
        NetworkImageView icon;

    }
}
