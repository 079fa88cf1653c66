/*
 * Serializable record of one brand: numeric id, code and rating, bound into the brand grid.
 */
package app.car;

import java.io.Serializable;

public final class BrandSummary implements Serializable {
    public int brandId;
    public String brandCode;
    public float rating;
}
