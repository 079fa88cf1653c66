/*
 * Holds a brand and model pair as mutable public strings, both starting null.
 */
package app.car;

public final class BrandModelKey {
    public String brand = null;
    public String model = null;
}
