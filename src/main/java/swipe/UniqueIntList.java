package swipe;

import java.util.LinkedList;

/**
 * Queue of boxed ints whose add ignores a value that is already present and returns false.
 */
public final class UniqueIntList extends LinkedList {

    @Override
    public final boolean add(Object element) {
        Integer value = (Integer) element;
        return !this.contains(value) ? super.add(value) : false;
    }

}
