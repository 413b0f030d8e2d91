/*
 * Robolectric tests for ImagePickerActivity, which is opened by an intent whose optional ACTION
 * extra chooses between the gallery and the camera. Each test opens the picker and checks which
 * external activity it started for a result. The helper then feeds a result code and data back
 * through the shadow, and the test reads the last message logged under the Qt tag. The outcomes
 * covered are a selected image URI, a JPEG copy for HEIC and HEIF files, cancel, a missing image,
 * another result code, and no camera app. In every answered case the picker finishes itself.
 */
package com.torvifen.huilingdun;

import static com.torvifen.huilingdun.MainActivityTest.qt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app starts MainActivity, and with it Qt, before Qt opens the picker. */
    @Before
    public void startApp() {
        Robolectric.setupActivity(MainActivity.class);
    }

    /** Opens the picker as Qt does, and checks which app it asks for. */
    private ImagePickerActivity open(String action, String expected) {
        Intent intent = new Intent(app, ImagePickerActivity.class);
        // Without the extra the picker goes to the gallery, which is why the tests passing null
        // expect ACTION_PICK.
        if (action != null) {
            intent.putExtra("ACTION", action);
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        // expected is null when a test answers without checking the launch, or when nothing should
        // be launched, as with no camera app.
        if (expected != null) {
            assertEquals(expected, shadowOf(picker).peekNextStartedActivityForResult().intent.getAction());
        }
        return picker;
    }

    /** Plays the gallery or the camera app returning its result; gives Qt's last call. */
    private String answer(ImagePickerActivity picker, int resultCode, Intent data) {
        // getNextStartedActivityForResult consumes the recorded launch, and receiveResult matches
        // that intent to its request code, so each picker can be answered only once.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, resultCode, data);
        // Every answered result, cancel and errors included, ends with the picker finishing.
        assertTrue(picker.isFinishing());
        List<String> calls = qt();
        // Only the last entry is returned, so messages logged earlier in the test do not affect
        // the check.
        return calls.get(calls.size() - 1);
    }

    /**
     * Writes into the cache folder either an 8x8 PNG that decodes or plain text that does not, to
     * drive the conversion's success and failure paths.
     */
    private File image(String name, boolean decodes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (decodes) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write("not an image".getBytes());
            }
        }
        return file;
    }

    @Test
    public void galleryPickSendsTheImageUriToQt() throws Exception {
        ImagePickerActivity picker = open(null, Intent.ACTION_PICK);
        // The gallery launch asks only for image MIME types.
        assertEquals("image/*", shadowOf(picker).peekNextStartedActivityForResult().intent.getType());
        Uri uri = Uri.fromFile(image("a.png", true));
        // A URI that is not HEIC is passed to Qt unchanged.
        assertEquals("onImageSelected: " + uri, answer(picker, Activity.RESULT_OK, new Intent().setData(uri)));
    }

    @Test
    public void heicIsSentAsItsJpgCopyOrAsAnErrorWhenItDoesNotDecode() throws Exception {
        // The name ends in upper-case HEIC while the content is a PNG, so the conversion path is
        // chosen by extension regardless of case.
        Uri heic = Uri.fromFile(image("b.HEIC", true));
        String selected = answer(open(null, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(heic));
        File jpg = new File(Uri.parse(selected.substring("onImageSelected: ".length())).getPath());
        // The copy lands in a HEIC folder under the app-specific external files folder, named
        // converted_ followed by an eight-digit and a six-digit group.
        assertEquals(new File(app.getExternalFilesDir(null), "HEIC"), jpg.getParentFile());
        assertTrue(jpg.getName(), jpg.getName().matches("converted_[0-9]{8}_[0-9]{6}\\.jpg"));
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, which shows the copy
        // was re-encoded rather than copied byte for byte.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));

        // The lower-case .heif extension also takes the conversion path; its text content fails to
        // decode, which Qt receives as a conversion error instead of a URI.
        Uri broken = Uri.fromFile(image("c.heif", false));
        assertEquals("onErrorOccurred: HEIC转JPG转换失败",
                answer(open(null, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(broken)));
    }

    @Test
    public void cancelNoImageAndOtherResultsReachQtAsTheirCallbacks() {
        // Cancel still produces a callback, with nothing after the colon.
        assertEquals("onSelectionCanceled: ", answer(open(null, null), Activity.RESULT_CANCELED, null));
        // RESULT_OK with null data counts as no image chosen, a different error from the generic
        // one that RESULT_FIRST_USER produces.
        assertEquals("onErrorOccurred: 未选择图片", answer(open(null, null), Activity.RESULT_OK, null));
        assertEquals("onErrorOccurred: 选择图片时发生错误", answer(open(null, null), Activity.RESULT_FIRST_USER, null));
    }

    @Test
    public void cameraTakesThePhotoWhenACameraAppResolves() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering a handler for ACTION_IMAGE_CAPTURE lets the picker find a camera app;
        // without one, as in the next test, no capture intent is launched.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture,
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Capture"));
        ImagePickerActivity picker = open("OPEN_CAMERA", MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo to EXTRA_OUTPUT and returns no data.
        Uri photo = shadowOf(picker).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picker must supply the output URI up front, because the result below carries no data
        // and the picker reports this same URI.
        assertNotNull(photo);
        assertEquals("onImageSelected: " + photo, answer(picker, Activity.RESULT_OK, null));
    }

    @Test
    public void cameraWithoutACameraAppIsAnError() {
        ImagePickerActivity picker = open("OPEN_CAMERA", null);
        // Nothing is started, and the error is the only Qt message, sent at once without waiting
        // for a result.
        assertNull(shadowOf(picker).getNextStartedActivityForResult());
        assertEquals(List.of("onErrorOccurred: 未找到可用的相机应用"), qt());
    }
}
