/*
 * Draws a row of colored buttons behind a RecyclerView item swiped to the left, and sends taps on
 * those buttons to listeners. ItemTouchHelper calls onChildDraw, which builds and caches one
 * button list per adapter position, paints the buttons in the space the item slides away from, and
 * records each button's bounds. It also calls onSwiped, which records the swiped position and sets
 * the active buttons. A touch listener on the list passes touches inside the swiped row to a
 * gesture detector that tests taps against those bounds. Touches outside the row queue it in
 * pendingRemovals, and notifyPendingChanges then redraws it closed.
 */
package swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinor.R;
import com.lorrinor.fragments.message.MessageFragment;
import com.lorrinor.fragments.message.MessageItemActionListener;
import com.lorrinor.fragments.message.MessageItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ButtonSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Buttons used for tap hit-testing; onSwiped replaces or empties this list.
     */
    public List<SwipeButton> buttons;
    public int buttonWidth;
    public final RecyclerView recyclerView;
    /**
     * Raw map from boxed adapter position to that row's List of SwipeButton; onSwiped empties it
     * after each swipe.
     */
    public final HashMap buttonCache;
    /**
     * Adapter position of the row that is open, or -1 when no row is open.
     */
    public int swipedPosition;
    public final GestureDetector gestureDetector;

    public float swipeThreshold;
    /**
     * Positions waiting for a notifyItemChanged so they redraw without buttons; a position appears
     * at most once.
     */
    public final UniqueIntList pendingRemovals;

    public ButtonSwipeCallback(FragmentActivity fragmentActivity, RecyclerView recyclerView) {
        // No drag directions and left swipe only, so drag callbacks such as onMove are never used.
        super(0, ItemTouchHelper.LEFT);
        this.buttonWidth = 200;
        this.swipedPosition = -1;
        this.swipeThreshold = 0.5F;

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public final boolean onSingleTapConfirmed(MotionEvent event) {
                // The coordinates come from the RecyclerView's own touch events, so they share the
                // canvas space in which onChildDraw stored the bounds. The first button that
                // contains the tap handles it.
                for (SwipeButton button : buttons) {
                    float x = event.getX();
                    float y = event.getY();
                    boolean clicked = false;

                    // Bounds stay null until the button has been drawn once, so an undrawn button
                    // can't be hit.
                    if (button.bounds != null && button.bounds.contains(x, y)) {
                        button.listener.onButtonClicked(button.position);
                        clicked = true;
                    }

                    if (clicked) {
                        break;
                    }
                }
                // Returns true whether or not a button was hit.
                return true;

            }

        };
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View touchedView, MotionEvent event) {
                touchedView.performClick();
                // With no open row the touch is left to the RecyclerView untouched.
                if (swipedPosition < 0) {
                    return false;
                }

                Point point = new Point((int) event.getRawX(), (int) event.getRawY());
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(
                                                                    swipedPosition);
                if (viewHolder == null) {
                    return false;
                }

                View view = viewHolder.itemView;
                Rect frame = new Rect();
                view.getGlobalVisibleRect(frame);
                // Only down (0), up (1) and move (2) actions are handled. Raw coordinates and
                // getGlobalVisibleRect are both in screen space, and only the vertical range is
                // checked, so any touch on the row's height counts as inside.
                if (event.getAction() == 0 || event.getAction() == 1 || event.getAction() == 2) {
                    if (frame.top < point.y && frame.bottom > point.y) {
                        gestureDetector.onTouchEvent(event);
                    } else {
                        Integer position = swipedPosition;
                        pendingRemovals.add(position);
                        // Clearing the position before notifying means the next touch is ignored
                        // until another row is swiped.
                        swipedPosition = -1;
                        notifyPendingChanges();
                    }
                }

                // Always returns false, so ItemTouchHelper and the RecyclerView still receive
                // every touch.
                return false;

            }

        };


        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        // The cast truncates the product after the multiply, so 2.75 gives 2.75 * 80 = 220 px.
        int dimension = (int) (fragmentActivity.getResources().getDisplayMetrics().density * 80);
        this.buttonWidth = dimension;
        this.gestureDetector = new GestureDetector(fragmentActivity, gestureListener);
        recyclerView.setOnTouchListener(touchListener);
        this.buttonCache = new HashMap();
        this.pendingRemovals = new UniqueIntList();
        ItemTouchHelper touchHelper = new ItemTouchHelper(this);
        // Constructing the callback is enough to enable swiping; nothing else has to attach it.
        touchHelper.attachToRecyclerView(recyclerView);

    }


    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                           RecyclerView.ViewHolder target) {
        return false;
    }


    @Override
    public final float getSwipeEscapeVelocity(float defaultValue) {
        // Scaling the minimum fling speed by 0.1 lets a much slower fling count as a swipe.
        return defaultValue * 0.1F;
    }

    @Override
    public final float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public final float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the cap on the velocity ItemTouchHelper computes to five times the default.
        return defaultValue * 5.0F;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // Swiping a different row queues the old one to close; an old value of -1 is queued too,
        // and notifyPendingChanges skips it.
        if (swipedPosition != position) {
            pendingRemovals.add(this.swipedPosition);
        }


        swipedPosition = position;
        //Obtain the buttons to be used by this view holder
        HashMap buttonCache = this.buttonCache;
        if (buttonCache.containsKey(swipedPosition)) {
            buttons = (List<SwipeButton>) buttonCache.get(position);
        } else {
            buttons.clear();
        }

        //Clear the list cache
        buttonCache.clear();
        //Update the swipe threshold
        this.swipeThreshold = (buttons.size() * buttonWidth) * 0.5F;
        //Refresh the items that are no longer swiped
        this.notifyPendingChanges();

    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        int position = viewHolder.getAdapterPosition();
        View view = viewHolder.itemView;

        // A negative position means the holder is no longer bound to an adapter item; the method
        // returns before super, so the item is not moved on this frame.
        if (position < 0) {
            swipedPosition = position;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0.0f) {

            List<SwipeButton> buttonList;

            //Fetch the list of buttons from the cache map
            if (!buttonCache.containsKey(position)) {
                List<SwipeButton> newButtons = new ArrayList<>();
                // Requires this callback to be a MessageFragment.MessageSwipeCallback; any other
                // subclass fails this cast.
                MessageFragment.MessageSwipeCallback callback = (MessageFragment.MessageSwipeCallback) this;
                Fragment fragment = callback.fragment;
                int textSize = fragment.getResources().getDimensionPixelSize(R.dimen.default_text_size);

                //Create the buttons to be used by the view holder
                SwipeButton deleteButton = new SwipeButton(fragment.getString(R.string.delete),
                        Color.parseColor("#FF3C30"), new MessageItemClickListener(callback));
                deleteButton.textSize = textSize;
                newButtons.add(deleteButton);
                SwipeButton readButton = new SwipeButton(fragment.getString(R.string.read),
                        Color.parseColor("#FF9502"), new MessageItemActionListener(callback));
                readButton.textSize = textSize;
                newButtons.add(readButton);

                //Cache the resulting buttons
                buttonCache.put(position, newButtons);
                buttonList = newButtons;
            } else {
                buttonList = (List<SwipeButton>) buttonCache.get(position);
            }

            // Scales the offset so that a full-width swipe reveals exactly all the buttons. With 2
            // buttons of 220 px on a 1080 px row, dX = -540 becomes 2 * -540 * 220 / 1080 = -220,
            // so each button is 110 px wide. The scaled dX is also what moves the item in super.
            dX = buttonList.size() * dX * buttonWidth / view.getWidth();
            float right = view.getRight();

            // Buttons are placed right to left, so the first one in the list sits against the
            // row's right edge.
            for (SwipeButton button : buttonList) {
                //Calculate the bounding for the button to be drawn
                float width = -1.0F * dX / buttonList.size();
                RectF bounds = new RectF(right - width, view.getTop(), right,
                                         view.getBottom());

                //Draw the button on canvas
                Paint paint = new Paint();
                paint.setColor(button.color);
                canvas.drawRect(bounds, paint);

                //Draw button's text
                paint.setColor(Color.WHITE);
                paint.setTextSize(button.textSize);

                Rect r = new Rect();
                float cHeight = bounds.height();
                float cWidth = bounds.width();
                paint.setTextAlign(Paint.Align.LEFT);
                String title = button.title;
                paint.getTextBounds(title, 0, title.length(), r);
                // Centers the text: r.left and r.bottom correct for the glyphs' offset from the
                // drawing origin and the baseline.
                float x = cWidth / 2f - r.width() / 2f - r.left;
                float y = cHeight / 2f + r.height() / 2f - r.bottom;

                canvas.drawText(title, bounds.left + x, bounds.top + y, paint);

                //Update the bounds and adapter position
                button.bounds = bounds;
                button.position = position;

                //Update the bounds for the right of the previous button
                right = right - width;
            }
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }

    public final synchronized void notifyPendingChanges() {
        while (!pendingRemovals.isEmpty()) {
            // Drains the queue in insertion order; the adapter must be set, and -1 entries only
            // mark that no row was open.
            int position = (Integer)pendingRemovals.poll();
            if (position > -1) {
                (recyclerView.getAdapter()).notifyItemChanged(position);
            }
        }
    }

    public interface ButtonClickListener {

        void onButtonClicked(int position);

    }

    /**
     * Holds one button's label, fill color and click listener; position and bounds are filled in
     * by onChildDraw when it is drawn.
     */
    public static final class SwipeButton {


        public int position;
        public RectF bounds;
        /**
         * Default text size in pixels; onChildDraw replaces it with the default_text_size
         * dimension.
         */
        public int textSize = 30;
        public final String title;
        public final int color;
        public final ButtonClickListener listener;

        public SwipeButton(String title, int color, ButtonClickListener listener) {
            this.title = title;
            this.color = color;
            this.listener = listener;
        }


    }


}
