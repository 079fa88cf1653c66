/*
 * Plain mutable tally of total, fuel and energy review counts; unlike its neighbours it is not
 * serializable.
 */
package app.car;

public class ReviewCounts {
    public int total;
    public int fuelCount;
    public int energyCount;
}
