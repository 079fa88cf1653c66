/*
 * Mutable holder for three float coordinates, each of which defaults to zero.
 */
package app.model;

public final class Point3D {
   public float x;
   public float y;
   public float z;
}
