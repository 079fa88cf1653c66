/*
 * Describes a service due by an inherited distance interval (validDistance) and a month interval
 * (lifeTime), as localized strings. odometerRemaining and dateRemaining give, as percentages, how
 * much of each interval is left. describeNext, getLowestRemaining and describeRemaining each pick
 * between distance and date by the same rule. The format methods turn the chosen value into months
 * or years, or into kilometres or miles, depending on unit.
 */
package app.account;

import android.content.Context;

import app.model.DetailedItem;

import com.lorrinor.R;
import com.lorrinor.util.Utility;

public final class ServiceReminder extends DetailedItem
{
    /** Date of the service, yyyy-MM-dd. */
    public String label;

    /**
     * Shown only by formatDistance, unlike validDistance, which drives the remaining-distance
     * text.
     */
    public int distanceKm = 0;

    /**
     * 0 selects kilometres; any other value converts through Utility.kilometersToMilesRounded.
     */
    public int unit = 0;

    /**
     * Both remaining values are percentages of their interval, and a negative value means overdue.
     * For example, dateRemaining 25 with lifeTime 24 gives 6 months left.
     */
    public float odometerRemaining = 0;
    public float dateRemaining = 0;

    public ServiceReminder() {}

    public final String formatDistance(Context ctx)
    {
        if (this.unit == 0)
            return ctx.getString(R.string.distance_km, distanceKm);
        else
            return ctx.getString(R.string.distance_mile,
                    Utility.kilometersToMilesRounded(distanceKm));
    }

    /**
     * The choice matches getLowestRemaining and describeRemaining. With odometer 0 only the date
     * counts, with lifeTime 0 only the distance counts, and otherwise the smaller remaining
     * value wins, with ties going to the date.
     */
    public final String describeNext(Context ctx)
    {
        if (this.validDistance == 0)
        {
            return formatDate(ctx);
        }
        else if (this.lifeTime == 0)
        {
            return formatCurrentDistance(ctx);
        }
        else if (this.odometerRemaining < this.dateRemaining)
        {
            return formatCurrentDistance(ctx);
        }
        return formatDate(ctx);
    }

    /**
     * Returns the percentage that describeRemaining turns into text, so sorting by it matches the
     * text shown.
     */
    public final float getLowestRemaining()
    {
        if (this.validDistance == 0)
        {
            return this.dateRemaining;
        }
        else if (this.lifeTime == 0)
        {
            return this.odometerRemaining;
        }
        else
        {
            if (this.odometerRemaining < this.dateRemaining)
                return this.odometerRemaining;
            return this.dateRemaining;
        }
    }

    /**
     * Unlike describeNext, which shows the interval itself, this shows how much of the chosen
     * interval is left or overdue.
     */
    public final String describeRemaining(Context ctx)
    {
        if (this.validDistance == 0)
        {
            return formatExpiry(ctx);
        }
        else if (this.lifeTime == 0)
        {
            return formatOdometer(ctx);
        }
        else if (this.odometerRemaining < this.dateRemaining)
        {
            return formatOdometer(ctx);
        }
        return formatExpiry(ctx);
    }

    /**
     * lifeTime counts months: 8 gives "8 months", 24 gives 2 years, 30 gives 2 years and 6 months.
     */
    public final String formatDate(final Context ctx)
    {
        if (lifeTime < 12)
        {
            return ctx.getString(R.string.date_for_month, lifeTime);
        }
        else
        {
            final int rem = lifeTime % 12;
            if (rem == 0)
                return ctx.getString(R.string.date_for_year, lifeTime / 12);
            return ctx.getString(R.string.date_for_year_month, lifeTime / 12, rem);
        }
    }

    public final String formatExpiry(final Context ctx)
    {
        if (dateRemaining < 0)
        {
            // The overdue percentage becomes months, truncated toward zero: -50 with lifeTime 24
            // gives 12, shown as one year.
            final int expiredMonths = (int)(-dateRemaining * lifeTime / 100.f);
            if (expiredMonths < 12)
                return ctx.getString(R.string.expiry_date_for_month, expiredMonths);
            else
            {
                final int rem = (expiredMonths % 12);
                if (rem == 0)
                    return ctx.getString(R.string.expiry_date_for_year, expiredMonths / 12);
                return ctx.getString(R.string.expiry_date_for_year_month, expiredMonths / 12,
                                     rem);
            }
        }
        else
        {
            // For example, dateRemaining 40 with lifeTime 30 gives 12 months, shown as one year.
            final int restMonths = (int)(dateRemaining * lifeTime / 100.f);
            if (restMonths < 12)
                return ctx.getString(R.string.rest_date_for_month, restMonths);
            else
            {
                final int rem = (restMonths % 12);
                if (rem == 0)
                    return ctx.getString(R.string.rest_date_for_year, restMonths / 12);
                return ctx.getString(R.string.rest_date_for_year_month, restMonths / 12, rem);
            }
        }
    }

    public final String formatOdometer(final Context ctx)
    {
        if (odometerRemaining < 0)
        {
            // Overdue kilometres: -10 with validDistance 15000 gives 1500 km, converted to miles
            // only for display.
            final int expiredKm = (int)(-this.odometerRemaining * (float)validDistance / 100.f);
            if (unit == 0)
                return ctx.getString(R.string.expiry_odometer_km, expiredKm);
            else
                return ctx.getString(R.string.expiry_odometer_mile, Utility
                        .kilometersToMilesRounded(expiredKm));
        }
        // For example, 20 percent left of a 10000 km interval gives 2000 km.
        final int restKm = (int)(this.odometerRemaining * (float)validDistance / 100.f);
        if (unit == 0)
            return ctx.getString(R.string.rest_odometer_km, restKm);
        else
            return ctx.getString(R.string.rest_odometer_mile, Utility
                    .kilometersToMilesRounded(restKm));
    }

    /**
     * Shows the full distance interval, not what remains of it.
     */
    public final String formatCurrentDistance(final Context ctx)
    {
        if (unit == 0)
            return ctx.getString(R.string.distance_km, validDistance);
        else
            return ctx.getString(R.string.distance_mile,
                    Utility.kilometersToMilesRounded(validDistance));
    }
}
