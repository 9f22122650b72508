/*
 * Gives each drawer row an icon and a name from an array of ObjectDrawerItem. The array goes to
 * ArrayAdapter, which uses it for the count, and is also kept in data, which getView indexes
 * directly by position. A row is inflated from layoutResourceId only when no recycled row is
 * offered.
 */
package br.brasanix.agromet.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.brasanix.agromet.R;

/**
 * Shows each ObjectDrawerItem of the drawer in the row layout it is given, icon beside name.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

    Context mContext;
    int layoutResourceId;
    ObjectDrawerItem[] data;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
        super(mContext, layoutResourceId, data);
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            listItem = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
        }

        // The row layout must contain imageViewIcon and textViewName; otherwise findViewById
        // returns null and the set calls below throw.
        ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);

        ObjectDrawerItem item = data[position];
        imageViewIcon.setImageResource(item.icon);
        textViewName.setText(item.name);

        return listItem;
    }
}
