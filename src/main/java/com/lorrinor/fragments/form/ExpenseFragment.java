/*
 * An expense form screen built on CarFormFragment. Its adapter reports no data rows and supplies a
 * title header, and its validation always passes. createAdapter hands the base fragment an
 * ExpenseHeaderAdapter. That adapter builds its header holder as a TitleFormHolder from the
 * list_item_form_header_title layout.
 */
package com.lorrinor.fragments.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.database.CarDatabase;
import app.form.FormItemViewHolder;
import app.form.TitleFormHolder;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;

public class ExpenseFragment extends CarFormFragment {
    /** Index the home-screen widget reads, as FuelFragment.defaultIndex. */
    public static final int defaultIndex = 0;


    public final class ExpenseHeaderAdapter extends FormAdapter {

        public ExpenseHeaderAdapter(Context context) {
            super(context);
        }

        @Override
        public final int getDataCount() {
            // Zero data rows, so the data methods below return fixed values or do nothing.
            return 0;
        }

        @Override
        public final int getDataViewType(int dataPosition) {
            return 0;
        }

        @Override
        public final void bindDataViewHolder(RecyclerView.ViewHolder holder,
                                             int itemIndex, int dataIndex) {}

        @Override
        public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent,
                                                           LayoutInflater inflater, int viewType) {
            return null;
        }

        @Override
        public final FormItemViewHolder createHeaderHolder(LayoutInflater inflater,
                                                   ViewGroup parent, CarPropertyObject object) {
            View view = inflater.inflate(R.layout.list_item_form_header_title, parent, false);
            // The holder receives this fragment, the inflated view, index 0 and the car object
            // passed in by the caller.
            return new TitleFormHolder(ExpenseFragment.this, view, 0, object);
        }
    }

    @Override
    public final FormAdapter createAdapter() {
        return new ExpenseHeaderAdapter(getContext());
    }

    @Override
    public final boolean validateForm(CarDatabase database) {
        // No field is checked, so every save attempt passes validation regardless of the database
        // passed in.
        return true;
    }
}
