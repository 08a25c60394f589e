/*
 * Holds one jackpot's id, name, image URL, link, last-won value and amount, plus a flag that marks
 * it for the sparkle animation. setJackpot stores the amount reduced to 98 percent together with a
 * formatted form for display. Instances sort by that adjusted amount, largest first, or through
 * getLatestJackpots by last-won value, smallest first.
 */
package com.telvator.gamesappAndroid.tournaments;

import com.telvator.bfglib.bfgManager;
import com.telvator.gamesappAndroid.GFUtils;

import java.util.Comparator;

public class Jackpot implements Comparable {


    private String id,imageURLSmall,name,link,lastWon,jackpot, readableJackpot;
    private boolean needsSparkleMotion= false;


    public String getId() {return id;}
    public void setId(String id) {this.id = id;}


    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    public String getImageURLSmall() {return imageURLSmall;}
    public void setImageURL(String imageURL) {this.imageURLSmall = imageURL;}

    public String getLink() {return link;}
    public void setLink(String link) {this.link = link;}

    public String getJackpot() { return jackpot; }
    public void setJackpot(String x) {
        // The stored jackpot is the adjusted value, so getJackpot returns the reduced amount
        // rather than the string passed in, and readableJackpot is formatted from the same value.
        String newJackpot = changeChipCount(x);
        this.readableJackpot = GFUtils.formattedChipAmount(newJackpot, bfgManager.getBaseContext());
        this.jackpot = newJackpot;
    }

    public void setSparkleMotion()
    {
        this.needsSparkleMotion= true;
    }
    public boolean getSparkleMotion()
    {
        return this.needsSparkleMotion ;
    }

    public void setLastWon(String lastWon) {this.lastWon = lastWon;}
    public String getLastWon() {return this.lastWon;}

    public String getReadableJackpot() {return this.readableJackpot;}

    @Override
    public int compareTo(Object another) {
        Jackpot other = (Jackpot) another;
        // Sorts in descending order of jackpot; equal jackpots compare as 0.
        return Long.valueOf(other.jackpot).compareTo(Long.valueOf(this.jackpot));
    }

    static Comparator<Jackpot> getLatestJackpots() {
        return new Comparator<Jackpot>() {
            @Override
            public int compare(Jackpot j1, Jackpot j2) {

                // lastWon is parsed as an int on every comparison, so it must hold a decimal
                // integer, and 5 sorts before 12 in this ascending order.
                return (Integer.parseInt(j1.getLastWon()) > Integer.parseInt(j2.getLastWon()) ? 1 : (Integer.parseInt(j1.getLastWon()) < Integer.parseInt(j2.getLastWon()) ? -1 : 0));
            }
        };
    }

    private String changeChipCount(String jackpot) {
        // Non-numeric input throws NumberFormatException from parseLong. The product is truncated
        // toward zero, so 1000 becomes 980 and 1001 becomes 980 from 980.98.
        Long jackpotInt = Long.parseLong(jackpot);
        double adjustedJackpot = jackpotInt * (0.98);
        return Long.valueOf((long)adjustedJackpot).toString();
    }

}
