/*
 * Shows a chosen image full-screen and sends it to one chat, either a person or a group. The
 * launch intent must carry the image URI as its data and a TBID extra; without either, or when no
 * conversation can be found, the screen closes at once. Tapping Send starts SendImageTask, which
 * runs in the background. It writes a scaled full-size JPEG and a smaller preview JPEG to new
 * temporary files, reads their bytes back and posts them in one chat API call. Based on the
 * response, handleResult either returns RESULT_OK or deletes both files, and closes the screen in
 * either case.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.image.ImageViewTouch;
import com.pccw.ptt.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.TalkBoxSession;
import unnamed.StoragePaths;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.BitmapUtils;
import unnamed.Group;
import unnamed.ChatSession;
import unnamed.NamedItem;
import unnamed.ChatApi;
import unnamed.ApiResponse;
import unnamed.ImageOrientation;
import unnamed.RotatedBitmap;

/**
 * Image preview and sending activity 
 */
public class ImageSendActivity extends TalkBoxActivity {
    /** Id of alert dialog */
    private static final int ALERT_DIALOG_ID        = 1;
    /** Name of the extra tbid */
    public static final String EXTRA_TBID = "TBID";
    /** Name of the extra isGroup */
    public static final String EXTRA_ISGROUP = "ISGROUP";
    /** The image view */
    private ImageViewTouch imageView;
    /** The back button */
    private RelativeLayout backButton;
    /** The "Send" button */
    private TextView sendButton;
    /** The current chat session */
    private ChatSession chatSession;
    /** The current chat manager */
    private TalkBoxSession session;
    /** Full image width in pixel */
    private int fullWidth = 1200;
    /** Full image height in pixel */
    private int fullHeight = 600;
    /** Thumbnail image width in pixel */
    private int thumbWidth = 600;
    /** Thumbnail image height in pixel */
    private int thumbHeight = 300;
    /** The image URI */
    private Uri imageUri;
    
    /**
     * Setup runs only when the created flag set by the superclass is true. Each failed check calls
     * finish() and returns, so no view is inflated for an invalid launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (created) {
            // The window feature has to be requested before setContentView is called further down,
            // or the platform rejects the request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Intent launchIntent = getIntent();
            imageUri = launchIntent.getData();
            if (imageUri == null) {
                Logger.error( "Unspecified Uri" );
                finish();
                return;
            }
            // The default of -1 marks a missing TBID extra, so a real id of -1 is also treated as
            // missing.
            int tbId = launchIntent.getIntExtra(EXTRA_TBID, -1);
            if(tbId == -1) {
                finish();
                return;
            }
            boolean isGroup = launchIntent.getBooleanExtra(EXTRA_ISGROUP, false);
            Logger.info("isGroup: " + isGroup);
            session = getApp().getCurrentSession();
            if (session != null) {
                // The conversation is looked up by id together with the group flag, so the same id
                // can refer to a person or to a group.
                chatSession = session.getConversationManager().getConversation(tbId, isGroup);
            }
            if (chatSession == null) {
                Logger.error("Cannot create the chat session for tbId : " + tbId + " isGroup : " + (isGroup ? "yes" : "no") );
                finish();
                return;
            }
            setContentView(R.layout.image_send);
            backButton = (RelativeLayout)findViewById(R.id.image_send_back_btn);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    finish();
                }
            });
            imageView = (ImageViewTouch)findViewById(R.id.imageView);
            sendButton = (TextView)findViewById(R.id.send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Sending needs both a holder and a decoded bitmap inside it, so a tap that
                    // comes before the preview is loaded does nothing.
                    if(imageView.getDisplayedBitmap() != null) {
                        if(imageView.getDisplayedBitmap().getBitmap() != null) {
                            sendImage();
                        }
                    }
                }
            });
            // If the preview cannot be decoded there is nothing to send, so the screen closes
            // instead of showing an empty view.
            if(!loadPreview(imageUri)) {
                Logger.error("Fail to preview the image" );
                finish();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (created) {
            if (imageView != null) {
                imageView.clear();
            }
        }
    }
    
    /** Load image to preview */
    private boolean loadPreview(Uri uri) {
        // Decodes for display at most twice, with both bounds first set to fullWidth (1200) and
        // then to thumbWidth (600). It returns true only when a bitmap was decoded and handed to
        // the view together with its rotation.
        try {
            int size = fullWidth;
            boolean done = false;
            // An IOException thrown while reading the rotation jumps to the catch below, which
            // shows a toast and returns false.
            int degree = BitmapUtils.getRotation(this, uri);
            Bitmap fullSizeBitmap = null;
            while(!done) {
                try {
                    fullSizeBitmap = BitmapUtils.decode(this, uri.toString(), size, size);
                    if(fullSizeBitmap != null) {
                        imageView.setImageBitmapReset(fullSizeBitmap, degree, true);
                        return true;
                    }
                    else {
                        // A null decode result is not retried at the smaller size; it counts as a
                        // failure right away.
                        return false;
                    }
                }
                catch(OutOfMemoryError eor) {
                    // After an OutOfMemoryError, the avatar and group image caches are cleared to
                    // free memory before the smaller retry. A second error at 600 leaves the loop,
                    // and the method returns false.
                    System.gc();
                    getApp().getAvatarCache().clearCache();
                    getApp().getGroupImageCache().clearCache();
                    if(size == thumbWidth) {
                        break;
                    }
                    else {
                        size = thumbWidth;
                    }
                }
            }
        }
        catch(IOException e) {
            Toast.makeText( this, e.toString(), Toast.LENGTH_LONG).show();
        }
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The alert is built here only when the superclass has no dialog for this id.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null) {
            switch (id) {
                case ALERT_DIALOG_ID:
                    dialog = new AlertDialog
                    .Builder( this )
                    .setMessage( R.string.Alert_10 ) 
                    .setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                    break;
                default:
                    break;
            }
        }
        return dialog;
    }
    
    /** Send current image to chat */
    private void sendImage() {
        // Disabling the button stops a second tap from starting another upload while this one is
        // still running. It is not enabled again because the screen closes after each attempt.
        sendButton.setEnabled(false);
        SendImageTask sendTask = new SendImageTask();
        // AsyncTask.execute takes varargs, so the single displayed bitmap is passed in a
        // one-element array.
        RotatedBitmap[] bitmapHolders = new RotatedBitmap[1];
        bitmapHolders[0] = imageView.getDisplayedBitmap();
        sendTask.execute(bitmapHolders);
    }
    
    /** Send image task */
    class SendImageTask extends AsyncTask<Object, Void, Object> {
        private ProgressDialog progressDialog = null;
        private Bitmap rotatedBitmap = null;
        private String imagePath = null;
        private String thumbPath = null;
        
        public SendImageTask() {
            super();
            // The dialog is created here, on the UI thread where the task is built, and it cannot
            // be cancelled, so the user waits for the result.
            progressDialog = new ProgressDialog(ImageSendActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread, so file writes and the network call do not block the screen.
            return buildPushMessage((RotatedBitmap[])params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            ApiResponse response = (ApiResponse)result;
            handleResult(response);
        }

        @SuppressWarnings("unchecked")
        protected ApiResponse buildPushMessage(RotatedBitmap[] params) {
            RotatedBitmap holder = params[0];
            NamedItem target = chatSession.getTarget();
            int id = target.getItemId();
            boolean isGroup = target instanceof Group;
            ArrayList<byte[]> images = new ArrayList<byte[]>();
            ArrayList<String> contentTypes = new ArrayList<String>();
            ArrayList<String> fileNames = new ArrayList<String>();
            ArrayList<byte[]> previewImages = new ArrayList<byte[]>();
            File imageFile = null;
            // A new temporary path is generated until one names a file that does not yet exist.
            // This matters because saveScaledImage writes only to a missing file.
            do {
                imagePath = StoragePaths.getTempMessagesHistoryImagePath(session, target.getName());
                imageFile = new File(imagePath);
            }
            while(imageFile.exists());
            // The full image is decoded with bounds of 1200, or 600 after an out-of-memory error,
            // compressed to JPEG and written to imagePath.
            saveScaledImage(imageUri, imagePath, false);
            byte[] fullImageBytes = FileUtils.readFileBytes(imageFile);
            // If saving or reading fails, the image list stays empty and the message is still
            // sent without the full image.
            if(fullImageBytes != null) {
                images.add(fullImageBytes);
            }
            // The preview path is derived from the full image path and written with bounds of 600,
            // or 300 after an out-of-memory error.
            thumbPath = StoragePaths.getPreviewPath(imagePath);
            File thumbFile = new File(thumbPath);
            saveScaledImage(imageUri, thumbPath, true);
            byte[] thumbBytes = FileUtils.readFileBytes(thumbFile);
            if(thumbBytes != null) {
                previewImages.add(thumbBytes);
            }
            // One content type and one file name are always sent, whether or not the image lists
            // are empty.
            contentTypes.add("image/jpeg");
            fileNames.add("dummy");
            ApiResponse response = ChatApi.sendDiscreteMessage(session.getSessionId(), id, isGroup, images, contentTypes, fileNames, previewImages, "ImagePushMessage");
            return response;
        }
        
        protected void handleResult(ApiResponse response) {
            // A null response is handled like a failed one: both temporary files are deleted and
            // no result code is set.
            progressDialog.dismiss();
            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
                rotatedBitmap = null;
            }
            if (response != null && response.isSuccess()) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            else {
                FileUtils.deleteFile(new File(imagePath));
                FileUtils.deleteFile(new File(thumbPath));
                finish();
            }
        }
        
        private Bitmap rotateBitmap(RotatedBitmap holder) {
            Bitmap bitmap = holder.getBitmap();
            int rotation = holder.getRotation();
            if (rotation != 0) {
                // A rotated copy is made only when the rotation is not zero. It is kept in a field
                // so handleResult can recycle it; with a rotation of zero the holder's own bitmap
                // is returned unchanged.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), holder.createRotationMatrix(), true);
                bitmap = rotatedBitmap;
            }
            return bitmap;
        }
    }
    
    /** 
     * Save the scaled bitmap 
     * @param   uri The image Uri
     * @param   path The path used to save
     * @param   isThumb True for saving thumbnail image, false for saving full image
     */
    private void saveScaledImage(Uri uri, String path, boolean isThumb) {
        // Decodes, orients, compresses and writes only when the target file does not yet exist.
        // Exceptions are printed and out-of-memory errors end the method quietly, so in those
        // cases no file is written.
        try {
            Bitmap bitmap = null;
            if(!isThumb) {
                bitmap = decodeBitmap(uri, fullWidth, fullHeight);
            }
            else {
                bitmap = decodeBitmap(uri, thumbWidth, thumbHeight);
            }
            if(bitmap != null) {
                File file = new File(path);
                if (!file.exists()) {
                    // A null result means the original bitmap is used. A different bitmap means
                    // the original is no longer needed and is recycled right away to free memory.
                    Bitmap rotatedbitmap = ImageOrientation.applyOrientation(bitmap, this, uri);
                    if (rotatedbitmap != null) {
                        if ( rotatedbitmap != bitmap ) {
                            bitmap.recycle();
                        }
                    } else {
                        rotatedbitmap = bitmap;
                    }
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG quality 50 trades image quality for a smaller upload. The bytes are
                    // collected in memory first and then written in a single call.
                    rotatedbitmap.compress( Bitmap.CompressFormat.JPEG, 50, bos );
                    byte[] bytes = bos.toByteArray();
                    
                    FileUtils.writeBytes(bytes, file);
                    rotatedbitmap.recycle();
                    System.gc();
                }
            }
        } 
        catch (Exception exception) {
            exception.printStackTrace();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
        }
    }
    
    /** Decode the bitmap */
    private Bitmap decodeBitmap(Uri uri, int size, int minSize){
        // Decodes at most twice, both bounds first set to size and then to minSize after an
        // OutOfMemoryError. For example, (1200, 600) tries 1200 and then 600. When size equals
        // minSize, one error ends the loop and the method returns null.
        Bitmap bitmap = null;
        try {
            int currentSize = 0;
            boolean done = false;
            currentSize = size;
            while(!done) {
                try {
                    bitmap = BitmapUtils.decode(this, uri.toString(), currentSize, currentSize);
                    if(bitmap != null) {
                        return bitmap;
                    }
                    else {
                        return null;
                    }
                }
                catch(OutOfMemoryError eor) {
                    System.gc();
                    if(currentSize == minSize) {
                        break;
                    }
                    else {
                        currentSize = minSize;
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
