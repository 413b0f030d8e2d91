/*
 * Runs a short-lived activity that opens either the camera or the gallery, as chosen by the
 * "ACTION" extra, handles the single result and passes it back through native callbacks. onCreate
 * picks the path. openCamera first inserts an empty JPEG entry into the media store and hands its
 * URI to the camera as the output, so onActivityResult reads the photo from cameraImageUri. The
 * gallery path takes the URI from the result intent instead. The image's file path goes to the
 * native checkImageFormat; when that returns true, convertHeicToJpg re-encodes the image as a JPEG
 * in app-specific storage and that file's URI is reported in place of the original. The activity
 * finishes once a launch fails or a result has been handled.
 */
package com.torvifen.huilingdun;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImagePickerActivity extends Activity {
    private static final String TAG = "ImagePickerActivity";
    /**
     * Both request codes tell onActivityResult which launch a result belongs to; their values only
     * need to differ.
     */
    private static final int PICK_IMAGE_REQUEST = 1001;
    private static final int CAMERA_REQUEST = 1002;
    private static final String HEIC_FOLDER_NAME = "HEIC";
    /**
     * Passed straight to Bitmap.compress, which takes a quality from 0 to 100.
     */
    private static final int JPG_QUALITY = 90;
    // Where the camera app writes the photo; its result carries no data URI.
    private Uri cameraImageUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ImagePickerActivity created");
        
        // 检查Intent中的操作类型
        String action = getIntent().getStringExtra("ACTION");
        // Any other value, including a missing extra (null), opens the gallery.
        if ("OPEN_CAMERA".equals(action)) {
            Log.d(TAG, "接收到打开相机请求");
            openCamera();
        } else {
            Log.d(TAG, "接收到打开相册请求");
            openGallery();
        }
    }
    
    // 打开相册选择图片
    public void openGallery() {
        Log.d(TAG, "准备打开相册");
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The picked image comes back in onActivityResult under PICK_IMAGE_REQUEST.
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        } catch (Exception e) {
            onErrorOccurred("打开相册失败: " + e.getMessage());
            // Finishing here keeps the activity from staying open with no result to wait for.
            finish();
        }
    }
    
    // 调用相机拍照
    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            
            // resolveActivity returns null when no installed app handles image capture. The error
            // is then reported at once, with no media-store entry created.
            if (intent.resolveActivity(getPackageManager()) != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The entry exists before the photo is taken, so the camera writes into it through
                // EXTRA_OUTPUT. A cancelled capture deletes it in onActivityResult.
                cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(intent, CAMERA_REQUEST);
            } else {
                onErrorOccurred("未找到可用的相机应用");
                finish();
            }
        } catch (Exception e) {
            onErrorOccurred("打开相机失败: " + e.getMessage());
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        try {
            // A photo that was not taken leaves no empty entry in the media store.
            if (requestCode == CAMERA_REQUEST && resultCode != Activity.RESULT_OK && cameraImageUri != null) {
                getContentResolver().delete(cameraImageUri, null, null);
            }
            // The cleanup above runs before this check, so a cancelled camera launch removes its
            // entry and is then reported through onSelectionCanceled.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == PICK_IMAGE_REQUEST || requestCode == CAMERA_REQUEST) {
                    // The camera's photo is at cameraImageUri. A null result intent and a null data
                    // URI from the gallery are both reported as no image selected.
                    Uri imageUri = requestCode == CAMERA_REQUEST ? cameraImageUri : (data != null ? data.getData() : null);
                    if (imageUri != null) {
                        Log.d(TAG, "选择图片URI: " + imageUri.toString());
                        
                        // 检查是否为HEIC格式
                        String imagePath = getRealPathFromURI(imageUri);
                        // The path comes from getRealPathFromURI and is null when that lookup
                        // threw. The native side alone decides whether the image counts as HEIC.
                        if (checkImageFormat(imagePath)) {
                            Log.d(TAG, "检测到HEIC格式图片，开始转换...");
                            // 转换HEIC到JPG
                            Uri jpgUri = convertHeicToJpg(imageUri);
                            // A failed conversion is reported as an error. The original URI is not
                            // sent as a fallback.
                            if (jpgUri != null) {
                                onImageSelected(jpgUri.toString());
                            } else {
                                onErrorOccurred("HEIC转JPG转换失败");
                            }
                        } else {
                            // 回调成功
                            onImageSelected(imageUri.toString());
                        }
                    } else {
                        onErrorOccurred("未选择图片");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Any result code other than OK or CANCELED falls to the generic error below.
                onSelectionCanceled();
            } else {
                onErrorOccurred("选择图片时发生错误");
            }
        } catch (Exception e) {
            Log.e(TAG, "处理图片选择结果时发生异常: " + e.getMessage());
            onErrorOccurred("处理结果时发生异常: " + e.getMessage());
        } finally {
            // Runs after every branch, including exceptions, so each handled result closes the
            // activity.
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "ImagePickerActivity destroyed");
    }
    
    // 获取图片的真实路径
    private String getRealPathFromURI(Uri contentUri) {
        try {
            // 尝试从URI获取文件路径
            String[] proj = { MediaStore.Images.Media.DATA };
            // Asks the provider for the DATA column. When the cursor is null, the path part of the
            // URI itself is returned. The finally block closes the cursor even when the column
            // lookup throws.
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
            return contentUri.getPath();
        } catch (Exception e) {
            Log.e(TAG, "获取图片路径失败: " + e.getMessage());
            return null;
        }
    }
    
    // 检查是否为HEIC格式
    private boolean isHeicFormat(Uri imageUri) {
        try {
            ContentResolver resolver = getContentResolver();
            // The provider reports the MIME type. A null type gives false, and matching ignores
            // case, so "IMAGE/HEIC" also counts, as do HEIF and AVIF.
            String mimeType = resolver.getType(imageUri);
            Log.d(TAG, "图片MIME类型: " + mimeType);
            
            if (mimeType != null) {
                return mimeType.equalsIgnoreCase("image/heic") || 
                       mimeType.equalsIgnoreCase("image/heif") ||
                       mimeType.equalsIgnoreCase("image/avif");
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, "检查HEIC格式失败: " + e.getMessage());
            return false;
        }
    }
    
    // 转换HEIC到JPG
    private Uri convertHeicToJpg(Uri heicUri) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            ContentResolver resolver = getContentResolver();
            
            // 创建HEIC文件夹
            File heicFolder = new File(getExternalFilesDir(null), HEIC_FOLDER_NAME);
            if (!heicFolder.exists()) {
                if (!heicFolder.mkdirs()) {
                    Log.e(TAG, "创建HEIC文件夹失败");
                    return null;
                }
            }
            
            // 生成JPG文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name has one-second resolution, for example converted_20240101_120000.jpg for a
            // conversion at 12:00:00.
            String jpgFileName = "converted_" + timeStamp + ".jpg";
            File jpgFile = new File(heicFolder, jpgFileName);

            Log.d(TAG, "JPG文件保存路径: " + jpgFile.getAbsolutePath());
            
            // 读取HEIC图片
            inputStream = resolver.openInputStream(heicUri);
            if (inputStream == null) {
                Log.e(TAG, "无法打开HEIC图片输入流");
                return null;
            }
            
            // 使用BitmapFactory解码图片
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null when the device cannot decode the format, and that ends
            // the conversion with no output file created.
            if (bitmap == null) {
                Log.e(TAG, "HEIC图片解码失败");
                return null;
            }
            
            // 将Bitmap压缩为JPG格式
            outputStream = new FileOutputStream(jpgFile);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, outputStream)) {
                Log.d(TAG, "HEIC转JPG成功: " + jpgFile.getAbsolutePath());
                return Uri.fromFile(jpgFile);
            } else {
                Log.e(TAG, "JPG图片保存失败");
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "HEIC转JPG转换异常: " + e.getMessage());
            return null;
        } finally {
            try {
                // 确保流被关闭
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "关闭流时发生异常: " + e.getMessage());
            }
        }
    }
    
    // 回调成功
    private native void onImageSelected(String uri);
    
    // 回调取消
    private native void onSelectionCanceled();
    
    // 回调错误
    private native void onErrorOccurred(String error);
    
    // 检测图片格式是否为HEIC
    private native boolean checkImageFormat(String imagePath);
}
