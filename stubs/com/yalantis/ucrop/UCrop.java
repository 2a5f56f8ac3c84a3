// Stand-in for uCrop (com.yalantis.ucrop.UCrop), which no registry serves: only the members
// ImageCreaterActivity calls. The crop itself is done by UCropActivity in this folder.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    /** Request code the crop result comes back under (ImageCreaterActivity checks 69). */
    static final int REQUEST_CROP = 69;

    static final String EXTRA_SOURCE = "ucrop.source";
    static final String EXTRA_OUTPUT = "ucrop.output";
    static final String EXTRA_ASPECT_X = "ucrop.aspect.x";
    static final String EXTRA_ASPECT_Y = "ucrop.aspect.y";
    static final String EXTRA_MAX_WIDTH = "ucrop.max.width";
    static final String EXTRA_MAX_HEIGHT = "ucrop.max.height";
    static final String EXTRA_QUALITY = "ucrop.quality";

    private final Uri source;
    private final Uri output;
    private Options options = new Options();

    private UCrop(Uri source, Uri output) {
        this.source = source;
        this.output = output;
    }

    public static UCrop of(Uri source, Uri output) {
        return new UCrop(source, output);
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    /** Starts UCropActivity; its result arrives in activity.onActivityResult with REQUEST_CROP. */
    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_OUTPUT, output);
        intent.putExtra(EXTRA_ASPECT_X, options.aspectX);
        intent.putExtra(EXTRA_ASPECT_Y, options.aspectY);
        intent.putExtra(EXTRA_MAX_WIDTH, options.maxWidth);
        intent.putExtra(EXTRA_MAX_HEIGHT, options.maxHeight);
        intent.putExtra(EXTRA_QUALITY, options.quality);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /** The Uri of the cropped image in a result Intent, or null. */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static class Options {
        float aspectX = 0;
        float aspectY = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        int quality = 90;

        public void setCompressionQuality(int quality) {
            this.quality = quality;
        }

        public void withAspectRatio(float x, float y) {
            aspectX = x;
            aspectY = y;
        }

        public void withMaxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
        }
    }
}
