/*
 * Holds one drawer row: icon goes to setImageResource and name becomes the row text.
 */
package br.brasanix.agromet.view;

/**
 * One row of the drawer: its icon and its name.
 */
public class ObjectDrawerItem {

    public int icon;
    public String name;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
