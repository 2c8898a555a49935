/*
 * reset clears the record, lookups add to it, and collectUris returns what was seen since the last
 * reset. Lookups still resolve through the DrawableUriMap this class extends.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// The fetcher ImageCache reads payloads with: notes every image URI the converters look up.
class UriCollector extends DrawableUriMap {
    private final List<URI> uris = new ArrayList<URI>();

    UriCollector(ImageCache cache, Object unused) {
        super(cache);
    }

    void reset() {
        uris.clear();
    }

    List<URI> collectUris() {
        // Returns a copy, so a later reset does not empty the caller's list.
        return new ArrayList<URI>(uris);
    }

    @Override
    public Drawable lookup(URI uri) {
        // Each URI is noted once, in the order it is first seen; the check is a linear scan of the
        // list.
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
        return super.lookup(uri);
    }
}
