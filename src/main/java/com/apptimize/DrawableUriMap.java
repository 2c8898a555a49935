/*
 * Maps drawables to URIs and back through a shared ImageCache, and locks on the cache around each
 * use of its maps and id counter. A drawable gets a URI the first time it is asked for and keeps
 * that URI on later calls. register stores the drawable in the cache's bitmap map under that URI
 * so that lookup can find it again.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMap implements DrawableMapper {

    final ImageCache cache;

    // Strings are stored XOR-masked and decoded when the class loads.
    private static final String[] strings = new String[]{
            decode(""),
            decode("")
    };

    DrawableUriMap(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public URI uriFor(Drawable drawable) throws URISyntaxException {
        // The lookup, the counter increment and the put all happen under one lock, so two threads
        // asking about the same new drawable get the same URI and no id is handed out twice.
        synchronized (this.cache) {
            if (this.cache.uriByDrawable.containsKey(drawable)) {
                return this.cache.uriByDrawable.get(drawable);
            }
            // Post-increment uses the current counter value and then advances it: with localIds at
            // 4, the scheme-specific part is "4" and the counter becomes 5.
            URI uri = new URI(strings[0], Integer.toString(this.cache.localIds++), null);
            this.cache.uriByDrawable.put(drawable, uri);

            return uri;
        }
    }

    @Override
    public void register(Drawable drawable) {
        synchronized (this.cache) {
            try {
                this.cache.bitmapCache.put(uriFor(drawable), drawable);
            } catch (URISyntaxException e) {
                // register does not declare URISyntaxException, so the error is logged and
                // rethrown wrapped in a RuntimeException.
                Logger.error(ImageCache.TAG, strings[1]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable lookup(URI uri) {
        Drawable drawable;
        synchronized (this.cache) {
            drawable = this.cache.bitmapCache.get(uri);
        }
        return drawable;
    }

    @Override
    public Resources getResources() {
        return cache.getResources();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
