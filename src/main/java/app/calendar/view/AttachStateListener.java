/*
 * Retitles the list fragment's action bar with a month title row's date when that row is attached
 * with its top above the list's edge, or detached while its top is below 20, so the bar follows
 * the month being scrolled past.
 */
package app.calendar.view;

import android.view.View;

import app.calendar.model.CalendarDate;

public class  AttachStateListener implements View.OnAttachStateChangeListener {
    public final CalendarDate date;
    public final EventListFragment.EventAdapter adapter;

    public AttachStateListener(EventListFragment.EventAdapter adapter, CalendarDate date) {
        this.adapter = adapter;
        this.date = date;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (v.getTop() < 0) {
            EventListFragment.showDateTitle(adapter.fragment, date);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (v.getTop() < 20) {
            EventListFragment.showDateTitle(adapter.fragment, date);
        }
    }
}
