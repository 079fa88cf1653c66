/*
 * Serializable per-model review totals: id, name, average and energy ratings, and review and fuel
 * counts.
 */
package app.car;

import java.io.Serializable;

public final class ModelReviewSummary implements Serializable {
    public int id;
    public String name;
    public float averageRating;
    public int reviewCount;
    public int fuelCount;
    public float energyRating;
}
