/*
 * Binds a list of Jackpot entries to rows of the jackpotlisting_item layout, showing each name,
 * its formatted chip amount and a small image loaded through the shared Volley ImageLoader. Each
 * row keeps its looked-up views in a holder stored as the view tag, so recycled rows skip the
 * lookup for those three views. A jackpot flagged for sparkle motion gets its chip image rolling
 * endlessly across the row, with a distance worked out from screen width, column count and
 * density. Other rows hide the chip and stop any animation left from earlier use.
 */
package com.telvator.gamesappAndroid.tournaments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.GFConsts;
import com.telvator.gamesappAndroid.R;
import com.telvator.gamesappAndroid.VolleyQueue;

import java.util.List;

public class JackpotArrayAdapter extends BaseAdapter {

    static class JackpotViewHolder {
        TextView money;
        TextView  jackpotTitle;
        NetworkImageView icon;
    }

    LayoutInflater mInflater;
    private List<Jackpot> items;
    private Context mContext;
    ImageLoader mImageLoader;

    public JackpotArrayAdapter(Context context, List<Jackpot> items) {
        this.mInflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, so changes to it appear after
        // notifyDataSetChanged.
        this.items = items;
        this.mContext = context;
        this.mImageLoader = VolleyQueue.getImageLoader(context);

    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Jackpot getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is filled only for a freshly inflated row, and for a recycled row it is
        // replaced by the holder stored in the tag.
        JackpotViewHolder jackpotViewHolder = new JackpotViewHolder();
        Resources res = bfgManager.getBaseContext().getResources();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.jackpotlisting_item, null);

            jackpotViewHolder.jackpotTitle = (TextView) convertView.findViewById(R.id.jackpot_title);
            jackpotViewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.jackpot_icon);
            jackpotViewHolder.money = (TextView) convertView.findViewById(R.id.jackpot_money);
            convertView.setTag(jackpotViewHolder);
        } else {
            jackpotViewHolder = (JackpotViewHolder) convertView.getTag();
        }

        Jackpot jackpotListing = getItem(position);
        String jackpotReadableText = String.format(res.getString(R.string.jackpot_readable_chips), jackpotListing.getReadableJackpot());
        jackpotViewHolder.jackpotTitle.setText(jackpotListing.getName());
        jackpotViewHolder.money.setText(jackpotReadableText);
        // The default image is shown until the image at the URL has loaded.
        jackpotViewHolder.icon.setDefaultImageResId(R.drawable.icon_no_image);
        jackpotViewHolder.icon.setImageUrl(jackpotListing.getImageURLSmall(), mImageLoader);



      /***  Animation stuff**/
        if (jackpotListing.getSparkleMotion()) {
            // The true argument makes both child animations share the set's interpolator.
            AnimationSet rollingIn = new AnimationSet(true);
            Display display = bfgManager.getParentViewController().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            boolean isTablet = bfgManager.getBaseContext().getResources().getBoolean(R.bool.is_tablet);
            int columnSize = 1;

                // Column count follows orientation: tablets use three columns in landscape and two
                // in portrait, and phones always use one.
                if (bfgManager.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (isTablet) {
                        columnSize = 3;
                    }
                } else if (bfgManager.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (isTablet) {
                        columnSize = 2;
                    }
                }

            // width / columnSize is integer division done before the float conversion. The travel
            // distance is the column width over chipSize, divided by display density, plus one.
            // For a 1200 px tablet in landscape with a chipSize of 50 and density 2, that is 400 /
            // 50 = 8, then 8 / 2 + 1 = 5.
            float columnWidth = width / columnSize;
            float numberOfChips = columnWidth / GFConsts.chipSize;
            float dens = bfgManager.getBaseContext().getResources().getDisplayMetrics().density;

            numberOfChips = numberOfChips/dens + 1.0f;
            // The chip starts at its own position and moves right by numberOfChips times its own
            // width, with no vertical movement.
            Animation moving = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, numberOfChips, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);



            moving.setRepeatCount(Animation.INFINITE);
            moving.setRepeatMode(Animation.RESTART);

            // The chip makes two full turns about its centre in each cycle.
            Animation rotating = new RotateAnimation(0.0f, 720.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            moving.setZAdjustment(Animation.ZORDER_BOTTOM);

            // Movement and rotation get the same duration, so both restart together and the two
            // turns end as the chip reaches the far point. Tablets take 2500 ms and phones 2000
            // ms.
            if (isTablet) {
                moving.setDuration(2500);
                rotating.setDuration(2500);
            }
            else{
                moving.setDuration(2000);
                rotating.setDuration(2000);
            }

            rotating.setRepeatCount(Animation.INFINITE);
            rotating.setRepeatMode(Animation.RESTART);
            rotating.setZAdjustment(Animation.ZORDER_BOTTOM);
            rollingIn.addAnimation(rotating);
            rollingIn.addAnimation(moving);

            // The chip is looked up directly rather than through the holder, on every bind of a
            // flagged row.
            ImageView chip = ((ImageView) convertView.findViewById(R.id.chip));
            chip.startAnimation(rollingIn);
            chip.setVisibility(View.VISIBLE);
        }else{
            ImageView chip = ((ImageView) convertView.findViewById(R.id.chip));
            // Clearing the animation stops a chip still rolling from when this recycled row showed
            // a flagged jackpot.
            if (chip != null) {
                chip.setVisibility(View.GONE);
                chip.clearAnimation();
            }
        }

        return convertView;
    }


}
