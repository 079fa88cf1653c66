package app.util;

import app.model.CarItem;

import java.util.Comparator;

public final class NameComparator implements Comparator<CarItem> {
    @Override
    public int compare(CarItem obj1, CarItem obj2) {
        // A null first name sorts before anything. A null second name with a non-null first name
        // compares equal.
        if (obj1.name == null || obj2.name == null) {
            if (obj1.name == null) {
                return -1;
            } else {
                return 0;
            }
        }

        return obj1.name.compareTo(obj2.name);
    }
}
