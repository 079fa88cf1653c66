/*
 * Serializable holder for a single model name string.
 */
package app.car;

import java.io.Serializable;

public final class ModelName implements Serializable {
    public String name;
}
