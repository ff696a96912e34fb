/*
 * Exercises TvuUtils' static helpers against Robolectric's external storage folder: file read,
 * write and delete, password hashing, hex code parsing, string splitting, timestamps, JSON lookup
 * and e-mail checks. The @Before step fills in the static folder fields first, because the file
 * helpers resolve bare names such as ".serial" against appDirPath. Those fields are shared static
 * state, so they are set again for every test.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The static helpers the start-up, sign-in, pairing and story jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TvuUtilsTest {

    @Before
    public void makeAppFolder() {
        // as AppStart.initEngine does
        TvuUtils.appFolderName = "tvutalkshow";
        TvuUtils.appDirPath = TvuUtils.getExternalStoragePath() + "/" + TvuUtils.appFolderName;
        TvuUtils.cameraImageDirPath = TvuUtils.appDirPath + "/external_camera_image";
        // The folder must exist before the file tests write into it, and the expected return value
        // is the full path built above.
        assertEquals(TvuUtils.appDirPath, TvuUtils.createExternalDirectory(TvuUtils.appFolderName));
    }

    @Test
    public void serialAndTokenNameFilesReadBackWithoutTheirLineEnd() throws Exception {
        // AppStart writes .serial with println and hands the read-back value to the engine
        try (PrintStream out = new PrintStream(new FileOutputStream(TvuUtils.appDirPath + "/.serial"), true)) {
            out.println("tvutalkshow0123456789");
        }
        // println ends the line with a line separator, and the read-back value is expected without
        // it.
        assertEquals("tvutalkshow0123456789", TvuUtils.readFileContent(".serial"));
        assertFalse(TvuUtils.fileExists(TvuUtils.appDirPath + "/serial.source"));

        // the recorder stores the token name, AppStart reads it on the next start
        assertTrue(TvuUtils.writeFileContent("TVUTokenName.txt", "Studio A"));
        assertEquals("Studio A", TvuUtils.readFileContent("TVUTokenName.txt"));
        // A file that was never written reads back as an empty string rather than failing.
        assertEquals("", TvuUtils.readFileContent("encryption.conf"));
    }

    @Test
    public void cameraImageIsDeletedWhenTheSourceGoesAway() throws Exception {
        // Here the image path is written as a plain file, so fileExists and deleteFile can be
        // checked on it directly.
        try (FileOutputStream out = new FileOutputStream(TvuUtils.cameraImageDirPath)) {
            out.write(1);
        }
        assertTrue(TvuUtils.fileExists(TvuUtils.cameraImageDirPath));
        assertTrue(TvuUtils.deleteFile(TvuUtils.cameraImageDirPath));
        assertFalse(TvuUtils.fileExists(TvuUtils.cameraImageDirPath));
        // A second delete of a file that is already gone reports false.
        assertFalse(TvuUtils.deleteFile(TvuUtils.cameraImageDirPath));
    }

    @Test
    public void passwordsAreHashedToLowerCaseHex() {
        // sign-in and register send SHA-512, the chat engine's login MD5
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                TvuUtils.sha512Hex("abc"));
        assertEquals("9098b617171e5464c43a69093fed6963", TvuUtils.encodePassword("abc"));
    }

    @Test
    public void storyRequestsAreSignedWithTheConfiguredSignature() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("APP_KEY", "key1").putString("APP_SIGNATURE", "a").apply();
        // The constructor is expected to copy APP_KEY and APP_SIGNATURE from the CONFIGURATION
        // preferences into the static appKey and appSignature fields.
        new TvuUtils(activity, activity);

        assertEquals("key1", TvuUtils.appKey);
        // MediaMindDataSourceImpl: MD5(appSignature + timestamp)
        assertEquals("9098b617171e5464c43a69093fed6963", TvuUtils.hashString("MD5", TvuUtils.appSignature + "bc"));
    }

    @Test
    public void engineCodesReadAsTheirHexDigits() {
        // AccountLoginActivity compares the parsed login code with 80060018 (account not active)
        assertEquals(80060018L, TvuUtils.parseHexSuffix(0x80060018L));
        assertEquals(0L, TvuUtils.parseHexSuffix(0L));
        // normalizeHex drops the leading "0x" and keeps the leading zeros of the sixteen digits.
        assertEquals("0000000100000021", TvuUtils.normalizeHex("0x0000000100000021"));
    }

    @Test
    public void scannedPairCodesSplitIntoNonEmptyParts() {
        // A leading separator leaves an empty first part, which is dropped, so one code yields a
        // one-element array.
        assertArrayEquals(new String[]{"123456"}, TvuUtils.splitNonEmpty("####123456", "####"));
        assertArrayEquals(new String[]{"cc.example", "42"}, TvuUtils.splitNonEmpty("####cc.example####42", "####"));
    }

    @Test
    public void logLinesStartWithTheLocalTime() throws Exception {
        long now = 1700000000123L;
        String stamp = TvuUtils.formatTimestamp(now);
        // Parsing the stamp with the same pattern in the default time zone must give back the
        // exact millisecond. That means the format carries milliseconds and local time.
        assertEquals(now, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(stamp).getTime());
    }

    @Test
    public void pushMessageDataIsReadFromItsSecondObject() {
        // MyFcmListenerService splits the message at '}' and reads "Data" from the second part
        String[] messages = "{\"to\":\"x\"}{\"Data\":\"story-7\"}".split("\\}");
        // Splitting at "}" removes the closing brace, so it is put back before the second part is
        // parsed.
        assertEquals("story-7", TvuUtils.getJsonValue(messages[1] + "}", "Data"));
        assertEquals("", TvuUtils.getJsonValue("{\"Other\":1}", "Data"));
        // A missing key and text that is not JSON both give an empty string.
        assertEquals("", TvuUtils.getJsonValue("not json", "Data"));
    }

    @Test
    public void signInChecksTheEmailForm() {
        assertTrue(TvuUtils.isValidEmail("user@example.com"));
        assertFalse(TvuUtils.isValidEmail("user@"));
        assertFalse(TvuUtils.isValidEmail(""));
    }
}
