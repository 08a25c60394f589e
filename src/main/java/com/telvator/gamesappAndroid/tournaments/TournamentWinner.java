/*
 * One winner row: the name, rank, payout and image from the winners feed, plus a local sparkles
 * flag.
 */
package com.telvator.gamesappAndroid.tournaments;

/**
 * A winner of a tournament, mapped by Gson from the winners feed.
 */
public class TournamentWinner {

    private String name, rank, payout, image;
    private boolean sparkles = false;

    public String getName() {return name;}

    public String getRank() {return rank;}

    public String getPayout() {return payout;}

    public String getImage() {return image;}

    public boolean getSparkles() {return sparkles;}
    public void setSparkles(boolean sparkles) {this.sparkles = sparkles;}

    /**
     * Copies field by field. The strings are immutable, so calling setSparkles on the copy leaves
     * the original unchanged.
     */
    public TournamentWinner copy() {
        TournamentWinner winner = new TournamentWinner();
        winner.name = name;
        winner.rank = rank;
        winner.payout = payout;
        winner.image = image;
        winner.sparkles = sparkles;
        return winner;
    }
}
