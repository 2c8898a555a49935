/*
 * A set preloaded with two property names, imageDrawable and background, for membership checks
 * with contains.
 */
package com.apptimize;

import java.util.HashSet;

// Names of the view properties whose values may hold images: the drawable bindings of SdkInfo.
class ImagePropertyNames extends HashSet<String> {

    ImagePropertyNames() {
        add("imageDrawable");
        add("background");
    }
}
