/*
 * Unit tests for the static helpers on RosterList: XML escaping, string splitting and replacing,
 * wrapping text to a font width, date and time formatting against the default time zone, input
 * validators, number formatting and parsing, roster filtering, image greying and scaling, and
 * header painting. Tests that measure fonts, draw images or need the roster first bring up the
 * emulated phone through Phone.start or Phone.device; the string and number tests call RosterList
 * directly. The date test changes the JVM default time zone and restores it in a finally block, so
 * later tests run in the original zone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpersTest {
    @Test
    public void xmlEscapesAndUnescapesOnce() {
        // Each of the five special characters becomes its entity, and unescapeXml turns the result
        // back into the input.
        String escaped = RosterList.escapeXml("a<b & 'c' \"d\">");
        assertEquals("a&lt;b &amp; &apos;c&apos; &quot;d&quot;&gt;", escaped);
        assertEquals("a<b & 'c' \"d\">", RosterList.unescapeXml(escaped));
        // "&amp;lt;" gives "&lt;" and not "<": unescaping is a single pass, so the "&" it produces
        // is not read again as the start of another entity.
        assertEquals("&lt;", RosterList.unescapeXml("&amp;lt;"));
        assertNull(RosterList.unescapeXml(null));
    }

    @Test
    public void stringHelpers() {
        // Every occurrence is replaced, not just the first.
        assertEquals("a b c", RosterList.replaceAll("a\nb\nc", "\n", " "));
        // Matches are found left to right without overlap: "aa" matches at index 0, the last "a"
        // is left, giving "Xa".
        assertEquals("Xa", RosterList.replaceAll("aaa", "aa", "X"));
        assertEquals("abc", RosterList.replaceAll("abc", "x", "y"));
        // A trailing separator yields a trailing empty string; a text without the separator comes
        // back as its only element.
        assertArrayEquals(new String[] { "a", "b", "" }, RosterList.splitString("a,b,", ','));
        assertArrayEquals(new String[] { "abc" }, RosterList.splitString("abc", ','));
        // Only the plus sign is percent-encoded, as %2B; a number without it is returned as it is.
        assertEquals("%2B4930", RosterList.encodePlus("+4930"));
        assertEquals("4930", RosterList.encodePlus("4930"));
        // Everything from the first dot on is dropped, not only the last extension.
        assertEquals("photo", RosterList.stripAfterDot("photo.tar.gz"));
        assertEquals("abc", RosterList.toLower("AbC"));
        assertNull(RosterList.toLower(null));
    }

    @Test
    public void wrappingAndTruncation() throws Exception {
        // Starting the phone sets up UiUtil.defaultFont, which the widths below are measured with.
        Phone.start();
        Font font = UiUtil.defaultFont;
        assertArrayEquals(new String[] { "short" }, RosterList.wrapLines("short", font, 200, 200, true));
        String text = "the quick brown fox jumps over the lazy dog again and again";
        // At 80 pixels the sentence must break; the loop checks each line fits and that joining
        // the lines with single spaces restores the text, so breaks fall only at spaces and each
        // consumes exactly one.
        String[] lines = RosterList.wrapLines(text, font, 80, 80, true);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= 80);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // A newline forces a break even though both words would fit on one line.
        assertArrayEquals(new String[] { "one", "two" }, RosterList.wrapLines("one\ntwo", font, 200, 200, true));
        // The cut text ends in "..." and stays within 80 pixels with the dots counted; a text that
        // fits comes back unchanged.
        String cut = RosterList.truncateText(font, 80, text);
        assertTrue(cut.endsWith("...") && font.stringWidth(cut) <= 80);
        assertEquals("fits", RosterList.truncateText(font, 80, "fits"));
    }

    @Test
    public void datesAndTimes() {
        // The input has the date, a "T", then the time: the time is the part after it, and the
        // date 20071102 is rewritten day first as 02-11-2007.
        assertEquals("13:37", RosterList.extractTime("20071102T13:37"));
        assertEquals("02-11-2007", RosterList.formatDateTime("20071102T13:37"));
        long time = 1234567890123L;
        // Converting a millisecond time to that form and reading it back must agree with
        // formatting it directly.
        String iso = RosterList.toIsoDateTime(time);
        assertEquals(RosterList.formatTime(time), RosterList.extractTime(iso));
        assertEquals(RosterList.formatDate(time), RosterList.formatDateTime(iso));
        // Milliseconds are cut down, not rounded: 1999 gives "1".
        assertEquals("1", RosterList.toSeconds(1999));
        // a date that does not parse is only rearranged
        assertArrayEquals(new String[] { "02-1x-2007", "13:37" }, RosterList.reformatDate("2007-1x-02 13:37"));
        // a server time becomes the local one
        TimeZone zone = TimeZone.getDefault();
        // The GMT+02:00 zone makes the shift easy to check; the previous default, saved just
        // above, is put back in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            // Two hours added to 23:37 pass midnight, so both the time (01:37) and the day (02 to
            // 03) change.
            assertArrayEquals(new String[] { "03-11-2007", "01:37" }, RosterList.reformatDate("2007-11-02 23:37"));
            // where daylight saving is observed, its hour is added only while it is in effect
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // In January only the one-hour standard offset applies, so 12:37 becomes 13:37; in
            // July the extra summer hour makes it 14:37.
            assertArrayEquals(new String[] { "02-01-2007", "13:37" }, RosterList.reformatDate("2007-01-02 12:37"));
            assertArrayEquals(new String[] { "02-07-2007", "14:37" }, RosterList.reformatDate("2007-07-02 12:37"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The date and the time come back as five ints; a slash separator or a non-digit gives
        // null instead.
        assertArrayEquals(new int[] { 2007, 11, 2, 13, 37 }, RosterList.parseDateAndTime("2007-11-02", "13:37"));
        assertNull(RosterList.parseDateAndTime("2007/11/02", "13:37"));
        assertNull(RosterList.parseDateAndTime("2007-11-0x", "13:37"));
        // Arguments are day, month, year as strings: 2000 is a leap year, being divisible by 400,
        // 1900 is not, being divisible by 100; April has 30 days; month 13, the years 1899 and
        // 3000, and a non-number are all rejected.
        assertTrue(RosterList.isValidDate("29", "2", "2000"));
        assertFalse(RosterList.isValidDate("29", "2", "1900"));
        assertFalse(RosterList.isValidDate("31", "4", "2001"));
        assertFalse(RosterList.isValidDate("1", "13", "2001"));
        assertFalse(RosterList.isValidDate("1", "1", "1899"));
        assertFalse(RosterList.isValidDate("1", "1", "3000"));
        assertFalse(RosterList.isValidDate("x", "1", "2000"));
    }

    @Test
    public void validators() {
        // Letters, digits and the marks - _ . ! ~ * ( ) = + $ , are accepted; a space is not.
        assertTrue(RosterList.isUnreservedString("aZ09-_.!~*()=+$,"));
        assertFalse(RosterList.isUnreservedString("a b"));
        assertTrue(RosterList.isValidUsername("alice"));
        assertFalse(RosterList.isValidUsername("alice@home"));
        // An address needs text before a single "@", no space, and a dot that is neither the first
        // nor the last character of the domain.
        assertTrue(RosterList.isValidEmail("a@b.c"));
        assertFalse(RosterList.isValidEmail("a@.c"));
        assertFalse(RosterList.isValidEmail("a@b."));
        assertFalse(RosterList.isValidEmail("a b@c.d"));
        assertFalse(RosterList.isValidEmail("a@b@c.d"));
        assertFalse(RosterList.isValidEmail("@b.c"));
        // null and an all-space text both count as blank.
        assertTrue(RosterList.isBlank(null) && RosterList.isBlank("  "));
        // The limit lies between 8 and 9 characters: nine is long, eight is not.
        assertTrue(RosterList.isLongString("123456789"));
        assertFalse(RosterList.isLongString("12345678"));
    }

    @Test
    public void numbers() {
        // The value is in hundredths shown with one decimal: 1110 gives 11.1, 50 gives 0.5, and 5
        // gives 0.0 rather than 0.1.
        assertEquals("11.1", RosterList.formatDecimal(1110));
        assertEquals("0.5", RosterList.formatDecimal(50));
        assertEquals("0.0", RosterList.formatDecimal(5));
        // The default comes back for a non-number and for null.
        assertEquals(7, RosterList.parseInt("x", 7));
        assertEquals(12, RosterList.parseInt("12", 7));
        assertEquals(7, RosterList.parseInt(null, 7));
        // Two calls with the same second argument give the same value, in the range 0 to the first
        // argument inclusive.
        int r = RosterList.randomInt(10, 42);
        assertEquals(r, RosterList.randomInt(10, 42));
        assertTrue(r >= 0 && r <= 10);
        // A bound of 0 gives 0, and the largest int bound still gives a non-negative result.
        assertEquals(0, RosterList.randomInt(0, 42));
        assertTrue(RosterList.randomInt(Integer.MAX_VALUE, 1) >= 0);
        // The value is held between the second and third arguments: 5 drops to 3, -1 rises to 0, 2
        // stays.
        assertEquals(3, RosterList.clamp(5, 0, 3));
        assertEquals(0, RosterList.clamp(-1, 0, 3));
        assertEquals(2, RosterList.clamp(2, 0, 3));
        // Each byte becomes two lowercase hex digits, so 1 is padded to "01"; parsing accepts
        // uppercase.
        assertEquals("ab01", RosterList.bytesToHex(new byte[] { (byte) 0xab, 1 }));
        assertArrayEquals(new byte[] { (byte) 0xab, 1 }, RosterList.hexToBytes("AB01"));
    }

    @Test
    public void filterRosterKeepsPendingOrNotByServiceAndLeavesOutTheUser() throws Exception {
        Phone.start();
        // The sample roster gets the first pending request and a contact whose id is the user's
        // own in uppercase.
        Vector source = AppController.getRosterItems(false);
        source.addElement(AppController.getPendingRequests().elementAt(0));
        source.addElement(new RosterItem("ALICE@home.example", "", "", "", "", 1, "", new String[0], null, 0));
        // Passing true as the last argument drops one more row, 12 instead of 13: the user's own
        // entry, matched despite the different case.
        assertEquals(12, RosterList.filterRoster(source, false, null, true).size());
        assertEquals(13, RosterList.filterRoster(source, false, null, false).size());
        // With true as the second argument only pending requests remain, the first being nora.
        Vector pending = RosterList.filterRoster(source, true, null, true);
        assertEquals("nora@yahoo.example", ((RosterItem) pending.elementAt(0)).userName);
        // bob, hugo and leo are notifiable, leo also silent
        assertEquals(3, RosterList.filterRoster(source, false, new String[] { "silent", "notifiable" }, true).size());
    }

    @Test
    public void imagesAndDrawing() throws Exception {
        // Image tests need only the device, not a started program.
        Phone.device();
        int[] pixels = new int[] { 0xff336699, 0x80336699 };
        // The channels 0x33, 0x66 and 0x99 average to 0x66, giving the grey 0x666666; the
        // half-transparent alpha 0x80 is kept.
        Image gray = RosterList.desaturate(Image.createRGBImage(pixels, 2, 1, true));
        gray.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertEquals(0xff666666, pixels[0]);
        assertEquals(0x80, pixels[1] >>> 24);
        // a 100 x 50 image, its left half red, scaled to width 50: 25 high, its left 25 px red
        Image source = Image.createImage(100, 50);
        Graphics g = source.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 50, 50);
        Image canvas = Image.createImage(60, 60);
        g = canvas.getGraphics();
        // Width 50 with height 0 halves the 100 x 50 image to 50 x 25, drawn on a larger white
        // canvas.
        g.drawImage(RosterList.scaleImage(source, 50, 0, false), 0, 0, Graphics.TOP | Graphics.LEFT);
        // (20,20) falls in the red left half, (30,20) in the white right half, and (20,30) below
        // the 25-pixel height; alpha is masked off before comparing.
        canvas.getRGB(pixels, 0, 2, 20, 20, 2, 1);
        assertEquals(0xff0000, pixels[0] & 0xffffff);
        canvas.getRGB(pixels, 0, 2, 30, 20, 2, 1);
        assertEquals(0xffffff, pixels[0] & 0xffffff);
        canvas.getRGB(pixels, 0, 2, 20, 30, 2, 1);
        assertEquals(0xffffff, pixels[0] & 0xffffff);

        g.setColor(0xff0000);
        // A full 360-degree arc in a 20 x 20 box fills a disc, so its centre (10,10) turns red.
        RosterList.fillArc(new GraphicsContext(g), 0, 0, 20, 20, 0, 360);
        canvas.getRGB(pixels, 0, 1, 10, 10, 1, 1);
        assertEquals(0xff0000, pixels[0] & 0xffffff);
    }

    @Test
    public void headerDrawsTheTitleOrTextZero() throws Exception {
        Phone.start();
        RecordingGraphics g = new RecordingGraphics();
        // With no title the header still draws a text, recorded as "[0]"; a given title is drawn
        // in white.
        RosterList.paintHeader(g, 240, 320, 20, 14, null, UiUtil.boldFont, null, null, null);
        assertTrue(g.find("[0]") != null);
        RosterList.paintHeader(g, 240, 320, 20, 14, "Title", UiUtil.boldFont, null, null, null);
        assertTrue(g.find("Title").endsWith("#ffffff"));
    }
}
