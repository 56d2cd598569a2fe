/*
 * Robolectric tests that build and resume AppActivity, then check what its start hands on and what
 * ZipManager.unzip writes and reports. Start.settle runs the work queued on the main looper and
 * the GL thread, and Start.scripts then lists, in order, each script sent to the bridge; that is
 * how each unzip result is read. Zips are built in a per-test temporary folder, and each file
 * holds its own name, so reading a file back shows which entry landed where.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.javascript.ZipManager.ZipManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so onCreate's hand-offs are done before each
        // test.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void startHandsTheActivityOnAndConnectsBilling() throws Exception {
        assertEquals("org.cocos2dx.javascript", activity.getPackageName());
        assertSame(activity, HippoSDK.mActivity);
        assertSame(activity, field(ZipManager.class, null, "mActivity"));
        assertSame(activity, field(GooglePlayPay.class, GooglePlayPay.getInstance(), "mActivity"));
        // isInitedPay turns true only after settle runs the answer that the billing connection
        // posted.
        Start.settle(activity);
        assertTrue(GooglePlayPay.isInitedPay());
    }

    @Test
    public void unzipExtractsEveryEntryUnderSavePath() throws Exception {
        // Covers a file, a folder entry, a file inside that folder, and a backslash name that the
        // last content check expects unpacked as win/c.txt.
        File zip = zip("a.txt", "folder/", "folder/b.txt", "win\\c.txt");
        File save = new File(folder.getRoot(), "save");

        ZipManager.unzip(zip.getPath(), save.getPath(), "uid-1", "");
        Start.settle(activity);

        // There is exactly one script, with '1' and the uid that was passed, although the zip held
        // four entries.
        assertEquals(Collections.singletonList("ZipManager.onUnzipComplete('1','uid-1');"), Start.scripts());
        assertEquals("a.txt", read(new File(save, "a.txt")));
        assertTrue(new File(save, "folder").isDirectory());
        assertEquals("folder/b.txt", read(new File(save, "folder/b.txt")));
        assertEquals("win\\c.txt", read(new File(save, "win/c.txt")));
        // unzip must leave no handle open on the zip it read.
        assertFalse(heldOpen(zip));
    }

    @Test
    public void unzipReportsFailureForAnEscapingEntryOrAMissingZip() throws Exception {
        File save = new File(folder.getRoot(), "save");

        // With save at root/save, the entry ../x would resolve to root/x, so the checks below
        // demand a '0' result and no such file.
        File escaping = zip("../x");
        ZipManager.unzip(escaping.getPath(), save.getPath(), "escape", "");
        ZipManager.unzip(new File(folder.getRoot(), "missing.zip").getPath(), save.getPath(), "missing", "");
        Start.settle(activity);

        assertEquals(Arrays.asList(
                "ZipManager.onUnzipComplete('0','escape');",
                "ZipManager.onUnzipComplete('0','missing');"), Start.scripts());
        assertFalse(new File(folder.getRoot(), "x").exists());
        assertFalse(heldOpen(escaping));
    }

    /** A zip whose files hold their own names; names ending in / are folders. */
    private File zip(String... names) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return zip;
    }

    /** Whether this process still has the file open: Linux lists each open file in /proc/self/fd. */
    private static boolean heldOpen(File file) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each entry under fd is a link, so its canonical path is the path of the open file.
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Object field(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null instance reads a static field, as it does for ZipManager's activity.
        return field.get(instance);
    }
}
