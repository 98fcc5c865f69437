package uk.co.elvilia.androidapp.model;

/**
 * One row of the navigation drawer list: its title and the drawable resource of its icon
 * (-1 when the row has no icon).
 */
public class NavigationDrawerItem {

    private final String title;
    /**
     * -1 means no icon, so check it before loading a drawable.
     */
    private final int iconResId;

    public NavigationDrawerItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
