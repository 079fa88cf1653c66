/*
 * Base adapter for pager pages: subclasses supply the page count and how pages are created,
 * destroyed and matched to views, while the other methods default to no-ops or null. Data changes
 * reach the one pager observer set through setViewPagerObserver and any observers registered on
 * the shared DataSetObservable.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public abstract class PagerAdapter {
    public final DataSetObservable observable = new DataSetObservable();
    public DataSetObserver observer;

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract int getCount();

    public int getItemPosition(Object object) {
        // Returns -1 for every item unless a subclass overrides it.
        return -1;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void finishUpdate(ViewGroup container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public final void notifyDataSetChanged() {
        synchronized (this) {
            DataSetObserver observer = this.observer;
            if (observer != null) {
                observer.onChanged();
            }
        }
        // Runs after the lock is released, so the registered observers are notified outside it.
        this.observable.notifyChanged();
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void setPrimaryItem(Object object) {
    }

    /**
     * This uses the same lock as notifyDataSetChanged, so a notification sees the old observer or
     * the new one.
     */
    public final void setViewPagerObserver(DataSetObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }

    public void startUpdate() {
    }

    public abstract Object instantiateItem(ViewGroup container, int position);
}
