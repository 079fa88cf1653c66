/*
 * Reports a failed Play services task by printing the exception's stack trace to standard error.
 */
package com.lorrinor.fragments.store;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public final class LocationFailureLogger implements OnFailureListener {

    @Override
    public void onFailure(@NonNull Exception e) {
        e.getMessage();
        e.printStackTrace();
    }
}
