/*
 * Serializable pair of a name and an integer type, with a copy constructor that duplicates every
 * non-final field by reflection. The copy is shallow: the name string reference is shared.
 */
package app.car;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TypeInfo implements Serializable {
    public String name;
    public int type;

    public TypeInfo() { }
    public TypeInfo(TypeInfo other) {
        // Copies every non-final field declared here from the given instance
        Field[] fields = TypeInfo.class.getDeclaredFields();
        // An access failure ends the loop early, leaving the remaining fields at their defaults.
        try {
            for (Field f : fields) {
                if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(this, f.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            e.getMessage();
        }
    }
}
