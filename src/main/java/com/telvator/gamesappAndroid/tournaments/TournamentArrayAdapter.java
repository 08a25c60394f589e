/*
 * Binds a list of Tournament objects to list rows built from the tournamentlisting_item layout.
 * getView inflates a row once, caches its child views in a TournamentViewHolder stored as the
 * row's tag, and reuses that holder when the row is recycled. It then fills the title, end date,
 * icon, VIP badge and, where the layout has one, a selection marker from the tournament at that
 * position. Icons are fetched through the Volley ImageLoader taken at construction.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.GFUtils;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;

import java.util.List;

public class TournamentArrayAdapter extends BaseAdapter
{

    LayoutInflater mInflater;
    private List<Tournament> items;
    private Context mContext;
    ImageLoader mImageLoader;

    /**
     * Stores the caller's list by reference rather than copying it; a null list makes getCount
     * report zero rows.
     */
    public TournamentArrayAdapter(Context context, List<Tournament> items) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        this.mContext = context;
        mImageLoader = VolleyQueue.getImageLoader(context);

    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Tournament getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a recycled row this fresh holder is replaced by the one kept in the tag, so
        // findViewById runs only when a row is first inflated.
        TournamentViewHolder holder = new TournamentViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tournamentlisting_item, null);
            holder.tournamentTitle = (TextView) convertView.findViewById(R.id.tournament_title);
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.tournament_icon);
            holder.winner = (TextView) convertView.findViewById(R.id.tournament_winner);
            holder.date = (TextView) convertView.findViewById(R.id.tournament_date);
            holder.money = (TextView) convertView.findViewById(R.id.tournament_money);
            holder.vipOnly = (ImageView) convertView.findViewById(R.id.vip_image);
            holder.isChecked = (ImageView) convertView.findViewById(R.id.selected_tournament_indicator);
            convertView.setTag(holder);
        } else {
            holder = (TournamentViewHolder) convertView.getTag();

        }
        Tournament tournamentListing = getItem(position);
        holder.tournamentTitle.setText(tournamentListing.getName());
        // Only tablets show the top winner and payout in the listing row.
        boolean isTablet = bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet);
        // Reads the first entry of the winners list, so a tablet row expects each tournament to
        // carry at least one winner; phone rows leave these two views untouched.
        if(isTablet){
                holder.money.setText(GFUtils.formattedChipAmount(tournamentListing.getTournamentWinnersList().get(0).getPayout(),bfgManager.getBaseContext()));
                holder.winner.setText(tournamentListing.getTournamentWinnersList().get(0).getName());
        }

        holder.date.setText(GFUtils.utcDateFormatter(tournamentListing.getEnd()));
        holder.icon.setDefaultImageResId(R.drawable.icon_no_image);
        holder.icon.setImageUrl(tournamentListing.getImageURL(), mImageLoader);
        if (tournamentListing.getVipOnly()) {
            holder.vipOnly.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so row contents line up whether
            // or not the badge shows.
            holder.vipOnly.setVisibility(View.INVISIBLE);
        }

        // findViewById gives null when the inflated layout has no selection indicator, so the
        // marker is updated only in layouts that include it.
        if (holder.isChecked != null) {
            if (tournamentListing.isChecked()) {
                holder.isChecked.setVisibility(View.VISIBLE);
            } else {
                holder.isChecked.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;

    }

    /**
     * The view holder for a tournament listing list row
     */
    static class TournamentViewHolder
    {
        TextView tournamentTitle;
        NetworkImageView icon;
        TextView date;
        TextView winner;
        TextView money;
        ImageView vipOnly;
        ImageView isChecked;
    }

}
