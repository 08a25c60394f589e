/*
 * Holds one game entry built from a JSON object. It keeps the title with HTML entities unescaped,
 * a localized genre name, an icon URL, and the raw JSON for looking up stores later. The two
 * constructors read two different JSON layouts. Each one catches JSONException and prints it, so
 * fields set before the failing key keep their values and the rest keep their defaults. The bitmap
 * and adapter slots let list code attach a loaded image and its owning adapter to the entry.
 */
package com.telvator.gamesappAndroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListing {
    String listingTitle = "";
    JSONObject content = null;
    String id = "";
    String genre = "";
    Boolean isFirstInSection = false;
    private String imgUrl = "";
    private Bitmap image = null;
    private Context mContext;
    private BaseAdapter adapter = null;

    // unique fields for search
    private String query = "";

    // Field for Catalog Information
    private String gameFamilyId = "";

    public GameListing() {
    }

    /**
     * Catalog layout: it reads gameFamilyId, title, genre.id and folderName, in that order, and
     * builds the icon URL from folderName. If title is missing, for example, the genre and icon
     * URL stay empty strings.
     */
    public GameListing(String id, JSONObject content, Context context) {
        this.id = id;
        this.content = content;

        try {
            gameFamilyId = content.getString("gameFamilyId");
            listingTitle = StringEscapeUtils.unescapeHtml(content.getString("title"));
            genre = getGenreNameFromId(content.getJSONObject("genre").getString("id"), context);
            imgUrl = "http://cdn-games.example/" + content.getString("folderName") + "/icon_264.png";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        image = null;
    }

    /**
     * Search-result layout: the genre comes from primaryGenreId, and the icon folder is the text
     * of imagePathFeature before its first '/', so "abc/x.jpg" gives folder "abc". gameFamilyId is
     * not set here, so it stays empty. A path without '/' makes substring throw an exception that
     * the JSONException catch does not handle.
     */
    public GameListing(String id, JSONObject content, boolean isSearchResult, Context context) {
        this.id = id;
        this.content = content;

        try {
            listingTitle = StringEscapeUtils.unescapeHtml(content.getString("title"));
            genre = getGenreNameFromId(content.getString("primaryGenreId"), context);
            int slashLocation = content.getString("imagePathFeature").indexOf('/');
            imgUrl = "http://cdn-games.example/" + content.getString("imagePathFeature").substring(0, slashLocation) + "/icon_264.png";
            image = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Parses the ID as an int and maps it to a localized genre string. For example "17" gives the
     * match_3 string. IDs that are not listed give "", and text that is not a number throws
     * NumberFormatException.
     */
    public String getGenreNameFromId(String primaryGenreId, Context context) {
        String result = "";

        switch (Integer.parseInt(primaryGenreId)) {
            case 1:
                result = context.getString(R.string.action_and_arcade);
                break;
            case 3:
                result = context.getString(R.string.mahjong);
                break;
            case 4:
                result = context.getString(R.string.puzzle);
                break;
            case 5:
                result = context.getString(R.string.card_and_board);
                break;
            case 6:
                result = context.getString(R.string.word);
                break;
            case 11:
                result = context.getString(R.string.casino);
                break;
            case 15:
                result = context.getString(R.string.hidden_object);
                break;
            case 17:
                result = context.getString(R.string.match_3);
                break;
            case 18:
                result = context.getString(R.string.marble_popper);
                break;
            case 19:
                result = context.getString(R.string.brain_teaser);
                break;
            case 21:
                result = context.getString(R.string.adventure);
                break;
            case 25:
                result = context.getString(R.string.time_management);
                break;
            case 26:
                result = context.getString(R.string.family);
                break;
            case 29:
                result = context.getString(R.string.strategy);
                break;
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public String getGenre() {
        return genre;
    }

    public String getListingTitle() {
        return listingTitle;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String url) {
        imgUrl = url;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the raw stores array from the stored JSON, or null if the key is missing.
     */
    public JSONArray getStoreArray() {
        JSONArray storeArray = null;
        try {
            storeArray = content.getJSONArray("stores");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storeArray;
    }

}
