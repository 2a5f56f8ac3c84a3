// Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), which no registry serves.
// It crops the source picture around its centre to the asked aspect ratio, scales it down to the
// maximum size, writes it as JPEG to the output Uri and returns that Uri (UCrop.getOutput).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                throw new IOException("Cannot decode " + source);
            }
            Bitmap cropped = crop(picture,
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0), intent.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, 0), intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, 0));
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(UCrop.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Centre crop to aspectX:aspectY (0 keeps the picture's own ratio), then fit into max size. */
    static Bitmap crop(Bitmap picture, float aspectX, float aspectY, int maxWidth, int maxHeight) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = Math.round(height * aspectX / aspectY);
            } else {
                height = Math.round(width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                (picture.getHeight() - height) / 2, width, height);
        float scale = 1f;
        if (maxWidth > 0 && width > maxWidth) {
            scale = (float) maxWidth / width;
        }
        if (maxHeight > 0 && height * scale > maxHeight) {
            scale = (float) maxHeight / height;
        }
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }
}
