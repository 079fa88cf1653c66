/*
 * A vertical, end-aligned column whose children come from the layout; after inflation a main
 * button built in code is appended as the last child. Clicking that button toggles between
 * expanded, where every other child is visible, and collapsed, where they are GONE. expanded is
 * the only state. expand and collapse return early when already in the asked state, so the
 * listener hears each real change exactly once.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * In place of the floating action menu library (com.getbase.floatingactionbutton) the app carried
 * under this name: a main button that expands to show the child buttons above it and collapses to
 * hide them, telling its listener either way.
 */
public class FloatingActionsMenu extends LinearLayout implements View.OnClickListener {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    public final AppCompatImageButton mainButton;
    public boolean expanded = false;
    public OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainButton = new AppCompatImageButton(context);
        mainButton.setImageResource(android.R.drawable.ic_input_add);
        mainButton.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after inflation so it sits below the inflated children. The children then start
        // hidden, matching expanded being false.
        addView(mainButton);
        showChildren(false);
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    public void expand() {
        // Guard keeps a second expand from firing onMenuExpanded again.
        if (expanded) return;
        expanded = true;
        showChildren(true);
        if (listener != null) listener.onMenuExpanded();
    }

    public void collapse() {
        if (!expanded) return;
        expanded = false;
        showChildren(false);
        if (listener != null) listener.onMenuCollapsed();
    }

    public void toggle() {
        if (expanded) collapse(); else expand();
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    /**
     * Skips mainButton so the toggle itself never goes GONE and the menu can always be reopened.
     */
    private void showChildren(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) child.setVisibility(show ? VISIBLE : GONE);
        }
    }
}
