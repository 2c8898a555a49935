package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyListener extends ActivityListener {
    final StyleUpdate parent;

    StyleApplyListener(final StyleUpdate update) {
        parent = update;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        final int flag = ViewTracker.tracker;

        if (!StyleVersions.isNewer(parent.tracker.sessionIds.getVersion(), parent.styleVersion)) {
            return;
        }

        parent.tracker.sessionIds.setStyles(parent.styles);

        for (final Iterator<TrackedView> iterator = parent.tracker.getAllViews().iterator(); iterator.hasNext();) {
            final TrackedView view = iterator.next();
            view.setState(parent.tracker.sessionIds);
            if (flag != 0) {
                break;
            }
        }
    }
}
