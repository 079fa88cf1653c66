/*
 * Lists the components of one category and, on a pick, opens EditComponentDialog to add a new
 * entry of that component to a maintenance form. onCreate reads the form and category from the
 * arguments, loads the catalog for that category and builds the adapter. onCreateDialog then binds
 * the adapter to a list inside an AlertDialog with a cancel button. Rows whose component id is
 * already in the form are disabled, so the same component cannot be added twice. listener must be
 * set before a pick, or the dialog just closes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorrinor.R;
import com.lorrinor.fragments.form.MaintenanceFragment;
import com.lorrinor.fragments.form.MaintenanceFragment.AddComponentHolder.MaintenanceListenerImpl;
import app.account.ItemGroup;
import app.config.ComponentCatalog;
import app.config.ComponentIcons;
import app.model.BaseRecord;
import app.model.DetailedItem;

public class ComponentPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Catalog category from the "Category" argument; stays 0 when there are no arguments.
     */
    public int category;
    /**
     * Form being edited, from the "CarFormMaintenance" argument. Its itemsById map decides which
     * rows are disabled.
     */
    public ItemGroup form;
    public MaintenanceListener listener;
    public ComponentAdapter adapter;
    public ComponentCatalog components;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            form = (ItemGroup) bundle.getSerializable("CarFormMaintenance");
            category = bundle.getInt("Category");
        }
        // The catalog is refreshed with the form's endTime before the adapter is built, because
        // the adapter reads components.items for its count and its rows.
        components = new ComponentCatalog(getContext(), category);
        components.refreshFromDatabase(form.endTime);
        adapter = new ComponentAdapter();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_component_list, null);
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_select_component);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The clicked row's record is the template for the new entry. Index -1 makes
            // newInstance start from a fresh DetailedItem instead of cloning an existing one.
            BaseRecord item = (BaseRecord) parent.getItemAtPosition(position);
            // Opens the component editor for a new entry of the picked component
            MaintenanceFragment.AddComponentHolder holder = ((MaintenanceListenerImpl) listener).holder;
            MaintenanceFragment fragment = holder.fragment;
            EditComponentDialog dialog = EditComponentDialog.newInstance(fragment.car, fragment.itemGroup, item, -1);
            // The maintenance fragment becomes the edit dialog's listener, so the edit dialog's OK
            // handler can add the entry to fragment.itemGroup and refresh its list.
            dialog.listener = fragment;
            dialog.show(fragment.getFragmentManager(), "EditComponentDialog");
        }
        dismiss();
    }

    /**
     * Adapter over components.items. It must be built after the catalog refresh and while the
     * fragment is attached, because its constructor calls getActivity().
     */
    public final class ComponentAdapter extends BaseAdapter {

        public final LayoutInflater inflater;

        public ComponentAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public final int getCount() {
            return components.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return components.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are the component's sortKey, which is also the key the form's itemsById map
            // uses.
            return components.items.get(position).sortKey;
        }

        @Override
        public final boolean isEnabled(int position) {
            // A row is clickable only if its component is not yet in the form. For example, if the
            // form holds an entry with id 5, the row with sortKey 5 is disabled. The int cast
            // loses nothing, since the id came from an int sortKey.
            return !form.itemsById.containsKey((int) getItemId(position));
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_component, parent, false);
            }
            // A recycled view may come from a disabled row, so the enabled state is reset on every
            // bind.
            view.setEnabled(isEnabled(position));
            BaseRecord item = (BaseRecord) getItem(position);
            ImageView iconView = view.findViewById(R.id.icon);
            TextView nameView = view.findViewById(R.id.title);
            int sortKey = item.sortKey;
            // sortKey 0 marks the custom-component entry, which gets a generic icon and label
            // instead of a catalog name.
            if (sortKey != 0) {
                iconView.setImageResource(ComponentIcons.getItemIcon(sortKey));
                nameView.setText(item.firstName);
            } else {
                iconView.setImageResource(R.drawable.ic_customize_component);
                nameView.setText(R.string.customize_component_item);
            }
            return view;
        }
    }

    /**
     * Declared contract only. onItemClick reaches the fragment by casting listener to
     * MaintenanceListenerImpl and reading its holder, not by calling this method.
     */
    public interface MaintenanceListener {
        boolean onAddMaintenanceItem(int carType, DetailedItem component, boolean confirm);
    }
}
