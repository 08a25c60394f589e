/*
 * Shows the winners of one tournament as list rows and lets them be searched by name. getView
 * fills each row from a TournamentWinner, showing a trophy in place of rank 1. For winners flagged
 * with sparkles it adds an endlessly rolling chip whose travel depends on screen width,
 * orientation and whether the device is a tablet. The Filter does not change the rows itself: its
 * matches go to the FilterNotification listener. New data enters through updateItems, which sets
 * both the displayed and the searched list.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;

import java.util.ArrayList;
import java.util.List;

public class TournamentDetailsArrayAdapter extends BaseAdapter implements Filterable
{

    private Filter mSearchFilter;

    /**
     * Receives filter results on the UI thread, since publishResults calls it.
     */
    interface FilterNotification {
        public void sendResultList(List<TournamentWinner> list);
    }

    private FilterNotification mListener;
    LayoutInflater mInflater;
    public List<TournamentWinner> items;
    /**
     * The list the filter searches. It starts as the same object as items and stays so after
     * updateItems, so a list passed to updateItems also becomes the search base.
     */
    private List<TournamentWinner> mSearchableItems;
    private Context mContext;
    ImageLoader mImageLoader;


    public TournamentDetailsArrayAdapter(Context context, Tournament item, FilterNotification listener) {
        super();
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        items = item.getTournamentWinnersList();
        mContext = context;
        mSearchableItems = items;
        mImageLoader = VolleyQueue.getImageLoader(context);

    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public TournamentWinner getItem(int position) {
        return  (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WinnerViewHolder holder = new WinnerViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tournament_winner_item, null);
            holder.winnerName = (TextView) convertView.findViewById(R.id.winner_name);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.winner_image);
            holder.money = (TextView) convertView.findViewById(R.id.winner_payout);
            holder.rank = (TextView) convertView.findViewById(R.id.winner_rank);
            convertView.setTag(holder);
        } else {
            holder = (WinnerViewHolder) convertView.getTag();

        }
        TournamentWinner winnerListing = getItem(position);
        holder.winnerName.setText(winnerListing.getName());
        holder.money.setText(GFUtils.formattedChipAmount(winnerListing.getPayout(),bfgManager.getBaseContext()));
        holder.rank.setText(winnerListing.getRank());
        // The first place shows a trophy instead of the rank number
        if (winnerListing.getRank().equals("1")) {
            holder.rank.setVisibility(View.GONE);
            ImageView v = (ImageView) convertView.findViewById(R.id.trophy_in_list_view);
            v.setVisibility(View.VISIBLE);
        } else {
            holder.rank.setVisibility(View.VISIBLE);
            ImageView v = (ImageView) convertView.findViewById(R.id.trophy_in_list_view);
            v.setVisibility(View.GONE);
        }

        holder.image.setDefaultImageResId(R.drawable.icon_no_image);
        holder.image.setImageUrl(winnerListing.getImage(), mImageLoader);
        // Winners with sparkles get a chip rolling across the row
        if (winnerListing.getSparkles()) {
            // Passing true makes the rotation and translation share the set's interpolator.
            AnimationSet set = new AnimationSet(true);

            Display display = bfgManager.getParentViewController().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            //Getting boolean to tell us if this is a tablet or not
            boolean isTablet = bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet);
            // The column count divides the screen width: tablets use 3 in landscape and 1.5 in
            // portrait, and phones keep 1 in any orientation.
            float columnSize = 1;
            if (bfgManager.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isTablet) {
                    columnSize = 3;
                }
            } else if (bfgManager.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (isTablet) {
                    columnSize = 1.5f;
                }
            }

            // This is float division because columnSize is a float. For a tablet 1920 px wide in
            // landscape, 1920 / 3 gives 640 px per column, which is divided by GFConsts.chipSize,
            // then by the display density, and increased by 1. Because the end X type is
            // RELATIVE_TO_SELF, the result counts the chip's own widths to travel, starting from
            // an absolute offset of 0.
            float toXDelta = (width / columnSize) / GFConsts.chipSize;
            float density = bfgManager.getBaseContext().getResources().getDisplayMetrics().density;
            toXDelta = toXDelta / density + 1;
            Animation translate = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, toXDelta,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
            );
            // Each pass jumps back to the start and rolls again without end. ZORDER_BOTTOM draws
            // the moving chip beneath the row's other content.
            translate.setRepeatCount(Animation.INFINITE);
            translate.setRepeatMode(Animation.RESTART);
            translate.setZAdjustment(Animation.ZORDER_BOTTOM);

            // Makes two full turns about the chip's centre per pass. The same duration as the
            // translation keeps both in step as they restart.
            Animation rotate = new RotateAnimation(0.0f, 720.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            if (isTablet) {
                translate.setDuration(2500);
                rotate.setDuration(2500);
            } else {
                translate.setDuration(2000);
                rotate.setDuration(2000);
            }
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setZAdjustment(Animation.ZORDER_BOTTOM);

            set.addAnimation(rotate);
            set.addAnimation(translate);

            ImageView image = (ImageView) convertView.findViewById(R.id.chip);
            image.startAnimation(set);
            image.setVisibility(View.VISIBLE);
        } else {
            // Clearing the animation stops a chip left running by a sparkle winner that earlier
            // used this recycled row.
            ImageView image = (ImageView) convertView.findViewById(R.id.chip);

            if (image != null) {
                image.setVisibility(View.GONE);
                image.clearAnimation();
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and reused for every search.
        if (mSearchFilter == null) {
            mSearchFilter = new FilterWinners();
        }
        return mSearchFilter;
    }

    /**
     * The view holder for a tournament winner list row
     */
    static class WinnerViewHolder
    {
        TextView winnerName;
        NetworkImageView image;
        TextView money;
        TextView rank;
    }

    private class FilterWinners extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Runs on a worker thread. A non-empty query keeps copies of winners whose upper-cased
            // name contains the upper-cased query, so "ann" matches "Joanna". An empty or null
            // query returns the searchable list itself, uncopied.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<TournamentWinner> filterList = new ArrayList<TournamentWinner>();
                for (int i=0; i<mSearchableItems.size(); i++){
                    if (mSearchableItems.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        TournamentWinner winner = mSearchableItems.get(i).copy();
                        filterList.add(winner);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mSearchableItems.size();
                results.values = mSearchableItems;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Hands the list straight to the listener; the adapter's own items stay unchanged
            // until updateItems is called.
            ArrayList<TournamentWinner> searchedWinner = (ArrayList<TournamentWinner>)results.values;
            mListener.sendResultList(searchedWinner);

        }
    } /* class FilterWinners */

    public void updateItems(List<TournamentWinner> items) {
        this.items = items;
        mSearchableItems = items;
    }

}
