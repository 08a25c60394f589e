/*
 * Adapter for a top-ten list that mixes two row kinds: carousel rows showing a banner image that
 * opens its URL when tapped, and numbered game rows with title, genre and icon. getView picks the
 * layout from getItemViewType and, for a recycled row, takes its view holder from the view's tag.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class TopTenGameListingAdapter extends GameListingAdapter {

	private static final int TYPE_LISTING = 0;
	private static final int TYPE_CAROUSEL_MAJOR = 1;

	/**
	 * Replaced by the list passed to the constructor.
	 */
	private List<GameListing> items = new ArrayList<GameListing>();
	private LayoutInflater mInflater;
	private Context mContext;

	public TopTenGameListingAdapter(Context context, List items) {
		super(context, items);
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.mContext = context;
		mImageLoader = VolleyQueue.getImageLoader(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		switch (type) {

			case TYPE_CAROUSEL_MAJOR:
				// A new holder is made each time, then replaced by the tagged one when convertView
				// is reused.
				CarouselViewHolder carouselViewHolder = new CarouselViewHolder();
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.carousellisting_item, null);
					carouselViewHolder.carousel_image = (NetworkImageView) convertView.findViewById(R.id.carousel_image);
					convertView.setTag(carouselViewHolder);
				} else {
					carouselViewHolder = (CarouselViewHolder) convertView.getTag();
				}

				// Assumes the item at a carousel position is a CarouselListing; the cast fails
				// otherwise.
				CarouselListing carouselListing = (CarouselListing) getItem(position);
				carouselViewHolder.carousel_image.setImageUrl(carouselListing.getCarouselImageUrl(), mImageLoader);
				// The URL is kept on the view's tag, so the click listener reads the current row's
				// URL even after the view is recycled.
				carouselViewHolder.carousel_image.setTag(carouselListing.getCarouselUrl());
				carouselViewHolder.carousel_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = (String) v.getTag();
						Uri appStoreUri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(appStoreUri);
						mContext.startActivity(intent);
					}
				});

				break;
			default:

				TopTenGameViewHolder gameViewHolder = new TopTenGameViewHolder();

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.top_ten_listing_item, null);
					gameViewHolder.listingTitle = (TextView) convertView.findViewById(R.id.listingTitle);
					gameViewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.game_icon);
					gameViewHolder.genre = (TextView) convertView.findViewById(R.id.game_genre);
					gameViewHolder.number = (TextView) convertView.findViewById(R.id.topTen);
					gameViewHolder.box = convertView.findViewById(R.id.topTenBox);
					convertView.setTag(gameViewHolder);
				} else {
					gameViewHolder = (TopTenGameViewHolder) convertView.getTag();
				}

				GameListing gameListing = getItem(position);

				String listingTitle = gameListing.getListingTitle();

				gameViewHolder.listingTitle.setText(listingTitle);

				gameViewHolder.genre.setText(gameListing.getGenre());
				// The rank shown is position plus one, e.g. position 0 shows "1".
				gameViewHolder.number.setText("" + (position + 1));
				// Shown while the icon loads or when it has no image URL.
				gameViewHolder.icon.setDefaultImageResId(R.drawable.icon_no_image);
				gameViewHolder.icon.setImageUrl(gameListing.getImgUrl(), mImageLoader);

				break;
		}
		return convertView;
	}

	/**
	 * Caches the game row's child views so a recycled row skips findViewById.
	 */
	static class TopTenGameViewHolder {
		TextView listingTitle;
		TextView genre;
		NetworkImageView icon;
		TextView number;
		View box;
	}

}
