/*
 * Serializable, cloneable base record with name fields and integer fields that default to zero.
 */
package app.model;

import java.io.Serializable;

public class BaseRecord implements Serializable, Cloneable {
   public int sortKey = 0;
   public int rank = 0;
   public int revision = 0;
   public String firstName;
   public String lastName;
   public String name;

   @Override
   public final Object clone() throws CloneNotSupportedException {
      // Object.clone makes a shallow field copy, and it does not throw because Cloneable is
      // implemented.
      return super.clone();
   }
}
