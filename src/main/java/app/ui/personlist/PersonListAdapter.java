/*
 * Feeds an ExpandableListView with persons grouped under section titles. Each group is one entry
 * of sectionTitles, and its children are the persons that ListFilter.filterByInitial returns for
 * that title from the full persons list. getChild, getChildId and getChildrenCount each run the
 * filter again on every call, so nothing is cached and each section always reflects the current
 * contents of persons. getGroupView expands every group it draws, so sections are shown open.
 */
package app.ui.personlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.ui.helper.ListFilter;
import app.model.Person;

import java.util.List;

import nl.selraro.android.fingerprintreader.R;

public class PersonListAdapter extends BaseExpandableListAdapter {

    public Context context;
    public List<String> sectionTitles;
    public ListFilter personSearch;
    /**
     * Full, unfiltered list. Each section's children are derived from it on demand rather than
     * stored per section.
     */
    public List<Person> persons;
    public ExpandableListView listView;

    public PersonListAdapter(Context context, ExpandableListView listView, List<String> sectionTitles, List<Person> persons) {
        this.context = context;
        this.listView = listView;
        this.sectionTitles = sectionTitles;
        this.persons = persons;
        this.personSearch = new ListFilter(this.context);
    }

    @Override
    public Object getChild(int groupIndex, int childIndex) {
        String sectionTitle = this.sectionTitles.get(groupIndex);
        // childIndex indexes this filtered section list, not persons. Because the filter runs on
        // every call, the cost grows with the size of persons.
        List<Person> personsSection = this.personSearch.filterByInitial(this.persons, sectionTitle);
        return personsSection.get(childIndex);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        String sectionTitle = this.sectionTitles.get(groupPosition);
        List<Person> personsSection = this.personSearch.filterByInitial(this.persons, sectionTitle);
        // Child ids are person ids, and hasStableIds returns true, so each id must be unique
        // across the list.
        return personsSection.get(childPosition).id;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
            ViewGroup parent) {
        final Person person = (Person) getChild(groupPosition, childPosition);
        // A recycled row passed in by the list is reused, and only a null view causes mainlist_row
        // to be inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.mainlist_row, null);
        }

        TextView title = view.findViewById(R.id.mainlist_row_Title);
        TextView desc = view.findViewById(R.id.mainlist_row_Description);

        // Each row shows the person's name as its title and the person's city as its description.
        title.setText(person.name);
        desc.setText(person.city);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String sectionTitle = this.sectionTitles.get(groupPosition);
        List<Person> personsSection = this.personSearch.filterByInitial(this.persons, sectionTitle);
        return personsSection.size();
    }

    @Override
    public Object getGroup(int groupPosition) {return this.sectionTitles.get(groupPosition);}

    @Override
    public int getGroupCount() {return this.sectionTitles.size();}

    /**
     * Group ids are plain positions, so they stay tied to a section only while sectionTitles keeps
     * its order.
     */
    @Override
    public long getGroupId(int groupPosition) {return groupPosition;}

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        String sectionTitle = (String) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.mainlist_section, null);
        }
        // Runs each time a header is bound, so a section the user collapsed opens again the next
        // time its header is redrawn.
        listView.expandGroup(groupPosition);
        TextView title = view.findViewById(R.id.listsectionTitle);
        title.setText(sectionTitle);

        return view;
    }

    @Override
    public boolean hasStableIds() {return true;}

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}


}
