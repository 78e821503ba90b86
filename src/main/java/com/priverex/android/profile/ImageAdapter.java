/*
 * Shows a gallery of Image thumbnails, each drawn as an 80 dp rounded tile inside a
 * RelativeLayout, with a label over the owner's own images that are still under validation. When
 * getView finds no cached thumb, or one that fails to decode, it queues the Image in
 * photoDownloads and wakes LoadIconThread. That thread loads thumbs one at a time and posts
 * notifyDataSetChanged through the Handler, so the gallery redraws and getView runs again.
 * startThread must run before any getView call that queues, because the wake-up synchronizes on
 * the thread object. stopThread clears goOn and wakes the thread so it returns.
 */
package com.priverex.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverex.android.Image;
import com.priverex.android.R;
import com.talbenor.utils.BitmapUtils;

import java.util.Vector;

public class ImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Handler mHandler;
    private Context mContext;
    private Vector<Image> gallery;
    /**
     * Queue shared with LoadIconThread: getView appends to it and the thread removes from the
     * front, so thumbs load in the order they were requested.
     */
    private Vector<Image> photoDownloads;
    private LoadIconThread t;
    /**
     * Read by LoadIconThread on each pass; startThread sets it true and stopThread sets it false
     * to end the thread's loop.
     */
    boolean goOn;
    /**
     * When true, images still under validation get the overlay label; when false the label is
     * never added.
     */
    private boolean mIsMyGallery;

    public ImageAdapter(Context c, Vector<Image> gal, boolean myprof, Handler handler) {
        mContext = c;
        mHandler = handler;
        gallery = gal;
        photoDownloads = new Vector<Image>();
        mIsMyGallery = myprof;
    }

    public int getCount() {
        return gallery.size();
    }

    /**
     * Returns the position itself, boxed, not the Image at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new layout on every call and never reuses convertView. The image view fills the
     * layout and the label is centred over it; a cached thumb is decoded and rounded, otherwise
     * the quickbar drawable is shown while the thumb is queued.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final RelativeLayout rl = new RelativeLayout(mContext);
        final ImageView iv = new ImageView(mContext);
        TextView tv = new TextView(mContext);
        tv.setText(R.string.under_validation);
        // ARGB value with alpha 0x8F, so the grey label is semi-transparent over the thumbnail.
        tv.setBackgroundColor(0x8F888888);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(5, 0, 0, 0);
        RelativeLayout.LayoutParams rel2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rl.addView(iv, rel2);
        RelativeLayout.LayoutParams rel1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel1.addRule(RelativeLayout.CENTER_IN_PARENT);
        Image img = null;
        byte[] thumb = null;
        // A position at or beyond the gallery's size leaves img and thumb null.
        if ((gallery != null) && (gallery.size() > position)) {
            img = gallery.elementAt(position);
            if ((img.isUnderValidation()) && (mIsMyGallery))
                rl.addView(tv, rel1);
            if (img != null)
                thumb = img.getThumb(mContext);
        }

        // Queues the image and wakes the loader; the notify needs the monitor of t, and only
        // startThread sets t.
        if (thumb == null) {
            photoDownloads.add(img);
            synchronized (t) {
                t.notifyAll();
            }
        }

        if (thumb != null) {

            Bitmap b = null;
            // Decode failures, including OutOfMemoryError, only trigger a GC and leave b null,
            // which sends the image down the reload path below.
            try {

                b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            } catch (Exception e) {
                System.gc();

            } catch (OutOfMemoryError e) {
                System.gc();
            }

            if (b != null) {
                Bitmap theB = BitmapUtils.getRoundedCornerBitmap(b, null, null, null, mContext.getResources());
                iv.setImageBitmap(theB);
                // b is recycled right after BitmapUtils has produced theB from it; only theB stays
                // on the view.
                b.recycle();
                float scale = mContext.getResources().getDisplayMetrics().density;
                // Tile size follows screen density: density 1.5 gives 120 x 120 px, density 1.0
                // gives 80 x 80 px.
                rl.setLayoutParams(new Gallery.LayoutParams((int) (80 * scale), (int) (80 * scale)));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // A thumb that won't decode is removed from the Image's cache and queued again, so
                // the loader fetches it anew.
                img.removeThumb(mContext);
                photoDownloads.add(img);
                synchronized (t) {
                    t.notifyAll();

                }
            }
        } else {
            iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gallery_quickbar));

        }

        return rl;
    }

    /**
     * Each call creates a new LoadIconThread over the current photoDownloads vector and sets goOn
     * before starting it, so the loop doesn't exit at once.
     */
    public void startThread() {
        t = new LoadIconThread(photoDownloads);
        goOn = true;
        t.start();
    }

    /**
     * The notify wakes the thread out of wait() so it sees goOn false and returns; without it the
     * thread would stay blocked.
     */
    public void stopThread() {
        goOn = false;
        if (t != null)
            synchronized (t) {
                t.notifyAll();
            }
    }

    /**
     * Swaps in empty vectors and invalidates the adapter, so the gallery shows no items.
     */
    public void destroy() {
        gallery = new Vector<Image>();
        photoDownloads = new Vector<Image>();
        this.notifyDataSetInvalidated();
        System.gc();
    }

    public class ThumbImageTag {

        public int position;
        public ImageView iv;
        public TextView validatedTape;
    }

    private class LoadIconThread
            extends
            Thread {

        /**
         * The same Vector instance that photoDownloads held when startThread ran.
         */
        private Vector<Image> mIconImage;

        LoadIconThread(Vector<Image> photoDowns) {
            this.mIconImage = photoDowns;
        }

        @Override
        public void run() {
            // Sleeps while the queue is empty, then loads the oldest queued Image's thumb and asks
            // the adapter to refresh. After the first load that throws, it posts a connection
            // alert and leaves the loop, so loading resumes only after another startThread.
            while (goOn) {
                try {
                    while (mIconImage.isEmpty()) {
                        if (!goOn)
                            return;
                        // Testing goOn and emptiness while holding the monitor means a notifyAll
                        // from getView or stopThread cannot land between the test and wait().
                        synchronized (this) {
                            if (goOn && mIconImage.isEmpty())
                                this.wait();

                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!goOn)
                    break;

                Image i = mIconImage.remove(0);

                // An Image queued more than once is skipped once its thumb has loaded.
                if (i.getThumb(mContext) == null) {
                    try {

                        i.loadThumb(mContext);
                        // The refresh runs on the handler's thread; getView is then called again
                        // and finds the thumb.
                        mHandler.post(new Runnable() {
                            public void run() {
                                ImageAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        final Context context = mContext;
                        try {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(context.getString(R.string.need_WIFI_or_data_connection))
                                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    // The context is cast to Activity here, so this alert path
                                    // needs the adapter to be built with an Activity; the dialog
                                    // is skipped while it is finishing.
                                    if (!((Activity) context).isFinishing()) {

                                        builder.show();
                                    }
                                }
                            });
                        } catch (Exception e2) {

                        }
                        break;
                    }
                }
            }
        }
    }
}
