/*
 * Adapts a list of game listings into rows showing a title, a genre and an icon loaded over the
 * network. The constructor keeps the caller's list object, so changes the caller makes appear
 * after notifyDataSetChanged. getView inflates each row once and caches its child views in a
 * ViewHolder stored as the view's tag, so recycled rows skip the lookups.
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

public class SearchListingAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<GameListing> items = new ArrayList<GameListing>();
    ImageLoader mImageLoader;

    private static int TYPE_LISTING = 0;
    private static int TYPE_INFO = 1;

    public SearchListingAdapter(Context context, List items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Replaces the initial empty list with the caller's list; the raw List parameter is used
        // as a list of GameListing.
        this.items = items;
        mImageLoader = VolleyQueue.getImageLoader(context);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    static class ViewHolder {
        TextView  listingTitle;
        TextView  genre;
        NetworkImageView  icon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final GameListing gL = items.get(position);
        ViewHolder holder;

        if(convertView == null){
            convertView = mInflater.inflate(R.layout.gamelisting_item,null);
            holder = new ViewHolder();
            holder.listingTitle = (TextView) convertView.findViewById(R.id.listingTitle);
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.game_icon);
            holder.genre = (TextView) convertView.findViewById(R.id.game_genre);
            convertView.setTag(holder);
        } else {    // recycling a view that was out of visible bounds
            holder = (ViewHolder) convertView.getTag();
        }
        holder.listingTitle.setText(gL.getListingTitle());
        holder.genre.setText(gL.getGenre());
        // The placeholder image shows until the network image loads.
        holder.icon.setDefaultImageResId(R.drawable.icon_no_image);
        // On a recycled row this replaces the previous row's image request with this row's URL.
        holder.icon.setImageUrl(gL.getImgUrl(), mImageLoader);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports TYPE_INFO and all others TYPE_LISTING; with two types declared,
        // recycled views are pooled per type.
        return position == 0 ? TYPE_INFO : TYPE_LISTING ;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
