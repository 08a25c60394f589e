/*
 * Holds one tournament's feed fields plus two local flags. active is set later, and checked can be
 * set either way. The winners list is filled in separately through setTournamentWinnersList.
 */
package com.telvator.gamesappAndroid.tournaments;

import java.util.List;

/**
 * A tournament of the tournaments feed, mapped by Gson.
 */
public class Tournament {

    private String id, name, start, end, imageURL;
    /**
     * Kept as a number. getVipOnly is true only when the value is exactly 1, so 0 or any other
     * value reads as not VIP-only.
     */
    private double vipOnly;
    private List<TournamentWinner> winners;
    /**
     * Starts false and can only be switched on; there is no setter back to false.
     */
    private boolean active = false;
    private boolean checked = false;

    public String getId() {return id;}

    public String getName() {return name;}

    public String getEnd() {return end;}

    public String getImageURL() {return imageURL;}

    public boolean getVipOnly() {return vipOnly == 1;}
    public void setVipOnly(int vipOnly) {this.vipOnly = vipOnly;}

    public void setActive() {this.active = true;}

    public boolean isChecked() {return checked;}
    public void setChecked(boolean checked) {this.checked = checked;}

    public List<TournamentWinner> getTournamentWinnersList() {return winners;}
    public void setTournamentWinnersList(List<TournamentWinner> winners) {this.winners = winners;}
}
