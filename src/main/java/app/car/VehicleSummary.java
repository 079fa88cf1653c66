/*
 * Serializable summary of a vehicle: id, name, review count and average rating.
 */
package app.car;

import java.io.Serializable;

public final class VehicleSummary implements Serializable {
    public int id;
    public int reviewCount;
    public float averageRating;
    public String name;
}
