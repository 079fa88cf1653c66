/*
 * Base record extended with vehicle specification fields; scale defaults to 1, and the numeric
 * fields default to zero.
 */
package app.model;

public class DetailedItem extends BaseRecord {
   public int year;
   public String make;
   public String model;
   public double price;
   public float scale = 1.0F;
   public String specification;
   public int property;
   public int validDistance;
   public int lifeTime;
}
