/*
 * Adapts a Vector of Profile objects to a gallery of profile cards showing nickname, online flag,
 * vote counts, a photo and a scrolling line with age, distance and status. Photos are read from
 * files named "<absoluteProfileId>_img" in the external cache dir. When one is missing, getView
 * pushes that profile and the next two onto the downloadImages stack and wakes LoadPhotoTask. The
 * thread pops profiles, downloads each photo into its cache file and posts notifyDataSetChanged
 * through the Handler, so getView runs again and finds the file. startThread must run before
 * getView queues anything, since the wake-up synchronizes on lp.
 */
package com.priverex.android.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverex.android.LocationHolder;
import com.priverex.android.MyProfile;
import com.priverex.android.Profile;
import com.priverex.android.R;
import com.priverex.android.WebSettings;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.Checks;
import com.talbenor.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

public class ProfilesContentProvider extends BaseAdapter implements
        Animation.AnimationListener {

    /**
     * getView and LoadPhotoTask build the same "<absoluteProfileId>_img" name in this dir, which
     * is how a finished download is found.
     */
    private File mCacheDir;
    private Activity mContext;
    private Vector<Profile> profs;
    /**
     * hsv is set only when a new card is inflated; the description views and tr are reassigned on
     * every getView call, so they point at the last bound card.
     */
    private HorizontalScrollView hsv;
    private TranslateAnimation tr;
    private TextView descriptionTextView;
    private TextView positiveFeed;
    private TextView negativeFeed;
    private LinearLayout descriptionContainer;
    private Handler handler;
    /**
     * Worker thread created by startThread; getView and stopThread synchronize on it, so both need
     * it set first.
     */
    private LoadPhotoTask lp;

    private BitmapFactory.Options mBFOpts;

    /**
     * LIFO queue of profiles whose photos are missing: getView pushes and LoadPhotoTask pops, so
     * the profile pushed last downloads first.
     */
    private Stack<Profile> downloadImages;
    /**
     * volatile so the worker thread sees stopThread's write without extra locking.
     */
    private volatile boolean goOn;
    /**
     * Checked by the posted refresh; while false, finished downloads don't call
     * notifyDataSetChanged.
     */
    public boolean canCall = true;
    /**
     * True while the worker is blocked in wait() for work, false once it wakes up with work.
     */
    public boolean threadWait = false;
    public boolean fromPeople;

    /**
     * Stored as the inflated card's tag; theB holds the bitmap currently shown, so it can be
     * recycled before the card is filled again.
     */
    public static class ViewHolder {
        public ImageView iv;
        public TextView textView;
        public Bitmap theB;
        public ImageView onlineView;
        public ProgressBar progress;
    }

    public ProfilesContentProvider(Vector<Profile> v, Activity context, Handler h, CoverFlow cf, boolean fp) {
        handler = h;
        mContext = context;
        profs = v;
        downloadImages = new Stack<Profile>();
        goOn = true;
        mCacheDir = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(mContext);
        mBFOpts = new BitmapFactory.Options();
        DisplayMetrics metrics;
        metrics = mContext.getResources().getDisplayMetrics();
        // Decoded photos are marked as 160 dpi bitmaps.
        mBFOpts.inDensity = 160;
        // On 120 dpi screens photos are subsampled, with a requested factor of 3 per side, to
        // shrink their decoded size.
        if (metrics.densityDpi == 120) {

            mBFOpts.inSampleSize = 3;

        }
        fromPeople = fp;
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * Starts a fresh LoadPhotoTask; goOn is set first so its loop doesn't exit at once.
     */
    public void startThread() {
        goOn = true;
        lp = new LoadPhotoTask();
        lp.start();

    }

    /**
     * The notify wakes the worker out of wait() so it sees goOn false and returns.
     */
    public void stopThread() {
        goOn = false;
        synchronized (lp) {
            lp.notifyAll();

        }

    }

    @Override
    public int getCount() {

        return profs.size();
    }

    /**
     * Returns null instead of throwing for a position outside profs.
     */
    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            o = profs.elementAt(position);
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * Reuses convertView through its ViewHolder and fills the card from profs at position. It then
     * either shows the cached photo with the animated description or, when the file is missing,
     * clears the card and queues downloads. A position outside profs leaves mProfile null, and the
     * card is returned with only the online flag hidden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        System.gc();
        System.runFinalization();
        ViewHolder holder;
        LayoutInflater l = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Profile mProfile = null;
        try {

            mProfile = profs.elementAt(position);
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        if (convertView == null) {

            convertView = l.inflate(R.layout.view_profile, null);

            convertView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            TextView mNicknameTextView = (TextView) convertView
                    .findViewById(R.id.NicknameTextView);

            hsv = (HorizontalScrollView) convertView
                    .findViewById(R.id.AnimationHSV);
            hsv.setVerticalScrollBarEnabled(false);
            hsv.setHorizontalScrollBarEnabled(false);

            descriptionContainer = (LinearLayout) convertView
                    .findViewById(R.id.DescriptionContainer);

            descriptionTextView = (TextView) convertView
                    .findViewById(R.id.DescriptionTextView);

            positiveFeed = (TextView) convertView
                    .findViewById(R.id.PositiveTextView);

            negativeFeed = (TextView) convertView
                    .findViewById(R.id.NegativeTextView);

            descriptionContainer.setVisibility(View.INVISIBLE);

            ImageView mProfileImageView = (ImageView) convertView
                    .findViewById(R.id.ProfileImageView);
            ImageView mOnlineFlag = (ImageView) convertView.findViewById(R.id.onlineImageView);

            mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder = new ViewHolder();
            holder.textView = mNicknameTextView;
            holder.iv = mProfileImageView;
            holder.onlineView = mOnlineFlag;
            holder.progress = (ProgressBar) convertView.findViewById(R.id.LoadingPhoto);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        // The holder doesn't carry these four views, so they are looked up on every call;
        // otherwise a reused card would be filled through fields left over from another card.
        descriptionContainer = (LinearLayout) convertView.findViewById(R.id.DescriptionContainer);
        descriptionTextView = (TextView) convertView.findViewById(R.id.DescriptionTextView);
        positiveFeed = (TextView) convertView.findViewById(R.id.PositiveTextView);
        negativeFeed = (TextView) convertView.findViewById(R.id.NegativeTextView);

        if (mProfile != null && mProfile.getStatusOnline())
            holder.onlineView.setVisibility(View.VISIBLE);
        else
            holder.onlineView.setVisibility(View.GONE);
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();


        if (mProfile != null && now != null && birth != null) {

            int years = -1;
            // years compares only the YEAR fields, so month and day are ignored: a YEAR difference
            // of 30 gives 30 even before this year's birthday. -1 means no birthdate and drops the
            // age from the text.
            if (mProfile.birthdate != null) {
                birth.setTime(mProfile.birthdate);
                years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            }
            Location myLocation = MyProfile.getInstance().getProfile().location;
            Location location = mProfile.location;
            int distance = 0;
            // distanceTo gives metres, and dividing by 1000 then truncating gives whole km: 2499 m
            // gives 2, and anything under 1000 m gives 0. A device location that is missing, or
            // within 0.2 of 0 on both latitude and longitude, leaves distance 0.
            if (myLocation != null && location != null)
                distance = (int) (myLocation.distanceTo(location) / (float) 1000);
            else if ((LocationHolder.getInstance(mContext) == null) || (LocationHolder.getInstance(mContext).location == null) || ((Math.abs(LocationHolder.getInstance(mContext).location.getLatitude()) <= 0.2) && (Math.abs(LocationHolder.getInstance(mContext).location.getLongitude()) <= 0.2)))
                distance = 0;
            else {
                // fall back to the device location when the own profile has none
                if (location != null) {
                    myLocation = LocationHolder.getInstance(mContext).location;
                    distance = (int) (myLocation.distanceTo(location) / (float) 1000);
                }
            }
            holder.textView.setText(mProfile.nickname);
            String dist = "";
            // A distance of 0 omits the km part, so very near profiles show no distance.
            if (distance > 0)
                dist = distance + " km - ";
            // Text precedence is the last status update, then profileDetails, then age and
            // distance alone; the literal string "null" counts as absent. For years 25, distance 3
            // and status "hi" the text is "25 anni - 3 km - hi ".
            if (mProfile.pstatus != null && mProfile.pstatus.lastStatusUpdate != null && !mProfile.pstatus.lastStatusUpdate.equals("null")) {
                String s = new String(years + " anni - " + dist + mProfile.pstatus.lastStatusUpdate + " ");
                if (years == -1)
                    s = new String(dist + mProfile.pstatus.lastStatusUpdate + " ");
                descriptionTextView.setText(s);
            } else if (mProfile != null && mProfile.profileDetails != null && mProfile.profileDetails.compareTo("null") != 0) {
                String s = new String(years + " anni - " + dist + mProfile.profileDetails + " ");
                if (years == -1)
                    s = new String(dist + mProfile.profileDetails + " ");
                descriptionTextView.setText(s);
            } else {
                String s = new String(years + " anni - " + dist + " ");
                if (years == -1)
                    s = new String(dist + " ");
                descriptionTextView.setText(s);
            }

            // The description stays invisible until a photo has been decoded below, where it turns
            // white.
            descriptionTextView.setTextColor(Color.TRANSPARENT);

            positiveFeed.setText(mProfile.countPositiveVote + "");
            negativeFeed.setText(mProfile.countNegativeVote + "   -   ");
            int width = mContext.getWindowManager().getDefaultDisplay().getWidth();
            // Text wider than the screen scrolls from 0.2 to -1.0 of its own width at 15 ms per
            // pixel, so 1200 px of text takes 18000 ms per pass. Shorter text crosses the whole
            // parent, right edge to left, in 8000 ms. A repeat count of -1 repeats forever.
            int i = (int) descriptionTextView.getPaint().measureText((String) descriptionTextView.getText());
            if (i > width) {
                tr = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.2f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                tr.setRepeatCount(-1);
                tr.setDuration(i * 15);
                tr.setInterpolator(new LinearInterpolator());
            } else {
                tr = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0);
                tr.setRepeatCount(-1);
                tr.setDuration(8000);
                tr.setInterpolator(new LinearInterpolator());
            }
            FileInputStream in;
            try {
                // Opening the cache file throws FileNotFoundException when the photo hasn't been
                // downloaded yet, which selects the download branch.
                File photo = new File(mCacheDir, mProfile.absoluteProfileId + "_img");

                in = new FileInputStream(photo);
                // The old bitmap is detached from the view before it is recycled, so the view
                // never draws a recycled bitmap. This happens before decoding, so a failed decode
                // leaves the card without a photo.
                if (holder.theB != null) {
                    holder.iv.setImageBitmap(null);
                    holder.theB.recycle();
                    holder.theB = null;
                }
                Bitmap b = null;
                try {
                    // Decode errors, including OutOfMemoryError, only trigger a GC and leave b
                    // null, so the description stays hidden.
                    b = BitmapFactory.decodeStream(in, null, mBFOpts);
                } catch (Exception e) {
                    System.gc();
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                in.close();

                if (b != null) {

                    holder.theB = b;
                    holder.iv.setImageBitmap(holder.theB);
                    descriptionTextView.setTextColor(Color.WHITE);
                    descriptionContainer.setVisibility(View.VISIBLE);
                    descriptionContainer.startAnimation(tr);
                }

            } catch (FileNotFoundException e) {

                holder.iv.setImageBitmap(null);
                descriptionContainer.clearAnimation();
                descriptionContainer.setVisibility(View.INVISIBLE);
                if (Checks.isInternetConnectionEnabled(mContext)) {

                    // Pushes position+2, then position+1, then the current profile, each only if
                    // it is in range, not yet queued and has no cache file. Popping reverses that
                    // order: at position 5 the stack gets 7, 6, 5, and 5 downloads first, then 6,
                    // then 7. position < getCount() - 2 keeps position+2 inside profs.
                    if (position < (getCount() - 2) && !downloadImages.contains(getItem(position + 2)) && !(new File(mCacheDir, ((Profile) getItem(position + 2)).absoluteProfileId + "_img").exists()))
                        downloadImages.add((Profile) getItem(position + 2));
                    if (position < (getCount() - 1) && !downloadImages.contains(getItem(position + 1)) && !(new File(mCacheDir, ((Profile) getItem(position + 1)).absoluteProfileId + "_img").exists()))
                        downloadImages.add((Profile) getItem(position + 1));
                    if (!downloadImages.contains(mProfile))
                        downloadImages.add(mProfile);
                    // Wakes LoadPhotoTask; lp must already have been created by startThread.
                    synchronized (lp) {
                        lp.notifyAll();
                    }
                } else
                    Checks.checkConnection(mContext);

            } catch (IOException e) {

                e.printStackTrace();
            }

        }

        return convertView;

    }

    /**
     * Empties the list and invalidates the adapter; the worker thread and its queue are left as
     * they are.
     */
    public void destroy() {
        profs = new Vector<Profile>();
        this.notifyDataSetInvalidated();
        System.gc();
    }

    /**
     * Closes c if it isn't null and swallows the IOException, so cleanup in a finally block cannot
     * replace an exception already thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private class LoadPhotoTask
            extends
            Thread {
        public LoadPhotoTask() {
        }

        @Override
        public void run() {
            while (goOn) {
                try {
                    while (downloadImages.isEmpty()) {
                        // The goOn and emptiness tests run while holding this thread's monitor,
                        // the one getView and stopThread lock to notify, so a wake-up cannot be
                        // lost between the test and wait().
                        synchronized (this) {
                            if (!goOn)
                                return;
                            if (downloadImages.isEmpty()) {
                                threadWait = true;
                                this.wait();
                            }

                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!goOn)
                    break;
                threadWait = false;
                try {

                    Profile i = downloadImages.pop();

                    // Every "/cru/" in crBaseUrl becomes "/cr/c/", then imageContentId and
                    // "/s/597/image.jpg" are appended, and spaces are encoded as %20.
                    final String url = (WebSettings.getWebSettings().crBaseUrl.replace("/cru/", "/cr/c/") + i.imageContentId + "/s/" + 597 + "/image.jpg").replace(" ", "%20");
                    SimpleHttpRequest request = new SimpleHttpRequest(url, mContext);
                    InputStream iS = null;
                    FileOutputStream out = null;
                    File photoFile = new File(mCacheDir, i.absoluteProfileId + "_img");
                    // complete turns true only after the file is fully written and closed.
                    // Otherwise the finally block deletes the partial file, so getView gets
                    // FileNotFoundException again and can queue the profile once more.
                    boolean complete = false;
                    try {
                        request.execute();
                        iS = request.getContentStream();
                        out = new FileOutputStream(photoFile);

                        byte[] buff = new byte[1024];

                        int readed;

                        while ((readed = iS.read(buff)) > 0) {
                            out.write(buff, 0, readed);

                        }
                        out.close();
                        complete = true;
                    } finally {
                        closeQuietly(out);
                        closeQuietly(iS);
                        if (!complete)
                            photoFile.delete();
                        request.close();
                    }
                    // Reached only after a successful download; the refresh runs on the handler's
                    // thread, where getView then reads the new file.
                    handler.post(new Runnable() {
                        public void run() {
                            if (canCall)
                                notifyDataSetChanged();
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
