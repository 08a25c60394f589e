package com.telvator.gamesappAndroid;

/**
 * Constants of the game finder: service URLs, JSON keys, store names, analytics names, timings
 * and sizes.
 */
public class GFConsts {

    // Catalog, search and leaders services
    public static final String gameInformation = "https://catalog.example/v1/games/";
    public static final String searchURL = "https://catalog.example/v1/search";
    /**
     * A ready-made query parameter, appended as it stands.
     */
    public static final String typeID = "type_id=1";
    public static final String tournamentsURL = "https://catalog.example/v1/tournaments";
    public static final String tournamentsGetWinnersURL = "https://catalog.example/v1/tournaments/winners/";
    public static final String jackpotsURLS = "https://catalog.example/v1/jackpots";

    // Casino app
    public static final String casinoUri = "telvatorcasino://open";
    public static final String casinoWrapId = "casino";

    // Stores and store tracking
    public static final String amazonURL = "http://www.amazon.com/gp/mas/dl/android?";
    public static final String publisherID = "pid";
    public static final String gameFinderPublisherID = "gamefinder";
    public static final String google = "google";
    public static final String amazon = "amazon";
    public static final String freemium = "freemium";

    // Catalog JSON keys
    public static final String storeTrackingUrl = "storeTrackingUrl";
    public static final String storeSchemeUrl = "storeSchemeUrl";
    public static final String store = "store";
    public static final String gameFormat = "gameFormat";
    public static final String releaseDate = "releaseDate";
    public static final String delistDate = "delistDate";
    public static final String gameId = "gameId";

    // Analytics
    public static final String detail1 = "detail1";
    public static final String detail2 = "detail2";
    public static final String detail3 = "detail3";
    public static final String appstore_init = "appstore_init";
    public static final String page_view = "page_view";
    public static final String search = "search";
    public static final String tournamentDetailView = "tournamentdetailview";

    // Request timeout in seconds
    public static final int timeoutLength = 10;
    // Cached listings are reused without a fetch for 5 minutes, and kept on a failed fetch for an hour
    public static final long listingCacheValid = 5 * 60 * 1000;
    public static final long listingCacheInvalid = 60 * 60 * 1000;

    // Width of the rolling chip, in dp
    public static final int chipSize = 60;
}
