/*
 * Hosts the Qt application on Android and links it to platform services through static methods
 * that native code calls, plus two native callbacks into Qt. The constructor stores the activity
 * in a static field, and every static helper uses that field as its Context, so none of them may
 * run before the activity exists. Launch intents and new intents are checked for the app's URL
 * scheme, and their payload is handed to Qt. Permission results are forwarded to Qt, and
 * system-bar styling is reapplied on create, on focus gain and on every touch. Device details are
 * gathered into one JSON string built from package info, shared preferences, build fields and
 * /proc files.
 */
package com.torvifen.huilingdun;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Set only by the constructor, and dereferenced by every static method, so calling those
     * before the activity is constructed throws a NullPointerException.
     */
    private static MainActivity m_instance;
    /**
     * Toast requests from any thread go through this handler, so the Toast is created on the
     * handler's own looper thread; message code 1 carries the text in obj.
     */
    private static Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Other message codes are ignored; makeToast only ever sends code 1.
            if (msg.what == 1)
            {
                Toast.makeText(m_instance, (String)msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private static final String TAG = "URL_SCHEME"; // 定义 TAG

    public MainActivity() {
        m_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在 Qt 初始化后设置沉浸式模式
        setImmersiveMode();


        // 记录初始化日志
        Log.d(TAG, "Activity created");

        // 检查启动时的意图
        Intent intent = getIntent();
        // Handling the launch intent here covers a link that starts the app from scratch; links
        // that arrive while it is running come through onNewIntent instead.
        handleIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The setIntent call below replaces the stored intent, so later getIntent calls return
        // this link rather than the launch one.
        super.onNewIntent(intent);

        // 记录收到新意图的日志
        Log.d(TAG, "New intent received");

        // 更新当前意图
        setIntent(intent);

        // 处理新意图
        handleIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs, the notification shade or app switching, when the system
        // may have reset the bar flags, so the styling is applied again.
        if (hasFocus) {
            setImmersiveMode();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 每次触摸事件时重新应用沉浸式模式
        setImmersiveMode();
        // Styling is reapplied before the touch is passed on; returning super's result keeps
        // normal event delivery to Qt.
        return super.dispatchTouchEvent(ev);
    }

    // ------------------------------------------------------------------------------------------------------------
    //                      应用权限的处理
    // ------------------------------------------------------------------------------------------------------------

    // 检查应用权限
    public static boolean checkAppPermission() {
        // 检查权限
        int hasPermission = ContextCompat.checkSelfPermission(m_instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // True only when write-storage permission is already granted; this check never prompts the
        // user.
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    // 请求权限
    public static void requestNativePermission() {
        System.out.println("Qt requestNativePermission...");

        // Request code 2 identifies this request; the user's answer arrives asynchronously through
        // onRequestPermissionsResult, not as a return value.
        ActivityCompat.requestPermissions(m_instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * 权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "权限申请");
        // Native code receives the raw arrays before super runs, so Qt can match request code 2 to
        // the call made by requestNativePermission.
        permissionsResultFromSystem(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ------------------------------------------------------------------------------------------------------------
    //                      处理来自第三方应用的消息传递
    // ------------------------------------------------------------------------------------------------------------

    // 处理意图的方法
    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Log.d(TAG, "Received URI: " + uri.toString());

            // 检查 Scheme 是否匹配
            if ("hld.utodraw.11fbd6bd4ca11bca".equals(uri.getScheme())) {
                String uriContent = uri.getSchemeSpecificPart();
                Log.d(TAG, "Scheme 解析到数据: " + uriContent);
                // Only URIs with the expected scheme reach Qt; other schemes, and intents without
                // data, are only logged.
                sendMessageToQt(uriContent);
            } else {
                Log.d(TAG, "Scheme 未解析到数据" + uri.getScheme());
            }
        } else {
            Log.d(TAG, "Received intent with null data");
        }
    }

    // NDK回调
    private static native void sendMessageToQt(String message);

    // qt请求授权结果 的回调回调系统
    private static native void permissionsResultFromSystem(int requestCode, String[] permissions, int[] grantResults);

    // ------------------------------------------------------------------------------------------------------------
    //                      沉浸式
    // ------------------------------------------------------------------------------------------------------------

    //设置沉浸式状态栏
    private void setImmersiveMode() {
        // The bar colour calls below only take effect when the window draws the bar backgrounds
        // itself and the status bar is not translucent, which is why the flags are changed first.
        Window window = getWindow();
        // 由应用绘制系统栏背景，并清除半透明状态栏标志
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 设置状态栏颜色为深灰色
        window.setStatusBarColor(Color.parseColor("#333333"));

        // 设置导航栏颜色为透明
        window.setNavigationBarColor(Color.TRANSPARENT);


        // 确保内容显示在状态栏和导航栏区域
        View decorView = window.getDecorView();
        // These layout flags let content extend under the status and navigation bars, so the Qt UI
        // has to leave room for them; LAYOUT_STABLE keeps the reported insets constant as the bars
        // show or hide.
        decorView
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // ------------------------------------------------------------------------------------------------------------
    //                      获取设备信息
    // ------------------------------------------------------------------------------------------------------------

    // 获取设备信息
    static public String obtainDeviceInfo() {
        Log.d("MainActivity", "obtainDeviceInfo");

        try {
            // Every value is a string, and an empty value is replaced by a dash so the consumer
            // never sees an empty field. Any exception, for example a null channel reaching
            // length(), makes the method return an empty string instead of partial JSON.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ostype", "android"); // 系统类型
            jsonObject.put("devicetype", "mobile"); // 设备类型

            String version = obtainAppVersion();
            jsonObject.put("version", version.length() == 0 ? "-" : version); // 版本号

            String channel = obtainAppChannel();
            jsonObject.put("channel", channel.length() == 0 ? "-" : channel); // 渠道号

            String deviceId = obtainDeviceId();
            jsonObject.put("devid", deviceId.length() == 0 ? "-" : deviceId); // 设备id

            String osVer = Build.VERSION.RELEASE; // 操作系统版本号
            jsonObject.put("osver", osVer.length() == 0 ? "-" : osVer);

            String vender = Build.MANUFACTURER; // 品牌
            jsonObject.put("vendor", vender.length() == 0 ? "-" : vender);

            String model = Build.MODEL; // 型号
            jsonObject.put("model", model.length() == 0 ? "-" : model);

            String cpuId = m_instance.getCpuId();// CPU型号
            // Commas in the CPU text become apostrophes; if getCpuId returns an empty string, the
            // field is a dash.
            jsonObject.put("cpu", cpuId.length() == 0 ? "-" : cpuId.replaceAll(",","\'") ); // 字符串中的逗号转为'

            // Memory is formatted to one decimal place with a G suffix; for example, 3.725 becomes
            // 3.7G.
            jsonObject.put("mem", String.format("%.1fG",getTotalMemorySize()) ); // 内存大小

            return jsonObject.toString();

        } catch (Exception e) {
            return "";
        }
    }

    // 获取渠道信息
    static public String obtainAppChannel() {
        try {
            // Reads the channel from the manifest meta-data; getString returns null when the key
            // is absent, and that null is returned as is.
            ApplicationInfo applicationInfo = m_instance.getPackageManager().getApplicationInfo(m_instance.getPackageName(), PackageManager.GET_META_DATA);
            String channel = applicationInfo.metaData.getString("com.torvifen.huilingdun.channel");
            Log.d("MainActivity", "ChannelInfo: " + channel);
            return channel;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获取应用版本号
    static public String obtainAppVersion() {
        try {
            PackageInfo packageInfo = m_instance.getPackageManager().getPackageInfo(m_instance.getPackageName(), 0);
            // Trace: "V 1.2.3" loses its spaces to become "V1.2.3", and the cut after the first V
            // leaves "1.2.3". With no V, indexOf gives -1 and substring(0) leaves the text
            // unchanged, so "build v2.0" becomes "buildv2.0" and then "2.0" after the lowercase
            // cut.
            String version = packageInfo.versionName.replaceAll("\\s+","");// 去除空格符号
            version = version.substring(version.indexOf("V")+1);// 去除'V'前面的字符
            return version.substring(version.indexOf("v")+1);// 去除‘v’前面的字符
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 保存设备Id
    static public void saveDeviceId(String deviceId)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an obtainDeviceId call made right after already sees the new value.
        SharedPreferences.Editor editor = m_instance.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("HSHDeviceId", deviceId);
        editor.apply();
    }

    // 获取设备Id
    static public String obtainDeviceId() {
        Log.d("MainActivity", "obtainDeviceId");

        SharedPreferences pref = m_instance.getSharedPreferences("data", Context.MODE_PRIVATE);
        String deviceId = pref.getString("HSHDeviceId", "");
        // On first use nothing is stored, so the placeholder none is saved and returned; later
        // calls return it until saveDeviceId stores another value.
        if( deviceId.length() == 0 ){
            deviceId = "none";// 没有保存设备Id时使用默认值
            saveDeviceId(deviceId);
        }
        return deviceId;
    }

    // 获取内存信息
    static private double getTotalMemorySize(){

        // Stays 0 when the MemTotal line is missing or reading fails, so the result is then 0.0.
        long mem = 0;
        try
        {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String line;
            while( (line = br.readLine()) != null ){

                if( line.startsWith("MemTotal:")) {
                    String[] splits = line.split("\\s+");
                    // meminfo reports kB: "MemTotal: 3906012 kB" splits on whitespace with the
                    // number at index 1, and times 1024 gives bytes. Dividing by 2^30 at the
                    // return gives about 3.73.
                    mem = Long.parseLong(splits[1]) * 1024L;
                    break;
                }
            }
            br.close();

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        // 单位是 'GB'
        return mem*1.0/(1024*1024*1024L);
    }

    // 获取Cpu型号信息
    private String getCpuId(){

        BufferedReader reader = null;
        Log.d("MainActivity", "getCpuId");
        try
        {
            // Reads /proc/cpuinfo line by line and splits each non-empty line at its first colon
            // into a key and a value. Every branch continues to the next line, so the method
            // returns an empty string after the file is read or after reading fails.
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // 跳过空行
                line = line.trim();
                if (line.isEmpty())
                {
                    continue;
                }

                // 匹配键值对的分割（冒号）
                if (line.contains(":"))
                {
                    // A limit of 2 keeps any colons inside the value intact.
                    String[] keyValue = line.split(":",2);
                    if (keyValue.length == 2)
                    {
                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();

                        // 可以根据键名来处理特定的字段
                        if (key.equals("Processor")) {
                            continue;
                        } else if (key.equals("model name")) {
                            continue;
                        } else if (key.equals("Hardware")) {
                            continue;
                        } else if (key.equals("Features")) {
                            continue;
                        } else if (key.equals("CPU architecture")) {
                            continue;
                        } else if (key.equals("CPU implementer")) {
                            continue;
                        } else if (key.equals("CPU variant")) {
                            continue;
                        } else if (key.equals("CPU part")) {
                            continue;
                        } else if (key.equals("CPU revision")) {
                            continue;
                        } else if (key.equals("BogoMIPS")) {
                            continue;
                        } else {
                            continue;
                        }
                    }
                }
            }

                reader.close();
        }
        catch (IOException e)
        {
            Log.d("MainActivity", "getCpuId: catch");
            e.printStackTrace();
        }
        return "";
    }

    // ------------------------------------------------------------------------------------------------------------
    //                      媒体文件扫描file（图片，视频等）
    // ------------------------------------------------------------------------------------------------------------

    // jni扫描图片
    static public void scanPhoto( String filePath ) {
        Log.d("MainActivity", "scanPhoto: "+filePath);
        // The media-scan broadcast asks the system scanner to index this single file so that it
        // appears in gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filePath)));
        m_instance.sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------------------------------------------
    //                      系统 makeToast 接口
    // ------------------------------------------------------------------------------------------------------------

    static public void makeToast(String msg)
    {
        // The message is posted rather than shown directly, so native code may call this from a
        // non-UI thread; the text travels in the message's obj field.
        m_handler.sendMessage(m_handler.obtainMessage(1,msg));
    }
}
