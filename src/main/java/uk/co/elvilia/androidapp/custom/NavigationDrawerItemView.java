/*
 * Builds one drawer row by inflating navigation_drawer_list_item into this RelativeLayout and
 * filling its icon and title children. The XML constructor reads the icon and title styled
 * attributes before calling init, so they are applied; replaceIcon swaps the icon later by
 * resource id.
 */
package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.elvilia.androidapp.R;

/**
 * Custom view to handle the navigation drawer
 *
 */

public class NavigationDrawerItemView extends RelativeLayout {

    private Drawable mIcon;
    private String mTitle;

    /**
     * Without attributes mIcon and mTitle are null, so the row starts with no icon drawable and
     * empty title text.
     */
    public NavigationDrawerItemView( Context context ) {
        super( context );
        init();
    }

    public NavigationDrawerItemView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NavigationDrawerItemView,
                0, 0 );

        try {
            mIcon = a.getDrawable( R.styleable.NavigationDrawerItemView_icon );
            mTitle = a.getString( R.styleable.NavigationDrawerItemView_title );
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        init();
    }

    private void init() {
        LayoutInflater li = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Passing this as the root adds the inflated layout under this view, which is what lets
        // findViewById below find R.id.icon and R.id.title.
        li.inflate( R.layout.navigation_drawer_list_item, this );

        ImageView icon = ( ImageView ) findViewById( R.id.icon );
        icon.setImageDrawable( mIcon );

        TextView title = ( TextView ) findViewById( R.id.title );
        title.setText( mTitle );
    }

    public void replaceIcon( int iconId ) {
        mIcon = ContextCompat.getDrawable( getContext(), iconId );
        ImageView icon = ( ImageView ) findViewById( R.id.icon );
        icon.setImageDrawable( mIcon );
        // The new drawable can differ in size from the old one, so both a redraw and a new layout
        // pass are requested.
        invalidate();
        requestLayout();
    }
}
