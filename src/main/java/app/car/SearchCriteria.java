/*
 * Serializable set of vehicle search filters (brand, model, color, a year range and a price cap)
 * plus a record id and an enabled flag that defaults to true. The second constructor fills these
 * fields by reflection from a ForumTopic instead of assigning them one by one.
 */
package app.car;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import model.ForumTopic;

public class SearchCriteria implements Serializable {
    public long recordId;
    public boolean enabled = true;
    public String brand;
    public String model;
    public String color;
    public int minYear;
    public int maxYear;
    public int maxPrice;

    public SearchCriteria() { }
    public SearchCriteria(ForumTopic topic) {
        // Copies every non-final field declared here from the given instance
        Field[] fields = SearchCriteria.class.getDeclaredFields();
        // The catch sits outside the loop, so an IllegalAccessException ends the copy and any
        // fields not yet reached keep their defaults.
        try {
            for (Field f : fields) {
                // Final fields are skipped, so only the mutable instance fields are assigned.
                if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(this, f.get(topic));
                }
            }
        } catch (IllegalAccessException ignore) { }
    }
}
