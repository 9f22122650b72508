/*
 * Backs an ExpandableListView from two collections that the caller keeps: the list gives the order
 * and labels of the groups, and the map, keyed by those same strings, gives each group's children.
 * Every child call first turns the group position into its title and then looks that title up in
 * the map. A title missing from the map therefore makes getChild and getChildrenCount throw
 * NullPointerException. Rows are inflated once and then reused, so each call only resets the text
 * from getGroup or getChild.
 */
package br.brasanix.agromet.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.brasanix.agromet.R;

import java.util.HashMap;
import java.util.List;

/**
 * A group per year, in the order of expandableListTitle, and a child per month name that
 * expandableListDetail holds for that year.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Only references are kept, not copies, so a later change to the list or map is read on the
     * next call.
     */
    private Context context;
    private List<String> expandableListTitle;
    private HashMap<String, List<String>> expandableListDetail;

    public CustomExpandableListAdapter(Context context, List<String> expandableListTitle,
                                       HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // For example, with titles ["2015", "2014"] and 2014 mapped to [Março, Abril], getChild(1,
        // 1) returns Abril.
        return expandableListDetail.get(expandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // The id is just the child's position inside its group, so ids repeat across groups and
        // shift when months are added.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // A non-null convertView is a row inflated earlier from list_item, so only its text needs
        // setting again.
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row its layout params while the
            // list adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView expandedListTextView = (TextView) convertView.findViewById(R.id.expandedListItem);
        expandedListTextView.setText((String) getChild(listPosition, expandedListPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return expandableListDetail.get(expandableListTitle.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
        listTitleTextView.setText((String) getGroup(listPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are bare positions that move when years or months change, so they cannot be reported
        // as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every month row is selectable, which lets the list deliver child clicks for it.
        return true;
    }
}
