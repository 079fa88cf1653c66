package app.page;

import java.util.ArrayList;

import app.car.TypeInfo;
import app.car.VehicleReview;

/**
 * The review group of the user's own vehicles (a negative type): one entry per car.
 */
public class CarGroupWithItems extends TypeInfo {
    public final ArrayList<VehicleReview> items = new ArrayList<>();

    public CarGroupWithItems(TypeInfo group) {
        super(group);
    }
}
