package app.page;

import java.util.ArrayList;

import app.car.BrandSummary;
import app.car.TypeInfo;

/**
 * A review group of one vehicle type: its brands with their average ratings (one tab of the
 * review catalogue).
 */
public class BrandPage extends TypeInfo {
    public final ArrayList<BrandSummary> brands = new ArrayList<>();

    public BrandPage(TypeInfo group) {
        super(group);
    }
}
