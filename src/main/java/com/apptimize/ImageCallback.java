package com.apptimize;

import java.net.URI;

class ImageCallback {

    void requestImage(URI uri) {
    }
}
