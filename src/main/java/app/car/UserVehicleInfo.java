/*
 * Serializable description of a user's vehicle: make, model, trim and a year range.
 */
package app.car;

import java.io.Serializable;

public final class UserVehicleInfo implements Serializable {
    public String make;
    public String model;
    public String trim;
    public int startYear;
    public int endYear;
}
