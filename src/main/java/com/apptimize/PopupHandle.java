/*
 * Equality and hashing use the popup's identity rather than its equals, so two handles match only
 * when they wrap the very same popup object.
 */
package com.apptimize;

// A shown popup; handles of the same popup are equal.
class PopupHandle {
    private final Object popup;

    PopupHandle(Object popup) {
        this.popup = popup;
    }

    Object getPopup() {
        return popup;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PopupHandle && ((PopupHandle) other).popup == popup;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(popup);
    }
}
