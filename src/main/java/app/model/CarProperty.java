/*
 * Serializable, cloneable record for one car: identity and sharing fields, fuel and odometer
 * settings, date strings and sync flags.
 */
package app.model;

import java.io.Serializable;

public class CarProperty implements Serializable, Cloneable {
	public long id = 0;
	public int carInfoId;
	public String nickname;
	public String plate;
	public String idNumber;
	public int status;
	public int flag;
	public boolean owner;
	public int permission;

	// car information
	public int odometer;
	public Double[] fuelCurve;
	public double fuelCapacity;
	public int reserveFuelPCT;
	public int alertFuelPCT;
	public int odometerOffset;

	public boolean dirty;
	public String etag;

	public String registerDate; // Date when the car is registered
	public String purchaseDate; // Date when the car is purchased
	public String insuranceExpireDate;
	public String inspExpireDate;
	public String insuranceCompany; //保險公司名稱
	public String birthday;
	public int shareFlag;

	public boolean remove;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow, so the clone shares the same fuelCurve array and strings.
		return super.clone();
	}

	@Override
	public String toString() {
		// Shows only id, carInfoId and plate, for example "Id:5 CarInfoId:2 Plate:ABC".
		return "Id:" + this.id +" CarInfoId:"+this.carInfoId + " Plate:" +this.plate;
	}

}
