/*
 * Displays the current user's own profile (picture, gallery, age, place, status balloon, coin
 * count and VIP banner stats) and lets the user change the photo, post a status, buy coins, edit,
 * log out or delete the profile. onResume reads the shared MyProfile singleton and calls updateUI.
 * updateUI fills the views, starts background threads for the big thumbnail and the gallery, and
 * on resume starts one profile refresh whose completion calls updateUI again without another
 * refresh. A new photo goes from the camera or picker through onActivityResult into mPath;
 * PhotoUploadAsyncTask uploads it, PutImageAsyncTask attaches the returned id, and both
 * downloaders restart. Logout and deletion clear preferences, message and profile holders, then
 * end the activity with a result code for the caller.
 */
package com.priverex.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priverex.android.BecomeFlirtStar;
import com.priverex.android.PriveRexService;
import com.priverex.android.MyProfile;
import com.priverex.android.notifications.Notifier;
import com.priverex.android.Profile;
import com.priverex.android.ProfileGallery;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.SoundsPlayer;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.messages.MessagesHolder;
import com.priverex.android.registration.UpdateProfileFormActivity;
import com.talbenor.net.SimpleHttpRequest;
import com.talbenor.utils.BitmapUtils;
import com.talbenor.utils.Checks;
import com.talbenor.utils.NetUtils;
import com.talbenor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class MyProfileWithCoinsActivity extends Activity implements OnClickListener
{
  /**
   * Result code sent back to the caller when the profile is deleted here; it is also passed on
   * unchanged when the edit form returns it for request code 5.
   */
  public static final int RESULT_PROFILE_DELETED = 217;

  /**
   * Created in onCreate on the main thread; the downloader threads post every view update through
   * it.
   */
  private Handler             mHandler;
  private ImageAdapter        mImageAdapter;
  /**
   * Profile read from MyProfile in onResume; updateUI and the downloaders read it, so it must be
   * non-null and carry an id before updateUI runs.
   */
  private Profile             mMyProfileWithCoins;
  private Gallery             g;
  private ImageView           iv;
  private Dialog              dialog;
  private Dialog dialogStatus;
  private TextView tv4;
  private TextView timeUpdateTV;

  /**
   * Request codes matched in onActivityResult: 13 for the gallery picker and 12 for the camera,
   * alongside 5 for the edit form.
   */
  private static final int    ACTIVITY_SELECT_IMAGE = 13;
  private final  int          TAKE_PICTURE_ACTIVITY = 12;
  /**
   * File the camera is told to write under external Pictures; onActivityResult rebuilds this same
   * path when the camera result carries no usable Uri.
   */
  private final String        PRIVEREX_PHOTO_FILE            = "priverex_photo.jpg";
  /**
   * Resized copy written under external tmp before upload and deleted once the upload task
   * finishes.
   */
  private final String        PRIVEREX_PROFILE_IMAGE_FILE    = "priverex_profile";
  /**
   * Bounds handed to BitmapUtils.getBitmapWithSize so the uploaded picture fits within 480 by 640.
   */
  private final int           PROFILE_IMAGE_MAX_WIDTH         = 480;
  private final int           PROFILE_IMAGE_MAX_HEIGHT        = 640;
  private     TextView mTv6;
  public     ProgressDialog mProgressDialog;

  /**
   * Kept so loadProfilePictureFromFile can tell whether an upload is still running and skip
   * starting a second one.
   */
  private PhotoUploadAsyncTask mPhotoUploadAsyncTask;
  /**
   * Id returned by the last upload; each updateUI call resets it to null.
   */
  private String mPhotoId;
  /**
   * Path of the picked or captured image, written by onActivityResult just before the upload
   * starts and read by PhotoUploadAsyncTask in the background; null means there is nothing to
   * upload.
   */
  private String mPath;
  private WebSettings mSettings = WebSettings.getWebSettings();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The entry theme has to be set before super.onCreate and setContentView, otherwise it does
    // not apply to the window being created.
    if (getIntent().getBooleanExtra("ANIMATE_ENTRY", false)) {
      setTheme(R.style.Theme_EnterActivityTheme);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.my_profile_with_coins_layout);
    mHandler = new Handler();

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Without a connection only the connection check runs, and the screen keeps whatever it showed
    // before.
    if (!Checks.isInternetConnectionEnabled(this)) {
      Checks.checkConnection(this);
    }
    else {
      mMyProfileWithCoins = MyProfile.getInstance().getProfile();
      // With no profile or no absolute id the screen is not filled on this resume; only a refresh
      // request is sent.
      if ((mMyProfileWithCoins == null) || (mMyProfileWithCoins.absoluteProfileId == null)) {
        try {
          Requests.doREFRESH_PROFILERequest(this);
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      else {
        // Passing true makes updateUI start one RefreshProfileAsyncTask, whose completion calls
        // updateUI(false) so the refresh does not repeat.
        updateUI(true);
      }
    }
  }

  /**
   * Fills every view from mMyProfileWithCoins and the MyProfile singleton and wires the click
   * listeners. It runs from onResume and again after each refresh, so it has to cope with being
   * run repeatedly on the same views. Each call starts a fresh IconDownloader and
   * GalleryDownloader, so a normal resume starts two of each.
   */
  private void updateUI(boolean fromResume)
  {
    MyProfile.getInstance().refreshVipInfo(getApplicationContext());

    new IconDownloader().start();
    new GalleryDownloader().start();

    ImageView cornice = (ImageView) findViewById(R.id.ImageViewMyProfileWithCoins00);
    // VIP profiles show the frame image; for others it is removed from the layout with GONE.
    if (mMyProfileWithCoins.isVip()) {
      MyProfile.getInstance().refreshVipInfo(getApplicationContext());
      cornice.setVisibility(View.VISIBLE);
    }
    else {
      cornice.setVisibility(View.GONE);
    }

    TextView underValid = (TextView) findViewById(R.id.TextPhotoUnderValidation);
    // Semi-transparent gray overlay, visible only while the profile image is not yet marked valid.
    underValid.setBackgroundColor(0x8f888888);
    if (MyProfile.getInstance().getProfile().isProfileImageValid){
      underValid.setVisibility(View.GONE);
    }else{
      underValid.setVisibility(View.VISIBLE);
    }
    
    TextView modify = (TextView) findViewById(R.id.ImageButtonMyProfileWithCoins01);
    modify.setOnClickListener(this);

    TextView tv1 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins01);
    // -1 stands for an unknown age, and INVISIBLE hides the line but keeps its space so the rows
    // below do not shift. For example, age 27 shows "27 " followed by the years_old string.
    if (mMyProfileWithCoins.getAge() != -1) {
      tv1.setVisibility(View.VISIBLE);
      tv1.setText(new StringBuilder().append(mMyProfileWithCoins.getAge()).append(" ").append(getString(R.string.years_old)).toString());
    }
    else {
      tv1.setVisibility(View.INVISIBLE);
    }
    TextView tv2 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins02);
    // Both city and country are required; if either is missing the whole line is hidden.
    if ((mMyProfileWithCoins.city != null) && (mMyProfileWithCoins.country != null)) {
      tv2.setVisibility(View.VISIBLE);
      tv2.setText(new StringBuilder().append(getString(R.string.from)).append(": ").append(mMyProfileWithCoins.city).append(", ").append(mMyProfileWithCoins.country).toString());
    }
    else {
      tv2.setVisibility(View.INVISIBLE);
    }

    TextView tv3 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins03);
    if (mMyProfileWithCoins.targetGender != null) {
      tv3.setVisibility(View.VISIBLE);
      // Any value other than "M" is shown as woman.
      tv3.setText(new StringBuilder().append(getString(R.string.searching_for)).append(": ").append(mMyProfileWithCoins.targetGender.equals("M") ? getString(R.string.man) : getString(R.string.woman)).toString());
    }
    else {
      tv3.setVisibility(View.INVISIBLE);
    }
    TextView tv7 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins07);
    if (mMyProfileWithCoins.lastOnline != null) {
      tv7.setVisibility(View.VISIBLE);
      // A lastOnline value that Utils.formatDate cannot format hides the line instead of failing.
      try {
        tv7.setText(new StringBuilder().append(getString(R.string.online)).append(": ").append(Utils.formatDate(this, mMyProfileWithCoins.lastOnline)).toString());
      }
      catch (Exception e1) {
        tv7.setVisibility(View.INVISIBLE);
        e1.printStackTrace();
      }
    }
    else {
      tv7.setVisibility(View.INVISIBLE);
    }
    tv4 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins05);
    // The literal text "null" is treated like a missing status, so the balloon stays empty.
    if ((mMyProfileWithCoins.lastStatusUpdate != null) && (!mMyProfileWithCoins.lastStatusUpdate.equals("null"))) {
      tv4.setText(mMyProfileWithCoins.lastStatusUpdate);
    }
    else{
      tv4.setText("");
    }
    tv4.setTextColor(Color.BLACK);
    tv4.setBackgroundColor(Color.TRANSPARENT);
    timeUpdateTV = (TextView) findViewById(R.id.TextViewMyProfileWithCoinsTime);
    // Same fallback as the status text: a missing or unformattable time leaves the field empty.
    if (mMyProfileWithCoins.lastStatusUpdateTime != null) {
      try {
        timeUpdateTV.setText(Utils.formatDate(this, mMyProfileWithCoins.lastStatusUpdateTime));
      }
      catch (Exception e) {
        timeUpdateTV.setText("");
        e.printStackTrace();
      }
    }
    else{
      timeUpdateTV.setText("");
    }
    timeUpdateTV.setTextColor(Color.BLACK);
    timeUpdateTV.setBackgroundColor(Color.TRANSPARENT);
    // Tapping anywhere on the balloon opens the status dialog through onClick.
    RelativeLayout rl = (RelativeLayout)findViewById(R.id.RelativeLayoutStatusBalloon);
    rl.setOnClickListener(this);
    TextView tv5 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins04);
    if (mMyProfileWithCoins.nickname != null) {
      tv5.setVisibility(View.VISIBLE);
      tv5.setText(mMyProfileWithCoins.nickname);
    }
    else{
      tv5.setVisibility(View.INVISIBLE);
    }
    ImageButton b = (ImageButton) findViewById(R.id.ButtonMyProfileWithCoins03);
    b.setOnClickListener(this);
    mTv6 = (TextView) findViewById(R.id.TextViewMyProfileWithCoins06);
    // The format puts the count and the coins word on separate lines; for example, 25 coins gives
    // "25 \n coins" with the spaces kept.
    mTv6.setText(String.format("%d \n %s", MyProfile.getInstance().totalCoins, getString(R.string.coins)));
    
    // Only the onResume call starts a refresh; the refresh's own updateUI(false) call skips this,
    // which keeps the two from looping.
    if (fromResume) {
      new RefreshProfileAsyncTask().execute((Void[]) null);
    }
    
    Button b1 = (Button) findViewById(R.id.ButtonMyProfileWithCoins02);
    b1.setTextColor(Color.WHITE);
    // VIP users lose the become-star button and see the banner statistics panel instead; the
    // counts are filled only once getVipInfo returns non-null.
    if (mMyProfileWithCoins.isVip()) {
      b1.setVisibility(View.GONE);
      LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayoutMyProfileWithCoins10);
      ll.setVisibility(View.VISIBLE);
      TextView tex = (TextView)findViewById(R.id.TextViewMyProfileWithCoins10);
      tex.setTextColor(Color.YELLOW);
      if (MyProfile.getInstance().getVipInfo() != null) {
        TextView bannerDisplayed = (TextView)findViewById(R.id.TextViewMyProfileWithCoins11);
        bannerDisplayed.setText(String.format(getString(R.string.banner_displayed), MyProfile.getInstance().getVipInfo().numberOfImpression));
        TextView bannerClicked = (TextView)findViewById(R.id.TextViewMyProfileWithCoins12);
        bannerClicked.setText(String.format(getString(R.string.banner_clicked), MyProfile.getInstance().getVipInfo().numberOfClick));
      }
    }
    
    b1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(MyProfileWithCoinsActivity.this, BecomeFlirtStar.class);
        i.putExtra("LOG_WHY", 159);
        startActivity(i);
      }
    });
    
    // Clears any id from an earlier upload each time the screen is filled.
    mPhotoId = null;

    Button more = (Button) findViewById(R.id.ButtonMyProfileWithCoins01);
    more.setTextColor(Color.BLACK);
    more.setOnClickListener(this);

  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Point AudioManager's context at the application context so it does not keep this activity alive
    try {
      // If the class or field is absent or inaccessible, the exception is swallowed and
      // destruction carries on.
      Field f = Class.forName("android.media.AudioManager").getDeclaredField("mContext");
      f.setAccessible(true);
      f.set(getSystemService(Context.AUDIO_SERVICE), getApplicationContext());
    }
    catch (Exception e) {
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.my_profile_with_coins_menu, menu);

    return true;
  }

  /**
   * Stops the gallery adapter's loader thread while the screen is hidden; the next
   * GalleryDownloader run creates a new adapter and thread.
   */
  public void onPause()
  {
    super.onPause();
    if (mImageAdapter != null)
      mImageAdapter.stopThread();
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.edit:
      Intent i = new Intent(this, UpdateProfileFormActivity.class);
      // Request code 5 ties the edit form's result codes to the handling in onActivityResult. Edit
      // and delete fall through to return false; only logout returns true.
      startActivityForResult(i, 5);
      break;
    case R.id.logout:
      logout();
      return true;
    // Deletion runs only after the user confirms with yes; the popup sound plays before the dialog
    // is shown.
    case R.id.delete_profile:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getResources().getString(R.string.alert_delete_profile))
             .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.click_ok, MyProfileWithCoinsActivity.this);
                 deleteProfile();
                 dialog.cancel();
               }
             }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.click_generic, MyProfileWithCoinsActivity.this);
                 dialog.cancel();
               }
             });

      AlertDialog alert = builder.create();
      SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.dialog_popup, MyProfileWithCoinsActivity.this);
      // Showing a dialog on a finishing activity can fail, so each show in this class is guarded
      // by this check.
      if (!this.isFinishing())
        alert.show();
    }

    return false;
  }

  /**
   * Asks for confirmation. On yes it starts LogoutAsyncTask, which finishes the activity with
   * result 3, and tells PriveRexService to disable notifications. The no button calls cancel, so
   * both no and back go through the cancel listener, which plays the generic click.
   */
  private void logout()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileWithCoinsActivity.this);

    builder.setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        new LogoutAsyncTask().execute((Void[]) null);
        Intent service = new Intent(getApplicationContext(), PriveRexService.class);
        service.putExtra(PriveRexService.SERVICE_COMMAND, PriveRexService.DISABLE_NOTIFICATION_ID);
        startService(service);
        SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.click_ok, MyProfileWithCoinsActivity.this);
        dialog.dismiss();
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.click_generic, MyProfileWithCoinsActivity.this);
        dialog.dismiss();
      }
    });

    SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.dialog_popup, MyProfileWithCoinsActivity.this);
    if (!this.isFinishing())
      builder.create().show();
  }

  /**
   * The server unsubscribe comes first. Only if it returns without throwing are notifications,
   * local login data and the profile holders cleared and the activity finished with
   * RESULT_PROFILE_DELETED. A MalformedURLException is only printed, while any other exception
   * leaves local state untouched and shows a try-again warning.
   */
  private void deleteProfile()
  {
    try {
      Requests.doUNSUBSCRIPTIONRequest(getApplicationContext());
      Notifier.getInstance(getApplicationContext()).cancellAllNotification();
      doClientLogout();
      MyProfile.resetProfile();
      setResult(RESULT_PROFILE_DELETED);
      ProfilesHolder.getInstance().reset();
      finish();
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setTitle(getString(R.string.warning))
             .setMessage(getString(R.string.failed_try_again_later))
             .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
               }
             });
      if (!this.isFinishing())
        builder.show();
    }
  }

  /**
   * Removes the login identity, credentials, unread count and last map position from the
   * FlirtMapPref preferences and writes the default search, sound and notification settings back.
   * It then empties the in-memory message lists, clears the settings id and resets the profile
   * cache.
   */
  private void doClientLogout()
  {
    SharedPreferences preferences = getSharedPreferences("FlirtMapPref", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove("ABSOLUTE_PROFILE_ID");
    editor.remove("LOGIN");
    editor.remove("PASSWORD");
    editor.remove("UNREAD_MESSAGES");
    editor.remove("MAP_LAST_ZOOM");
    editor.remove("MAP_LAST_LAT");
    editor.remove("MAP_LAST_LON");
    editor.putBoolean("GLOBAL_SEARCH", true);
    editor.putInt("DISTANCE", 150);
    editor.putInt("AGE", 10);
    // 6 * 24 stores 144.
    editor.putInt("LAST_TIME_ONLINE", 6 * 24);
    editor.putBoolean("SOUND", true);
    editor.putBoolean("NOTIFICATION", true);
    editor.putBoolean("MAP_CREATED", false);
    // UNREAD_MESSAGES was removed above, but this put in the same editor takes its place, so the
    // stored value ends as 0.
    editor.putInt("UNREAD_MESSAGES", 0);

    // commit writes synchronously, so the preferences are already changed before the holders are
    // cleared below.
    editor.commit();
    MessagesHolder.getInstance(getApplicationContext()).mAllMessages.clear();
    MessagesHolder.getInstance(getApplicationContext()).mConversation.clear();
    MessagesHolder.getInstance(getApplicationContext()).mWithPhotoMessages.clear();
    mSettings.absoluteProfileId = null;
    ProfilesHolder.getInstance().reset();
  }

  /**
   * The photo-change text and the image button both open the photo dialog; the coins button logs
   * an offer event and opens a purchase screen; the balloon opens the status editor.
   */
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.ImageButtonMyProfileWithCoins01:
    case R.id.ButtonMyProfileWithCoins03:
      showPhotoDialog();
      break;
    case R.id.ButtonMyProfileWithCoins01:
      LogEventParams params = new LogEventParams();
      params.event = "COINS_OFFER_DISCLAIM";
      params.why = "MY_PROFILE";
      new DoLogEventAsyncTask(getApplicationContext()).execute(params);
      // When Checks.checkInAppBilling returns false, PurchaseActivity is opened with request code
      // 0; otherwise InAppBillingActivity is opened with request code 2.
      if (!Checks.checkInAppBilling(MyProfileWithCoinsActivity.this)) {
        Intent i = new Intent(MyProfileWithCoinsActivity.this, PurchaseActivity.class);
        i.putExtra("PURCHASE_TARGET", 0);
        startActivityForResult(i, 0);
      }
      else {
        Intent in = new Intent(MyProfileWithCoinsActivity.this, InAppBillingActivity.class);
        in.putExtra("PURCHASE_TYPE", 0);
        in.putExtra("LOG_WHY", "MY_PROFILE");
        startActivityForResult(in, 2);
      }
      break;
    case R.id.RelativeLayoutStatusBalloon:
      updateStatus();
      break;
    }
  }

  /**
   * Each call builds a new dialog into the shared dialog field; the take and choose buttons start
   * the camera or picker first and then dismiss it.
   */
  private void showPhotoDialog()
  {
    dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.photo_dialog);
    Button b = (Button) dialog.findViewById(R.id.TakePhotoButton);

    b.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        takeAPhoto();
        dialog.dismiss();
      }
    });

    Button b1 = (Button) dialog.findViewById(R.id.ChoosePhotoButton);

    b1.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        selectPhoto();
        dialog.dismiss();
      }
    });

    Button b2 = (Button) dialog.findViewById(R.id.CancelButton);

    b2.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    if (!this.isFinishing())
      dialog.show();
  }

  /**
   * Makes sure external Pictures exists and asks the camera app to write the shot to
   * priverex_photo.jpg there, under request code 12.
   */
  private void takeAPhoto()
  {
    File externalStorage = Environment.getExternalStorageDirectory();
    File picturesDir = new File(externalStorage.getAbsolutePath() + "/Pictures");

    if (!picturesDir.exists()) {
      picturesDir.mkdir();
    }

    File profileImage = new File(picturesDir.getAbsolutePath() + "/" + PRIVEREX_PHOTO_FILE);
    sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath())));
    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    Uri picture = Uri.fromFile(profileImage);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
    startActivityForResult(intent, TAKE_PICTURE_ACTIVITY);
  }

  /**
   * Opens the system image picker on external media under request code 13; the chosen Uri comes
   * back in onActivityResult.
   */
  private void selectPhoto()
  {
    File externalStorage = Environment.getExternalStorageDirectory();
    File picturesDir = new File(externalStorage.getAbsolutePath() + "/Pictures");
    if (!picturesDir.exists()) {
      picturesDir.mkdir();
    }

    sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath())));
    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
  }

  /**
   * Every result is ignored while offline, including a new photo. From the edit form (request 5),
   * result 6 just finishes, while 3 (also what logout uses) and RESULT_PROFILE_DELETED are passed
   * on to the caller first.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (!Checks.isInternetConnectionEnabled(this)) {
      Checks.checkConnection(this);
    }
    else {
      if ((requestCode == 5) && (resultCode == 6)) {
        finish();
      }
      if ((requestCode == 5) && (resultCode == 3)) {
        setResult(3);
        finish();
      }
      if ((requestCode == 5) && (resultCode == RESULT_PROFILE_DELETED)) {
        setResult(RESULT_PROFILE_DELETED);
        finish();
      }
      if ((requestCode == TAKE_PICTURE_ACTIVITY) && (resultCode == RESULT_OK)) {
        mPath = null;
        String path;
        Cursor cursor = null;
        try {
          // When EXTRA_OUTPUT is given the camera can return without a data Intent; any exception
          // here lands in the catch, which falls back to the file path takeAPhoto gave the camera.
          Uri selectedImage = data.getData();
          String[] filePathColumn = { MediaStore.Images.Media.DATA };
          cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
          cursor.moveToFirst();
          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          path = cursor.getString(columnIndex);
        }
        catch (Exception e) {
          path = Environment.getExternalStorageDirectory() + "/Pictures/" + PRIVEREX_PHOTO_FILE;
        }
        finally {
          if (cursor != null)
            cursor.close();
        }
        // mPath must be set before the upload starts, because PhotoUploadAsyncTask reads mPath
        // rather than the argument.
        mPath = path;
        loadProfilePictureFromFile(path);
      }
      if ((requestCode == ACTIVITY_SELECT_IMAGE) && (resultCode == RESULT_OK)) {
        mPath = null;
        Uri selectedImage = data.getData();
        if (selectedImage != null) {
          String s = selectedImage.toString();
          // Anything Checks.isImage rejects returns here, so neither the upload nor the review
          // toast and refresh below happen.
          if (!Checks.isImage(s, this))
            return;
        }
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        // With no cursor nothing is uploaded, but the toast and refresh below still run.
        if (cursor != null) {
          cursor.moveToFirst();
 
          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          String path = cursor.getString(columnIndex);
          cursor.close();
          mPath = path;
          loadProfilePictureFromFile(path);
        }
      }
      // Runs for any successful camera or picker result that did not return early; the toast is
      // shown for 6000 ms.
      if (((requestCode == ACTIVITY_SELECT_IMAGE) || (requestCode == TAKE_PICTURE_ACTIVITY)) && (resultCode == RESULT_OK)) {
        Utils.showCustomizedToast(this,getString(R.string.your_picture_will_be_reviewed), 6000);
        try
        {
          Requests.doREFRESH_PROFILERequest(this);
        }
        catch (MalformedURLException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The path argument is not read; the task uses mPath. A call while the previous upload is still
   * RUNNING is dropped, so only one upload runs at a time.
   */
  private void loadProfilePictureFromFile(String path)
  {
    if ((mPhotoUploadAsyncTask == null) || (mPhotoUploadAsyncTask.getStatus() != AsyncTask.Status.RUNNING)) {
      mPhotoUploadAsyncTask = new PhotoUploadAsyncTask();
      mPhotoUploadAsyncTask.execute((Void[]) null);
    }
  }
  
  /**
   * Background thread that fetches the gallery JSON and then, on the main thread, swaps in a new
   * ImageAdapter, reveals the gallery panel and opens GalleryActivity on tap.
   */
  private class GalleryDownloader extends Thread
  {
    private GalleryDownloader() {
    }

    public void run() {
      // Starts as an empty object, so an IOException still gives a non-null gallery; only a null
      // return from the request shows the server-unavailable alert.
      JSONObject jsonGallery = new JSONObject();
      try {
        jsonGallery = Requests.doGET_GALLERYRequest(0, 0, getApplicationContext());
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      if (jsonGallery != null) {
        final ProfileGallery pg = new ProfileGallery(jsonGallery);
        mHandler.post(new Runnable() {
          public void run() {
            g = ((Gallery) findViewById(R.id.GalleryMyProfileWithCoins01));
            // Stops the previous adapter's loader thread before replacing the adapter, so the old
            // one does not keep running.
            if (mImageAdapter != null) {
              mImageAdapter.stopThread();
            }
            // Skipped while finishing, so no new loader thread is started for a closing screen.
            if (!MyProfileWithCoinsActivity.this.isFinishing()) {
              mImageAdapter = new ImageAdapter(MyProfileWithCoinsActivity.this, pg.gallery, true, mHandler);
              mImageAdapter.startThread();
              g.setAdapter(mImageAdapter);
              
              // With one image it is selected; with two or more the second is selected, so 5
              // images start on index 1.
              if (g.getCount() != 0) {
                if (g.getCount() == 1) {
                  g.setSelection(0);
                }else{
                  g.setSelection(1);
                }
              }
              
              g.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                  // The tapped position is passed as the start index, with the flag marking the
                  // viewer as showing the user's own gallery.
                  Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
                  i.putExtra("galleryImageIndex", position);
                  i.putExtra("myProfileOrNot", true);
                  i.putExtra("nick", "");
                  startActivityForResult(i, 89);
                }
              });
              ProgressBar progressbar = (ProgressBar)findViewById(R.id.ProgressBarGallery);
              progressbar.setVisibility(View.GONE);
              LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutMyProfileWithCoins05);
              ll.setVisibility(View.VISIBLE);
            }
          }
        });
      }
      else {
        mHandler.post(new Runnable() {
          public void run() {
            Checks.showAlertServerNotAvailable(MyProfileWithCoinsActivity.this); } 
        });
      }
    }
  }

  /**
   * Background thread that makes sure the big thumbnail is cached in the external cache directory,
   * decodes it and posts a rounded version to the main image view. It posts the default
   * profile_pic when nothing could be loaded or decoded.
   */
  private class IconDownloader extends Thread
  {
    private IconDownloader() {
    }

    public void run() {
      iv = ((ImageView) findViewById(R.id.ImageViewMyProfileWithCoins01));
      try {
        // Downloads only when the cache lookup returns null, so a cached thumbnail is reused.
        if ((mMyProfileWithCoins != null) && (mMyProfileWithCoins.getBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsActivity.this).getCanonicalPath()) == null))
          mMyProfileWithCoins.loadBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsActivity.this).getCanonicalPath(), getApplicationContext());
      }
      catch (IOException e1) {
        e1.printStackTrace();
      }
      catch (HttpException e) {
        e.printStackTrace();
      }
      byte[] data = null;
      try {
        data = mMyProfileWithCoins.getBigThumb(Utils.getExternalCacheDirWithReflection(MyProfileWithCoinsActivity.this).getCanonicalPath());
      }
      catch (IOException e1) {
        e1.printStackTrace();
      }

      if ((mMyProfileWithCoins != null) && (data != null)) {
        Bitmap bm = null;
        try
        {
          // A decode failure or OutOfMemoryError leaves bm null after asking for a GC, and the
          // default picture is posted instead.
          bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (Exception | OutOfMemoryError e)
        {
          System.gc();
        }
        // Rounding happens on this thread, so the main thread only sets the finished bitmap.
        final Bitmap bmd = bm != null ? BitmapUtils.getRoundedCornerBitmap(bm, null, null, null, getResources()) : null;

        mHandler.post(new Runnable() {
          public void run() {
            if (bmd != null) {
              iv.setImageBitmap(bmd);
              iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }else{
            iv.setImageResource(R.drawable.profile_pic);
          }
          }
        });
      }
      else {
        mHandler.post(new Runnable() {
          public void run() {
            iv.setImageResource(R.drawable.profile_pic);
          }
        });
      }
    }
  }

  /**
   * Shows a progress dialog and sends the logout request in the background. On the main thread it
   * then clears notifications and local login state, resets MyProfile and finishes with result 3,
   * the same code onActivityResult passes up from the edit form.
   */
  public class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
    public LogoutAsyncTask() {
    }

    protected void onPreExecute() {
      mProgressDialog = new ProgressDialog(MyProfileWithCoinsActivity.this);
      mProgressDialog.setMessage(getResources().getText(R.string.logout_please_wait));
      if (!MyProfileWithCoinsActivity.this.isFinishing())
        mProgressDialog.show();
    }

    protected Void doInBackground(Void[] params)
    {
      Requests.doLOG_OUTRequest(MyProfileWithCoinsActivity.this);
      return null;
    }

    /**
     * The local cleanup runs once doInBackground returns, whatever the server answered.
     */
    protected void onPostExecute(Void result) {
      
      Notifier.getInstance(getApplicationContext()).cancellAllNotification();
      doClientLogout();
      MyProfile.resetProfile();

      if (!MyProfileWithCoinsActivity.this.isFinishing()) {
        mProgressDialog.dismiss();
      }
      setResult(3);
      finish();
    }
  }

  /**
   * Scales the image at mPath to fit 480 by 640, writes it to external tmp, posts it as multipart
   * and returns the id the server sends back. It returns null when there is no file, the image
   * cannot be read or the request fails.
   */
  private class PhotoUploadAsyncTask extends AsyncTask<Void, Void, String> {
    PhotoUploadAsyncTask() {
    }
    protected String doInBackground(Void[] params) {
      String result = null;

      String tmp_path = Environment.getExternalStorageDirectory() + "/tmp/";
      String profile_path = tmp_path + PRIVEREX_PROFILE_IMAGE_FILE;

      File tmp_dir = new File(tmp_path);
      if (!tmp_dir.exists()) {
        tmp_dir.mkdir();
      }

      // A base of "B/" and shareId 7 give "B/16/7/20/profile-image.jpg".
      String url = String.format("%s16/%d/20/profile-image.jpg", new Object[] { mSettings.crBaseUrl, Integer.valueOf(mSettings.shareId) });
      File photo = null;
      if (mPath != null) {
        photo = new File(mPath);
      }

      if ((photo != null) && (photo.exists())) {
        Bitmap image = BitmapUtils.getBitmapWithSize(mPath, PROFILE_IMAGE_MAX_WIDTH, PROFILE_IMAGE_MAX_HEIGHT);
        if (image != null) {
          if (!image.isRecycled())
          {
            BitmapUtils.saveBitmapAs(image, profile_path);
          }
          else {
            // Falls back to uploading the unscaled original if the scaled bitmap is already
            // recycled.
            profile_path = mPath;
          }
          // The bitmap is recycled here because only the file on disk is needed from this point.
          image.recycle();
          SimpleHttpRequest request = null;
          try
          {
            request = new SimpleHttpRequest("POST", url, getApplicationContext());

            MultipartEntity content = new MultipartEntity();
            FileBody filebody = new FileBody(new File(profile_path));
            content.addPart("profile-image.jpg", filebody);
            request.setPostBody(content);
            String contentId = NetUtils.doRequestAndGetResponse(request);
            // Drops the first and last characters of the response, so a 6-character response
            // yields its 4 inner characters. A response shorter than 2 characters, or a null one,
            // throws into the catch and leaves result null.
            result = contentId.substring(1, (contentId.length() - 1));
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            // Closing is attempted even when building or sending the request failed.
            if (request != null) {
              try {
                request.close();
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
      return result;
    }

    /**
     * Runs on the main thread: stores the id, deletes the temp copy and always starts
     * PutImageAsyncTask with it, including when it is null.
     */
    protected void onPostExecute(String result) {
      mPhotoId = result;
      File img = new File(Environment.getExternalStorageDirectory() + "/tmp/"+ PRIVEREX_PROFILE_IMAGE_FILE);
      img.delete();

      new PutImageAsyncTask().execute(mPhotoId);
    }
  }

  /**
   * Registers the uploaded id as the profile image, refreshes the profile, then restarts both
   * downloaders so the new picture and gallery are fetched.
   */
  private class PutImageAsyncTask extends AsyncTask<String, Void, Void> {
    PutImageAsyncTask() {
    }

    /**
     * params[0] is the id from PhotoUploadAsyncTask; an exception from the put also skips the
     * refresh, but onPostExecute still restarts the downloaders.
     */
    protected Void doInBackground(String[] params) { try { Requests.doPUT_IMAGERequest(params[0], getApplicationContext());
      Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsActivity.this);
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
    }

    protected void onPostExecute(Void param) {
      new IconDownloader().start();
      new GalleryDownloader().start();
    } }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Refreshes the profile in the background, then calls updateUI(false) whether or not the request
   * succeeded; the false flag keeps another refresh from starting.
   */
  private class RefreshProfileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    RefreshProfileAsyncTask(){  }

    protected Boolean doInBackground(Void... params) {
      try {
        Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsActivity.this);
      }
      catch (MalformedURLException e)
      {
        return Boolean.valueOf(false);
      }
      catch (IOException e) {
        return Boolean.valueOf(false);
      }

      return Boolean.valueOf(true);
    }

    protected void onPostExecute(Boolean result) {
      updateUI(false);
    }
  }  

  /**
   * Opens a full-width dialog with a text field. Non-blank text is posted by
   * RefreshStatusAsyncTask, while blank or whitespace-only input shows an alert and leaves the
   * dialog open.
   */
  private void updateStatus(){
    dialogStatus = new Dialog(this);
    dialogStatus.setContentView(R.layout.status_update_layout);
    dialogStatus.setTitle(getResources().getString(R.string.update_status));
    dialogStatus.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    Button btn = (Button)dialogStatus.findViewById(R.id.UpdateStatusButton);
    final EditText status = (EditText)dialogStatus.findViewById(R.id.UpdateStatusEditText);
    // Captured because inside the listener this refers to the listener, and the alert builder
    // needs the activity.
    final MyProfileWithCoinsActivity activity = this;
    btn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!status.getText().toString().trim().equals("")){
          new RefreshStatusAsyncTask().execute(status.getText().toString());
        }else{
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(getResources().getString(R.string.status_empty)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          AlertDialog alert = builder.create();
          if (!isFinishing())
            alert.show();
        }
      }
    });
    SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.dialog_popup, MyProfileWithCoinsActivity.this);
    if (!this.isFinishing())
      dialogStatus.show();
  }
  
  /**
   * Posts the new status text in the background, then on the main thread refreshes the profile and
   * updates the balloon.
   */
  private class RefreshStatusAsyncTask extends AsyncTask<String, Void, String> {
    
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders those two steps, so
     * the main thread sees the submitted text.
     */
    String par = null;
    
    protected String doInBackground(String... params) {
      String resp = null;
      par = params[0];
      try {
        resp = Requests.doPOST_STATUSRequest(getApplicationContext(),par);
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      
      return resp;
    }

    protected void onPostExecute(String resp) {
      try {
        Requests.doREFRESH_PROFILERequest(MyProfileWithCoinsActivity.this);
        // Only an empty response counts as success and shows the confirmation; the balloon text
        // below is set and the dialog dismissed in either case.
        if ((resp!= null) && (resp.equals(""))){
          AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileWithCoinsActivity.this);
          builder.setTitle(getResources().getString(R.string.status));
          builder.setMessage(getResources().getString(R.string.status_updated)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.click_ok, MyProfileWithCoinsActivity.this);
              dialog.dismiss();
            }
          });
          AlertDialog alert = builder.create();
          SoundsPlayer.getInstance(MyProfileWithCoinsActivity.this).play(R.raw.dialog_popup, MyProfileWithCoinsActivity.this);
          if (!MyProfileWithCoinsActivity.this.isFinishing())
            alert.show();
        }
        tv4.setText(par);
        try {
          // The time comes from mMyProfileWithCoins, so it shows whatever that object holds after
          // the refresh call above.
          timeUpdateTV.setText(Utils.formatDate(MyProfileWithCoinsActivity.this, mMyProfileWithCoins.lastStatusUpdateTime));
        }
        catch (Exception e) {
          timeUpdateTV.setText("");
          e.printStackTrace();
        }
        if (!MyProfileWithCoinsActivity.this.isFinishing())
          dialogStatus.dismiss();
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
