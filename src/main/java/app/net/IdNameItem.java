/*
 * Pairs an int id with a name; toString prints them space-separated.
 */
package app.net;

public final class IdNameItem {
    public int id;
    public String name;

    @Override
    public String toString() {
        return id + " " + name;
    }
}
