/*
 * Serializable row for one reviewed vehicle; a fuelType of 3 makes the review list show energy
 * efficiency instead of fuel efficiency.
 */
package app.car;

import java.io.Serializable;

public final class VehicleReview implements Serializable {
    public int vehicleId;
    public String name;
    public String brandCode;
    public String model;
    public String variant;
    public int reviewCount;
    public int fuelType;
    public float rating;
    public float efficiency;
}
