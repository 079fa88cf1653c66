package common;

import app.model.CarStatus;

/**
 * The forms on either side of a new form, as CarDatabase.getNeighbourForms (by odometer) and
 * getNeighbourFormsByDate (by date) find them. Either side is null when there is no such form.
 */
public final class Inventory {
    public final int columns;
    public CarStatus previous;
    public CarStatus next;

    public Inventory(int columns) {
        this.columns = columns;
    }

    /**
     * True when the date (same text format as CarForm.Date) is not before the previous form's
     * date and not after the next form's, so odometer order and date order agree.
     */
    public boolean isInRange(String date) {
        if (date == null) return true;
        if (previous != null && previous.timestamp != null && previous.timestamp.compareTo(date) > 0) {
            return false;
        }
        if (next != null && next.timestamp != null && date.compareTo(next.timestamp) > 0) {
            return false;
        }
        return true;
    }

    /**
     * An odometer value that keeps the order: the previous form's, else the next form's, else 0.
     */
    public int getScore() {
        if (previous != null) return previous.score;
        if (next != null) return next.score;
        return 0;
    }
}
