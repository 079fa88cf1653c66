package util;

import java.util.ArrayList;

/**
 * The order in which the user edited a group of linked fields (fuel quantity, total, price), so
 * the field edited longest ago is the one derived from the others.
 */
public final class Inventory {
    /** int[]: the linked field ids. */
    public final Object fieldIds;
    /** ArrayList<Integer>: the ids edited lately, oldest first. */
    public final Object editedIds = new ArrayList<Integer>();

    public Inventory(int[] fieldIds) {
        this.fieldIds = fieldIds;
    }
}
