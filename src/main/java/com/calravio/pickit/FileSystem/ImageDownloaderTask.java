/*
 * Downloads a thumbnail for one drive entry on a background thread, decodes it and shows it in an
 * ImageView, or shows a placeholder when there is no bitmap. The request goes through the
 * gallery's PrintController. The thread then blocks on a one-count latch until the gallery's
 * message 5 counts it down, and reads the bytes from pc.usbFileData. The decoded bitmap is cached
 * on the entry, so later binds reuse it without a request.
 */
package com.calravio.pickit.FileSystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.PrintController;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

class ImageDownloaderTask extends AsyncTask<PrintController.CalravioFile, Void, Bitmap> {

    FileSystemGallery context;
    /**
     * Held weakly so that a pending task does not keep a discarded row view alive; a view that has
     * been collected is simply skipped.
     */
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(FileSystemGallery context, ImageView imageView) {
        this.context = context;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(PrintController.CalravioFile... params) {
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task shows the placeholder even if a bitmap was decoded.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.image_item);
                    imageView.setImageDrawable(placeholder);
                }
            }
        }
    }

    private Bitmap downloadBitmap(PrintController.CalravioFile file) {

        Bitmap bitmap = null;
        // After the user picks a file, no new thumbnail requests are made, so the file fetch is
        // not delayed.
        if (context.stopOthers) {
            return bitmap;
        }

        try {
            if(file.bitmap == null) {
                Log.d("test", "Downloading: " + file);

                // Get data!
                try {
                    // The latch must exist before the request so that message 4 sees a fetch is
                    // pending and leaves the file request to message 5.
                    context.latch = new CountDownLatch(1);
                    if(context.stopOthers) {
                        context.latch = null;
                        return bitmap;
                    }
                    context.pc.fileSystemGet(
                            context.currentDirectory, file, true);

                    context.latch.await();

                    // Checked again after waking, because usbFileData may now belong to the file
                    // the user picked. The latch is cleared so that the next pick fetches at once.
                    if(context.stopOthers) {
                        context.latch = null;
                        return bitmap;
                    }
                    context.latch = null;

                    // decodeByteArray returns null for data it cannot decode, which leads to the
                    // placeholder.
                    file.bitmap = BitmapFactory.decodeByteArray(context.pc.usbFileData,
                            0, context.pc.usbFileData.length);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            bitmap = file.bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }
}
