/*
 * Shows one image message full screen, using the group or contact, message id and JSON header
 * passed in the launching intent. The image is first decoded from its local history path. When
 * that fails, the file link in the header is downloaded by an AsyncTask, saved as a JPEG at that
 * path and decoded again. The imagePath field is set only after a file has been shown, and it
 * gates the save and share buttons. Saving copies the file's bytes into the media store, and
 * sharing sends a file Uri to a chooser.
 */
package com.torvedor.talkbox;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvedor.talkbox.image.ImageViewTouch;
import com.pccw.ptt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapUtils;
import unnamed.ExternalStorage;
import unnamed.FileUtils;
import unnamed.ImageStore;
import unnamed.DiscreteMessage;
import unnamed.NamedItem;
import unnamed.StoragePaths;
import unnamed.TalkBoxSession;

public class ImagePreviewActivity extends TalkBoxActivity {
  /**
   * The first decode passes this value as both bounds to BitmapUtils.decode. FALLBACK_DECODE_SIZE
   * is used for the single retry after running out of memory.
   */
  private static final int MAX_DECODE_SIZE = 1200;
  private static final int FALLBACK_DECODE_SIZE = 600;

  public static final String TBID_EXTRA = "EXTRA_TBID";
  public static final String IS_GROUP_EXTRA = "EXTRA_IS_GROUP";
  public static final String MESSAGE_ID_EXTRA = "EXTRA_MESSAGE_ID";
  public static final String JSON_HEADER_EXTRA = "EXTRA_JSON_HEADER";

  private RelativeLayout backButton;
  private ImageButton saveButton;
  private ImageButton shareButton;
  private ImageViewTouch imageView;
  private ProgressBar progressBar;

  private TalkBoxSession session;
  private NamedItem message;
  private String messageId;
  private String jsonHeader;
  private String imagePath;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.session = getApp().getCurrentSession();

    // Without a session nothing can be looked up, so the activity closes before any layout is set.
    if (this.session == null) {
      finish();
    }
    else {
      Intent intent = getIntent();
      int messageTBID = intent.getIntExtra(TBID_EXTRA, -1);
      // Missing extras default to id -1 and a group lookup. If the lookup returns null, the
      // activity closes below.
      boolean isGroup = intent.getBooleanExtra(IS_GROUP_EXTRA, true);

      if (isGroup) {
        this.message = this.session.getNetworkMonitor().getGroup(messageTBID);
      }
      else {
        this.message = this.session.getOnlineStatusManager().getContact(messageTBID);
      }

      this.messageId = intent.getStringExtra(MESSAGE_ID_EXTRA);
      this.jsonHeader = intent.getStringExtra(JSON_HEADER_EXTRA);

      if ((this.message == null) || (TextUtils.isEmpty(this.messageId))
          || (TextUtils.isEmpty(this.jsonHeader))) {
        finish();
      }
      else {
        setContentView(R.layout.image_preview);

        this.backButton = (RelativeLayout) findViewById(R.id.image_preview_back_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            ImagePreviewActivity.this.finish();
          }

        });
        this.imageView = (ImageViewTouch) findViewById(R.id.imageView);
        this.progressBar = (ProgressBar) findViewById(R.id.retrieve_progress);
        this.saveButton = ((ImageButton) findViewById(R.id.save_to_gallery_button));
        this.shareButton = ((ImageButton) findViewById(R.id.share_button));

        this.saveButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Both failures, unwritable storage and a null insert result, show the same not-ready
            // toast. The duration 1 is Toast.LENGTH_LONG.
            if ((ExternalStorage.isExternalWritable())
                && (ImagePreviewActivity.this.saveImageToGallery(ImagePreviewActivity.this.imagePath) != null)) {
              Toast.makeText(ImagePreviewActivity.this,
                  ImagePreviewActivity.this.getString(R.string.Detail_Save_Photo_Succeed), 1)
                  .show();
            }
            else {
              Toast.makeText(ImagePreviewActivity.this,
                  ImagePreviewActivity.this.getString(R.string.Alert_SD_Card_Not_Ready), 1)
                  .show();
            }
          }

        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/jpeg");
            // The button is enabled only after imagePath has been checked to point at an existing
            // file.
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(
                ImagePreviewActivity.this.imagePath)));

            ImagePreviewActivity.this.startActivity(Intent.createChooser(intent,
                ImagePreviewActivity.this.getString(R.string.Detail_Share_Photo_Header)));
          }
        });
        // This local path is built from the group or contact name and the message id, and it
        // shadows the field. The imagePath field stays null until a decode succeeds.
        String imagePath = StoragePaths.getMessagesHistoryImagePath(this.session,
            this.message.getName(), this.messageId);
        File preparedImageFile = new File(imagePath);
        // A missing or undecodable file falls through to a download into this same path.
        if ((preparedImageFile == null) || (!loadImageIntoView(preparedImageFile))) {
          DiscreteMessage tempMessage = new DiscreteMessage();
          try {
            tempMessage.header = new JSONObject(this.jsonHeader);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
          downloadImage(imagePath, tempMessage.getFileLink());
        }
        else {
          this.imagePath = preparedImageFile.getAbsolutePath();
        }
      }
    }
  }

  public void onResume() {
    super.onResume();

    // The file is rechecked on each resume, so a file removed while the activity was away disables
    // both buttons.
    updateButtonsEnabled();
  }

  public void onDestroy() {
    super.onDestroy();

    if ((this.created) && (this.imageView != null)) {
      this.imageView.clear();
    }
  }

  private void updateButtonsEnabled() {
    if ((this.imagePath != null) && (new File(this.imagePath).exists())) {
      this.saveButton.setEnabled(true);
      this.shareButton.setEnabled(true);
    }
    else {
      this.saveButton.setEnabled(false);
      this.shareButton.setEnabled(false);
    }
  }

  private Uri saveImageToGallery(String aImagePath) {
    try {
      File imageFile = new File(aImagePath);
      Date now = new Date();

      ContentValues values = new ContentValues();
      // A name with no dot gives -1 here. substring then throws, the catch returns null, and the
      // save button reports not ready.
      int lastDotIndex = imageFile.getName().lastIndexOf('.');
      values.put("title", imageFile.getName().substring(0, lastDotIndex));
      values.put("_display_name", imageFile.getName());
      values.put("description", "");
      values.put("date_added", Long.valueOf(now.getTime()));
      values.put("date_modified", Long.valueOf(now.getTime()));
      values.put("mime_type", "image/jpeg");
      values.put("orientation", Integer.valueOf(0));

      File parent = imageFile.getParentFile();
      String path = parent.toString().toLowerCase();
      String name = parent.getName().toLowerCase();
      // The bucket id is the hash of the lower-cased parent directory path, and the bucket name is
      // that directory's lower-cased name. MediaStore uses this pair to group images by folder.
      values.put("bucket_id", Integer.valueOf(path.hashCode()));
      values.put("bucket_display_name", name);
      values.put("_size", Long.valueOf(imageFile.length()));

      Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      // The media row is inserted first, and then the file's bytes are copied into the stream the
      // resolver opens for it. Any exception on the way ends in null.
      java.io.OutputStream out = getContentResolver().openOutputStream(uri);
      out.write(FileUtils.readFileBytes(imageFile));
      out.close();
      return uri; } catch (Exception e) {
    }
    return null;
  }

  private boolean loadImageIntoView(File fImageFile) {
    int size = MAX_DECODE_SIZE;
    try {
      // Trace: a decode at 1200 that runs out of memory clears both image caches and sets size to
      // 600. A second OutOfMemoryError at 600 breaks out and returns false. A null bitmap returns
      // false at once, with no retry.
      while (true) {
        try {
          Bitmap bitmap = BitmapUtils.decode(fImageFile, size, size);

          if (bitmap != null) {
            this.imageView.setImageBitmapReset(bitmap, true);
            // A shown file enables save and share, also when it has just been downloaded.
            this.imagePath = fImageFile.getAbsolutePath();
            updateButtonsEnabled();

            return true;
          }

          return false;
        }
        catch (OutOfMemoryError err)
        {
          // free cached bitmaps and retry once at the smaller size
          System.gc();
          getApp().getAvatarCache().clearCache();
          getApp().getGroupImageCache().clearCache();

          if (size == FALLBACK_DECODE_SIZE) {
            break;
          }
          size = FALLBACK_DECODE_SIZE;
        }
      }
    }
    catch (IOException e)
    {
      // An IOException from decoding also reports failure, which sends onCreate to the download
      // path.
      e.printStackTrace();
    }
    return false;
  }

  private void downloadImage(String imagePath, String fileLink) {
    // checkNetwork comes from TalkBoxActivity. When it returns false, no download starts and the
    // buttons stay disabled.
    if (checkNetwork(true)) {
      new ImageDownloadTask(imagePath).execute(new String[] { fileLink });
    }
  }

  class ImageDownloadTask extends AsyncTask<String, Void, Bitmap>
  {
    private String imagePath;
    /**
     * Captured at construction, on the UI thread in onCreate after imageView has been found.
     */
    protected final WeakReference<ImageViewTouch> imageViewRef = new WeakReference<ImageViewTouch>(
        ImagePreviewActivity.this.imageView);

    public ImageDownloadTask(String imagePath)
    {
      this.imagePath = imagePath;
    }

    protected void onPreExecute()
    {
      ImagePreviewActivity.this.progressBar.setVisibility(View.VISIBLE);
    }

    protected Bitmap doInBackground(String[] urls)
    {
      // This runs off the UI thread. The bitmap is written to disk here so onPostExecute can
      // decode it back at a bounded size.
      Bitmap bitmap = ImageStore.downloadBitmap(urls[0]);

      if (bitmap != null)
      {
        saveBitmapToFile(this.imagePath, bitmap);
      }

      return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap)
    {
      ImagePreviewActivity.this.progressBar.setVisibility(View.GONE);

      // When the saved file decodes, the view shows that copy and the downloaded bitmap is
      // recycled below. If the file cannot be decoded, the downloaded bitmap itself is shown and
      // kept, returning before the recycle.
      if ((bitmap != null) && (this.imageViewRef != null))
      {
        File file = new File(this.imagePath);
        if ((file != null) && (!ImagePreviewActivity.this.loadImageIntoView(file)))
        {
          ImageViewTouch imageView = this.imageViewRef.get();
          if (imageView != null)
          {
            imageView.setImageBitmapReset(bitmap, true);

            return; } 
        }
      }

      // Reached after a successful file decode, or when the view has been collected. In both cases
      // nothing displays this bitmap.
      if (bitmap != null)
      {
        bitmap.recycle();
        System.gc();
      }
    }

    protected void saveBitmapToFile(String path, Bitmap bitmap)
    {
      FileOutputStream stream = null;
      try
      {
        stream = new FileOutputStream(new File(path));
        // Written as JPEG at quality 50. If the stream cannot be opened, nothing is written at
        // path, and onPostExecute shows the in-memory bitmap instead.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } finally {
        if (stream != null) {
          try {
            stream.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
