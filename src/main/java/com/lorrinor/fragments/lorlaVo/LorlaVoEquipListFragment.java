/*
 * Shows a checkable list of one category's equipment, grouped under header rows, and hands the
 * chosen ids back to the parent fragment manager when the fragment stops. onCreate reads the
 * starting ids and the category from the "List" and "Category" arguments. onCreateView builds an
 * EquipListAdapter, which flattens EquipmentCatalog.equipmentsByCategory into header and check
 * rows and keeps the current choice in its selectedIds set. CheckViewHolder edits that same set on
 * each tap. onStop publishes the set under the "EquipDataBundle" result key, using the same two
 * keys as the arguments.
 */
package com.lorrinor.fragments.lorlaVo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.EquipmentCatalog;

import com.lorrinor.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.common.SpacingDecoration;

public class LorlaVoEquipListFragment extends Fragment {
    /**
     * Starting selection read from the "List" argument; it seeds the adapter only the first time a
     * view is built.
     */
    public ArrayList<Integer> equipIds;
    public int category;

    public EquipListAdapter adapter;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        final Bundle args = getArguments();
        if (args != null) {
            equipIds = args.getIntegerArrayList("List");
            category = args.getInt("Category");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mFlexibleRoot = inflater.inflate(R.layout.fm_recyclerview, null);

        /* Disable pull to refresh */
        SwipeRefreshLayout mLaySwipe = (SwipeRefreshLayout) mFlexibleRoot.findViewById(R.id.laySwipe);
        mLaySwipe.setEnabled(false);

        Context context = getContext();
        if (context != null) {
            RecyclerView mListView = (RecyclerView) mFlexibleRoot.findViewById(R.id.recycler_view);
            mListView.setLayoutManager(new LinearLayoutManager(context));
            mListView.addItemDecoration(new SpacingDecoration(context));
            // When the view is rebuilt on the same fragment instance, the previous adapter's
            // selection is copied in. Without this, the user's changes would revert to the
            // original argument list.
            mListView.setAdapter(adapter = new EquipListAdapter(category, getContext(),
                    adapter != null ? new ArrayList<>(adapter.selectedIds) : equipIds));
        }

        return mFlexibleRoot;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) return;
        activity.setTitle(R.string.equip);
    }

    @Override
    public final void onStop() {
        super.onStop();

        final Bundle data = new Bundle();
        // The set is copied into an ArrayList because the bundle stores integer lists. The order
        // follows the HashSet's iteration order, which is unspecified, so callers should not rely
        // on it.
        data.putIntegerArrayList("List", new ArrayList<>(adapter.selectedIds));
        data.putInt("Category", category);
        getParentFragmentManager().setFragmentResult("EquipDataBundle", data);
    }

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }

    public static final class CheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final CheckBox checkBox;

        public int itemId = 0;
        /**
         * Assigned the adapter's own set on every bind, so a tap here changes the adapter's
         * selection directly, with no copy to sync back.
         */
        public Set<Integer> selectedIds;

        public CheckViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.text);
            checkBox = itemView.findViewById(R.id.check_box);
        }

        @Override
        public final void onClick(View view) {
            // The checkbox state is read and flipped by hand, and the set is updated to match, so
            // the box and the set stay in step for this row.
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                selectedIds.remove(itemId);
            } else {
                checkBox.setChecked(true);
                selectedIds.add(itemId);
            }
        }
    }

    public static final class EquipListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;

        public final HashSet<Integer> selectedIds = new HashSet<>();

        /**
         * Type 0 is a group header whose value is the group name String. Type 1 is a check row
         * whose value is an EquipmentItem. onBindViewHolder casts value according to the holder's
         * class, so the two must stay paired.
         */
        public final class EquipListItem {
            public int type = 0;
            public Object value;

            public EquipListItem(int type) {
                this.type = type;
            }
        }

        /**
         * Flattened rows: each group adds one header followed by its items. For example, groups of
         * 2 and 3 items give 2+1+3+1 = 7 rows.
         */
        public final ArrayList<EquipListItem> items = new ArrayList<>();

        public EquipListAdapter(int category, Context context, ArrayList<Integer> equipIds) {
            inflater = LayoutInflater.from(context);

            // instantiated only for its side effects; the instance itself is not used
            new EquipmentCatalog(context);

            items.clear();
            selectedIds.clear();

            ArrayList<EquipmentCatalog.EquipmentGroup> equipments = EquipmentCatalog.equipmentsByCategory.get(category);
            // A category with no catalog entry yields an empty list rather than a crash.
            if (equipments == null) equipments = new ArrayList<>();
            for (EquipmentCatalog.EquipmentGroup g : equipments) {
                EquipListItem headerItem = new EquipListItem(0);
                headerItem.value = g.name;
                items.add(headerItem);

                for (EquipmentCatalog.EquipmentItem e : g.items) {
                    // Only ids found in this category's catalog enter the selection. Other ids in
                    // equipIds are dropped and so are also absent from the list published in
                    // onStop.
                    if (equipIds.contains(e.id)) selectedIds.add(e.id);

                    EquipListItem checkItem = new EquipListItem(1);
                    checkItem.value = e;
                    items.add(checkItem);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // These values drive the switch in onCreateViewHolder.
            return items.get(position).type;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                String name = (String) items.get(position).value;
                holder.textView.setText(name);
            } else if (viewHolder instanceof CheckViewHolder) {
                CheckViewHolder holder = (CheckViewHolder) viewHolder;
                EquipmentCatalog.EquipmentItem equip = (EquipmentCatalog.EquipmentItem) items.get(position).value;
                // Holders are recycled, so the item id and checked state must be reset on every
                // bind, not only when the holder is created.
                holder.selectedIds = selectedIds;
                holder.itemId = equip.id;
                holder.nameView.setText(equip.name);
                holder.checkBox.setChecked(selectedIds.contains(holder.itemId));
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            switch (viewType) {
                case 0:
                    view = inflater.inflate(R.layout.list_item_header, parent, false);
                    holder = new HeaderViewHolder(view);
                    break;
                case 1:
                // Any unexpected view type falls back to a check row.
                default:
                    view = inflater.inflate(R.layout.list_item_check_text, parent, false);
                    holder = new CheckViewHolder(view);
                    break;
            }

            return holder;
        }
    }
}
