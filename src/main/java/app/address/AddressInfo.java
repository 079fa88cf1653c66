/*
 * Mutable holder for one address's region fields, postal code and flags.
 */
package app.address;

public final class AddressInfo {
	public long id = 0;
	public String province, city, district, street;
	public String postalCode;
	public boolean isDefault = false, isSelected = false;
}
