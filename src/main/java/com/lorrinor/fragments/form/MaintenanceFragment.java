/*
 * Edits the item list of a maintenance form in a RecyclerView: below the header come a title row
 * with a mode toggle, one row per item and a final add row. The editing flag is shared by all
 * holders. While it is on, tapping an item removes it from itemGroup and recalculates the total;
 * while it is off, tapping opens an edit dialog. itemGroup is the form cast in createAdapter, so
 * it must be set before the adapter counts rows.
 */
package com.lorrinor.fragments.form;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ItemGroup;
import app.config.ComponentIcons;
import app.database.CarDatabase;
import app.dialog.ComponentPickerDialog;
import app.dialog.EditComponentDialog;
import app.form.FormItemViewHolder;
import app.form.TitleFormHolder;
import app.model.DetailedItem;

import com.lorrinor.R;
import com.lorrinor.database.models.CarPropertyObject;

/**
 * 此fragment 供保養作業使用
 */
public class MaintenanceFragment extends CarFormFragment implements EditComponentDialog.ComponentListener {
	/** Index the home-screen widget reads, as FuelFragment.defaultIndex. */
	public static final int defaultIndex = 0;


	public static final int defaultType = 0;
	public ComponentAdapter adapter3;

	/**
	 * The same object as the form; the holders change it in place.
	 */
	public ItemGroup itemGroup;

	public MaintenanceFragment() {
		super();
	}



    /**
     * Shared edit mode: the title row toggles it and the add row switches it off.
     */
    public boolean editing = false;

	@Override
	public final FormAdapter createAdapter() {
		itemGroup = (ItemGroup) form;
		adapter3 = new ComponentAdapter(getContext());
		return adapter3;
	}

	/**
	 * No checks are made; any item list, including an empty one, is accepted.
	 */
	@Override
	public final boolean validateForm(CarDatabase db) {
		return true;
	}


	public final class ComponentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final ImageView icon,cleanIcon;
		public final TextView nameView, amountView, commentView;

		public DetailedItem component;

		public ComponentHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			icon = (ImageView) itemView.findViewById(R.id.icon);
			cleanIcon = (ImageView) itemView.findViewById(R.id.clean_icon);
			nameView = (TextView) itemView.findViewById(R.id.name);
			amountView = (TextView) itemView.findViewById(R.id.amount);
			commentView = (TextView) itemView.findViewById(R.id.comment);
		}

		@Override
		public final void onClick(View v) {
			if (editing) {
				// The item is dropped from both the list and the map keyed by its property so the
				// two stay in step, and the total is recalculated only if the list held it. The
				// title row is refreshed after the removal.
				if (itemGroup.itemList.remove(component)) {
					Integer key = component.property;
					itemGroup.itemsById.remove(key);
					itemGroup.recalculateTotal();
				}
				adapter3.notifyItemRemoved(getAdapterPosition());
				adapter3.notifyItemChanged(titlePosition);
			}
			else {
				FragmentManager uhh = getFragmentManager();
				// disable if dialog already exists
				if (uhh.findFragmentByTag("EditComponentDialog") != null) {
					return;
				}

				// The dialog gets the item's list index; indexOf gives -1 if the item is no longer
				// in the list.
				int index = itemGroup.itemList.indexOf(component);
				EditComponentDialog ecd = EditComponentDialog.newInstance(car, itemGroup, null, index);
				ecd.listener = MaintenanceFragment.this;
				ecd.show(uhh, "EditComponentDialog");
			}
		}
	}

	private final static int titlePosition = 0;

	public final class TitleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final ImageButton addButton;

		public TitleHolder(View itemView) {
			super(itemView);
			TextView titleView = (TextView) itemView.findViewById(R.id.title);
			titleView.setText(R.string.maintenance_item);

			addButton = (ImageButton) itemView.findViewById(R.id.icon);
			// Shows the clear icon outside edit mode; bindDataViewHolder swaps it to the add icon
			// while editing.
			addButton.setImageResource(R.drawable.ic_clear_gray_24dp);

			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(TitleHolder.this);
		}

		@Override
		public final void onClick(View v) {
			// A full refresh makes every item row show or hide its clear icon and makes the title
			// button swap its icon.
			editing = !editing;
			adapter3.notifyDataSetChanged();
		}
	}

	public final class AddComponentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final MaintenanceFragment fragment = MaintenanceFragment.this;

		/**
		 * The picker's listener; the picker reaches the form through its holder.
		 */
		public final class MaintenanceListenerImpl implements ComponentPickerDialog.MaintenanceListener {
			public final AddComponentHolder holder = AddComponentHolder.this;

			@Override
			public boolean onAddMaintenanceItem(int carType, DetailedItem component, boolean confirm) {
				// Only refreshes rows; itemGroup is not changed here, and returning true reports
				// the add as accepted.
				adapter3.notifyItemChanged(titlePosition);
				adapter3.notifyItemInserted(adapter3.getItemCount() - 2);
				return true;
			}
		}

		public AddComponentHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);	
		}

		@Override
		public final void onClick(View v) {
			// Adding always ends edit mode first, even when a picker is already open and the
			// method then returns.
			if (editing) {
				editing = false;
				adapter3.notifyDataSetChanged();
			}

			FragmentManager fragmentManager = getFragmentManager();
			// disable if dialog already exists
			if (fragmentManager.findFragmentByTag("ComponentListDialog") != null) {
				return;
			}

			ComponentPickerDialog.MaintenanceListener listener = new MaintenanceListenerImpl();

			ItemGroup group = itemGroup;
			int carType = car.getCarType();
			ComponentPickerDialog dialog = new ComponentPickerDialog();
			Bundle bundle = new Bundle();
			// The group travels to the picker serialized, together with the car type under the
			// Category key.
			bundle.putSerializable("CarFormMaintenance", group);
			bundle.putInt("Category", carType);
			dialog.setArguments(bundle);
			dialog.listener = listener;
			dialog.show(getFragmentManager(), "ComponentListDialog");
		}
	}

	public final class ComponentAdapter extends FormAdapter {

		public ComponentAdapter(Context context) {
			super(context);
		}

		@Override
		public final int getDataCount() {
			// Item count plus the title row and the add row: with 3 items there are 5 rows, where
			// 1 to 3 are items and 4 is the add row.
			return itemGroup.itemList.size() + 2;
		}

		@Override
		public final FormItemViewHolder createHeaderHolder(LayoutInflater inflater,
			ViewGroup parent, CarPropertyObject car) {
			View itemView = inflater.inflate(R.layout.list_item_form_header_title,
					parent, false);
			TitleFormHolder holder = new TitleFormHolder(
					MaintenanceFragment.this, itemView,
					R.string.alert_need_bulid_component, car);
			return holder;
		}

		@Override
		public final int getDataViewType(int position) {
			// Position 0 is the title, positions past the last item are the add row, and the rest
			// are items.
			if (position == 0) {
				return 0;
			} else if (position > itemGroup.itemList.size()) { // add item (last row)
				return 2;
			} else {
				return 1; // set items
			}
		}

		@Override
		public final void bindDataViewHolder(RecyclerView.ViewHolder holder, int position,
				int viewType) {
			if (holder instanceof ComponentHolder) {
				// Item rows start at position 1, so position 1 maps to list index 0.
				DetailedItem component = itemGroup.itemList.get(position - 1);
				ComponentHolder componentHolder = (ComponentHolder) holder;
				componentHolder.component = component;
				int iconResId= ComponentIcons.getItemIcon(component.property);
				componentHolder.icon.setImageResource(iconResId);
				if(!editing) componentHolder.cleanIcon.setVisibility(View.GONE);
				else componentHolder.cleanIcon.setVisibility(View.VISIBLE);
				String mn = componentHolder.component.name;
				componentHolder.nameView.setText(mn);
				
				// The amount shown is scale times price; scale 2 and price 150 give 300 before
				// formatting.
				String am = "$" + decimalFormat.format(componentHolder.component.scale * componentHolder.component.price);
				componentHolder.amountView.setText(am);
				
				String com = componentHolder.component.model;			
				componentHolder.commentView.setText(com);
					
			}
			else if (holder instanceof TitleHolder) {
				TitleHolder titleHolder = (TitleHolder) holder;
				if(editing) titleHolder.addButton.setImageResource(R.drawable.ic_add_gray_24dp);
				else titleHolder.addButton.setImageResource(R.drawable.ic_clear_gray_24dp);
			}	
		}

		@Override
		public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, LayoutInflater inflater, int viewType) {
			switch (viewType) {
			case 0: // 標頭
				return new TitleHolder(inflater.inflate(R.layout.list_item_card_title, parent, false));
			case 2: // 最後一行
				return new AddComponentHolder(inflater.inflate(R.layout.list_item_form_add_component, parent, false));
			default: // component
				return new ComponentHolder(inflater.inflate(R.layout.list_item_form_component, parent, false));
			}
		}
	}
}
