package app.car;

/**
 * The public web link with a car's info; address is null while the car has none.
 */
public final class CarInfoLink {
    public String address;
}
