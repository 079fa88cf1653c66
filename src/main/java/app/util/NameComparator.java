package app.util;

import app.model.CarItem;

import java.util.Comparator;

public final class NameComparator implements Comparator<CarItem> {
    @Override
    public int compare(CarItem obj1, CarItem obj2) {
        // A null name sorts before any non-null name. Two null names
        // compare equal.
        if (obj1.name == null || obj2.name == null) {
            if (obj1.name == null) {
                return obj2.name == null ? 0 : -1;
            } else {
                return 1;
            }
        }

        return obj1.name.compareTo(obj2.name);
    }
}
