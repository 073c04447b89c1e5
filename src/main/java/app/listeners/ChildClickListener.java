/*
 * Turns a tap on a child row of the main screen's expandable list into opening the detail view for
 * the matching person.
 */
package app.listeners;

import android.view.View;
import android.widget.ExpandableListView;

import app.model.Person;

import nl.selraro.android.fingerprintreader.views.MainActivity;

/**
 * Passes the selected person to the detail screen
 */
public class ChildClickListener implements ExpandableListView.OnChildClickListener {
    public ChildClickListener(MainActivity activity) {
        this.activity = activity;
    }
    public final MainActivity activity;

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The row id is cast to int and looked up among the activity's filtered items, not the
        // full list.
        final Person person = activity.listHelper.findById(activity.filteredItems, (int)id);
        activity.showDetail(person);
        // Returning true marks the click as handled.
        return true;
	}
}
