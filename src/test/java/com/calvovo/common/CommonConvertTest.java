/*
 * Checks the conversion helpers under Robolectric: date parsing and formatting with the server
 * patterns, lenient text-to-number and list parsing, polygon text, hashes and Base64,
 * little-endian byte reads, the case-insensitive response map, the JSON wrapper's defaults, and
 * the section parser for the test-API file. Each test feeds fixed inputs and compares exact
 * outputs, including what each helper returns on null, malformed or missing input.
 */
package com.calvovo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvovo.common.net.CaseInsensitiveHashMap;
import com.calvovo.common.net.SafeJSONObject;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** ConvertUtils, CaseInsensitiveHashMap, SafeJSONObject and DebugUtils.parseTestApi. */
@RunWith(RobolectricTestRunner.class)
public class CommonConvertTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void datesParseAndFormatInTheServersFormats() {
        long day = ConvertUtils.dateToMillis("2024-03-05", ConvertUtils.TIME_YYYY_MM_DD);
        assertEquals("2024-03-05", ConvertUtils.millisToDateString(day, ConvertUtils.TIME_YYYY_MM_DD));
        // The field-based overload gives the same millis as parsing the text, so both use the same
        // time zone, and the month is 1-based (3 matches "-03-").
        assertEquals(ConvertUtils.dateToMillis(2024, 3, 5, 0, 0, 0), day);

        long full = ConvertUtils.dateToMillis("2024-03-05 15:07:09", ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS);
        assertEquals(ConvertUtils.dateToMillis(2024, 3, 5, 15, 7, 9), full);
        // Parsed times carry whole seconds with no millisecond part.
        assertEquals(0, full % 1000);
        // The split form holds year, month, day, hour, minute and second, plus a trailing 0.
        assertArrayEquals(new int[] {2024, 3, 5, 15, 7, 9, 0}, ConvertUtils.millisToSplitDateTime(full));
        // "hh" is the 24-hour clock: the push quiet hours compare "hhmm" as a number.
        assertEquals("2024-03-05 15:07:09", ConvertUtils.millisToDateString(full, ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS));
        assertEquals("03-05 15:07", ConvertUtils.millisToDateString(full, "MM-dd hh:mm"));
        assertEquals(1507, ConvertUtils.toInteger(ConvertUtils.millisToDateString(full, "hhmm")));
        // The minute pattern drops the 9 seconds, hence 9000 ms less.
        assertEquals(full - 9000, ConvertUtils.dateToMillis("2024-03-05 15:07", ConvertUtils.TIME_YYYY_MM_DD_HH_MM));

        // Failures give 0 rather than throwing: null text, or an unknown format code such as 1; an
        // empty pattern formats to "".
        assertEquals(0, ConvertUtils.dateToMillis(null, ConvertUtils.TIME_YYYY_MM_DD));
        assertEquals(0, ConvertUtils.dateToMillis("2024-03-05", 1));
        assertEquals("", ConvertUtils.millisToDateString(full, ""));
    }

    @Test
    public void textToNumbersAndNumberLists() {
        // The leading number is read and any tail ignored ("-7px" gives -7). Text with no number
        // gives -1, and null with a default gives that default.
        assertEquals(-7, ConvertUtils.toInteger("-7px"));
        assertEquals(-1, ConvertUtils.toInteger("none"));
        assertEquals(5, ConvertUtils.toInteger(null, 5));
        assertEquals(9000000000L, ConvertUtils.toLong("9000000000"));
        assertEquals(3.5f, ConvertUtils.toFloat("3.5f"), 0);

        // Only "Y" and "1" read as true; "yes" is false.
        assertTrue(ConvertUtils.toBoolean("Y"));
        assertTrue(ConvertUtils.toBoolean("1"));
        assertFalse(ConvertUtils.toBoolean("N"));
        assertFalse(ConvertUtils.toBoolean("yes"));
        assertTrue(ConvertUtils.toBoolean(null, true));

        // In number lists, blank or non-numeric items become 0 ("1, ,x,3" gives 1,0,3). String
        // lists trim items and drop blank ones instead.
        assertEquals(Arrays.asList(1, 0, 3), ConvertUtils.toIntArray("1, ,x,3"));
        assertEquals(Arrays.asList(5L, 6L), ConvertUtils.toLongArray("5;6", ";"));
        assertEquals(Arrays.asList("a", "b"), ConvertUtils.toStringArray(" a, ,b "));
        assertTrue(ConvertUtils.toLongArray(null).isEmpty());

        // Values are joined with commas and no spaces; an empty list gives "".
        assertEquals("1,2,3", ConvertUtils.toString(1, 2, 3));
        assertEquals("7,8", ConvertUtils.toString(7L, 8L));
        assertEquals("4,5", ConvertUtils.intArrToString(Arrays.asList(4, 5)));
        assertEquals("", ConvertUtils.longArrToString(Collections.<Long>emptyList()));
    }

    @Test
    public void polygonsConvertBetweenTextAndCoordinates() {
        // A rectangle becomes its four corners: (x1,y1) (x2,y1) (x2,y2) (x1,y2).
        assertEquals(Arrays.asList(10, 20, 30, 20, 30, 40, 10, 40), ConvertUtils.polyToIntArray("R(10,20,30,40)"));
        // P text lists ";"-separated pairs and flattens to x,y order; intArrayToPoly always writes
        // the P form, even for the four corners of an R.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), ConvertUtils.polyToIntArray("P(1,2;3,4;5,6)"));
        assertEquals("P(1,2;3,4;5,6)", ConvertUtils.intArrayToPoly(ConvertUtils.polyToIntArray("P(1,2;3,4;5,6)")));
        assertEquals("P(10,20;30,20;30,40;10,40)", ConvertUtils.intArrayToPoly(10, 20, 30, 20, 30, 40, 10, 40));

        // An R with three numbers is rejected with an empty list rather than an exception.
        assertTrue(ConvertUtils.polyToIntArray("R(1,2,3)").isEmpty());
        assertTrue(ConvertUtils.polyToIntArray(null).isEmpty());
        assertEquals("", ConvertUtils.intArrayToPoly(Collections.<Integer>emptyList()));
    }

    @Test
    public void hashesEncodingsAndBytes() {
        // Digests are lowercase hex, and null hashes to "".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ConvertUtils.encodeMD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ConvertUtils.encodeSHA256("abc"));
        assertEquals("", ConvertUtils.encodeMD5(null));
        // Two lowercase digits per byte, zero-padded, with negative bytes read unsigned: 10 gives
        // "0a" and -1 gives "ff".
        assertEquals("000aff", ConvertUtils.byteToHex(new byte[] {0, 10, -1}));

        // The login/password hash: MD5(Base64(Base64(pw))); the outer Base64 is 80 characters,
        // past the 76 at which Base64.DEFAULT breaks lines, so the breaks must be stripped.
        String pw = "a-rather-long-password-0123456789-abcdefghij";
        assertEquals("d52adda9134e83fd334bf316f0d38426",
                ConvertUtils.encodeMD5(ConvertUtils.encodeBase64(ConvertUtils.encodeBase64(pw))));
        // A null charset still round-trips plain text; a named charset decodes the bytes in that
        // charset.
        assertEquals(pw, ConvertUtils.decodeBase64(ConvertUtils.encodeBase64(pw), null));
        assertEquals("한", ConvertUtils.decodeBase64("x9E=", "EUC-KR"));

        // Little-endian, bytes masked: {0x01,0x02,0x00,0x80} is 0x80000201.
        assertEquals(0x80000201, ConvertUtils.byteToInt(new byte[] {1, 2, 0, (byte) 0x80}));
        // Fewer than four bytes give 0.
        assertEquals(0, ConvertUtils.byteToInt(new byte[] {1, 2}));
        // Little-endian IEEE bits: bytes 00 00 C0 3F form 0x3FC00000, which is 1.5f.
        assertEquals(1.5f, ConvertUtils.byteToFloat(new byte[] {0, 0, (byte) 0xC0, 0x3F}), 0);
    }

    @Test
    public void caseInsensitiveMapLooksUpAndConvertsAnyCase() {
        CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();
        map.put("Result_Code", " 42 ");
        map.put("IsExpired", "Y");
        map.put("PaperDate", "2024-03-05");
        // Differs from "Result_Code" only by case, so it replaces that entry, leaving " 43 ".
        map.put("result_code", " 43 ");

        assertEquals(" 43 ", map.get("RESULT_CODE"));
        assertEquals(" 43 ", map.get((Object) "result_Code"));
        // Non-String keys find nothing. getTrim and getInt trim the value first, and a missing key
        // gives -1 from getInt.
        assertNull(map.get((Object) 43));
        assertEquals("43", map.getTrim("result_code"));
        assertEquals(43, map.getInt("Result_code"));
        assertEquals(-1, map.getInt("missing"));
        assertTrue(map.getBoolean("isexpired"));
        assertEquals(ConvertUtils.dateToMillis(2024, 3, 5, 0, 0, 0),
                map.getTimeMillis("paperdate", ConvertUtils.TIME_YYYY_MM_DD));
    }

    @Test
    public void safeJsonGivesDefaultsForMissingOrNullValues() throws Exception {
        SafeJSONObject json = new SafeJSONObject(new JSONObject(
                "{\"name\":\"a%20b+c\",\"kr\":\"%C7%D1\",\"n\":3,\"off\":0,\"none\":null,\"ok\":true,\"list\":[1]}"));

        // getString returns the raw text; getDecodedString URL-decodes it, turning both "%20" and
        // "+" into spaces.
        assertEquals("a%20b+c", json.getString("name"));
        assertEquals("a b c", json.getDecodedString("name", "UTF-8"));
        assertEquals("한", json.getDecodedString("kr", "EUC-KR"));
        // A JSON null counts as missing, so the default is returned, or null when no default is
        // given.
        assertEquals("dflt", json.getString("none", "dflt"));
        assertNull(json.getString("missing"));
        assertNull(json.getDecodedString("missing", "UTF-8"));
        assertEquals(3, json.getInt("n"));
        assertEquals(8, json.getInt("none", 8));
        assertTrue(json.getBoolean("ok"));
        // Any non-zero number is true and 0 is false even with a true default; the default applies
        // only to a missing key.
        assertTrue(json.getBooleanFromInt("n"));
        assertFalse(json.getBooleanFromInt("off", true));
        assertTrue(json.getBooleanFromInt("missing", true));
        assertEquals(1, json.getJSONArray("list").length());
        assertNull(json.getJSONArray("none"));

        // A wrapper around null behaves as an empty object, returning defaults or null.
        SafeJSONObject empty = new SafeJSONObject(null);
        assertEquals("d", empty.getString("name", "d"));
        assertEquals(4, empty.getInt("n", 4));
        assertNull(empty.getJSONArray("list"));
    }

    @Test
    public void testApiFileKeepsOnlyTheTargetSectionAndSkipsComments() throws Exception {
        File file = tmp.newFile("debug");
        String text = "login=http://before.section\n"
                + "[live]\n"
                + "login=http://live.example/login\n"
                + "  ; a comment\n"
                + "[test]\n"
                + "  login = http://127.0.0.1/app/login.asp?id=1&x=2  \n"
                + ";session=http://commented.out\n"
                + "session=http://127.0.0.1/s?a=b\n"
                + "name=검사\n"
                + "not a pair\n"
                + "\n"
                + "[test-2]\n"
                + "logout=http://other\n";
        // The file is written in EUC-KR, so the parser must read that charset to return "검사".
        Files.write(file.toPath(), text.getBytes(Charset.forName("EUC-KR")));

        Map<String, String> expected = new HashMap<>();
        expected.put("login", "http://127.0.0.1/app/login.asp?id=1&x=2");
        expected.put("session", "http://127.0.0.1/s?a=b");
        expected.put("name", "검사");
        // Only lines inside [test] are kept, with keys and values trimmed. Lines starting with ";"
        // after spaces are skipped, as are lines without "=". Lines before any section and
        // "[test-2]" are not part of it. A missing file gives an empty map, not null.
        assertEquals(expected, DebugUtils.parseTestApi(file, "test"));
        assertTrue(DebugUtils.parseTestApi(new File(tmp.getRoot(), "none"), "test").isEmpty());
    }
}
