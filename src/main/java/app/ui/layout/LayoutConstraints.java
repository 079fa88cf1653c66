/*
 * Abstract base holding two view ids, both View.NO_ID until set, and a map of named
 * ConstraintAttribute values. Subclasses supply loading from XML attributes, applying to a
 * SplineSet map, collecting ids and cloning; applyIds does nothing unless overridden.
 */
package app.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintAttribute;

import java.util.HashMap;
import java.util.HashSet;

import androidx.constraintlayout.motion.widget.SplineSet;

public abstract class LayoutConstraints {
    public int primaryId = View.NO_ID;
    public int secondaryId = View.NO_ID;
    public HashMap<String, ConstraintAttribute> constraintAttributes;
    public abstract void applyToConstraints(HashMap<String, SplineSet> v);
    public abstract void loadAttributes(Context context, AttributeSet attributeSet);
    @Override
    public abstract LayoutConstraints clone();

    public void applyIds(HashMap<String, Integer> nameToId) {}
    public abstract void collectIds(HashSet<String> s);

    /**
     * Copies the two ids and the map reference, so copy and source share one map; returns this for
     * chaining.
     */
    public LayoutConstraints copyFrom(LayoutConstraints newLayout) {
        primaryId = newLayout.primaryId;
        secondaryId = newLayout.secondaryId;
        constraintAttributes = newLayout.constraintAttributes;
        return this;
    }
}
