// Stand-in for the image-cropper library's CropImage entry point (com.theartofdev.edmodo.cropper).
// Small local replacement: activity() gives a builder whose start(Activity) opens the local
// CropImageActivity for result; getActivityResult reads what CropImageActivity returns.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    /**
     * The library's request code is 203 and its error result code is 204; this stub uses other
     * fixed values, so only these constants, not those numbers, match its results.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7201;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7204;

    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_REQ_WIDTH = "com.theartofdev.edmodo.cropper.REQ_WIDTH";
    static final String EXTRA_REQ_HEIGHT = "com.theartofdev.edmodo.cropper.REQ_HEIGHT";
    static final String EXTRA_REQ_OPTIONS = "com.theartofdev.edmodo.cropper.REQ_OPTIONS";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Null when data is null (e.g. the crop was cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        /**
         * Guidelines start OFF here, whereas the library's default is ON_TOUCH.
         */
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;
        private boolean fixAspectRatio = false;
        private int aspectX = 1;
        private int aspectY = 1;
        private int reqWidth = 0;
        private int reqHeight = 0;
        private CropImageView.RequestSizeOptions reqOptions = CropImageView.RequestSizeOptions.NONE;

        ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** Also fixes the aspect ratio, so the picture is centre-cropped to aspectX:aspectY. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            if (aspectX <= 0 || aspectY <= 0) {
                throw new IllegalArgumentException("aspect ratio values must be positive");
            }
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight, CropImageView.RequestSizeOptions options) {
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.reqOptions = options == null ? CropImageView.RequestSizeOptions.NONE : options;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            intent.putExtra(EXTRA_REQ_WIDTH, reqWidth);
            intent.putExtra(EXTRA_REQ_HEIGHT, reqHeight);
            intent.putExtra(EXTRA_REQ_OPTIONS, reqOptions.name());
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** file:// Uri of the cropped picture in the app's cache dir, or null. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        /**
         * The library counts a result as successful whenever there is no error; this stub also
         * needs a Uri, so a result without one is not successful.
         */
        public boolean isSuccessful() {
            return error == null && uri != null;
        }
    }
}
