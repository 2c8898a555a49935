/*
 * Serializes an Image as {uri: text} and reads it back, using a DrawableMapper to tie URIs and
 * drawables together. An image without a URI gets one from the mapper, and its drawable is
 * registered so the written URI can later be looked up. Reading attaches whatever drawable the
 * mapper returns for the URI, along with the mapper itself. When building a drawable, an Image
 * prefers one found through the mapper of the value it replaces and falls back to its own.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

// An image known by its URI: one downloaded for a variant, or an app drawable the mapper minted a URI for.
public class ImageUriConverter implements Converter<JSONObject, ImageUriConverter.Image> {

    static final String URI_KEY = "uri";

    private final DrawableMapper mapper;

    public ImageUriConverter(DrawableMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public JSONObject serialize(Image image) throws JSONException {
        URI uri = image.uri;
        // Only images without a URI need one minted. A URI syntax error is rethrown as
        // JSONException, so writing fails with a single exception type.
        if (uri == null) {
            try {
                uri = mapper.uriFor(image.drawable);
            } catch (URISyntaxException e) {
                throw new JSONException(e.getMessage());
            }
            // Registration comes after uriFor succeeds, so when minting fails the drawable is
            // never registered.
            mapper.register(image.drawable);
        }
        return new JSONObject().put(URI_KEY, uri.toString());
    }

    @Override
    public Image deserialize(JSONObject json) throws JSONException, PayloadParseException {
        URI uri;
        try {
            // A missing uri key throws JSONException from getString; text that does not parse as a
            // URI becomes a PayloadParseException.
            uri = new URI(json.getString(URI_KEY));
        } catch (URISyntaxException e) {
            throw new PayloadParseException(e.getMessage());
        }
        Image image = new Image(uri, mapper.lookup(uri));
        image.setMapper(mapper);
        return image;
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<Image> getValueType() {
        return Image.class;
    }

    public static class Image extends DrawableValue {
        final URI uri;
        final Drawable drawable;

        Image(URI uri, Drawable drawable) {
            this.uri = uri;
            this.drawable = drawable;
        }

        @Override
        public String getType() {
            return PayloadRegistry.keys[2];
        }

        @Override
        public Drawable createDrawable(DrawableValue old) {
            DrawableMapper source = mapperFor(old);
            // Looks the URI up in the mapper tied to the old value. With no URI, no mapper or no
            // match, the image's own drawable is used instead.
            Drawable found = uri != null && source != null ? source.lookup(uri) : null;
            return found != null ? found : drawable;
        }
    }
}
