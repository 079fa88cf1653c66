/*
 * Holds a list of DetailedItem entries as one CarStatus with level 1. Each added item is also
 * indexed by its property value. The inherited distance field is then recomputed as the sum of
 * price times scale.
 */
package app.account;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.CarStatus;
import app.model.DetailedItem;

public final class ItemGroup extends CarStatus
{
    public final ArrayList<DetailedItem> itemList = new ArrayList<>();
    /**
     * Only items with sortKey above 0 are indexed. An item with the same key replaces the earlier
     * one here, while itemList keeps both.
     */
    public final HashMap<Integer, DetailedItem> itemsById = new HashMap<>();

    public ItemGroup()
    {
        this.level = 1;
    }

    public ItemGroup(final CarStatus status)
    {
        super(status);
    }

    /**
     * Besides the inherited reset, clears make on every listed item; the list and the index keep
     * their entries.
     */
    @Override
    public final void reset()
    {
        super.reset();
        for (final DetailedItem item : itemList)
        {
            item.make = null;
        }
    }

    public final void addItem(final DetailedItem item)
    {
        // The index key is the item's property value.
        if (item.property > 0)
        {
            itemsById.put(item.property, item);
        }
        itemList.add(item);
        recalculateTotal();
    }

    public final void recalculateTotal()
    {
        // Rebuilt from scratch on each add: items priced 2.5 at scale 4 and 1.0 at scale 3 give
        // 13.0.
        this.distance = 0.f;
        for (final DetailedItem item : itemList)
            this.distance += (item.price * item.scale);
    }
}
