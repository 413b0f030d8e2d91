/*
 * Wraps a Context given once through init and offers static helpers that check storage
 * permissions, write a timestamped test file to the public Downloads directory, read back the
 * newest such file, list the files in Downloads, and report the external storage state. init must
 * run first: while the context is null the permission check is false, so the create, read and list
 * methods only return their permission-error text. Each method reports its outcome as a readable
 * string instead of throwing. createTestFile and readTestFile are linked only by the "test_file_"
 * name prefix, which is how the reader finds what the writer made.
 */
package com.torvifen.huilingdun;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HldFileUtil {
    
    private static final String TAG = "FileUtils";
    /**
     * Shared by every static method and set only by init; a later init call replaces it for all
     * callers.
     */
    private static Context context;
    
    public static void init(Context context) {
        HldFileUtil.context = context;
        Log.d(TAG, "文件工具初始化完成");
    }
    
    /**
     * Both read and write must be granted, so a context holding only read permission also makes
     * the read and list methods refuse.
     */
    public static boolean hasStoragePermission() {
        if (context == null) return false;
        
        int readPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        return readPermission == PackageManager.PERMISSION_GRANTED && 
               writePermission == PackageManager.PERMISSION_GRANTED;
    }
    
    public static String createTestFile() {
        if (!hasStoragePermission()) {
            return "错误：没有文件存储权限";
        }
        
        try {
            // 获取下载目录
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Creates any missing parent directories so the output stream below has a place to
            // open the file.
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            
            // 创建测试文件
            File testFile = new File(downloadDir, "test_file_" + System.currentTimeMillis() + ".txt");
            
            // try-with-resources closes the stream even when write fails, and the IOException then
            // reaches the catch below.
            try (FileOutputStream fos = new FileOutputStream(testFile)) {
                String content = "这是QML安卓应用创建的测试文件\n创建时间: " + System.currentTimeMillis() + "\n测试内容：Hello from QML Android!";
                // getBytes uses the platform default charset, and the reader decodes with the same
                // default.
                fos.write(content.getBytes());
                fos.flush();
            }
            
            Log.d(TAG, "文件创建成功: " + testFile.getAbsolutePath());
            // The caller gets only the file name, while the log records the full path.
            return "文件创建成功: " + testFile.getName();
            
        } catch (IOException e) {
            Log.e(TAG, "文件创建失败: " + e.getMessage());
            return "文件创建失败: " + e.getMessage();
        }
    }
    
    public static String readTestFile() {
        if (!hasStoragePermission()) {
            return "错误：没有文件读取权限";
        }
        
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File[] files = downloadDir.listFiles();
            
            if (files == null || files.length == 0) {
                return "下载目录为空";
            }
            
            // 查找最新的测试文件
            File latestFile = null;
            for (File file : files) {
                // Picks by modification time, not by the number in the name. For example, if
                // test_file_100.txt was modified at 5000 and test_file_200.txt at 4000, the first
                // is chosen. The strict greater-than keeps the earlier-listed file on a tie.
                if (file.getName().startsWith("test_file_") && (latestFile == null || file.lastModified() > latestFile.lastModified())) {
                    latestFile = file;
                }
            }
            
            if (latestFile == null) {
                return "未找到测试文件";
            }
            
            // 读取文件内容
            StringBuilder content = new StringBuilder();
            try (FileInputStream fis = new FileInputStream(latestFile)) {
                // Reads in 1024-byte chunks and decodes each chunk into the builder until read
                // returns -1.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    content.append(new String(buffer, 0, length));
                }
            }
            
            Log.d(TAG, "文件读取成功: " + latestFile.getName());
            return "文件内容: " + content.toString();
            
        } catch (IOException e) {
            Log.e(TAG, "文件读取失败: " + e.getMessage());
            return "文件读取失败: " + e.getMessage();
        }
    }
    
    public static String listDownloadFiles() {
        if (!hasStoragePermission()) {
            return "错误：没有文件读取权限";
        }
        
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File[] files = downloadDir.listFiles();
            
            if (files == null || files.length == 0) {
                return "下载目录为空";
            }
            
            List<String> fileNames = new ArrayList<>();
            for (File file : files) {
                // Directories are skipped, so a Downloads folder holding only subfolders returns
                // "文件列表: " with nothing after it instead of the empty-directory message.
                if (file.isFile()) {
                    fileNames.add(file.getName() + " (" + file.length() + " bytes)");
                }
            }
            
            Log.d(TAG, "找到 " + fileNames.size() + " 个文件");
            return "文件列表: " + String.join(", ", fileNames);
            
        } catch (Exception e) {
            Log.e(TAG, "列出文件失败: " + e.getMessage());
            return "列出文件失败: " + e.getMessage();
        }
    }
    
    /**
     * Uses neither the context nor the permission check, so it works before init.
     */
    public static String getStorageStatus() {
        String state = Environment.getExternalStorageState();
        String status = "存储状态: ";
        
        // Only MEDIA_MOUNTED counts as read-write and MEDIA_MOUNTED_READ_ONLY as read-only; every
        // other state is reported as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            status += "存储可读写";
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            status += "存储只读";
        } else {
            status += "存储不可用";
        }
        
        status += ", 路径: " + Environment.getExternalStorageDirectory().getAbsolutePath();
        return status;
    }
}
