package com.lorrinor.database.datasets;

import java.io.Serializable;

/**
 * One CarInfo row: the make, model and specification a car property points at.
 */
public class CarInfo implements Serializable {
    public int id;
    public String etag;
    public String brand;
    public String model;
    public String variant;
    public int type;
    public int fuel;
    public int year;
    public float displacement;
    public float fuelCapacity;
    public float horsepower;
    public float avgRating;
    public String locale;
    public String comment;

    public CarInfo() { }

    public CarInfo(int id) {
        this.id = id;
    }

    /**
     * Fuel code 3 is the battery (electric) entry of ComponentIcons.fuelNames.
     */
    public final boolean isEV() {
        return fuel == 3;
    }

    /**
     * Brand, model and variant, as shown in lists and reports.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[] { brand, model, variant }) {
            if (s == null || s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }
}
