/*
 * When an activity resumes, applies a loaded style set only if its version is still current for
 * the tracker's top-priority rules. It records those styles into the rules and then pushes the
 * updated rules to the tracked views.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyListener extends ActivityCallback {
    final StylesLoadedCallback parent;

    StyleApplyListener(final StylesLoadedCallback update) {
        parent = update;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        final int flag = ViewTracker.flag;

        if (!StyleVersions.isCurrent(parent.tracker.rules.getTopPriority(), parent.styleVersion)) {
            return;
        }

        parent.tracker.rules.recordAll(parent.styles);

        for (final Iterator<ViewBinder> iterator = parent.tracker.getAllViews().iterator(); iterator.hasNext();) {
            final ViewBinder view = iterator.next();
            view.setState(parent.tracker.rules);
            if (flag != 0) {
                break;
            }
        }
    }
}
