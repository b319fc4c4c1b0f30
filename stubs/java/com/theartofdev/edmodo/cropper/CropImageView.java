// Stand-in for the image-cropper library's CropImageView (com.theartofdev.edmodo.cropper). The app
// only uses its option enums, so here it is just their holder (no crop view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** Crop-window guidelines. This stand-in draws none; the value is only carried along. */
    public enum Guidelines {
        OFF,
        ON
    }

    /** How the cropped picture is resized to the requested width/height. */
    public enum RequestSizeOptions {
        /** No resize. */
        NONE,
        /** Scale down, keeping the aspect ratio, only if larger than the requested size. */
        RESIZE_INSIDE,
        /** Scale to exactly the requested width and height. */
        RESIZE_EXACT
    }
}
