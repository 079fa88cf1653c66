/*
 * Pairs an int id with a label; toString prints them space-separated.
 */
package app.net;

public final class IdNameValue {
    public int id;
    public String label;

    @Override
    public String toString() {
        return id + " " + label;
    }
}
