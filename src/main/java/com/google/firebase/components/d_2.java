/*
 * Holds a kind code and two arguments, and its run method casts the arguments and passes them to
 * one of three static calls. Kinds 0 and 1 go to ComponentRuntime, and any other kind goes to
 * EventBus.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

// Runs one of several deferred component tasks, chosen by kind.
public final class d_2 implements Runnable {
    public final int f;
    public final Object h;
    public final Object g;

    public d_2(int kind, Object first, Object second) {
        this.f = kind;
        this.h = first;
        this.g = second;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1, negatives included, takes the default branch. Arguments of
        // the wrong type for the chosen branch fail at the cast with ClassCastException.
        switch (this.f) {
            case 0:
                ComponentRuntime.d((OptionalProvider) this.h, (Provider) this.g);
                return;
            case 1:
                ComponentRuntime.c((LazySet) this.h, (Provider) this.g);
                return;
            default:
                EventBus.a((Map.Entry) this.h, (Event) this.g);
                return;
        }
    }
}
