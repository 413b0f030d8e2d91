/*
 * Robolectric tests for HldFileUtil's static helpers, which report every outcome, including
 * failure, as a message string. Each file test calls init with the application, grants permissions
 * through the shadow application, then drives the helpers against the public Downloads directory
 * and compares their exact replies. Creating, reading and listing each check their permissions
 * when called, not at init. Creating fails with write permission alone, and reading and listing
 * fail without read permission. getStorageStatus runs without init and depends only on the
 * external storage state.
 */
package com.torvifen.huilingdun;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HldFileUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder every helper works in; tests build expected File objects from it to compare names
     * and byte counts.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    /**
     * Granting after init still works because the helpers check permissions on each call rather
     * than at init.
     */
    private void initWithBothPermissions() {
        HldFileUtil.init(app);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void createReadAndListTheTestFile() throws Exception {
        initWithBothPermissions();
        String created = HldFileUtil.createTestFile();
        // The success message carries the created file's name after a fixed prefix, which the next
        // line strips to locate the file.
        assertTrue(created, created.matches("文件创建成功: test_file_[0-9]+\\.txt"));
        File file = new File(downloads, created.substring("文件创建成功: ".length()));
        // A second test_file_ entry dated a minute earlier; readTestFile still returns the new
        // file's content, so it picks the latest match rather than any match.
        File older = new File(downloads, "test_file_0.txt");
        Files.writeString(older.toPath(), "old");
        older.setLastModified(file.lastModified() - 60_000);

        String content = HldFileUtil.readTestFile();
        assertTrue(content, content.matches("文件内容: 这是QML安卓应用创建的测试文件\n创建时间: [0-9]+\n测试内容：Hello from QML Android!"));
        // A directory in Downloads; the split below expects exactly two entries, so the listing
        // leaves directories out.
        assertTrue(new File(downloads, "folder").mkdir());
        String list = HldFileUtil.listDownloadFiles();
        assertTrue(list, list.startsWith("文件列表: "));
        assertTrue(list, list.contains(file.getName() + " (" + file.length() + " bytes)"));
        assertTrue(list, list.contains("test_file_0.txt (3 bytes)"));
        assertEquals(list, 2, list.split(", ").length);
    }

    @Test
    public void emptyFolderAndNoTestFileAnswers() throws Exception {
        initWithBothPermissions();
        // mkdirs because nothing has created Downloads yet in this test; an existing but empty
        // folder gives the empty-folder reply for both read and list.
        downloads.mkdirs();
        assertEquals("下载目录为空", HldFileUtil.readTestFile());
        assertEquals("下载目录为空", HldFileUtil.listDownloadFiles());
        // A file whose name does not match makes read report no test file, while list still shows
        // it with its size: "hi" is 2 bytes.
        Files.writeString(new File(downloads, "note.txt").toPath(), "hi");
        assertEquals("未找到测试文件", HldFileUtil.readTestFile());
        assertEquals("文件列表: note.txt (2 bytes)", HldFileUtil.listDownloadFiles());
    }

    @Test
    public void eachGivesItsErrorBeforeInitOrWithoutBothPermissions() {
        // A null context is answered like a missing permission, with the storage-permission error
        // rather than an exception.
        HldFileUtil.init(null);
        assertEquals("错误：没有文件存储权限", HldFileUtil.createTestFile());
        HldFileUtil.init(app);
        // Write alone is not enough for create, and read and list each give the read-permission
        // error.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertEquals("错误：没有文件存储权限", HldFileUtil.createTestFile());
        assertEquals("错误：没有文件读取权限", HldFileUtil.readTestFile());
        assertEquals("错误：没有文件读取权限", HldFileUtil.listDownloadFiles());
    }

    @Test
    public void storageStatusFollowsTheMediaState() {
        // Every status reply ends with this path suffix, whatever the state.
        String path = ", 路径: " + Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("存储状态: 存储可读写" + path, HldFileUtil.getStorageStatus());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals("存储状态: 存储只读" + path, HldFileUtil.getStorageStatus());
        // A state that is neither mounted nor read-only, here removed, gives the unavailable
        // reply.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("存储状态: 存储不可用" + path, HldFileUtil.getStorageStatus());
    }
}
