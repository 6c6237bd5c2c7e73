package com.orange.client.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can expand and collapse with a short fade of their child rows.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    /**
     * Expands at once, then fades the group's child rows in once they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPosition) {
        boolean expanded = expandGroup(groupPosition);
        post(new Runnable() {
            @Override
            public void run() {
                View child = getChildRow(groupPosition);
                if (child != null) {
                    child.setAlpha(0);
                    child.animate().alpha(1).setDuration(ANIMATION_DURATION);
                }
            }
        });
        return expanded;
    }

    /**
     * Fades the group's child row out, then collapses the group; at once when the row is not shown.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        final View child = getChildRow(groupPosition);
        if (child == null) {
            return collapseGroup(groupPosition);
        }
        child.animate().alpha(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
                child.setAlpha(1);
            }
        });
        return true;
    }

    private View getChildRow(int groupPosition) {
        int flatPosition = getFlatListPosition(getPackedPositionForChild(groupPosition, 0));
        return getChildAt(flatPosition - getFirstVisiblePosition());
    }

    /**
     * Child views and counts come from getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
