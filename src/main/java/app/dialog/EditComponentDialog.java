/*
 * Edits one maintenance entry of a car's form: name, specification, comment, unit price, quantity
 * and cost, plus a valid distance and a lifetime for catalog components. newInstance packs the
 * car, the form and a working DetailedItem into arguments; the item is either fresh or a clone of
 * an existing entry, overlaid with catalog defaults. onCreate unpacks these, and onCreateDialog
 * builds the views and fills them from the item. Numeric fields open a NumberKeypadDialog whose
 * results return through onNumberSet, and spinners report through onItemSelected; both rewrite the
 * item, and onNumberSet and the component spinner redraw through updateFields. OK checks the name
 * and writes the item into the maintenance fragment's form, replacing the entry at index or
 * appending a new one.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;
import com.lorrinor.fragments.form.MaintenanceFragment;
import com.lorrinor.util.Utility;

import app.account.ItemGroup;
import app.config.ComponentCatalog;
import app.config.ComponentIcons;
import app.model.BaseRecord;
import app.model.DetailedItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class EditComponentDialog extends DialogFragment implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, NumberKeypadDialog.OnNumberSetListener
{
    /**
     * Prints at most three decimals and drops trailing zeros, so 12.5 shows as "12.5" and 3.0 as
     * "3".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Empty marker type; onClick casts the listener to MaintenanceFragment to commit the result.
     */
    public interface ComponentListener {}

    public CarPropertyObject car;
    public ItemGroup carForm;
    public TextView distanceUnitView;
    public EditText nameInput;
    public TextInputLayout nameLayout;
    public EditText specInput;
    public EditText unitPriceInput;
    public EditText quantityInput;
    public EditText costInput;
    public EditText distanceInput;
    public EditText commentInput;
    public TableLayout lifeBox;
    public ComponentListener listener;
    public Spinner yearsSpinner;
    public Spinner monthsSpinner;
    /**
     * Working item that every handler edits in place. It is only written into the form when OK is
     * pressed.
     */
    public DetailedItem component;
    /**
     * Component id the entry had when the dialog was built. The spinner keeps this id selectable
     * even though the form already contains it.
     */
    public int selectedPropertyId;
    /**
     * Position of the edited entry in carForm.itemList, or -1 for a new entry.
     */
    public int index = -1;

    /**
     * Spinner adapter over catalog records. The closed spinner shows only the icon; the open list
     * shows icon and name.
     */
    public final class ComponentSpinnerAdapter extends ArrayAdapter<BaseRecord> {

        public final LayoutInflater inflater;

        public ComponentSpinnerAdapter(Context context, ArrayList<BaseRecord> items) {
            super(context, R.layout.list_item_component, items);
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public final long getItemId(int position) {
            return getItem(position).sortKey;
        }

        @Override
        public final boolean isEnabled(int position) {
            int id = (int) getItemId(position);
            // Disables components already in the form, except the entry's own original one. An
            // entry that started as id 7 can stay 7 but cannot switch to another id the form
            // already holds.
            return !carForm.itemsById.containsKey(id) || id == selectedPropertyId;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.spinner_item_component, parent, false);
            }
            BaseRecord item = getItem(position);
            ImageView iconView = view.findViewById(R.id.icon);
            iconView.setImageResource(ComponentIcons.getItemIcon(item.sortKey));
            return view;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_component, parent, false);
            }
            view.setEnabled(isEnabled(position));
            BaseRecord item = getItem(position);
            ImageView iconView = view.findViewById(R.id.icon);
            iconView.setImageResource(ComponentIcons.getItemIcon(item.sortKey));
            TextView nameView = view.findViewById(R.id.title);
            // sortKey 0 is the custom-component entry and shows a fixed label instead of a catalog
            // name.
            if (item.sortKey != 0) {
                nameView.setText(item.firstName);
            } else {
                nameView.setText(R.string.customize_component_item);
            }
            return view;
        }
    }

    /**
     * Builds the dialog's arguments. A negative index gives a blank item; otherwise the entry at
     * that index is cloned and the dialog works on the clone. When a catalog record is passed, its
     * sortKey, firstName, lastName, rank and revision become the item's property, name,
     * specification, validDistance and lifeTime.
     */
    public static EditComponentDialog newInstance(
            CarPropertyObject car,
            ItemGroup carForm,
            BaseRecord component,
            int index)
    {
        DetailedItem dest = null;
        try {
            if (index < 0) {
                dest = new DetailedItem();
            } else {
                dest = (DetailedItem) carForm.itemList.get(index).clone();
            }
        } catch (CloneNotSupportedException e) {
            e.getMessage();
        }
        if (component != null) {
            dest.property = component.sortKey;
            dest.name = component.firstName;
            dest.specification = component.lastName;
            dest.validDistance = component.rank;
            dest.lifeTime = component.revision;
        }
        EditComponentDialog componentDialog = new EditComponentDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("CarPropertyObject", car);
        bundle.putSerializable("CarFormMaintenance", carForm);
        bundle.putSerializable("CarComponent", dest);
        // The index travels with the arguments so that OK knows whether to replace an entry or
        // append one.
        bundle.putInt("Index", index);
        componentDialog.setArguments(bundle);
        return componentDialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            car = (CarPropertyObject) bundle.getSerializable("CarPropertyObject");
            carForm = (ItemGroup) bundle.getSerializable("CarFormMaintenance");
            component = (DetailedItem) bundle.getSerializable("CarComponent");
            index = bundle.getInt("Index");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_component, null);
        ((Button) view.findViewById(R.id.ok)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(this);
        // Captured before the spinner listener can change component.property.
        selectedPropertyId = component.property;
        // The catalog for the car's type, refreshed for this car's id, supplies both the spinner
        // records and the id lookup used just below.
        ComponentCatalog componentCatalog =
                new ComponentCatalog(getContext(), car.getCarType());
        componentCatalog.refreshFromDatabase(car.id);
        ComponentSpinnerAdapter componentAdapter = new ComponentSpinnerAdapter(getContext(), componentCatalog.items);
        Spinner propertySpinner = view.findViewById(R.id.property);
        propertySpinner.setAdapter(componentAdapter);
        BaseRecord componentItem = componentCatalog.itemsById.get(component.property);
        // Preselects the entry's component, falling back to the first record when its id is not in
        // the catalog. This selection is made before the listener is registered.
        propertySpinner.setSelection(componentItem == null ? 0 : componentCatalog.items.indexOf(componentItem), true);
        propertySpinner.setOnItemSelectedListener(this);
        Resources resources = getContext().getResources();
        // Month entries come from a string array. updateFields selects them by quarter index (0 to
        // 3), while onItemSelected parses the chosen entry and adds it as months.
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(
                getContext(),
                R.layout.simple_spinner_item_center,
                resources.getStringArray(R.array.lifetime_months));
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthsSpinner = view.findViewById(R.id.months);
        monthsSpinner.setAdapter(monthAdapter);
        monthsSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(
                getContext(),
                R.layout.simple_spinner_item_center,
                resources.getStringArray(R.array.lifetime_years));
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearsSpinner = view.findViewById(R.id.years);
        yearsSpinner.setAdapter(yearAdapter);
        yearsSpinner.setOnItemSelectedListener(this);
        nameInput = view.findViewById(R.id.name);
        nameLayout = view.findViewById(R.id.name_layout);
        specInput = view.findViewById(R.id.specification);
        unitPriceInput = view.findViewById(R.id.unit_price);
        // The numeric fields cannot take touch focus or show a cursor. Their clicks go to onClick,
        // which opens the number keypad instead.
        unitPriceInput.setCursorVisible(false);
        unitPriceInput.setFocusableInTouchMode(false);
        unitPriceInput.setOnClickListener(this);
        quantityInput = view.findViewById(R.id.quantity);
        quantityInput.setCursorVisible(false);
        quantityInput.setFocusableInTouchMode(false);
        quantityInput.setOnClickListener(this);
        costInput = view.findViewById(R.id.cost_amount);
        costInput.setCursorVisible(false);
        costInput.setFocusableInTouchMode(false);
        costInput.setOnClickListener(this);
        distanceInput = view.findViewById(R.id.valid_distance);
        distanceInput.setCursorVisible(false);
        distanceInput.setFocusableInTouchMode(false);
        distanceInput.setOnClickListener(this);
        distanceUnitView = view.findViewById(R.id.valid_distance_unit);
        // Distance unit 0 is kilometers
        if (car.getDistanceUnit() == 0) {
            distanceUnitView.setText(R.string.km);
        } else {
            distanceUnitView.setText(R.string.mile);
        }
        commentInput = view.findViewById(R.id.comment);
        lifeBox = view.findViewById(R.id.life_box);
        // Text fields are filled only here. updateFields rewrites just the numeric fields and the
        // life box, so typed name, specification and comment survive later refreshes.
        nameInput.setText(component.name);
        specInput.setText(component.specification);
        commentInput.setText(component.model);
        updateFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public final void onNumberSet(double newValue, int reference) {
        // reference is the view id that showNumberInput passed out. It routes the returned value
        // back to the field that asked for it.
        switch (reference) {
            case R.id.quantity:
                // Quantity is stored as a float. Cost is never stored; it is always derived as
                // price times scale.
                component.scale = (float) newValue;
                break;
            case R.id.cost_amount:
                // A cost entry is turned back into a unit price: cost 30 with quantity 4 gives
                // price 7.5. With quantity 0 no price can be derived, so the entry is ignored.
                if (component.scale != 0.f) {
                    component.price = newValue / component.scale;
                }
                break;
            case R.id.unit_price:
                component.price = newValue;
                break;
            case R.id.valid_distance:
                // validDistance is always kept in kilometers; mile input is converted here.
                if (car.getDistanceUnit() == 0) {
                    component.validDistance = (int) newValue;
                } else {
                    component.validDistance = Utility.milesToKilometers((int) newValue);
                }
                break;
        }
        // Redraws every numeric field, so unit price and cost reflect each other after either one
        // changes.
        updateFields();
    }

    /**
     * Opens the keypad with a title, starting value and precision value. The tag check stops a
     * second keypad from stacking when a field is tapped while one is already open. The reference
     * id comes back unchanged in onNumberSet.
     */
    public final void showNumberInput(
            String title,
            double defaultValue,
            int reference,
            int precision)
    {
        if (getFragmentManager().findFragmentByTag("NumberInputDialog") != null) {
            return;
        }
        NumberKeypadDialog numberInputDialog =
                NumberKeypadDialog.newInstance(precision, reference, title);
        numberInputDialog.listener = this;
        numberInputDialog.setValue(defaultValue);
        numberInputDialog.show(getFragmentManager(), "NumberInputDialog");
    }

    /**
     * Rewrites the numeric text from the item. The lifetime box is shown only for catalog
     * components, that is when property is not 0.
     */
    public final void updateFields() {
        unitPriceInput.setText(decimalFormat.format(component.price));
        quantityInput.setText(decimalFormat.format(component.scale));
        costInput.setText(decimalFormat.format(component.price * component.scale));
        if (component.property == 0) {
            lifeBox.setVisibility(View.GONE);
        } else {
            lifeBox.setVisibility(View.VISIBLE);
            // Stored kilometers are shown as rounded miles for cars that use miles.
            if (car.getDistanceUnit() == 0) {
                distanceInput.setText(decimalFormat.format(component.validDistance));
            } else {
                distanceInput.setText(decimalFormat.format(Utility.kilometersToMilesRounded(component.validDistance)));
            }
            // Lifetime is stored in months and split for the spinners: 30 months gives years 2 and
            // quarter index (30 % 12) / 3 = 2.
            int months = component.lifeTime;
            int years = months / 12;
            int quarters = (months % 12) / 3;
            yearsSpinner.setSelection(years);
            monthsSpinner.setSelection(quarters);
        }
        // Clears any name error left from an earlier OK attempt.
        nameLayout.setErrorEnabled(false);
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapter, View parent, int position, long view) {
        switch (adapter.getId()) {
            case R.id.property:
                int property = ((BaseRecord) adapter.getSelectedItem()).sortKey;
                // A non-positive id selects the custom entry, which has no lifetime, so distance
                // and lifetime are reset to 0 as well.
                if (property > 0) {
                    component.property = property;
                } else {
                    component.property = 0;
                    component.validDistance = 0;
                    component.lifeTime = 0;
                }
                updateFields();
                break;
            // The two lifetime branches do not call updateFields, so changing one spinner does not
            // reset the selection of the other.
            case R.id.months:
                int selection = Integer.parseInt((String) adapter.getSelectedItem());
                // Keeps whole years and replaces the month part: lifeTime 30 with selection 3
                // gives 24 + 3 = 27.
                component.lifeTime = component.lifeTime / 12 * 12 + selection;
                break;
            case R.id.years:
                selection = Integer.parseInt((String) adapter.getSelectedItem());
                // Keeps the month remainder and replaces the years: lifeTime 27 with selection 1
                // gives 3 + 12 = 15.
                component.lifeTime = component.lifeTime % 12 + selection * 12;
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public final void onClick(View parent) {
        // Handles taps from the four numeric fields and the two buttons. Numeric fields pass their
        // current value and a precision value to the keypad: 1 for the money fields, 2 for
        // quantity, 0 for distance.
        switch (parent.getId()) {
            case R.id.unit_price:
                showNumberInput(
                        getString(R.string.unit_price),
                        component.price,
                        R.id.unit_price,
                        1);
                return;
            case R.id.quantity:
                showNumberInput(
                        getString(R.string.quantity),
                        component.scale,
                        R.id.quantity,
                        2);
                return;
            case R.id.cost_amount:
                showNumberInput(
                        getString(R.string.cost_amount),
                        component.price * component.scale,
                        R.id.cost_amount,
                        1);
                return;
            case R.id.cancel:
                dismiss();
                return;
            case R.id.valid_distance:
                if (car.getDistanceUnit() == 0) {
                    showNumberInput(
                            getString(R.string.valid_distance),
                            component.validDistance,
                            R.id.valid_distance,
                            0);
                } else {
                    showNumberInput(
                            getString(R.string.valid_distance),
                            Utility.kilometersToMilesRounded(component.validDistance),
                            R.id.valid_distance,
                            0);
                }
                return;
            case R.id.ok:
                // A blank or whitespace-only name blocks saving: the error appears on the name
                // layout and the dialog stays open.
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError(getString(R.string.please_input_component_name));
                    return;
                }
                component.name = name;
                name = specInput.getText().toString().trim();
                // An empty specification or comment is stored as null rather than as an empty
                // string.
                if (name.isEmpty()) {
                    component.specification = null;
                } else {
                    component.specification = name;
                }
                name = commentInput.getText().toString().trim();
                if (name.isEmpty()) {
                    component.model = null;
                } else {
                    component.model = name;
                }
                if (listener != null) {
                    DetailedItem dest = component;
                    int i = index;
                    MaintenanceFragment fragment = (MaintenanceFragment) listener;
                    // For an existing entry, the entry at i is replaced and the old entry's id is
                    // dropped from itemsById. The new id is registered only when it is a catalog
                    // id, which is positive. The total is then recomputed, because the list was
                    // changed directly.
                    if (i >= 0) {
                        ItemGroup carForm = fragment.itemGroup;
                        carForm.itemsById.remove(carForm.itemList.set(i, dest).property);
                        if (dest.property > 0) {
                            carForm.itemsById.put(dest.property, dest);
                        }
                        carForm.recalculateTotal();
                    } else {
                        // New entries are appended through the form's addItem.
                        fragment.itemGroup.addItem(dest);
                    }
                    // Refreshes the fragment's list so the changed entry is shown.
                    fragment.adapter3.notifyDataSetChanged();
                }
                dismiss();
                return;
            default:
        }
    }
}
