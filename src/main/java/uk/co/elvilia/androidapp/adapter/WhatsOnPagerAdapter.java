/*
 * Builds one pager page per WhatsOnTypes constant. Each page is a new WhatsOnGrid fragment that is
 * told its type by name through the "whatsOnType" argument.
 */
package uk.co.elvilia.androidapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;

import uk.co.elvilia.androidapp.fragment.WhatsOnGrid;
import uk.co.elvilia.androidapp.model.WhatsOn;

public class WhatsOnPagerAdapter extends FragmentStatePagerAdapter {

    public int pageCount = 0;
    public final ArrayList<WhatsOn.WhatsOnTypes> pageTypes = new ArrayList<WhatsOn.WhatsOnTypes>();

    public WhatsOnPagerAdapter(FragmentManager fm) {
        super(fm);

        for( WhatsOn.WhatsOnTypes type: WhatsOn.WhatsOnTypes.values())
        {
            Log.d("WhatsOnPageAdapter", "type: " + type.name());
            // values() returns constants in ordinal order, so each insert index equals the list's
            // current size and page index equals ordinal.
            pageTypes.add(type.ordinal(), type);
        }
        Log.d("WhatsOnPageAdapter", "types count: " + pageTypes.size());

        // Fixed at construction; later edits to pageTypes do not change the count.
        pageCount = pageTypes.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("WhatsOnPageAdapter", "get Item at "+Integer.toString(position) + "- " + pageTypes.get(position).name());
        Fragment fragment = new WhatsOnGrid();
        Bundle args = new Bundle();
        args.putString("whatsOnType", pageTypes.get(position).name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // The tab title is the raw enum constant name.
        return pageTypes.get(position).name();
    }

}
