package com.apptimize;

import java.util.HashSet;

// Names of the view properties whose values may hold images; the name is a hidden (empty) string.
class SupportedSchemeSet extends HashSet<String> {

    SupportedSchemeSet() {
        add("");
    }
}
