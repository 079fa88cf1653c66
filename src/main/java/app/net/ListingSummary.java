/*
 * Holds the summary figures of one listing for display and formats count compactly.
 */
package app.net;

import java.text.DecimalFormat;

public final class ListingSummary {
    public String title, brand, imageUrl;
    public double price = 0;
    public int year = 0;
    public int mileage = 0;
    public int views = 0;
    public boolean featured = false;
    public int count = 0;
    public long timestamp;

    public static final DecimalFormat countFormat = new DecimalFormat("#.#");
    /**
     * Below 1000 the plain number is printed; below a million it is divided by 1000 and shown with
     * at most one decimal and K, so 1500 gives "1.5K"; otherwise M is used.
     */
    public String formatCount(){
        int count = this.count;
        if(count < 1000)
            return countFormat.format(count);
        if(count < 1000000)
            return countFormat.format(count/1000f) + "K";
        return countFormat.format(count/1000000f) + "M";
    }
}
