/*
 * Checks that the API host line written to the external-storage log cuts the host down to its
 * first label and masks the token, both in that line and everywhere in the file.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void apiHostLineShortensTheHostAndNeverShowsTheToken() throws Exception {
        // The log lives on external storage, so the storage is reported mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLogger.startLogging();
        FileLogger.logApiHost("http://ptt1.apihost.example/app/api/", "1001", "a1b2c3d4secret");

        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "TalkBox/Log/TBLog.txt").toPath(), StandardCharsets.UTF_8);
        String last = lines.get(lines.size() - 1);
        // Whatever comes before the closing bracket is not checked.
        assertTrue(last, last.endsWith("] Host: ptt1   TBID: 1001   Token: ****"));
        // Every line is checked, not just the last, so the token cannot show up anywhere in the
        // file.
        for (String line : lines) {
            assertTrue(!line.contains("a1b2c3d4secret"));
        }
    }
}
