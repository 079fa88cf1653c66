/*
 * Records one refuelling and derives, from the entry before it, the trip distance, fuel used,
 * consumption and average cost. computeConsumption gets tank volumes from a CarPropertyObject,
 * turning the tank percentage stored in startLevel and endLevel into a volume. Every path through
 * computeConsumption ends in updateSummary, directly or through clearValues. updateSummary writes
 * the inherited label field as one comma-separated string.
 */
package app.account;

import com.lorrinor.database.models.CarPropertyObject;

import app.model.CarStatus;

public final class FuelEntry extends CarStatus
{
    public double fuelAmount = 0.0;
    public double totalCost = 0.0;
    public double averageCost = 0.0;
    public String name = null;
    public String notes = null;
    public int startLevel = 100;
    public int endLevel = 100;

    public String reference = null;
    public int tripDistance = 0;
    public double consumption = 0.0;
    public double fuelUsed = 0.0;

    public FuelEntry()
    {
        // The no-argument constructor sets the inherited level to 2; the copying constructor
        // leaves level as super(status) sets it.
        this.level = 2;
    }
    public FuelEntry(CarStatus status)
    {
        super(status);
    }

    public final void computeConsumption(CarPropertyObject obj, FuelEntry previous)
    {
        if (previous == null) { this.clearValues(); return; }

        // The distance is the previous entry's inherited score minus this entry's score.
        this.tripDistance = previous.score - this.score;
        // A zero distance or one above 5000 yields no figures at all, rather than a consumption
        // built on that distance.
        if (this.tripDistance == 0) { this.clearValues(); return; }
        else if (this.tripDistance > 5000) { this.clearValues(); return; }

        // same end level as the previous entry: use its fuel amount...
        if (this.endLevel == previous.endLevel)
            this.fuelUsed = previous.fuelAmount;
        else  // ...otherwise derive the volume from the tank levels.
            this.fuelUsed = obj.pct2fuelVolume(this.endLevel) -
                    obj.pct2fuelVolume(previous.startLevel);

        // no consumption without a positive amount of fuel used
        if (this.fuelUsed <= 0.0) { this.clearValues(); return; }

        // Distance per unit of fuel, in double arithmetic, since fuelUsed is a double: 400 over
        // 40.0 gives 10.0.
        this.consumption = (this.tripDistance / this.fuelUsed);

        // Total cost divided by consumption: a totalCost of 60 at consumption 10.0 gives 6.0.
        if (consumption > 0)
            this.averageCost = (float)(this.totalCost) / this.consumption;
        else
            this.averageCost = 0f;

        // A non-null reference is what makes the first summary field "true".
        this.reference = previous.name;
        this.updateSummary();
    }

    /**
     * Resets only the derived values; fuelAmount, totalCost, name, notes and both levels are kept.
     */
    public final void clearValues() {
        this.reference = null;
        this.consumption = 0.0;
        this.fuelUsed = 0.0;
        this.averageCost = 0.0;
        this.tripDistance = 0;
        this.updateSummary();
    }

    public final void updateSummary()
    {
        // There are eight fields: the reference flag, fuelAmount, totalCost, averageCost,
        // consumption, fuelUsed, notes and tripDistance.
        StringBuilder encoder = new StringBuilder();
        if (this.reference != null)
            encoder.append("true,");
        else
            encoder.append("false,");
        encoder.append(this.fuelAmount + ",");    // fuel amount
        encoder.append(this.totalCost + ",");     // total cost
        encoder.append(this.averageCost + ",");   // average price
        encoder.append(this.consumption + ",");    // consumption
        encoder.append(this.fuelUsed + ",");           // fuel used during distance traveled

        // Null notes still produce an empty field, so the field count stays at eight.
        if (notes == null)
            encoder.append(",");
        else
            encoder.append(this.notes + ",");
        encoder.append(this.tripDistance);
        this.label = encoder.toString();
    }
}
