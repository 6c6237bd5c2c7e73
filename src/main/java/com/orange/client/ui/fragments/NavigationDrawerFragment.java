/*
 * Puts an animated expandable list in the side drawer and opens or closes the drawer from the
 * action bar's home button. onCreateView builds the list, and a tap on a group is passed to the
 * hosting activity, which has to implement NavigationDrawerCallbacks for the cast to succeed.
 * setUp then ties the fragment to the activity's DrawerLayout. updateItemsAdapter binds a units
 * adapter, and onDestroy removes that adapter's listeners.
 */
package com.orange.client.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.orange.client.ui.BaseMap;
import com.orange.client.ui.adapters.ExpandableUnitsAdapter;
import com.orange.client.ui.views.AnimatedExpandableListView;

/**
 * Drawer holding the units list. The action bar's home button opens and closes it.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Null until setUp runs, and isDrawerOpen checks for that case.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private AnimatedExpandableListView mDrawerListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new AnimatedExpandableListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(groupPosition);
                // Returning true consumes the tap, so the list does not expand or collapse the
                // group by itself.
                return true;
            }
        });
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Call this once the activity's views exist. close and the home-button toggle rely on it
        // having run, because they act on mDrawerLayout and this container view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this call the fragment is not offered onOptionsItemSelected, and the home button
        // would never reach the toggle below.
        setHasOptionsMenu(true);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void close() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void updateItemsAdapter(Context context) {
        // Each call replaces the adapter with a new one, which gets the activity as BaseMap and
        // this fragment.
        mDrawerListView.setAdapter(new ExpandableUnitsAdapter(context, (BaseMap) getActivity(), this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An adapter exists only after updateItemsAdapter has run, and that method sets only
        // ExpandableUnitsAdapter, which is why the cast holds.
        if (mDrawerListView.getExpandableListAdapter() != null) {
            ((ExpandableUnitsAdapter) mDrawerListView.getExpandableListAdapter()).removeListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A closed drawer opens and an open one closes.
            if (isDrawerOpen()) {
                close();
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            // The home press is reported as handled, so it goes no further.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a unit's row in the drawer is picked.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
