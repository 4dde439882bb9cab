/*
 * Checks the helper conversions the screens rely on. Day-month-year date texts and clock times
 * must survive a round trip through their long forms. YouTube video ids must come out of several
 * link shapes. File names and MIME types must come from URLs. Each test calls only static helpers,
 * except the file-name check, which needs the Robolectric application context.
 */
package com.rallenix.edu;

import static com.rallenix.edu.TestData.context;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.rallenix.edu.helper.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: date and time texts, YouTube links, file names and types. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {

    @Test
    public void datesAndTimesRoundTrip() {
        assertEquals("03-12-2026", MyUtils.getSimpleDate(MyUtils.getLongDate("03-12-2026")));
        // Adding 23 hours to a parsed date must still format as the same day, so the long value
        // sits near the day's start, not its end.
        assertEquals("03-12-2026", MyUtils.getFormattedDate(MyUtils.getLongDate("03-12-2026") + 23 * 3600 * 1000L));
        // Two calendar days apart must differ by exactly 2 × 86,400,000 = 172,800,000 ms.
        assertEquals(2 * 24 * 3600 * 1000L, MyUtils.getLongDate("05-12-2026") - MyUtils.getLongDate("03-12-2026"));
        assertEquals("21:05", MyUtils.get24Time(MyUtils.getLongTime("21:05")));
        // Time longs are offsets from "00:00": 21:05 lies (21 × 60 + 5) × 60,000 = 75,900,000 ms
        // above it.
        assertEquals(MyUtils.getLongTime("00:00") + (21 * 60 + 5) * 60 * 1000L, MyUtils.getLongTime("21:05"));
        assertEquals(MyUtils.get12Time(MyUtils.getLongTime("21:05")), MyUtils.getFormattedTime(MyUtils.getLongTime("21:05")));
        // 21:05 reads "09:05" in 12-hour form; only five characters are compared, so any AM/PM
        // suffix is left out.
        assertEquals("09:05", MyUtils.get12Time(MyUtils.getLongTime("21:05")).substring(0, 5));
    }

    @Test
    public void youTubeIdComesFromEachLinkFormAndIsEmptyWithoutOne() {
        assertEquals("abcDEF12345", MyUtils.getYouTubeId("https://www.youtube.com/watch?v=abcDEF12345"));
        // The id is found from the v parameter even when other parameters come before and after
        // it.
        assertEquals("abcDEF12345", MyUtils.getYouTubeId("https://m.youtube.com/watch?feature=share&v=abcDEF12345&t=5"));
        assertEquals("abcDEF12345", MyUtils.getYouTubeId("https://youtu.be/abcDEF12345?t=3"));
        assertEquals("abcDEF12345", MyUtils.getYouTubeId("https://www.youtube.com/embed/abcDEF12345"));
        // A link with no video id gives an empty string, not null.
        assertEquals("", MyUtils.getYouTubeId("https://www.youtube.com/channel/school"));
        assertEquals("", MyUtils.getYouTubeId("https://youtu.be/"));
    }

    @Test
    public void fileNameAndMimeTypeComeFromTheUrl() {
        assertEquals("report.pdf", MyUtils.getFileName(context(), Uri.parse("https://files.example.com/a/report.pdf?alt=media")));
        // Encoded %2F separators in an object path are decoded before the last segment is taken,
        // and the query is dropped.
        assertEquals("report.pdf", MyUtils.getFileName(context(), Uri.parse("https://files.example.com/o/center%2Fc1%2Freport.pdf?alt=media")));
        assertEquals("application/pdf", MyUtils.getMimeType("https://files.example.com/a/report.pdf"));
        // The type follows the extension whatever its case: PNG maps to image/png.
        assertEquals("image/png", MyUtils.getMimeType("file:///data/photo.PNG"));
    }
}
