/*
 * Holds fuel figures, each zero by default, and three text fields.
 */
package app.config;

public final class QrFuelData {
    public double cost = 0, volume = 0, distance = 0;
    public String title, subtitle, note;
}
