/*
 * Two-way mapping between drawables and the URIs naming them, plus the Resources they are used
 * with; uriFor throws when it cannot form a valid URI.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

// Maps drawables to the URIs the editor knows them by, and back.
public interface DrawableMapper {

    URI uriFor(Drawable drawable) throws URISyntaxException;

    void register(Drawable drawable);

    Drawable lookup(URI uri);

    Resources getResources();
}
