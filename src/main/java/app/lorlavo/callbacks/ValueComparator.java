/*
 * Orders ServiceReminder objects ascending by getLowestRemaining, so the reminder with the least
 * remaining comes first.
 */
package app.lorlavo.callbacks;

import java.util.Comparator;

import app.account.ServiceReminder;

public final class ValueComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        // Raw Comparator: any element that is not a ServiceReminder throws ClassCastException.
        ServiceReminder p1 = (ServiceReminder) o1;
        ServiceReminder p2 = (ServiceReminder) o2;
        return p1.getLowestRemaining() > p2.getLowestRemaining() ? 1 : (p1.getLowestRemaining() < p2.getLowestRemaining() ? -1 : 0);
    }
}
