package app.render;

import java.util.Arrays;

/**
 * Listeners are one-shot: notifyUpdate and dispatch each call every registered listener once and
 * then empty the list.
 */
public final class RenderNode implements Comparable
{
    public int priority;

    /** Sort key used by compareTo. -1 until assigned. */
    public int order = -1;

    public int index = -1;

    /** Value last passed to notifyUpdate. */
    public float weight;

    public int state;

    /** Set once notifyUpdate has been called. */
    public boolean notified = false;

    public final float[] worldMatrix = new float[9];

    public final float[] localMatrix = new float[9];

    /** Registered listeners for dispatch. */
    public RenderListener[] listeners = new RenderListener[16];

    /** Number of registered listeners. */
    public int listenerCount = 0;

    public int generation = 0;

    public boolean pending;

    public RenderNode(int priority)
    {
        this.priority = priority;
    }

    /** Register a listener. */
    public final void addListener(RenderListener listener)
    {
        // Avoid duplicates
        for (int i = 0; i < listenerCount; i++)
        {
            // Compared by reference, so two distinct but equal listeners are both kept.
            if (listeners[i] == listener) return;
        }
        if (listenerCount >= listeners.length)
        {
            // Capacity doubles when full, 16 to 32 to 64, and never shrinks, not even in reset.
            RenderListener[] expanded = new RenderListener[listeners.length * 2];
            System.arraycopy(listeners, 0, expanded, 0, listeners.length);
            listeners = expanded;
        }
        listeners[listenerCount++] = listener;
    }

    /** Unregister a listener. */
    public final void removeListener(RenderListener listener)
    {
        for (int i = 0; i < listenerCount; i++)
        {
            if (listeners[i] == listener)
            {
                // Shift remaining up
                for (int j = i; j < listenerCount - 1; j++)
                {
                    listeners[j] = listeners[j + 1];
                }
                listenerCount--;
                return;
            }
        }
    }

    /** Resets the node for reuse; priority goes back to 5. */
    public final void reset()
    {
        this.priority = 5;
        this.state = 0;
        this.order = -1;
        this.index = -1;
        this.weight = 0f;
        this.notified = false;
        // Release listener references
        for (int i = 0; i < listenerCount; i++)
        {
            listeners[i] = null;
        }
        listenerCount = 0;
        generation = 0;
        pending = false;
        // worldMatrix is left untouched; only the local matrix is zeroed.
        Arrays.fill(localMatrix, 0f);
    }

    @Override
    public final int compareTo(Object o)
    {
        final RenderNode other = (RenderNode) o;
        // Ascending by order, so nodes still at -1 sort before any assigned node.
        return this.order - other.order;
    }

    /** Stores the value, notifies all listeners, then clears them. */
    public final void notifyUpdate(RenderContext ctx, float assignedLength)
    {
        this.weight = assignedLength;
        this.notified = true;
        // Listeners added during a callback land past the snapshot, so they are not called, and
        // the reset to 0 below drops them.
        final int snapshot = listenerCount;
        // Cleared before the callbacks run, so listeners already see the node as unindexed.
        this.index = -1;
        for (int i = 0; i < snapshot; i++)
        {
            listeners[i].onUpdate(ctx, this, false);
        }
        Arrays.fill(listeners, 0, Math.max(snapshot, listenerCount), null);
        this.listenerCount = 0;
    }

    /** Passes the given listener to all registered listeners, then clears them. */
    public final void dispatch(RenderContext ctx, RenderListener listener)
    {
        final int snapshot = listenerCount;
        for (int i = 0; i < snapshot; i++)
        {
            listeners[i].onDispatch(ctx, listener, false);
        }
        Arrays.fill(listeners, 0, Math.max(snapshot, listenerCount), null);
        this.listenerCount = 0;
    }

    @Override
    public final String toString()
    {
        return "" + order;
    }
}
