/*
 * Feeds a ListView one row per string in a Vector. Each row inflates the sidebar item layout,
 * shows the string and carries it as its tag. Every row gets the same click listener, which tells
 * rows apart by reading that tag.
 */
package com.pelrodex.seawolf.tools.sidebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrodex.seawolf.R;

import java.util.Vector;

public class SidebarAdapter extends BaseAdapter {


    private Context context;
    private View.OnClickListener onMenuItemClickListener;
    private Vector<String> menuEntries;

    public SidebarAdapter(Context context, Vector<String> menuEntries, View.OnClickListener onClickListener) {
        this.context = context;
        this.onMenuItemClickListener = onClickListener;
        this.menuEntries = menuEntries;
    }

    @Override
    public int getCount() {
        return menuEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return menuEntries.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The row position doubles as its id.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a fresh row on every call; convertView is not reused.
        return new MenuItemView(context, menuEntries.get(position), onMenuItemClickListener);
    }

    private class MenuItemView extends LinearLayout {

        private LinearLayout menuItemView;
        private TextView textView;
        private String menuEntry;
        private OnClickListener onMenuItemClickListener;

        public MenuItemView(Context context, String menuEntry, OnClickListener onClickListener) {
            super(context);
            this.menuEntry = menuEntry;
            this.onMenuItemClickListener = onClickListener;
            // The tag holds the entry text so the shared listener can tell which row was clicked,
            // as menageLoginEntries in SidebarView does.
            setTag(menuEntry);
            intiUI();
        }

        private void intiUI() {
            // With this view as root, inflate attaches the layout and returns this view itself, so
            // the listener set below lands on the whole row.
            menuItemView = (LinearLayout)inflate(context, R.layout.sidebar_menu_selector_item, this);

            textView = (TextView)menuItemView.findViewById(R.id.menu_entry);
            textView.setText(menuEntry);

            menuItemView.setOnClickListener(onMenuItemClickListener);
        }
    }
}
