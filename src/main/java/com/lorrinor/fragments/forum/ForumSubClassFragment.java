/*
 * Shows the subclasses of one forum class, passed in the fragment arguments, as a fixed list of
 * titles. onCreate has to run before onCreateView, because the adapter is built from
 * forumClass.subClasses. Pull-to-refresh is turned off and the adapter is never notified of
 * changes, so the list shows the subclasses as they were when the view was created. Rows register
 * a click listener, but a click has no effect.
 */
package com.lorrinor.fragments.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.car.ModelName;
import model.ForumClass;

import com.lorrinor.R;

import java.util.ArrayList;

public class ForumSubClassFragment extends Fragment {

    public ForumClass forumClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are optional here, but onCreateView reads forumClass.subClasses, so a
        // ForumClass has to be supplied under "ForumClassObject".
        if(args != null) {
            forumClass = (ForumClass)args.getSerializable("ForumClassObject");
        }
        getActivity().setTitle(R.string.forum_subclass);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_recyclerview, container, false);

        ((SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe)).setEnabled(false);
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps the same list reference it is given. Because no notify call is ever
        // made, later changes to that list are not shown.
        recyclerView.setAdapter(new SubClassAdapter(forumClass.subClasses));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Caches the row's title view and takes clicks for the whole row.
     */
    public final class SubClassViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public SubClassViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView)itemView.findViewById(R.id.title);

        }

        /**
         * Clicks are received but ignored.
         */
        @Override
        public void onClick(View v) {
        }
    }

    public final class SubClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ArrayList<ModelName> items;

        public SubClassAdapter(ArrayList<ModelName> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // No null check is made, so subClasses has to be a non-null list.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates a SubClassViewHolder for every
            // view type.
            SubClassViewHolder subClassHolder = (SubClassViewHolder)holder;
            ModelName item = items.get(position);
            subClassHolder.titleView.setText(item.name);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent and false gives the row its layout params while leaving
            // RecyclerView to attach the view itself.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_text_indicator, parent, false);
            return new SubClassViewHolder(itemView);
        }
    }
}
