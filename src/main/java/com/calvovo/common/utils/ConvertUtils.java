/*
 * Static conversion helpers that turn values into text and back: byte arrays into hex, hash and
 * Base64 strings; date-time strings and fields into local-time milliseconds and back through the
 * TIME_ codes; little-endian bytes into int and float; loose text into numbers, booleans and
 * lists; lists into comma-joined text; hex strings into colors and back; rectangle and polygon
 * coordinate strings into int lists and back. Paired helpers share conventions: dateToMillis and
 * millisToDateString take the same type codes, and intArrayToPoly writes the P(...) form that
 * polyToIntArray reads. Most bad input is reported and replaced by a default rather than thrown.
 * The static showStackTrace flag, together with DebugUtils.isDebugMode, decides how the casting
 * and list helpers report that input.
 */
package com.calvovo.common.utils;

import android.graphics.Color;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 數據轉換相關工具
 */
@SuppressWarnings("unused")
public class ConvertUtils {

  /**
   * Log tag used by the Log.e and Log.w calls below.
   */
  private static final String TAG = "DS_Convert";

  /**
   * Fixed-length durations: a month is always 30 days and a year 365 days, so these are
   * approximations, not calendar spans. The hour and minute products fit in int before being
   * widened; the later ones multiply a long, so they cannot overflow.
   */
  public static final long MILLIS_AN_HOUR = 60 * 60 * 1000;
  public static final long MILLIS_A_DAY = MILLIS_AN_HOUR * 24;
  public static final long MILLIS_A_WEEK = MILLIS_A_DAY * 7;
  public static final long MILLIS_A_MONTH = MILLIS_A_DAY * 30;
  public static final long MILLIS_A_YEAR = MILLIS_A_DAY * 365;
  public static final long MILLIS_A_MINUTE = 60 * 1000;

  public static final int TIME_HH_MM = 33536512;
  public static final int TIME_HH_MM_SS = 33536513;
  public static final int TIME_MM_DD = 33536528;
  public static final int TIME_YYYY_MM_DD = 33536544;
  public static final int TIME_YYYY_MM_DD_HH_MM = 33536545;
  public static final int TIME_YYYY_MM_DD_HH_MM_SS = 33536546;

  /**
   * Global reporting switch read by the casting, list, join and poly helpers. When it is true, a
   * failed conversion prints a new Exception's stack trace. When it is false, a Log.w warning is
   * written only if DebugUtils.isDebugMode is set. Either way the method still returns its
   * default.
   */
  public static boolean showStackTrace;

  // 進制轉換 ------------------------------------------------------------------------------------

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // 進制轉換  Bytes to hex, hash, Base64
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 將字節數組轉為16進制字串
   *
   * @param digest 字節數組
   * @return 16進制字串
   */
  @CheckResult
  @NonNull
  public static String byteToHex(@NonNull final byte[] digest) {
    // Masking with 0xFF turns the signed byte into 0..255 before formatting. A single hex digit is
    // padded with a leading '0' so every byte gives exactly two characters. For example, -1
    // becomes "ff" and 10 becomes "0a". An empty array gives "".
    StringBuilder sb = new StringBuilder();
    String shaHex;
    for (byte aData : digest) {
      shaHex = Integer.toHexString(aData & 0xFF);
      if (shaHex.length() < 2) {
        sb.append(0);
      }
      sb.append(shaHex);
    }
    return sb.toString();
  }

  /**
   * 將字串以指定演算法雜湊並轉為16進制字串
   *
   * @param value     字串
   * @param algorithm 雜湊演算法
   * @return 16進制字串
   */
  @CheckResult
  @NonNull
  public static String encodeHex(@NonNull final String value, @NonNull final String algorithm) {
    try {
      // An algorithm name that MessageDigest does not know raises NoSuchAlgorithmException; it is
      // caught and the method returns "". The input is converted with String.getBytes(), that is,
      // the platform default charset.
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      digest.update(value.getBytes());
      return byteToHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 將字串編碼為SHA-256
   *
   * @param text 字串
   * @return SHA-256碼表
   */
  @CheckResult
  @NonNull
  public static String encodeSHA256(final @Nullable String text) {
    // Null input is reported and mapped to "" rather than passed on, because encodeHex would fail
    // on a null value.
    if (text == null) {
      new Exception("Failed to encode SHA-256. No input.").printStackTrace();
      return "";
    }
    return encodeHex(text, "SHA-256");
  }

  /**
   * 將字串編碼為MD5
   *
   * @param text 字串
   * @return MD5碼表
   */
  @CheckResult
  @NonNull
  public static String encodeMD5(final @Nullable String text) {
    // Same null handling as encodeSHA256, then hashed with the "MD5" algorithm name.
    if (text == null) {
      new Exception("Failed to encode MD5. No input.").printStackTrace();
      return "";
    }
    return encodeHex(text, "MD5");
  }

  /**
   * 將字串編碼為Base64碼表
   *
   * @param text 字串
   * @return 已編碼的Base64碼表
   */
  @CheckResult
  @NonNull
  public static String encodeBase64(final @Nullable String text) {

    if (text == null) {
      new Exception("Failed to encode Base64. No input.").printStackTrace();
      return "";
    }

    // Base64.DEFAULT wraps its output into lines. The CR and LF characters are stripped below so
    // the result is one continuous line, and the final trim drops any leftover edge whitespace.
    byte[] data = Base64.encode(text.getBytes(), Base64.DEFAULT);

    String base64 = new String(data);
    base64 = base64.replace("\n", "");
    base64 = base64.replace("\r", "");
    return base64.trim();
  }

  /**
   * 將Base64碼表解碼
   *
   * @param base64  Base64碼表
   * @param charset 目標字串編碼 (utf-8, EUC-KR, cp949...)
   * @return 已解碼的字串
   */
  @CheckResult
  @Nullable
  public static String decodeBase64(final @Nullable String base64,
      final @Nullable String charset) {

    // Unlike the encoders, this returns null rather than "" on missing input, and also on any
    // failure caught below.
    if (base64 == null) {
      new Exception("Failed to decode Base64. No input.").printStackTrace();
      return null;
    }

    String decodedString = null;
    try {

      // A null or empty charset falls back to "utf-8".
      String encodingType = charset;
      if (encodingType == null || encodingType.isEmpty()) {
        encodingType = "utf-8";
      }
      // An unknown or malformed charset name, and Base64 text that cannot be decoded, both raise
      // IllegalArgumentException subtypes. These are caught below, leaving decodedString null.
      Charset encoding = Charset.forName(encodingType);
      byte[] data = Base64.decode(base64, Base64.DEFAULT);
      decodedString = new String(data, encoding);

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    return decodedString;
  }

  // 時間轉換 ------------------------------------------------------------------------------------

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // 時間轉換  Date to ms, ms to date, byte to value, ...
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 將以參數個別設定的日期時間轉換成毫秒
   * <p>
   * NOTE: 毫秒的部份會全部捨去
   *
   * @param year   年
   * @param month  月(1~12)
   * @param day    日
   * @param hour   小時
   * @param minute 分鐘
   * @param second 秒數
   * @return 毫秒
   */
  @CheckResult
  public static long dateToMillis(final int year, final int month, final int day,
      final int hour, final int minute, final int second) {
    // The Calendar uses the default time zone, so the result is local wall time. Resetting to 0
    // first clears every field, MILLISECOND included, that set() does not overwrite.
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    calendar.setTimeInMillis(0);
    // The month is converted from 1..12 to Calendar's 0-based month. The default Calendar is
    // lenient, so out-of-range fields are rolled into neighbouring units instead of rejected. The
    // time-only codes pass year, month and day as 0, so their result depends on that
    // normalization, not on an offset within one day.
    calendar.set(year, month - 1, day, hour, minute, second);
    long millis = calendar.getTimeInMillis();
    // Drops any sub-second part so the result is a whole number of seconds.
    return millis - (millis % 1000);
  }

  /**
   * 將日期時間轉換成毫秒
   * <p>
   * NOTE: 毫秒的部份會全部捨去；解析失敗時，失敗前已解析的欄位會保留
   *
   * @param dateTime 日期時間
   * @param type     日期時間類型
   * @return 毫秒
   */
  @CheckResult
  public static long dateToMillis(final @Nullable String dateTime,
      @IntRange(from = TIME_HH_MM, to = TIME_YYYY_MM_DD_HH_MM_SS) final int type) {

    // A null string returns 0 directly. An unknown type code also returns 0, from the default
    // branch.
    if (dateTime == null) {
      new Exception("Failed to convert date-time to ms. No dateTime.").printStackTrace();
      return 0;
    }

    // Every field starts at 0, so any field the chosen format lacks, or that failed to parse,
    // reaches dateToMillis(int...) as 0.
    int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;

    // Parsing uses fixed character positions and never checks the separators. The layout is yyyy
    // at 0-4, MM at 5-7, dd at 8-10, HH at 11-13, mm at 14-16 and ss at 17-19, or HH at 0-2, mm at
    // 3-5 and ss at 6-8 for the time-only codes. For example, "08:30:15" with TIME_HH_MM_SS reads
    // 15, then 8, then 30.
    try {
      switch (type) {
        case TIME_HH_MM:
          hour = Integer.parseInt(dateTime.substring(0, 2));
          minute = Integer.parseInt(dateTime.substring(3, 5));
          break;
        case TIME_HH_MM_SS:
          // The seconds are read first, so a too-short string such as "08:30" throws here and
          // leaves hour and minute at 0 too. In the date-time cases the time fields are read
          // before the date fields, so one bad date field keeps the already-parsed time.
          second = Integer.parseInt(dateTime.substring(6, 8));
          hour = Integer.parseInt(dateTime.substring(0, 2));
          minute = Integer.parseInt(dateTime.substring(3, 5));
          break;
        case TIME_MM_DD: {
          // 月、日都解析成功後才設定
          int parsedMonth = Integer.parseInt(dateTime.substring(0, 2));
          // Parsing the month into a local first means a failing day leaves both month and day at
          // 0.
          day = Integer.parseInt(dateTime.substring(3, 5));
          month = parsedMonth;
          break;
        }
        case TIME_YYYY_MM_DD:
          year = Integer.parseInt(dateTime.substring(0, 4));
          month = Integer.parseInt(dateTime.substring(5, 7));
          day = Integer.parseInt(dateTime.substring(8, 10));
          break;
        case TIME_YYYY_MM_DD_HH_MM:
          hour = Integer.parseInt(dateTime.substring(11, 13));
          minute = Integer.parseInt(dateTime.substring(14, 16));
          year = Integer.parseInt(dateTime.substring(0, 4));
          month = Integer.parseInt(dateTime.substring(5, 7));
          day = Integer.parseInt(dateTime.substring(8, 10));
          break;
        case TIME_YYYY_MM_DD_HH_MM_SS:
          second = Integer.parseInt(dateTime.substring(17, 19));
          hour = Integer.parseInt(dateTime.substring(11, 13));
          minute = Integer.parseInt(dateTime.substring(14, 16));
          year = Integer.parseInt(dateTime.substring(0, 4));
          month = Integer.parseInt(dateTime.substring(5, 7));
          day = Integer.parseInt(dateTime.substring(8, 10));
          break;
        default:
          return 0;
      }
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      // The failure is only logged. Execution falls through, so the fields already parsed are
      // still converted below.
      Log.e(TAG, "Invalid data: " + dateTime + " (" + type + ")");
      e.printStackTrace();
    }

    return dateToMillis(year, month, day, hour, minute, second);
  }

  /**
   * 將毫秒轉換成日期字串（由type指定格式）
   *
   * @param millis 毫秒
   * @param type   日期字串類型
   * @return 日期字串
   */
  @CheckResult
  @NonNull
  public static String millisToDateString(final long millis,
      @IntRange(from = TIME_HH_MM, to = TIME_YYYY_MM_DD_HH_MM_SS) final int type) {

    String format;

    // Chooses a token pattern for the other overload. An unrecognized code falls through to the
    // full date-time pattern instead of failing.
    switch (type) {
      case TIME_HH_MM:
        format = "hh:mm";
        break;
      case TIME_HH_MM_SS:
        format = "hh:mm:ss";
        break;
      case TIME_MM_DD:
        format = "MM-dd";
        break;
      case TIME_YYYY_MM_DD:
        format = "yyyy-MM-dd";
        break;
      case TIME_YYYY_MM_DD_HH_MM:
        format = "yyyy-MM-dd hh:mm";
        break;
      case TIME_YYYY_MM_DD_HH_MM_SS:
      default:
        format = "yyyy-MM-dd hh:mm:ss";
        break;
    }

    return millisToDateString(millis, format);
  }

  /**
   * 將毫秒轉換成日期字串（由format指定格式）
   *
   * @param millis 毫秒
   * @param format 日期字串格式，範例：yyyy-MM-dd hh:mm:ss
   * @return 日期字串
   */
  @CheckResult
  @NonNull
  public static String millisToDateString(final long millis, final @Nullable String format) {

    // A null or empty format is reported and gives "".
    if (format == null || format.isEmpty()) {
      new Exception("Failed to convert ms to date-time. No format.").printStackTrace();
      return "";
    }

    // 將毫秒轉換成各個元素分開的數字陣列
    int[] date = millisToSplitDateTime(millis);

    // 將各個數字元素轉換成字串
    String year = String.format(Locale.KOREA, "%04d", date[0]);
    // Each field is zero-padded to a fixed width; for example, month 7 becomes "07" and year 5
    // becomes "0005". A fixed locale keeps the digit characters independent of the device locale.
    String month = String.format(Locale.KOREA, "%02d", date[1]);
    String day = String.format(Locale.KOREA, "%02d", date[2]);
    String hour = String.format(Locale.KOREA, "%02d", date[3]);
    String minute = String.format(Locale.KOREA, "%02d", date[4]);
    String second = String.format(Locale.KOREA, "%02d", date[5]);

    // 將各個數字元素套入日期字串格式中並回傳
    return format.replace("yyyy", year)
        .replace("MM", month)
        .replace("dd", day)
        .replace("hh", hour)
        .replace("mm", minute)
        .replace("ss", second);

  }

  /**
   * 將milliseconds轉換成各個年/月/日/小時/分/秒/毫秒 元素的數字陣列
   *
   * @param millis milliseconds數字
   * @return int[7]（年/月/日/小時/分/秒/毫秒）
   */
  @CheckResult
  @NonNull
  public static int[] millisToSplitDateTime(final long millis) {
    // The Calendar uses the default time zone, matching dateToMillis(int...), so splitting that
    // method's result gives back its fields. The month is shifted to 1..12 and the hour is 0..23.
    // The array order is year, month, day, hour, minute, second, millisecond.
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    calendar.setTimeInMillis(millis);
    return new int[] {
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DATE),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND),
        calendar.get(Calendar.MILLISECOND)
    };
  }

  /**
   * 將4個位元組（bytes）轉換成int
   *
   * @param bytes 4個位元組
   * @return int數字
   */
  @CheckResult
  public static int byteToInt(final @Nullable byte[] bytes) {

    // Fewer than four bytes returns 0, which callers cannot tell apart from a real zero. Bytes
    // past index 3 are ignored.
    if (bytes == null || bytes.length < 4) {
      new Exception("Failed to convert bytes to int. No bytes.").printStackTrace();
      return 0;
    }

    // Little-endian: bytes[0] is the least significant byte. Each byte is masked so sign extension
    // cannot leak into higher bits. For example, {1,0,0,0} gives 1, and {0,0,0,(byte)0x80} gives
    // Integer.MIN_VALUE.
    return (bytes[3] & 0xFF) << 24 |
        (bytes[2] & 0xFF) << 16 |
        (bytes[1] & 0xFF) << 8 |
        (bytes[0] & 0xFF);
  }

  /**
   * 將4個位元組（bytes）轉換成float
   *
   * @param bytes 4個位元組
   * @return float數字
   */
  @CheckResult
  public static float byteToFloat(final @Nullable byte[] bytes) {

    if (bytes == null || bytes.length < 4) {
      new Exception("Failed to convert bytes to float. No bytes.").printStackTrace();
      return 0;
    }

    // The four bytes are reinterpreted as IEEE 754 bits rather than converted numerically. For
    // example, {0,0,(byte)0x80,0x3F} gives bits 0x3F800000, which is 1.0f.
    return Float.intBitsToFloat(byteToInt(bytes));
  }

  // Castings ------------------------------------------------------------------------------------

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Castings  String, Integer, Float to value, value to String, ...
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 將字串轉為boolean
   *
   * @param value "true", "y", "false", "n", ...
   * @return true/false
   */
  @CheckResult
  public static boolean toBoolean(final @Nullable String value) {
    // Delegates with false as the default for null, empty or blank input.
    return toBoolean(value, false);
  }

  /**
   * 將字串轉為boolean
   *
   * @param value        "true", "y", "false", "n", ...
   * @param defaultValue 預設值
   * @return true/false
   */
  @CheckResult
  public static boolean toBoolean(final @Nullable String value, final boolean defaultValue) {
    // Null or empty input is reported according to showStackTrace and DebugUtils.isDebugMode.
    // Whitespace-only input reaches the trimmed check below and returns the default without
    // reporting.
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert boolean. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert boolean. No value.");
      }
      return defaultValue;
    }

    boolean result;
    String text = value.trim();
    if (text.isEmpty()) {
      return defaultValue;
    } else if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("y")) {
      result = true;
    } else if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("n")) {
      result = false;
    } else {
      // Other text is read as a number and is true when nonzero. The default here is 0, so text
      // with no digits is false, not defaultValue. For example, "2" gives true, while "yes" is
      // stripped to "" and gives false.
      int intValue = toInteger(text, 0);
      result = intValue != 0;
    }
    return result;
  }

  /**
   * 將字串轉為整數值
   *
   * @param value 數字
   * @return 不是正確的數字時默認回傳-1
   */
  @CheckResult
  public static int toInteger(final @Nullable String value) {
    // Delegates with -1 as the default, so an input of "-1" cannot be told apart from a failure.
    return toInteger(value, -1);
  }

  /**
   * 將字串轉為整數值
   *
   * @param value        數字
   * @param defaultValue 不是正確的數字時回傳預設值
   * @return 結果
   */
  @CheckResult
  public static int toInteger(final @Nullable String value, final int defaultValue) {
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert integer. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert integer. No value.");
      }
      return defaultValue;
    }

    int result;
    // 將所有非數字的字元去掉
    String intValue = value.trim().replaceAll("[^0-9-]", "");
    if (intValue.length() < 1) {
      return defaultValue;
    }
    try {
      // A stray or misplaced minus such as "-" or "1-2", or a value beyond int range, throws
      // NumberFormatException and yields defaultValue.
      result = Integer.valueOf(intValue);
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
      result = defaultValue;
    }
    return result;
  }

  /**
   * 將字串轉為long值
   *
   * @param value 數字
   * @return 不是正確的數字時默認回傳-1
   */
  @CheckResult
  public static long toLong(final @Nullable String value) {
    // Delegates with -1 as the default, as toInteger(String) does.
    return toLong(value, -1);
  }

  /**
   * 將字串轉為long值
   *
   * @param value        數字
   * @param defaultValue 不是正確的數字時回傳預設值
   * @return 結果
   */
  @CheckResult
  public static long toLong(final @Nullable String value, final long defaultValue) {
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert long. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert long. No value.");
      }
      return defaultValue;
    }

    long result;
    // 將所有非數字的字元去掉
    String longValue = value.trim().replaceAll("[^0-9-]", "");
    if (longValue.length() < 1) {
      return defaultValue;
    }
    try {
      result = Long.valueOf(longValue);
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
      result = defaultValue;
    }
    return result;
  }

  /**
   * 將字串轉為浮點數
   *
   * @param value 浮點數帶有.
   * @return 不是正確的數字時默認會回傳-1
   */
  @CheckResult
  public static float toFloat(final @Nullable String value) {
    // Delegates with -1 as the default.
    return toFloat(value, -1);
  }

  /**
   * 將字串轉為浮點數
   *
   * @param value        數字
   * @param defaultValue 不是正確的數字時回傳預設值
   * @return 結果
   */
  @CheckResult
  public static float toFloat(final @Nullable String value, final float defaultValue) {
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert float. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert float. No value.");
      }
      return defaultValue;
    }

    float result;
    // 將所有非數字且非"."的字元去掉
    String floatValue = value.trim().replaceAll("[^0-9-\\.]", "");
    if (floatValue.length() < 1) {
      return defaultValue;
    }
    try {
      result = Float.valueOf(floatValue);
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
      result = defaultValue;
    }
    return result;
  }

  /**
   * 將由半形逗號","隔開的字串轉為int陣列
   *
   * @param value 整數逗號陣列
   * @return 整數陣列
   */
  @CheckResult
  @NonNull
  public static List<Integer> toIntArray(final @Nullable String value) {
    // Splits on a comma.
    return toIntArray(value, ",");
  }

  /**
   * 將由指定符號隔開的字串轉為int陣列
   *
   * @param value 整數逗號陣列
   * @param regex 分隔符號
   * @return 整數陣列
   */
  @CheckResult
  @NonNull
  public static List<Integer> toIntArray(final @Nullable String value,
      final @Nullable String regex) {
    List<Integer> result = new ArrayList<>();
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to integer array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to integer array. No value.");
      }
      return result;
    }
    // The separator is a regular expression passed to String.split, so characters such as "." or
    // "|" must be escaped to be treated literally.
    if (regex == null || regex.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to integer array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to integer array. No regex.");
      }
      return result;
    }

    // Blank items are dropped. Other items go through toInteger(item, 0), so a non-numeric item
    // becomes 0 instead of being dropped. For example, "1, 2,,x" gives [1, 2, 0].
    String[] array = value.trim().split(regex);
    for (String item : array) {
      if (item != null && item.trim().length() > 0) {
        result.add(toInteger(item, 0));
      }
    }
    return result;
  }

  /**
   * 將由半形逗號","隔開的字串轉為long陣列
   *
   * @param value longint逗號陣列
   * @return longint陣列
   */
  @CheckResult
  @NonNull
  public static List<Long> toLongArray(final @Nullable String value) {
    // Splits on a comma.
    return toLongArray(value, ",");
  }

  /**
   * 將由指定符號隔開的字串轉為longint陣列
   *
   * @param value longint逗號陣列
   * @param regex 分隔符號
   * @return longint陣列
   */
  @CheckResult
  @NonNull
  public static List<Long> toLongArray(final @Nullable String value,
      final @Nullable String regex) {
    List<Long> result = new ArrayList<>();
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to long array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to long array. No value.");
      }
      return result;
    }
    if (regex == null || regex.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to long array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to long array. No regex.");
      }
      return result;
    }

    // Follows the same rules as toIntArray, with toLong(item, 0) doing the parsing.
    String[] array = value.trim().split(regex);
    for (String item : array) {
      if (item != null && item.trim().length() > 0) {
        result.add(toLong(item, 0));
      }
    }
    return result;
  }

  /**
   * 將由半形逗號","隔開的字串轉為string陣列
   *
   * @param value string逗號陣列
   * @return string陣列
   */
  @CheckResult
  @NonNull
  public static List<String> toStringArray(final @Nullable String value) {
    // Splits on a comma.
    return toStringArray(value, ",");
  }

  /**
   * 將由指定符號隔開的字串轉為string陣列
   *
   * @param value string逗號陣列
   * @param regex 分隔符號
   * @return string陣列
   */
  @CheckResult
  @NonNull
  public static List<String> toStringArray(final @Nullable String value,
      final @Nullable String regex) {
    List<String> result = new ArrayList<>();
    if (value == null || value.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to string array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to string array. No value.");
      }
      return result;
    }
    if (regex == null || regex.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string to string array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string to string array. No regex.");
      }
      return result;
    }

    // Each item is trimmed and blank items are dropped. For example, "a, b,,c" gives [a, b, c].
    String[] array = value.trim().split(regex);
    for (String item : array) {
      if (item != null && item.trim().length() > 0) {
        result.add(item.trim());
      }
    }
    return result;
  }

  /**
   * 將整數陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param intArr 整數陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String intArrToString(final @Nullable List<Integer> intArr) {
    if (intArr == null || intArr.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert integer array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert integer array to string. No list.");
      }
      return "";
    }
    // Converts the list to an array and joins it through toString(Integer...).
    return toString(intArr.toArray(new Integer[intArr.size()]));
  }

  /**
   * 將整數陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param intArr 整數陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String toString(final @Nullable Integer... intArr) {
    if (intArr == null || intArr.length < 1) {
      if (showStackTrace) {
        new Exception("Failed to convert integer array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert integer array to string. No list.");
      }
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // A comma is added only once the builder is non-empty. Integer items never append empty text,
    // and a null element is written as "null".
    for (Integer item : intArr) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * 將longint陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param longArr longint陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String longArrToString(final @Nullable List<Long> longArr) {
    if (longArr == null || longArr.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert long array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert long array to string. No list.");
      }
      return "";
    }
    // Converts the list to an array and joins it through toString(Long...).
    return toString(longArr.toArray(new Long[longArr.size()]));
  }

  /**
   * 將longint陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param longArr longint陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String toString(final @Nullable Long... longArr) {
    if (longArr == null || longArr.length < 1) {
      if (showStackTrace) {
        new Exception("Failed to convert long array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert long array to string. No list.");
      }
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // Uses the same joining rule as toString(Integer...).
    for (Long item : longArr) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * 將String陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param stringArr String陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String stringArrToString(final @Nullable List<String> stringArr) {
    if (stringArr == null || stringArr.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert string array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string array to string. No list.");
      }
      return "";
    }
    // Converts the list to an array and joins it through toString(String...).
    return toString(stringArr.toArray(new String[stringArr.size()]));
  }

  /**
   * 將String陣列轉成以半形逗號","隔開的字串
   * <p>
   * 陣列為null或空時回傳空字串
   *
   * @param stringArr String陣列
   * @return 以逗號隔開的字串
   */
  @CheckResult
  @NonNull
  public static String toString(final @Nullable String... stringArr) {
    if (stringArr == null || stringArr.length < 1) {
      if (showStackTrace) {
        new Exception("Failed to convert string array to string. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert string array to string. No list.");
      }
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // The separator depends on builder length, so empty leading items add no comma. For example,
    // {"", "a"} gives "a", not ",a".
    for (String item : stringArr) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(item);
    }
    return sb.toString();
  }

  /**
   * 將16進制碼表轉換成顏色
   * <p>
   * 支援 RGB、ARGB、RRGGBB、AARRGGBB 格式
   *
   * @param hexString 16進制碼表
   * @return 顏色
   */
  @CheckResult
  @ColorInt
  public static int hexToColor(final @Nullable String hexString) {

    // Null, and any input that fails the length or digit checks below, gives Color.TRANSPARENT.
    if (hexString == null) {
      return Color.TRANSPARENT;
    }

    String hex = hexString;
    // Only a lowercase "0x" prefix is stripped, and only one prefix is removed.
    if (hex.startsWith("#")) {
      // HTML format (#RRGGBB, #AARRGGBB)
      hex = hex.substring(1);
    } else if (hex.startsWith("0x")) {
      // C++ format (0xRRGGBB, 0xAARRGGBB)
      hex = hex.substring(2);
    }

    try {
      // Short forms repeat each hex digit. For example, "F80" gives r=0xFF, g=0x88 and b=0x00.
      // Color.rgb sets alpha to fully opaque for the 3- and 6-digit forms.
      if (hex.length() == 3) {
        int r = (Integer.parseInt(String.valueOf(hex.charAt(0)), 16) & 0x0F);
        int g = (Integer.parseInt(String.valueOf(hex.charAt(1)), 16) & 0x0F);
        int b = (Integer.parseInt(String.valueOf(hex.charAt(2)), 16) & 0x0F);
        return Color.rgb((r << 4) | r, (g << 4) | g, (b << 4) | b);
      } else if (hex.length() == 4) {
        int a = (Integer.parseInt(String.valueOf(hex.charAt(0)), 16) & 0x0F);
        int r = (Integer.parseInt(String.valueOf(hex.charAt(1)), 16) & 0x0F);
        int g = (Integer.parseInt(String.valueOf(hex.charAt(2)), 16) & 0x0F);
        int b = (Integer.parseInt(String.valueOf(hex.charAt(3)), 16) & 0x0F);
        return Color.argb((a << 4) | a, (r << 4) | r, (g << 4) | g, (b << 4) | b);
      } else if (hex.length() == 6) {
        int r = Integer.parseInt(hex.substring(0, 2), 16) & 0xFF;
        int g = Integer.parseInt(hex.substring(2, 4), 16) & 0xFF;
        int b = Integer.parseInt(hex.substring(4, 6), 16) & 0xFF;
        return Color.rgb(r, g, b);
      } else if (hex.length() == 8) {
        // With eight digits, alpha comes first. For example, "80FF0000" gives a=0x80, r=0xFF, g=0
        // and b=0.
        int a = Integer.parseInt(hex.substring(0, 2), 16) & 0xFF;
        int r = Integer.parseInt(hex.substring(2, 4), 16) & 0xFF;
        int g = Integer.parseInt(hex.substring(4, 6), 16) & 0xFF;
        int b = Integer.parseInt(hex.substring(6, 8), 16) & 0xFF;
        return Color.argb(a, r, g, b);
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    return Color.TRANSPARENT;
  }

  /**
   * 將顏色轉換成16進制碼表（含透明度分量）
   *
   * @param color 顏色
   * @return 16進制碼表
   */
  @CheckResult
  @NonNull
  public static String colorToHex(final @ColorInt int color) {
    // Delegates with alpha included.
    return colorToHex(color, false);
  }

  /**
   * 將顏色轉換成16進制碼表
   *
   * @param color    顏色
   * @param withoutA 是否不要透明度分量（8/6）
   * @return 16進制碼表
   */
  @CheckResult
  @NonNull
  public static String colorToHex(final @ColorInt int color, final boolean withoutA) {
    // Shifting and then masking each channel extracts the four 8-bit parts of the packed ARGB int.
    int a = (color >> 24) & 0x000000FF; // Alpha
    int r = (color >> 16) & 0x000000FF; // Red
    int g = (color >> 8) & 0x000000FF; // Green
    int b = (color) & 0x000000FF; // Blue

    if (withoutA) {
      // Lowercase hex without a '#'. For example, 0xFF336699 gives "ff336699", or "336699" when
      // alpha is dropped. Both lengths are accepted by hexToColor.
      return String.format(Locale.getDefault(), "%02x%02x%02x", r, g, b);
    } else {
      return String.format(Locale.getDefault(), "%02x%02x%02x%02x", a, r, g, b);
    }
  }

  // 座標 ---------------------------------------------------------------------------------------

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Poly / Rect functions
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 將 R(ul.x,ul.y,lr.x,lr.y) 或 P(x1,y1;x2,y2;x3,y3;...) 格式轉換為10進制int陣列
   *
   * @param poly 「R(ul.x,ul.y,lr.x,lr.y)」 或 「P(x1,y1;x2,y2;x3,y3;...)」
   * @return 轉換後的10進制數字陣列，例：[x1,y1,x2,y2,...]
   */
  @CheckResult
  @NonNull
  public static List<Integer> polyToIntArray(final @Nullable String poly) {

    List<Integer> result = new ArrayList<>();
    // Null or empty input is reported and gives an empty list.
    if (poly == null || poly.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert Rect or Poly to integer array. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert Rect or Poly to integer array. No value.");
      }
      return result;
    }

    // Any parse failure is caught, and the values added before it stay in the list. For example,
    // "R(10, 20,30,40)" fails on " 20" and returns [10].
    try {

      // 判斷陣列型態，再去分析陣列中的數字並放入result中
      if (poly.charAt(0) == 'R') {

        // 如果是以R(x,y,x,y)格式表示座標
        String purePoly = poly.replaceAll("[a-zA-z\\(\\)]*", "");
        String[] arr = purePoly.split(",");
        // A rectangle needs exactly four numbers; any other count gives an empty list. The eight
        // outputs are the corners (x1,y1), (x2,y1), (x2,y2) and (x1,y2). For example,
        // "R(10,20,30,40)" gives [10,20,30,20,30,40,10,40].
        if (arr.length == 4) {
          result.add(Integer.parseInt(arr[0])); // x1
          result.add(Integer.parseInt(arr[1])); // y1
          result.add(Integer.parseInt(arr[2])); // x2

          result.add(Integer.parseInt(arr[1])); // y1
          result.add(Integer.parseInt(arr[2])); // x2
          result.add(Integer.parseInt(arr[3])); // y2

          result.add(Integer.parseInt(arr[0])); // x1
          result.add(Integer.parseInt(arr[3])); // y2
        }
      } else {

        // 如果是以P(x1,y1;x2,y2;x3,y3;...)格式表示座標
        String purePoly = poly.replaceAll("[a-zA-z\\(\\)]*", "");
        String[] arr = purePoly.split(";");
        for (String single : arr) {
          String[] points = single.split(",");
          result.add(Integer.parseInt(points[0])); // x
          result.add(Integer.parseInt(points[1])); // y
        }
      }

    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 將10進制座標陣列轉換成 P(x1,y1;x2,y2;x3,y3;...) 格式
   *
   * @param intArr 10進制座標
   * @return 「P(x1,y1;x2,y2;x3,y3;...)」格式的座標字串
   */
  @CheckResult
  @NonNull
  public static String intArrayToPoly(final @Nullable Integer... intArr) {
    if (intArr == null || intArr.length < 1) {
      if (showStackTrace) {
        new Exception("Failed to convert integer array to Poly. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert integer array to Poly. No list.");
      }
      return "";
    }

    StringBuilder poly = new StringBuilder();
    poly.append("P(");
    // Reads the array in pairs: the ++i inside the body and the loop's i++ advance two slots per
    // point. An odd-length array makes the final read go past the end and throw
    // ArrayIndexOutOfBoundsException, which is not caught here.
    for (int i = 0; i < intArr.length; i++) {
      Integer x = intArr[i];
      Integer y = intArr[++i];
      // "P(" is two characters, so a longer builder means a point has already been written and
      // needs a ';' before the next. For example, [1,2,3,4] gives "P(1,2;3,4)".
      if (poly.length() > 2) {
        poly.append(";");
      }
      poly.append(x);
      poly.append(",");
      poly.append(y);
    }
    poly.append(")");
    return poly.toString();
  }

  /**
   * 將10進制座標陣列轉換成 P(x1,y1;x2,y2;x3,y3;...) 格式
   *
   * @param intArrList int型態的陣列，例：[x1,y1,x2,y2,...]
   * @return 「P(x1,y1;x2,y2;x3,y3;...)」格式的座標字串
   */
  @CheckResult
  @NonNull
  public static String intArrayToPoly(final @Nullable List<Integer> intArrList) {
    if (intArrList == null || intArrList.isEmpty()) {
      if (showStackTrace) {
        new Exception("Failed to convert integer array to Poly. No value.").printStackTrace();
      } else if (DebugUtils.isDebugMode) {
        Log.w(TAG, "Failed to convert integer array to Poly. No list.");
      }
      return "";
    }
    // Converts the list to an array and uses the varargs overload, so the even-length requirement
    // applies here too.
    return intArrayToPoly(intArrList.toArray(new Integer[intArrList.size()]));
  }
}
