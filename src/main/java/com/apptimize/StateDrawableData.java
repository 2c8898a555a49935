/*
 * A drawable value that wraps a StateListDrawable. When it replaces an earlier state-list value,
 * it can carry over chosen states from it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

// A state-list drawable; the state sets in kept take the drawable the view already has for them.
public class StateDrawableData extends DrawableValue {

    private final StateListDrawable drawable;
    private final List<int[]> kept;

    public StateDrawableData(DrawableValue base, StateListDrawable drawable, List<int[]> kept) {
        // Without a base, the mapper is left as it is.
        if (base != null) {
            setMapper(base.mapper);
        }
        this.drawable = drawable;
        this.kept = kept;
    }

    public int getStateCount() {
        return drawable.getStateCount();
    }

    public int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    public Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }

    @Override
    public String getType() {
        return PayloadRegistry.keys[3];
    }

    @Override
    public Drawable createDrawable(DrawableValue old) {
        // With nothing to keep, or with an earlier value that is not a state list, the wrapped
        // drawable is returned as is.
        if (kept.isEmpty() || !(old instanceof StateDrawableData)) {
            return drawable;
        }
        StateListDrawable previous = ((StateDrawableData) old).drawable;
        StateListDrawable result = new StateListDrawable();
        // Kept states go in first, taken from the earlier drawable only where it has a match. A
        // StateListDrawable uses the first state set that matches, so these win over the new ones.
        // Example: keeping [pressed] gives the old pressed image first, then all the new states.
        for (int[] stateSet : kept) {
            int index = previous.findStateDrawableIndex(stateSet);
            if (index >= 0) {
                result.addState(stateSet, previous.getStateDrawable(index));
            }
        }
        for (int i = 0; i < getStateCount(); i++) {
            result.addState(getStateSet(i), getDrawable(i));
        }
        return result;
    }
}
