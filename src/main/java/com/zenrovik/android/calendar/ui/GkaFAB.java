/*
 * A floating toggle button that fans out two action buttons and shows a background overlay behind
 * them. initView inflates the layout and wires the toggle to toggle(), which animates all three
 * buttons, shows or hides the overlay and flips state. While the buttons are open, tapping the
 * overlay collapses them. Callers attach actions with setAction1 and setAction2.
 */
package com.zenrovik.android.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.calendar.model.WidgetUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenrovik.android.calendar.R;

public class GkaFAB extends FrameLayout {

    public FloatingActionButton toggleButton;
    public FloatingActionButton actionButton1;
    public FloatingActionButton actionButton2;
    public LinearLayout background;
    public FabState state = FabState.CLOSED;

    public GkaFAB(Context context) {
        super(context);
        initView();
    }

    public GkaFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GkaFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GkaFAB(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void collapse() {
        // Does nothing when already closed, so it is safe to call from the overlay tap and from
        // outside.
        if (state == FabState.OPENED) toggle();
    }

    public final void initView() {
        // Fills the parent so the overlay can cover the whole area while open.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.gka_fab, null);

        background = rootView.findViewById(R.id.background);
        toggleButton = rootView.findViewById(R.id.toggleFAB);
        actionButton1 = rootView.findViewById(R.id.actionFAB1);
        actionButton2 = rootView.findViewById(R.id.actionFAB2);

        toggleButton.setOnClickListener(v -> toggle());

        this.addView(rootView);
    }

    public void toggle() {
        // The Runnable runs at once on the calling thread, so this behaves the same as running its
        // body inline.
        new Runnable() {
            @Override
            public void run() {
                // Opening slides the action buttons left, closing slides them back
                int dir = (state == FabState.CLOSED) ? -1 : 1;

                // Always turns on, to the next 45° mark when opening and the next 90° mark when
                // closing, so one open and close cycle turns the icon 90°, even from mid-turn.
                toggleButton.animate()
                        .rotation(90 * (int) (toggleButton.getRotation() / 90) + (dir < 0 ? 45 : 90)).setDuration(300)
                        .start();

                // Moves end at fixed places, even when a tap comes mid-move. Opening shifts the
                // buttons 100 dp and 200 dp left of home and closing brings them home. Button 2
                // travels twice as far over twice the time.
                actionButton1.animate()
                        .rotation(dir < 0 ? -360 : 0)
                        .translationX(dir < 0 ? WidgetUtils.dpToPx(getContext(), -100) : 0)
                        .setDuration(150)
                        .start();

                actionButton2.animate()
                        .rotation(dir < 0 ? -360 : 0)
                        .translationX(dir < 0 ? WidgetUtils.dpToPx(getContext(), -200) : 0)
                        .setDuration(300)
                        .start();

                // Reads the state from before the flip: opening shows the tinted overlay, closing
                // clears it and removes it from layout.
                background.setBackgroundResource(state == FabState.CLOSED ? R.color.colorGkaFabBG : android.R.color.transparent);
                background.setVisibility(state == FabState.CLOSED ? View.VISIBLE : View.GONE);

                // Flipped only after the animations and overlay have used the old state.
                state = state == FabState.CLOSED ? FabState.OPENED : FabState.CLOSED;

                // Uses the new state, so the overlay collapses the buttons on tap only while open,
                // and its listener is cleared on close.
                background.setOnClickListener(state == FabState.OPENED ? v -> collapse() : null);
            }
        }.run();
    }

    /**
     * The listener is attached directly; tapping an action does not collapse the buttons by
     * itself.
     */
    public void setAction1(OnClickListener listener) {
        actionButton1.setOnClickListener(listener);
    }

    public void setAction2(OnClickListener listener) {
        actionButton2.setOnClickListener(listener);
    }

    public enum FabState {
        OPENED, CLOSED
    }
}
