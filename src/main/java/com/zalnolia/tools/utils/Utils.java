/*
 * Collects static helpers: it reads space-separated key/value pairs from the Config.txt and
 * Constant.txt assets into lazily built maps, derives screen scale factors, font scale and layout
 * spacing from them, finds resource bytes through a chain of local stores, decodes and recolours
 * bitmaps, breaks text into lines, converts string formats, and carries its own gzip inflater and
 * SHA-1 routine. Helpers such as getFromAsset, readServerFile and getFileFromBytes read the shared
 * activity field, which setPrint or setActivity sets. calculateScreenSize must precede the scaling
 * getters, and initCustomerSecretKey the encrypted reads and writes. gunzip keeps its bit reader
 * in static fields, so calls must not overlap.
 */
package com.zalnolia.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.crypto.HMac;
import com.zalnolia.tools.crypto.MD5;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

import unnamed.ResourceDownloadErrorToast;
import unnamed.BitmapLoadTask;
import unnamed.ReadFileTask;

public final class Utils
{
  public final static String LOGNAME = "LPC";

  public static final int TABBARBACKGROUNDCOLOR = -14070920;

  /**
   * Values line up with the slots nextLineLayout fills in its lineInfo array: 0 the last character
   * of the line, 1 where the next line begins, 2 the break kind, 3 the first character after
   * skipped blanks; 4 is the array length a caller must allocate. nextLineLayout indexes the array
   * with literals, so changing these values does not change its behaviour.
   */
  public static final int LBI_BREAK = 0;
  public static final int LBI_NEXT = 1;
  public static final int LBI_TYPE = 2;
  public static final int LBI_START = 3;
  public static final int LBI_SIZE = 4;

  public static final char MATCH = '"';

  public static final int REQUEST_CODE_CAMERA = 1001;

  public static boolean toMapView_;

  /**
   * Gates LogD, LogI, printException, printThrowable and every printOutToConsole overload; it
   * starts false, only setPrint can turn it on from the isprintMessage config key, and nothing
   * here turns it off again.
   */
  private static boolean printMessage = false;
  /**
   * When true, readLocalFile and the two path lookups also look in temp-resources, and readResFile
   * falls back to the server and caches what it gets there; set only by setPrint from
   * isDevelopmentMode.
   */
  private static boolean developmentMode = false;
  /**
   * Only exposed through isAlertPrompt; setPrint turns it on from the isAlertPrompt config key.
   */
  private static boolean alertPrompt = false;

  public final static boolean SONY_ERICSSON = false;

  /**
   * Forwards to the Android log only when printMessage is on, so nothing is logged before setPrint
   * has read the configuration; LogI below follows the same rule at info level.
   */
  public final static void LogD(String tag, String vlaue)
  {
    if (printMessage)
    {
      Log.d(tag, vlaue);
    }
  }

  public final static void LogI(String tag, String vlaue)
  {
    if (printMessage)
    {
      Log.i(tag, vlaue);
    }
  }

  /**
   * Alpha byte 0xa0 (160 of 255) with all colour bits zero; fixTransparentPixel adds it to a pixel
   * whose alpha has been cleared, so the pixel keeps its colour and becomes partly see-through.
   */
  public final static int DEFAULT_TRANSPARENCY = 0xa0000000;

  /**
   * Ratios of the real screen size in pixels to the benchmark resolution from the config, set by
   * calculateScreenSize through setScale and multiplied in by getScaledValueX and getScaledValueY.
   * A 720-pixel-wide screen with a benchmark width of 480 gives 1.5. Both stay 0 until
   * calculateScreenSize runs, so every scaled value is 0 before then.
   */
  public static float SCALEDATEX;
  public static float SCALEDATEY;
  /**
   * Benchmark width and height parsed from the BenchmarkresolutionW and BenchmarkresolutionH
   * config keys; config pixel values are scaled from this size to the real screen.
   */
  public static int BenchmarkresolutionW_;
  public static int BenchmarkresolutionH_;

  /**
   * Shared Activity used by the asset, private-file, network and SMS helpers and by the lazy
   * config and constant loaders; set by setActivity, which setPrint calls last.
   */
  private static Activity activity = null;

  public static Activity getCurrentActivity()
  {
    return activity;
  }

  /**
   * Cuts a colour channel to 0..255 so it fits the eight bits it is packed into: 300 becomes 255,
   * -4 becomes 0, anything in range is returned unchanged.
   */
  final static int clampToByte(int val)
  {
    if (val < 0)
    {
      val = 0;
    }
    if (val > 255)
    {
      val = 255;
    }
    return val;
  }

  // bit reader state of gunzip
  static int inputPos = 0, bitBuffer = 0, bitCount = 0;

  // reads size bits, least significant first
  private final static int readBits(byte[] src, int size)
  {
    int shift = 0;
    int data;
    // Bits left over from the last byte sit in the high 8 - bitCount bits of bitBuffer; shifting
    // them down starts data with them. With bitCount 3 the five bits 3..7 become bits 0..4 of data
    // and shift is 5, so the next whole byte is placed from bit 5 upward.
    if (bitCount != 0)
    {
      shift = 8 - bitCount;
      data = bitBuffer >> bitCount;
    }
    else
    {
      data = 0;
    }
    // Loads whole bytes until at least size bits are gathered; if the leftover bits already cover
    // size, no byte is read. A 16-bit read at a byte boundary takes exactly two bytes.
    for (; shift < size; shift += 8)
    {
      bitBuffer = src[inputPos++] & 0xff;
      data |= bitBuffer << shift;
    }
    // New position inside the last byte loaded: with bitCount 3 and size 7 it becomes 2, so the
    // next read starts at bit 2 of that byte; 0 means the byte is used up and the next read or
    // decodeSymbol fetches a fresh one.
    bitCount = (bitCount + size) & 7;
    // Keeps only the low size bits, dropping the surplus from the last byte; size 7 masks with
    // 0x7f. Every call in this class asks for 1 to 16 bits.
    return ((0xffffffff >>> (32 - size)) & data);
  }

  /**
   * Walks a tree built by buildHuffmanTable one input bit at a time, starting from node 0, until
   * it reaches a leaf word, which is negative because its sign bit is set. It shares inputPos,
   * bitBuffer and bitCount with readBits, so the two can be mixed in the same stream.
   */
  private final static int decodeSymbol(byte[] src, int[] codeTree)
  {
    int branch = codeTree[0];
    while (branch >= 0)
    {
      // A zero bit position means the previous byte is used up, so the next byte is loaded before
      // its lowest bit is tested.
      if (bitCount == 0)
      {
        bitBuffer = (src[inputPos++] & 0xff);
      }
      // Tests bits lowest first within each byte, the order deflate packs Huffman codes; a zero
      // bit follows the child index kept in the high 16 bits of the node word, a one bit the index
      // in the low 16 bits.
      if ((bitBuffer & (1 << bitCount)) == 0)
      {
        branch = codeTree[(branch >> 16)];
      }
      else
      {
        branch = codeTree[(branch & 0xffff)];
      }

      // Wraps from 7 back to 0, which makes the next iteration or readBits load a new byte.
      bitCount = (bitCount + 1) & 7;
    }
    // The low 16 bits of a leaf hold its symbol number, for example 256 for end of block in a
    // literal tree.
    return (branch & 0xffff);
  }





  /**
   * Built on the first getConstantStringFromAsset call and kept for the life of the process, so
   * later changes to Constant.txt are not seen.
   */
  private static HashMap constantMap;

  /**
   * Reads Constant.txt line by line and splits each line at its first space: the part before is
   * the key and the rest, trimmed, is the value, so "KEY  some text " stores "some text". Lines
   * with no space are skipped and a repeated key keeps the last value. With no activity it returns
   * before creating the map. On a read error the map keeps what was filled so far and is not
   * rebuilt on later calls.
   */
  private final static void loadConstants()
  {
    if (activity == null)
    {
      return;
    }
    constantMap = new HashMap();

    BufferedReader br = null;
    try
    {
      br = new BufferedReader(
          new InputStreamReader(activity.getAssets().open("Constant.txt")),
          1024);
      String line = "";
      String key = null;
      String value = null;
      int start = 0;
      int end = 0;
      while ((line = br.readLine()) != null)
      {
        start = 0;
        end = line.indexOf(" ");
        if (end != -1)
        {
          key = line.substring(start, end);
          value = line.substring(end).trim();
          constantMap.put(key, value);
        }
      }
    } catch (Exception e)
    {
      printException(e);
    } finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        } catch (Exception ex)
        {
          printException(ex);
        }
      }
    }
  }


  /**
   * Returns "" for a missing key. The first call needs Utils.activity to be set, because without
   * it loadConstants leaves constantMap null.
   */
  public final static String getConstantStringFromAsset(String key)
  {
    if (constantMap == null)
    {
      loadConstants();
    }
    String value = (String) constantMap.get(key);
    return value == null ? "" : value;
  }

  /**
   * Accepts an optional '#'. Up to six hex digits get an opaque alpha: "FF0000" gives 0xFFFF0000.
   * Longer strings are parsed as a long and cut to 32 bits, so eight digits supply the alpha
   * themselves: "80FF0000" gives 0x80FF0000. Short forms are not widened, so "F00" gives
   * 0xFF000F00. Any parse failure yields opaque white.
   */
  public final static int getColorValue(String color)
  {
    int colorValue;
    try
    {
      color = getValidColorString(color);
      if (color.length() > 6)
      {
        colorValue = 0x00000000 | (int) Long.parseLong(color, 16);
      }
      else
      {
        colorValue = 0xff000000 | Integer.parseInt(color, 16);
      }
    } catch (Exception ex)
    {
      colorValue = 0xffffffff;
      printException(ex);
    }
    return colorValue;
  }

  /**
   * Font scale set by calculateScreenSize from the screen size tier and scaledDensity; getFontSize
   * multiplies by it.
   */
  public static float SCALEDFONT;

  private final static void setScale(float scaleDateX, float scaleDateY)
  {
    SCALEDATEX = scaleDateX;
    SCALEDATEY = scaleDateY;
  }


  /**
   * Key/value pairs from Config.txt, built by loadConfig on the first getConfigStringFormAsset
   * call and read by every config-driven setting here.
   */
  private static HashMap configMap;

  /**
   * Parsed from the jat_lag config key while Config.txt loads; it stays 0 when the key is missing
   * or not an integer.
   */
  public static int jat_lag = 0;

  public final static HashMap getConfigHM()
  {
    return configMap;
  }

  /**
   * Fills configMap from Config.txt with the same first-space split as loadConstants, then parses
   * jat_lag. The map is created before reading, so a failure leaves the pairs read so far in place
   * and configMap non-null; with a null activity nothing is created.
   */
  private final static void loadConfig(Activity activity)
  {
    if (activity != null)
    {
      BufferedReader br = null;
      try
      {
        configMap = new HashMap();
        br = new BufferedReader(new InputStreamReader(activity.getAssets()
            .open("Config.txt")), 1024);
        String line = "";
        String key = null;
        String value = null;
        int start = 0;
        int end = 0;
        while ((line = br.readLine()) != null)
        {
          start = 0;
          end = line.indexOf(" ");
          if (end != -1)
          {
            key = line.substring(start, end);
            value = line.substring(end).trim();
            configMap.put(key, value);
          }
        }
        {
          // Runs after the whole file is read; a missing key makes parseInt throw, which lands in
          // the catch below with every pair already stored.
          String turn = (String) configMap.get("jat_lag");
          jat_lag = (int) Integer.parseInt(turn);
        }
      }

      catch (Exception e)
      {
        // The reader is closed here and again in finally; a second close on a BufferedReader has
        // no further effect.
        if (br != null)
        {
          try
          {
            br.close();
          } catch (Exception ex)
          {
            printException(ex);
          }
        }
      } finally
      {
        if (br != null)
        {
          try
          {
            br.close();
          } catch (Exception ex)
          {
            printException(ex);
          }
        }
      }
    }
  }

  /**
   * Appends the pieces of text between occurrences of separator to vec, recursing once per piece,
   * so "a,,b," with "," yields "a", "", "b", "". Text without the separator is appended whole.
   * separator must be non-empty: with "" indexOf returns 0 and the remaining text never shrinks.
   */
  private final static void splitInto(String text,
      String separator, Vector vec) throws Exception
  {
    if (text.indexOf(separator) == -1)
      vec.addElement(text);
    else
    {
      vec.addElement(text.substring(0, text.indexOf(separator)));
      splitInto(text.substring(text.indexOf(separator)
          + separator.length()), separator, vec);
    }
  }


  /**
   * Reads elements code lengths with the code-length alphabet: symbols 0-15 are lengths
   * themselves, 16 repeats the previous length 3-6 times from 2 extra bits, 17 writes 3-10 zeros
   * from 3 bits and 18 writes 11-138 zeros from 7 bits. Symbol 8 then 16 with extra bits 1 gives
   * five lengths of 8. A repeat running past elements throws ArrayIndexOutOfBoundsException out
   * through gunzip.
   */
  private final static byte[] decodeCodeLengths(byte[] source, int[] codeTree,
      int elements)
  {
    int length = 0, symbol, value = 0, codeLength;
    byte codeLengths[] = new byte[elements];

    while (length < elements)
    {
      symbol = decodeSymbol(source, codeTree);

      if (symbol == 16)
      {
        codeLength = readBits(source, 2) + 3;
      }
      else if (symbol == 17)
      {
        codeLength = readBits(source, 3) + 3;
        // Resetting value makes a later 16 repeat zero, the last length written.
        value = 0;
      }
      else if (symbol == 18)
      {
        codeLength = readBits(source, 7) + 11;
        value = 0;
      }
      else
      {
        // Remembered so a following 16 repeats this length; codeLength 0 skips the repeat loop
        // below.
        value = symbol;
        codeLength = 0;
        codeLengths[length++] = (byte) symbol;
      }

      for (int offset = 0; offset < codeLength; offset++)
      {
        codeLengths[length++] = (byte) value;
      }
    }

    return codeLengths;
  }


  /**
   * Turns per-symbol code lengths into a binary tree stored in an int array, using canonical
   * codes: shorter codes come first and codes of one length follow symbol order. Each inner node
   * word keeps the index of its 0-child in the high 16 bits and of its 1-child in the low 16 bits,
   * 0 meaning not yet created, which works because node 0 is the root and never a child. Lengths
   * {2, 1, 3, 3} give codes 10, 0, 110 and 111.
   */
  private final static int[] buildHuffmanTable(byte[] codeLengths)
  {
    int[] codeArray = null;
    int nodeIndex = 1;
    int codeIndex = 0;
    int bitIndex = 0;
    int bitLength = 0;
    // This local array hides the static bitCount field, so counting lengths here does not disturb
    // the bit reader's position.
    int[] bitCount = new int[17];
    int bit = 0;
    for (bit = 0; bit < codeLengths.length; bit++)
    {
      bitCount[codeLengths[bit]]++;
    }
    // Length 0 marks an unused symbol; its count is dropped so it takes no code space.
    bitCount[0] = 0;
    int[] nextCode = new int[17];
    // nextCode[len] becomes the first code of that length: each length starts where the previous
    // one ended, doubled. For lengths {2, 1, 3, 3} the counts are one of length 1, one of 2 and
    // two of 3, giving nextCode 0, 2 and 6.
    for (bit = 1; bit <= 16; bit++)
    {
      codeIndex = (codeIndex + bitCount[bit - 1]) << 1;
      nextCode[bit] = codeIndex;
    }
    // A full tree with n leaves needs 2n - 1 slots, which this size covers with room to spare.
    codeArray = new int[16 + ((codeLengths.length - 1) << 1)];
    for (int n = 0; n < codeLengths.length; n++)
    {
      bitLength = codeLengths[n];
      if (bitLength != 0)
      {
        // Takes this length's next code and advances it, so symbols of equal length get
        // consecutive codes in symbol order.
        codeIndex = nextCode[bitLength]++;
        bit = bitLength - 1;
        int currentNode = 0;
        // Follows the code from its highest bit down, creating missing children on the way;
        // nodeIndex hands out new slots in order.
        while (bit >= 0)
        {
          if ((codeIndex & (1 << bit)) == 0)
          {
            bitIndex = codeArray[currentNode] >> 16;
            if (bitIndex == 0)
            {
              codeArray[currentNode] |= nodeIndex << 16;
              bitIndex = nodeIndex;
              nodeIndex++;
            }
          }
          else
          {
            bitIndex = codeArray[currentNode] & 0xffff;
            if (bitIndex == 0)
            {
              codeArray[currentNode] |= nodeIndex;
              bitIndex = nodeIndex;
              nodeIndex++;
            }
          }
          bit--;
          currentNode = bitIndex;
        }

        // Marks the node as a leaf by the sign bit and stores the symbol in the low bits, which
        // ends decodeSymbol's loop.
        codeArray[currentNode] = 0x80000000 | n;
      }
    }

    return codeArray;
  }

  private static final char[] ellipsisChars = {'.', '.', '.'};

  public final static int getEllipsisWidth(Paint paint)
  {
    return (int) paint.getTextWidths(ellipsisChars, 0, ellipsisChars.length,
        new float[ellipsisChars.length]);
  }

  /**
   * Returns "" for null, the text unchanged if it fits in maxShowWidth, and otherwise the prefix
   * that fits with room for the ellipsis, followed by "...". With 10-pixel characters, width 50
   * and a 15-pixel ellipsis, "abcdefg" becomes "abc...". When nextLinePosition reports -1 the text
   * is returned whole, and a newline before the overflow point also becomes the cut.
   */
  public final static String abbrevString(String text, Paint paint,
      int maxShowWidth)
  {
    if (text == null)
    {
      text = "";
    }
    else
    {
      float[] widths = new float[ellipsisChars.length];
      int width = (int) paint.measureText(ellipsisChars, 0,
          ellipsisChars.length);
      if (paint.measureText(text) > maxShowWidth)
      {
        int nextPosition = Utils.nextLinePosition(text.toCharArray(), 0, paint,
            maxShowWidth, width);
        if (nextPosition == -1)
        {
          return text;
        }
        text = text.substring(0, nextPosition) + "...";
      }
    }
    return text;
  }

  /**
   * Prepends a UTF-8 XML declaration only when "<?xml" appears nowhere in the input; a null input
   * throws.
   */
  public final static String addXmlHead(String inputString)
  {
    return inputString.indexOf("<?xml") == -1 ? ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + inputString)
        : inputString;
  }

  /**
   * Turns a dash-separated year-month-day string into digits only by padding a one-digit month and
   * day with a leading zero, so "yyyy-5-7" becomes "yyyy0507". Strings without a dash come back
   * unchanged; month and day must parse as integers or NumberFormatException is thrown.
   */
  public final static String adjustDate(String date)
  {
    if (date.contains("-"))
    {
      String year = date.substring(0, date.indexOf("-"));
      String month = date.substring(date.indexOf("-") + 1,
          date.lastIndexOf("-"));
      String day = date.substring(date.lastIndexOf("-") + 1);
      if (Integer.parseInt(month) < 10)
      {
        if (month.length() < 2)
        {
          month = "0" + month;
        }
      }
      if (Integer.parseInt(day) < 10)
      {
        if (day.length() < 2)
        {
          day = "0" + day;
        }
      }
      date = year + month + day;
      date = date.replace("-", "");
    }
    return date;
  }

  /**
   * Reads sixteen spacing keys from the config, a vertical margin, horizontal margin, vertical gap
   * and horizontal gap for each of the body, form, div and td frames named in its log messages,
   * and stores them in LPLayout. Missing or empty keys count as 0; a non-numeric value throws
   * NumberFormatException. Vertical values are scaled with SCALEDATEY and horizontal ones with
   * SCALEDATEX, so it must run after setScale, as calculateScreenSize arranges.
   */
  private static void loadLayoutConfig()
  {
    String verticalMarginOfB = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalMarginOfB");
    if (verticalMarginOfB == null || verticalMarginOfB.equals(""))
      verticalMarginOfB = "0";
    // The scaled value is truncated: 7 with SCALEDATEY 1.5 gives 10, not 10.5.
    LPLayout.VMB = Utils.getScaledValueY(Integer.parseInt(verticalMarginOfB));
    Utils.printOutToConsole("Config设置的body框架纵向边距经过缩放后为:" + LPLayout.VMB);

    String horizontalMarginOfB = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalMarginOfB");
    if (horizontalMarginOfB == null || horizontalMarginOfB.equals(""))
      horizontalMarginOfB = "0";
    LPLayout.HMB = Utils.getScaledValueX(Integer.parseInt(horizontalMarginOfB));
    Utils.printOutToConsole("Config设置body框架水平边距经过缩放后为:" + LPLayout.HMB);

    String verticalGapOfB = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalGapOfB");
    if (verticalGapOfB == null || verticalGapOfB.equals(""))
      verticalGapOfB = "0";
    LPLayout.VGB = Utils.getScaledValueY(Integer.parseInt(verticalGapOfB));
    Utils.printOutToConsole("Config设置的body框架子元素纵向间距经过缩放后为：" + LPLayout.VGB);

    String horizontalGapOfB = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalGapOfB");
    if (horizontalGapOfB == null || horizontalGapOfB.equals(""))
      horizontalGapOfB = "0";
    LPLayout.HGB = Utils.getScaledValueX(Integer.parseInt(horizontalGapOfB));
    Utils.printOutToConsole("Config设置的body框架子元素横向间距经过缩放后为：" + LPLayout.HGB);

    String verticalMarginOfF = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalMarginOfF");
    if (verticalMarginOfF == null || verticalMarginOfF.equals(""))
      verticalMarginOfF = "0";
    LPLayout.VMF = Utils.getScaledValueY(Integer.parseInt(verticalMarginOfF));
    Utils.printOutToConsole("Config设置的form框架纵向边距经过缩放后为:" + LPLayout.VMF);

    String horizontalMarginOfF = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalMarginOfF");
    if (horizontalMarginOfF == null || horizontalMarginOfF.equals(""))
      horizontalMarginOfF = "0";
    LPLayout.HMF = Utils.getScaledValueX(Integer.parseInt(horizontalMarginOfF));
    Utils.printOutToConsole("Config设置的form框架水平边距经过缩放后为:" + LPLayout.HMF);

    String verticalGapOfF = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalGapOfF");
    if (verticalGapOfF == null || verticalGapOfF.equals(""))
      verticalGapOfF = "0";
    LPLayout.VGF = Utils.getScaledValueY(Integer.parseInt(verticalGapOfF));
    Utils.printOutToConsole("Config设置的form框架子元素纵向间距经过缩放后为：" + LPLayout.VGF);

    String horizontalGapOfF = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalGapOfF");
    if (horizontalGapOfF == null || horizontalGapOfF.equals(""))
      horizontalGapOfF = "0";
    LPLayout.HGF = Utils.getScaledValueX(Integer.parseInt(horizontalGapOfF));
    Utils.printOutToConsole("Config设置的form框架子元素横向间距经过缩放后为：" + LPLayout.HGF);

    String verticalMarginOfD = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalMarginOfD");
    if (verticalMarginOfD == null || verticalMarginOfD.equals(""))
      verticalMarginOfD = "0";
    LPLayout.VMD = Utils.getScaledValueY(Integer.parseInt(verticalMarginOfD));
    Utils.printOutToConsole("Config设置的div框架纵向边距经过缩放后为：" + LPLayout.VMD);

    String horizontalMarginOfD = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalMarginOfD");
    if (horizontalMarginOfD == null || horizontalMarginOfD.equals(""))
      horizontalMarginOfD = "0";
    LPLayout.HMD = Utils.getScaledValueX(Integer.parseInt(horizontalMarginOfD));
    Utils.printOutToConsole("Config设置的div框架水平边距经过缩放后为:" + LPLayout.HMD);

    String verticalGapOfD = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalGapOfD");
    if (verticalGapOfD == null || verticalGapOfD.equals(""))
      verticalGapOfD = "0";
    LPLayout.VGD = Utils.getScaledValueY(Integer.parseInt(verticalGapOfD));
    Utils.printOutToConsole("Config设置的div框架子元素纵向间距经过缩放后为：" + LPLayout.VGD);

    String horizontalGapOfD = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalGapOfD");
    if (horizontalGapOfD == null || horizontalGapOfD.equals(""))
      horizontalGapOfD = "0";
    LPLayout.HGD = Utils.getScaledValueX(Integer.parseInt(horizontalGapOfD));
    Utils.printOutToConsole("Config设置的div框架子元素横向间距经过缩放后为：" + LPLayout.HGD);

    String verticalMarginOfT = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalMarginOfT");
    if (verticalMarginOfT == null || verticalMarginOfT.equals(""))
      verticalMarginOfT = "0";
    LPLayout.VMT = Utils.getScaledValueY(Integer.parseInt(verticalMarginOfT));
    Utils.printOutToConsole("Config设置的td框架纵向边距经过缩放后为:" + LPLayout.VMT);

    String horizontalMarginOfT = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalMarginOfT");
    if (horizontalMarginOfT == null || horizontalMarginOfT.equals(""))
      horizontalMarginOfT = "0";
    LPLayout.HMT = Utils.getScaledValueX(Integer.parseInt(horizontalMarginOfT));
    Utils.printOutToConsole("Config设置的td框架水平边距经过缩放后为:" + LPLayout.HMT);

    String verticalGapOfT = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "verticalGapOfT");
    if (verticalGapOfT == null || verticalGapOfT.equals(""))
      verticalGapOfT = "0";
    LPLayout.VGT = Utils.getScaledValueY(Integer.parseInt(verticalGapOfT));
    Utils.printOutToConsole("Config设置的td框架子元素纵向间距经过缩放后为：" + LPLayout.VGT);

    String horizontalGapOfT = Utils.getConfigStringFormAsset(
        Utils.getActivity(), "horizontalGapOfT");
    if (horizontalGapOfT == null || horizontalGapOfT.equals(""))
      horizontalGapOfT = "0";
    LPLayout.HGT = Utils.getScaledValueX(Integer.parseInt(horizontalGapOfT));
    Utils.printOutToConsole("Config设置的td框架子元素横向间距经过缩放后为:" + LPLayout.HGT);

  }

  public final static Bitmap bilinearResample(Bitmap bmp, int newW, int newH)
  {

    return bilinearResample(bmp, newW, newH, -1);
  }

  /**
   * For each target pixel, maps its position back into the source with integer arithmetic, takes
   * the four neighbouring source pixels and blends each ARGB channel, first down the left and
   * right columns, then across. At the edge the last source row and column serve as their own
   * neighbours. Returns the scaled copy, or the input bitmap if none is produced.
   */
  public final static Bitmap bilinearResample(Bitmap bmp, int newW, int newH,
      int transparency)
  {

    int newClr = 0;
    int i, j;
    int i0, j0;
    int u, v;
    int z_rgb;

    int z_a, z_r, z_g, z_b;
    int oldWidth = bmp.getWidth();
    int oldHeigth = bmp.getHeight();
    int[] oldPix = new int[oldWidth * oldHeigth];
    int[] newPix = new int[newW * newH];
    bmp.getPixels(oldPix, 0, oldWidth, 0, 0, oldWidth, oldHeigth);
    for (i = 1; i <= newH; i++)
    {
      for (j = 1; j <= newW; j++)
      {
        // i0 is the source row and u the remainder, a fraction u/newH of the way to the next row;
        // j0 and v do the same for columns. Scaling 3 columns to 4, target column 2 gives j0 = 0
        // and v = 3, so it takes three quarters of column 1.
        i0 = (i - 1) * oldHeigth / newH;
        u = (i - 1) * oldHeigth % newH;
        j0 = (j - 1) * oldWidth / newW;
        v = (j - 1) * oldWidth % newW;

        int j1 = Math.min(j0 + 1, oldWidth - 1);
        int i1 = Math.min(i0 + 1, oldHeigth - 1);
        // pix_1 and pix_2 are the upper-left and upper-right neighbours, pix_3 and pix_4 the lower
        // ones; in each, the a, b, c and d parts below are alpha, red, green and blue.
        int pix_1 = oldPix[j0 + i0 * oldWidth];
        int pix_2 = oldPix[j1 + i0 * oldWidth];
        int pix_3 = oldPix[j0 + i1 * oldWidth];
        int pix_4 = oldPix[j1 + i1 * oldWidth];

        int a_rgb_1 = (pix_1 >> 24) & 0xff;
        int b_rgb_1 = (pix_1 >> 16) & 0xff;
        int c_rgb_1 = (pix_1 >> 8) & 0xff;
        int d_rgb_1 = pix_1 & 0xff;

        int a_rgb_2 = (pix_2 >> 24) & 0xff;
        int b_rgb_2 = (pix_2 >> 16) & 0xff;
        int c_rgb_2 = (pix_2 >> 8) & 0xff;
        int d_rgb_2 = pix_2 & 0xff;

        int a_rgb_3 = (pix_3 >> 24) & 0xff;
        int b_rgb_3 = (pix_3 >> 16) & 0xff;
        int c_rgb_3 = (pix_3 >> 8) & 0xff;
        int d_rgb_3 = pix_3 & 0xff;

        int a_rgb_4 = (pix_4 >> 24) & 0xff;
        int b_rgb_4 = (pix_4 >> 16) & 0xff;
        int c_rgb_4 = (pix_4 >> 8) & 0xff;
        int d_rgb_4 = pix_4 & 0xff;

        // z_b, z_g and z_rgb are borrowed to hold the interpolated right column before taking
        // their own channel, so each channel block overwrites them; keep this order when editing.
        z_a = a_rgb_1 * (newH - u) / newH + a_rgb_3 * u / newH;
        z_b = a_rgb_2 * (newH - u) / newH + a_rgb_4 * u / newH;
        z_a = z_a * (newW - v) / newW + z_b * v / newW;
        z_a = clampToByte(z_a);
        z_r = b_rgb_1 * (newH - u) / newH + b_rgb_3 * u / newH;
        z_g = b_rgb_2 * (newH - u) / newH + b_rgb_4 * u / newH;
        z_r = z_r * (newW - v) / newW + z_g * v / newW;
        z_r = clampToByte(z_r);

        z_g = c_rgb_1 * (newH - u) / newH + c_rgb_3 * u / newH;
        z_b = c_rgb_2 * (newH - u) / newH + c_rgb_4 * u / newH;
        z_g = z_g * (newW - v) / newW + z_b * v / newW;
        z_g = clampToByte(z_g);

        z_b = d_rgb_1 * (newH - u) / newH + d_rgb_3 * u / newH;
        z_rgb = d_rgb_2 * (newH - u) / newH + d_rgb_4 * u / newH;
        z_b = z_b * (newW - v) / newW + z_rgb * v / newW;
        z_b = clampToByte(z_b);

        newClr = ((z_a & 0xff) << 24) | ((z_r & 0xff) << 16)
            | ((z_g & 0xff) << 8) | (z_b & 0xff);
        newPix[(i - 1) * newW + j - 1] = newClr;

      }
    }
    Bitmap newBmp = Bitmap.createBitmap(newPix, newW, newH, Bitmap.Config.RGB_565);


    Bitmap aliasBitmap = null;

    aliasBitmap = Bitmap.createScaledBitmap(newBmp, newW, newH, true);
    return (aliasBitmap != null ? aliasBitmap : bmp);
  }

  /**
   * Reads four bytes from offset as a big-endian int: 00 00 01 02 gives 258. Each byte is masked
   * to 0..255 first so negative bytes do not spread sign bits; offset + 4 must not exceed the
   * array length.
   */
  public final static int byteArrayToIntInNBO(byte[] bytes, int offset)
  {
    int value = 0;
    for (int i = 0; i < 4; i++)
    {
      value += (bytes[i + offset] & 0xff) << (3 - i) * 8;
    }
    return value;
  }

  /**
   * Sets up screen-dependent scaling in a fixed order: benchmark size from the config, display
   * size and Component.SCREENWIDTH, scale factors, br height and layout spacing, which both read
   * the scale factors, then SCALEDFONT. Both benchmark keys must be present and numeric, or
   * parseInt throws before the scale factors are set.
   */
  public final static void calculateScreenSize(Activity activity)
  {
    BenchmarkresolutionW_ = Integer.parseInt(getConfigStringFormAsset(activity,
        "BenchmarkresolutionW"));
    BenchmarkresolutionH_ = Integer.parseInt(getConfigStringFormAsset(activity,
        "BenchmarkresolutionH"));
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;
    Component.SCREENWIDTH = dm.widthPixels;
    setScale(screenWidth / (float) BenchmarkresolutionW_, screenHeight
        / (float) BenchmarkresolutionH_);
    setBrHeight();


    loadLayoutConfig();
    SCALEDFONT = 1;
    // SCALEDFONT cancels the device's scaledDensity against the density expected for its size
    // tier: a 480 by 800 screen with scaledDensity 2.0 falls in the third tier, giving 1.5 / 2.0 =
    // 0.75, so getFontSize turns 20 into 15. A matching density leaves 1; screens wider than 600
    // take scaledDensity itself.
    if (screenWidth <= 240 && screenHeight <= 320)
    {
      if (dm.scaledDensity != 0.75f)
      {
        SCALEDFONT = 0.75f / dm.scaledDensity;
      }
    }
    else if (screenWidth <= 320 && screenHeight <= 500)
    {
      if (dm.scaledDensity != 1.0f)
      {
        SCALEDFONT = 1.0f / dm.scaledDensity;
      }
    }
    else if (screenWidth <= 480 && screenHeight <= 900)
    {
      if (dm.scaledDensity != 1.5f)
      {
        SCALEDFONT = 1.5f / dm.scaledDensity;
      }
    }
    else if (screenWidth <= 600)
    {
      if (dm.scaledDensity != 2.0f)
      {
        SCALEDFONT = 2.0f / dm.scaledDensity;
      }
    }
    else
    {
      SCALEDFONT = dm.scaledDensity;
    }
  }

  public final static boolean checkEmail(String src)
  {
    int length = src.length();
    int a = src.indexOf("@");
    int d = src.indexOf(".");
    if (a > 1 && d != -1 && (length - a) > 3 && (length - d) > 1)
    {
      return true;
    }
    return false;
  }

  /**
   * Trims the value's text and adds a leading '/' when missing, so " img/a.png" becomes
   * "/img/a.png"; a null value throws.
   */
  public final static String checkUrl(Object value)
  {
    String url = value.toString().trim();
    if (!url.startsWith("/"))
    {
      url = "/" + url;
    }
    return url;
  }

  /**
   * Removes the plug-in-resources and offline-resources trees under OffStoreDownload.FILEROOT;
   * write-resources and temp-resources are kept.
   */
  public static void clearOffStoreResource()
  {
    File plugPath = new File(OffStoreDownload.FILEROOT
        .concat("plug-in-resources/"));
    if (plugPath.exists())
    {
      deleteDirectory(plugPath);
    }
    File offPath = new File(OffStoreDownload.FILEROOT
        .concat("offline-resources/"));
    if (offPath.exists())
    {
      deleteDirectory(offPath);
    }
  }

  /**
   * Finds the first component tagged "body", case ignored, in Component.VWIDGETARRAY and calls
   * releaseResource on it alone; other components are not touched. Integer.MIN_VALUE marks that no
   * body was found.
   */
  public static void clearWidget()
  {
    if ((Component.VWIDGETARRAY != null)
        && (!Component.VWIDGETARRAY.isEmpty()))
    {
      int bodyIndex = Integer.MIN_VALUE;
      int size = Component.VWIDGETARRAY.size();
      for (int i = 0; i < size; i++)
      {
        Component com = (Component) Component.VWIDGETARRAY.get(i);
        if (com.getTag() != null && com.getTag().equalsIgnoreCase("body"))
        {
          bodyIndex = i;
          break;
        }
      }
      if (bodyIndex != Integer.MIN_VALUE)
      {
        Component com = (Component) Component.VWIDGETARRAY.get(bodyIndex);
        com.releaseResource(com);
      }
    }
  }

  /**
   * Returns the active network's type name from NetworkInfo, or the HTTP_Exception text from
   * Constant.txt when no network is active, it is unavailable, or the lookup throws, so callers
   * detect no network by comparing with that constant.
   */
  public final static String connectType(Activity paramActivity)
  {
    try
    {
      ConnectivityManager cm = (ConnectivityManager) paramActivity
          .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni == null || !ni.isAvailable())
      {
        return Utils.getConstantStringFromAsset("HTTP_Exception");
      }
      return ni.getTypeName();
    } catch (Exception e)
    {
      printException(e);
      return Utils.getConstantStringFromAsset("HTTP_Exception");
    }
  }

  /**
   * Copies the whole stream to filePath, creating missing parent directories and replacing any
   * existing file; a null stream or empty path returns quietly. Both streams are closed at the
   * end, the caller's inStream included, and IOException propagates. The path needs a parent
   * directory, since getParentFile is used without a null check.
   */
  public static void copyFile(InputStream inStream, String filePath)
      throws IOException
  {

    if (inStream == null || TextUtils.isEmpty(filePath))
    {
      return;
    }
    BufferedInputStream reader = null;
    BufferedOutputStream writer = null;
    try
    {
      File file = new File(filePath);
      if (!file.getParentFile().exists())
      {
        file.getParentFile().mkdirs();
      }
      reader = new BufferedInputStream(inStream);
      writer = new BufferedOutputStream(new FileOutputStream(file, false));
      byte[] buff = new byte[5 * 1024];
      int i = -1;
      while ((i = reader.read(buff)) != -1)
      {
        writer.write(buff, 0, i);
      }
      writer.flush();
    } finally
    {
      if (reader != null)
      {
        reader.close();
      }
      if (writer != null)
      {
        writer.close();
      }
    }
  }

  public static void createPath(String paramString)
  {
    File localFile = new File(paramString);
    if (!localFile.exists())
      localFile.mkdirs();
  }

  /**
   * Deletes a file, or a directory tree depth-first: children go before their directory because
   * File.delete only removes an empty one. Failed deletions are ignored, so a directory that keeps
   * a child is left behind without notice.
   */
  public static void deleteDirectory(File paramFile)
  {
    if (paramFile.exists())
    {
      if (paramFile.isFile())
      {
        paramFile.delete();
      } else if (paramFile.isDirectory())
      {
        File localFile[] = paramFile.listFiles();
        if (localFile.length > 0)
        {
          for (File f : localFile)
          {
            if (f.isDirectory())
            {
              deleteDirectory(f);
            } else if (f.isFile())
            {
              f.delete();
            }
          }

          paramFile.delete();
        } else
        {
          paramFile.delete();
        }
      }
    }
  }

  /**
   * Downloads url into memory with HttpManager.read, saves the bytes to temp-resources/fileName
   * under FILEROOT through saveFile, and returns that full path. Returns "" for an empty url or
   * name and when the download throws or runs out of memory.
   */
  public static String downloadAndSaveFile(String url, String fileName)
  {
    String path = "";
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName))
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
      try
      {
        HttpManager manager = new HttpManager(activity);
        manager.read(url, bos, null);
        byte[] bytes = bos.toByteArray();
        String temppath = "temp-resources/".concat(fileName);
        Utils.saveFile(temppath, bytes);
        path = OffStoreDownload.FILEROOT.concat("temp-resources/").concat(
            fileName);
      } catch (Exception e)
      {
        printException(e);
      } catch (OutOfMemoryError e)
      {
        printOutToConsole(e);
      } finally
      {
        if (bos != null)
        {
          try
          {
            bos.close();
          } catch (IOException e)
          {
            path = "";
            printException(e);
          }
        }
      }
    }
    return path;
  }

  /**
   * Hands a ReadFileTask for fileName and con to a new WaitDialog through addBgTask; an empty name
   * or null component does nothing.
   */
  public static void downloadImageFromRemoteByPostAsyn(String fileName,
      Component con)
  {
    if (!TextUtils.isEmpty(fileName) && con != null)
    {
      WaitDialog waitDialog = new WaitDialog();
      waitDialog.addBgTask(new ReadFileTask(0, fileName, con));

    }
  }

  /**
   * Same for a list, wrapped in a BitmapLoadTask; a null list does nothing.
   */
  public static void downloadImageFromRemoteByPostAsyn(List list)
  {
    if (list != null)
    {
      WaitDialog waitDialog = new WaitDialog();
      waitDialog.addBgTask(new BitmapLoadTask(0, list));

    }
  }

  /**
   * Reads fileName through HttpManager.read into memory; returns the bytes, or null when the
   * request throws or runs out of memory.
   */
  public static byte[] downloadResource(String fileName)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
    byte[] data = null;
    try
    {
      HttpManager manager = new HttpManager(activity);
      manager.read(fileName, bos, null);
      data = bos.toByteArray();
    } catch (Exception e)
    {
      printException(e);
    } catch (OutOfMemoryError e)
    {
      printOutToConsole(e);
    } finally
    {
      if (bos != null)
      {
        try
        {
          bos.close();
        } catch (IOException e)
        {
          printException(e);
        }
      }
    }
    return data;
  }

  /**
   * Copies the src_w by src_h block at (src_x, src_y) of src to (dest_x, dest_y) on the canvas;
   * both rectangles have the same size, so nothing is scaled.
   */
  public final static void drawRegion(Canvas canvas, Bitmap src, int src_x,
      int src_y, int src_w, int src_h, int dest_x, int dest_y)
  {
    Rect srcRect = new Rect(src_x, src_y, src_x + src_w, src_y + src_h);
    Rect destRect = new Rect(dest_x, dest_y, dest_x + src_w, dest_y + src_h);
    Paint paint = new Paint();
    canvas.drawBitmap(src, srcRect, destRect, paint);
  }

  /**
   * Replaces <, >, &, the double quote and every space with HTML entities, so "a <b>" becomes
   * "a&nbsp;&lt;b&gt;" and spaces become non-breaking. Returns null for null; unescapeHTML turns
   * all five back.
   */
  final public static String escapeHTML(String aStr)
  {
    int i, len;
    char c;
    if (aStr != null)
    {
      StringBuffer sb = new StringBuffer();
      for (i = 0, len = aStr.length(); i < len; i++)
      {
        c = aStr.charAt(i);
        switch (c)
        {
          case '<':
            sb.append("&lt;");
            break;
          case '>':
            sb.append("&gt;");
            break;
          case '&':
            sb.append("&amp;");
            break;
          case '"':
            sb.append("&quot;");
            break;
          case ' ':
            sb.append("&nbsp;");
            break;
          default:
            sb.append(c);
            break;
        }
      }
      return sb.toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Leaves letters, digits and - _ . ! ~ * ' ( ) as they are and writes every other UTF-16 code
   * unit as percent escapes of its UTF-8 bytes in lowercase hex: a space becomes %20, U+00E9
   * becomes %c3%a9 and U+4E2D becomes %e4%b8%ad. Returns null for null; unescapeURIComponent
   * reverses it.
   */
  final public static String escapeURIComponent(String aStr)
  {
    printOutToConsole("escapeURIComponent  " + aStr);
    int i, len;
    char c;
    if (aStr != null)
    {
      StringBuffer sb = new StringBuffer();
      for (i = 0, len = aStr.length(); i < len; i++)
      {
        c = aStr.charAt(i);
        if ('A' <= c && c <= 'Z')
        {
          sb.append((char) c);
        }
        else if ('a' <= c && c <= 'z')
        {
          sb.append((char) c);
        }
        else if ('0' <= c && c <= '9')
        {
          sb.append((char) c);
        }
        else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~'
            || c == '*' || c == '\'' || c == '(' || c == ')')
        {
          sb.append((char) c);
        }
        else if (c < 0xf)
        {
          sb.append('%');
          sb.append('0');
          sb.append(Integer.toHexString((char) c));
        }
        else if (c < 0x7f)
        {
          sb.append('%');
          sb.append(Integer.toHexString((char) c));

        }
        else if (c <= 2047)
        {
          // Two-byte form: 110 and the top five bits, then 10 and the low six bits.
          sb.append('%');
          sb.append(Integer.toHexString(0xc0 | c >> 6));
          sb.append('%');
          sb.append(Integer.toHexString(0x80 | c & 0x3f));
        }
        else
        {
          // Three-byte form: 1110 and the top four bits, then two continuation bytes of six bits
          // each.
          sb.append('%');
          sb.append(Integer.toHexString(0xe0 | c >> 12));
          sb.append('%');
          sb.append(Integer.toHexString(0x80 | c >> 6 & 0x3f));
          sb.append('%');
          sb.append(Integer.toHexString(0x80 | c & 0x3f));
        }
      }
      return sb.toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Gives every pixel that is not fully transparent the alpha 0xa0 while keeping its colour; fully
   * transparent pixels stay as they are. Returns a new ARGB_8888 bitmap, or null for null input.
   */
  final public static Bitmap fixTransparentImage(Bitmap bmp)
  {

    Bitmap newBmp = null;
    if (bmp != null)
    {
      int w = bmp.getWidth();
      int h = bmp.getHeight();
      int[] pix = new int[w * h];
      bmp.getPixels(pix, 0, w, 0, 0, w, h);
      for (int i = 0; i < pix.length; i++)
      {

        pix[i] = fixTransparentPixel(pix[i]);
      }
      newBmp = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
    }

    return newBmp;
  }



  /**
   * 0xFF336699 becomes 0xA0336699: the alpha byte is cleared, then DEFAULT_TRANSPARENCY fills the
   * empty byte. Any non-zero alpha, even 0x20, ends up 0xa0; alpha 0 is returned unchanged.
   */
  public final static int fixTransparentPixel(int oldColor)
  {
    int newColor = 0;
    if ((oldColor & 0xff000000) != 0x00000000)
    {
      newColor = oldColor;
      newColor &= 0x00ffffff;
      newColor = newColor + DEFAULT_TRANSPARENCY;
    }
    else
    {
      newColor = oldColor;
    }
    return newColor;
  }

  /**
   * Appends year/month/day in the default time zone without zero padding; Calendar counts months
   * from 0, hence the + 1.
   */
  final public static void formatDateString(long date, StringBuffer sb)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(date));
    sb.append(calendar.get(Calendar.YEAR));
    sb.append("/");
    sb.append(calendar.get(Calendar.MONTH) + 1);
    sb.append("/");
    sb.append(calendar.get(Calendar.DATE));
  }

  /**
   * Appends month/day-hour:minute on a 24-hour clock in the default time zone with no zero
   * padding, so five past nine shows as 9:5 after the dash.
   */
  final public static void formatTimeString(long time, StringBuffer sb)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    sb.append(calendar.get(Calendar.MONTH) + 1);
    sb.append("/");
    sb.append(calendar.get(Calendar.DATE));
    sb.append("-");
    sb.append(calendar.get(Calendar.HOUR_OF_DAY));
    sb.append(":");
    sb.append(calendar.get(Calendar.MINUTE));
  }

  /**
   * Appends hh:mm followed by AM or PM with two-digit fields. Calendar.HOUR runs 0 to 11, so five
   * past noon is written 00:05 PM.
   */
  final public static void fromatTimeAmPm(long time, StringBuffer sb)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    int hours = calendar.get(Calendar.HOUR);
    int minutes = calendar.get(Calendar.MINUTE);
    if (hours < 10)
    {
      sb.append("0");
    }
    sb.append(hours);
    sb.append(":");
    if (minutes < 10)
    {
      sb.append("0");
    }
    sb.append(minutes);

    int ampm = calendar.get(Calendar.AM_PM);
    if (ampm == 0)
    {
      sb.append(" AM");
    }
    else
    {
      sb.append(" PM");
    }
  }

  public final static Activity getActivity()
  {
    return activity;
  }

  /**
   * Copies the app config key into HttpManager.APPNAME; "" when the key is missing.
   */
  public static final void getAppName(Activity activity)
  {
    HttpManager.APPNAME = getConfigStringFormAsset(activity, "app");
  }

  /**
   * Formats as "[a, b]" through Arrays.toString; null gives "".
   */
  public final static String getArrayString(String[] source)
  {
    if (source == null)
      return "";
    return Arrays.toString(source);
  }

  /**
   * Decodes a raw resource as RGB_565, two bytes per pixel and no alpha channel; returns null when
   * the stream cannot be decoded. The stream is closed after decoding.
   */
  public final static Bitmap getBitmap(int id, Activity activity)
  {
    InputStream is = null;
    Bitmap img = null;
    BitmapFactory.Options bfo = new BitmapFactory.Options();
    bfo.inPreferredConfig = Bitmap.Config.RGB_565;
    bfo.inPurgeable = true;
    bfo.inInputShareable = true;
    is = activity.getResources().openRawResource(id);
    img = BitmapFactory.decodeStream(is, null, bfo);
    try
    {
      is.close();
    } catch (IOException e)
    {
      printException(e);
    }
    return img;
  }


  /**
   * Decodes a raw resource scaled down by the ratio of its height to height: a first pass reads
   * only the bounds, then inSampleSize is set, so 800 pixels tall with height 300 gives 2, and a
   * second pass decodes. A ratio below 1 keeps full size.
   */
  public static final Bitmap getBitmap(int drawableId, Activity activity,
      float width, float height)
  {
    InputStream is = null;
    Bitmap img = null;
    BitmapFactory.Options bfo = new BitmapFactory.Options();
    bfo.inJustDecodeBounds = true;
    is = activity.getResources().openRawResource(drawableId);

    BitmapFactory.decodeStream(is, null, bfo);
    bfo.inJustDecodeBounds = false;
    int ratio = (int) ((float) bfo.outHeight / (float) height);
    bfo.inSampleSize = (ratio > 0) ? (int) ratio : 1;
    try
    {
      String sdkVersion = getVersion();
      // From KitKat on the resource is opened again so the real decode starts from the beginning;
      // on older versions the stream from the bounds pass is used again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        is = activity.getResources().openRawResource(drawableId);
      }
    } catch (Exception e)
    {
    }

    img = BitmapFactory.decodeStream(is, null, bfo);
    try
    {
      is.close();
    } catch (IOException e)
    {
      printException(e);
    }
    return img;
  }

  /**
   * Returns null for null or empty data; otherwise decodes as RGB_565, null when the bytes are not
   * an image.
   */
  public final static Bitmap getBitmap(byte[] data)
  {
    if ((data != null) && (data.length > 0))
    {
      BitmapFactory.Options bfo = new BitmapFactory.Options();
      bfo.inPreferredConfig = Bitmap.Config.RGB_565;
      bfo.inPurgeable = true;
      bfo.inInputShareable = true;
      return BitmapFactory.decodeByteArray(data, 0,
          data.length, bfo);
    }
    return null;
  }

  /**
   * Same two-pass sampling as the resource version, on a byte array, with the decoder's default
   * pixel format: 1000 pixels tall with height 480 gives inSampleSize 2.
   */
  public final static Bitmap getBitmap(byte[] data, float width,
      float height)
  {
    if ((data != null) && (data.length > 0))
    {
      BitmapFactory.Options bfo = new BitmapFactory.Options();
      bfo.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0,
          data.length, bfo);
      bfo.inJustDecodeBounds = false;
      int ratio = (int) ((float) bfo.outHeight / (float) height);
      bfo.inSampleSize = (ratio > 0) ? (int) ratio : 1;
      return BitmapFactory.decodeByteArray(data, 0,
          data.length, bfo);
    }
    return null;
  }

  /**
   * Normalises the name to .png, strips a local: prefix, then tries readLocalFile's chain and,
   * failing that, a drawable named by the lowercased base name. " local: Icon.jpg" becomes
   * "Icon.png" for the file lookup and drawable "icon" for the fallback. The fallback casts
   * context to Activity.
   */
  public final static Bitmap getBitmapFromResources(Context context,
      String fileName)
  {
    Bitmap bitmap = null;
    if (!TextUtils.isEmpty(fileName))
    {
      fileName = getPNGName(fileName);
      if (fileName.startsWith("local"))
      {
        fileName = fileName.substring(fileName.indexOf("local:") + 6).trim();
      }
      byte[] data = readLocalFile(fileName);
      if (data != null)
      {
        bitmap = getBitmap(data);
      }
      if (bitmap == null)
      {
        if (fileName.endsWith(".png"))
        {
          fileName = fileName.substring(0, fileName.lastIndexOf(".png"));
        }
        int resId = getResourcesId(context, fileName.toLowerCase(), "drawable");
        if (resId != 0)
        {
          bitmap = getBitmap(resId, (Activity) context);
        }
      }
    }
    return bitmap;
  }

  /**
   * Same lookup as the two-argument version, but both decodes sample by height.
   */
  public final static Bitmap getBitmapFromResources(Context context,
      String fileName, float width, float height)
  {
    Bitmap bitmap = null;
    if (!TextUtils.isEmpty(fileName))
    {
      fileName = getPNGName(fileName);
      if (fileName.startsWith("local"))
      {
        fileName = fileName.substring(fileName.indexOf("local:") + 6).trim();
      }
      byte[] data = readLocalFile(fileName);
      if (data != null)
      {
        bitmap = getBitmap(data, width, height);
      }
      if (bitmap == null)
      {
        if (fileName.endsWith(".png"))
        {
          fileName = fileName.substring(0, fileName.lastIndexOf(".png"));
        }
        int resId = getResourcesId(context, fileName.toLowerCase(), "drawable");
        if (resId != 0)
        {
          bitmap = getBitmap(resId, (Activity) context, width, height);
        }
      }
    }
    return bitmap;
  }

  /**
   * Scaled height from the brHeight config key, set by setBrHeight.
   */
  private static int brHeight;

  public static int getBrHeight()
  {
    return brHeight;
  }

  /**
   * Packs the hour and minute of the current local time as two big-endian 16-bit values, so 14:30
   * gives {0, 14, 0, 30}.
   */
  public final static byte[] getClientGMTUnixTime()
  {
    Date dateAndTime = Calendar.getInstance().getTime();
    byte[] unixTime = new byte[4];
    int hours = dateAndTime.getHours();
    unixTime[0] = (byte) ((hours & 0xff00) >> 8);
    unixTime[1] = (byte) (hours & 0xff);
    int minutes = dateAndTime.getMinutes();
    unixTime[2] = (byte) ((minutes & 0xff00) >> 8);
    unixTime[3] = (byte) (minutes & 0xff);
    return unixTime;
  }

  /**
   * Build.ID with spaces removed and dashes turned into underscores.
   */
  public final static String getClientID()
  {
    String clientid = Build.ID;
    return clientid.replace(" ", "").replace("-", "_").trim();
  }

  /**
   * Value of the clientType config key, "" if missing.
   */
  public static final String getClientType(Activity activity)
  {
    return getConfigStringFormAsset(activity, "clientType");

  }

  /**
   * Returns the value for keyValue, or "" when missing. A null activity falls back to
   * Utils.activity. The map is loaded only once, so the activity matters only on the first call,
   * and that call needs an activity, passed or shared, for configMap to be created.
   */
  public final static String getConfigStringFormAsset(Activity activity,
      String keyValue)
  {
    if (activity == null)
    {
      activity = Utils.activity;
    }
    if (configMap == null)
    {
      loadConfig(activity);
    }
    String value = (String) configMap.get(keyValue);
    return value == null ? "" : value;
  }

  public final static String getDeviceName()
  {
    return Build.DEVICE;
  }

  /**
   * Returns the first run of digits and dots as a float: "width: 12.5px" gives 12.5.
   * NumberFormatException is thrown when no digit appears or the run holds two dots, as in
   * "v1.2.3".
   */
  public static float getDigital(String mark)
  {
    String temp = "";
    for (int i = 0; i < mark.length(); i++)
    {
      if ((mark.charAt(i) >= '0' && mark.charAt(i) <= '9') || mark.charAt(i) == '.')
      {
        temp += mark.charAt(i);
      }
      else
      {
        if (temp.length() > 0)
        {
          break;
        }
      }
    }
    float f = Float.valueOf(temp);
    return f;
  }

  /**
   * Writes bytes to fileName in the app's private files directory, replacing old content, and
   * returns the File; write errors are only logged, so the File is returned even when writing
   * failed. Needs Utils.activity.
   */
  public final static File getFileFromBytes(byte[] bytes, String fileName)
  {
    BufferedOutputStream stream = null;
    String dirPath = activity.getFilesDir().getPath().concat("/");
    File file = null;
    try
    {
      file = new File(dirPath.concat(fileName));
      file.createNewFile();
      FileOutputStream fstream = new FileOutputStream(file);
      stream = new BufferedOutputStream(fstream);
      stream.write(bytes);
    } catch (Exception e)
    {
      printException(e);
    } finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        } catch (IOException e)
        {
          printException(e);
        }
      }
    }
    return file;
  }

  /**
   * Scales by SCALEDFONT; the compound assignment truncates, so 15 with 0.75 gives 11.
   */
  public final static int getFontSize(int originalSize)
  {
    int fontSize = originalSize;
    fontSize *= SCALEDFONT;
    return fontSize;
  }


  /**
   * Reads an asset in one read into an array sized by available(); returns null for an empty path
   * or on any error. Needs Utils.activity.
   */
  public static byte[] getFromAsset(String path)
  {
    InputStream in = null;
    byte[] data = null;
    if (!TextUtils.isEmpty(path))
    {
      try
      {
        in = activity.getAssets().open(path);
        data = new byte[in.available()];
        in.read(data);
      } catch (IOException e)
      {
        data = null;
        printException(e);
      } catch (Exception e)
      {
        data = null;
        printException(e);
      } finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          } catch (IOException e)
          {
          }
        }
      }
    }
    return data;
  }

  /**
   * Reads a text asset in the default charset line by line and joins the lines with '\n', so the
   * result always ends with a newline and \r\n line ends become \n. A missing asset returns "".
   */
  public final static String getFromAssetForString(Activity activity,
      String str)
  {
    BufferedReader reader = null;
    try
    {
      InputStream is = activity.getAssets().open(str);
      reader = new BufferedReader(new InputStreamReader(is), 8 * 1024);
      StringBuilder out = new StringBuilder();
      String s;
      while ((s = reader.readLine()) != null)
      {
        out.append(s).append('\n');
      }
      return out.toString();
    } catch (IOException e)
    {
      return "";
    } finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        } catch (IOException e)
        {
        }
        reader = null;
      }
    }

  }

  /**
   * Draws the bitmap through a zero-saturation colour matrix into a new ARGB_8888 bitmap of the
   * same size, giving a grey copy that keeps the alpha; null gives null.
   */
  public final static Bitmap getGrayBitmap(Bitmap bitmap)
  {
    Bitmap result = null;
    if (bitmap == null)
    {
      return result;
    }
    result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);

    Paint paint = new Paint();

    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0);
    ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
        colorMatrix);

    paint.setColorFilter(colorMatrixColorFilter);

    canvas.drawBitmap(bitmap, 0, 0, paint);
    return result;
  }

  /**
   * Copies one level of a Lua table into a map of strings with the usual next() walk: the table is
   * pushed with a nil key, each next call leaves key and value on the stack, the value is popped
   * and the key kept for the next step, and the table is popped at the end. Number keys and values
   * go through Double.toString, so 1 becomes "1.0"; other types, nested tables included, become
   * "". An error ends the walk and returns what was read.
   */
  public static HashMap getInnerTableValue(LuaObject obj)
  {
    HashMap paramHashMap = new HashMap();
    try
    {
      obj.push();
      Component.LUASTATE.pushNil();
      while (Component.LUASTATE.next(-2) != 0)
      {
        String key = "";
        String value = "";
        if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue())
        {
          key = Double.toString(Component.LUASTATE.toNumber(-2));
        }
        else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue())
        {
          key = Component.LUASTATE.toString(-2);
        }
        if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue())
        {
          value = Double.toString(Component.LUASTATE.toNumber(-1));
        }
        else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue())
        {
          value = Component.LUASTATE.toString(-1);
        }
        else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue())
        {
          // nested tables are not expanded, they map to an empty string
        }
        paramHashMap.put(key, value);
        Component.LUASTATE.pop(1);
      }
      Component.LUASTATE.pop(1);
    } catch (Exception e)
    {
      printException(e);
    }
    return paramHashMap;
  }

  /**
   * Returns Integer.MAX_VALUE as a not-a-number mark when mark does not parse, null included.
   */
  public static int getIntValue(String mark)
  {
    int value = Integer.MAX_VALUE;
    try
    {
      value = Integer.parseInt(mark);
    } catch (NumberFormatException e)
    {

    }
    return value;
  }


  /**
   * Finds where a line starting at lineStart must end to fit in width and returns that index, or
   * -1 for null text or paint. With trim set, leading tabs, and spaces too when preSP, are
   * skipped, and the first kept index goes into specialInfo[3]. A newline ends the line at its own
   * index and is replaced in the caller's array by a space. Reaching the end returns the text
   * length.
   */
  public final static int getLineEndIndex(char[] sourceString, int lineStart,
      Paint paint, int width, int[] specialInfo, boolean trim, boolean preSP,
      boolean singleLine)
  {
    if ((sourceString == null) || (paint == null))
    {
      return -1;
    }

    int length = 0;
    int pos = lineStart;
    if (trim)
    {
      if (preSP)
      {
        while ((pos < sourceString.length)
            && ((sourceString[pos] == ' ') || (sourceString[pos] == '\t')))
        {
          pos++;
        }
      }
      else
      {
        while ((pos < sourceString.length) && (sourceString[pos] == '\t'))
        {
          pos++;
        }
      }
    }
    // specialInfo must have at least four slots.
    specialInfo[3] = pos;
    int lastSep = lineStart;
    for (; pos < sourceString.length; pos++)
    {
      switch (sourceString[pos])
      {
        case ' ':
        case '\t':
        case '.':
        case '/':
          // The break point is just after a space, tab, dot or slash, so the separator stays on
          // the current line.
          lastSep = pos + 1;
          break;
        case '\n':
          sourceString[pos] = ' ';
          return pos;
        default:
          break;
      }
      // Widths are summed one character at a time and truncated at each step, so a line can be
      // measured a few pixels short.
      length = (int) (length + paint.measureText(String.valueOf(sourceString[pos])));
      // On overflow a single line stops one character before the one that overflowed; with trim
      // and no separator yet the word is cut at the same place; otherwise the line ends at the
      // last separator. With 10-pixel characters and width 35, "ab cd" overflows at 'c' and
      // returns 3, ending the line after the space.
      if (length > width)
      {
        if (singleLine)
        {
          return pos - 1;
        }
        // no separator since the line start: break inside the word
        if ((lastSep == lineStart) && (pos > lineStart) && trim)
        {
          return pos - 1;
        }
        return lastSep;
      }
    }
    return sourceString.length;
  }

  /**
   * Resolves fileName_from through the same stores as readLocalFile, in order: the plug-in zip
   * store, the offline store, write-resources decrypted, and temp-resources in development mode,
   * and returns the full path of the first that yields data. If none does, it looks for the name
   * in the images, audios or videos asset folder chosen by MIME type and returns an
   * AssetFileDescriptor instead of a String, so callers must check the type; null when nothing
   * matches.
   */
  public static Object getLocalFilePath(String fileName_from)
  {
    Object fis = null;
    String path = "";
    if (!TextUtils.isEmpty(fileName_from))
    {
      try
      {
        byte[] data = BaseView.OFFSTORED.checkOffLineFile_ZipForEach(null,
            fileName_from);
        if (data != null)
        {
          path = OffStoreDownload.FILEROOT.concat(
              "plug-in-resources/").concat(fileName_from);
        }
        if (data == null)
        {
          data = BaseView.OFFSTORED.checkOffLineFile_Normal(fileName_from);
          if (data != null)
          {
            path = OffStoreDownload.FILEROOT.concat(
                "offline-resources/").concat(fileName_from);
          }
        }
        if (data == null)
        {
          String writefilepath = "write-resources/".concat(fileName_from);
          String writeFullPath = OffStoreDownload.FILEROOT.concat(writefilepath);
          // isUnderFileRoot turns away names that resolve outside FILEROOT, such as ones climbing
          // out with "..", before the file is read.
          data = isUnderFileRoot(writeFullPath) ? Utils.readFileByDecrypt(writeFullPath) : null;
          if (data != null)
          {
            path = OffStoreDownload.FILEROOT
                .concat("write-resources/").concat(
                    fileName_from);
          }
        }
        if (Utils.isDevelopmentMode() && data == null)

        {
          String tempFullPath = OffStoreDownload.FILEROOT.concat(
              "temp-resources/").concat(fileName_from);
          data = isUnderFileRoot(tempFullPath) ? Utils.readFile(tempFullPath) : null;
          if (data != null)
          {
            path = OffStoreDownload.FILEROOT.concat(
                "temp-resources/").concat(fileName_from);
          }
        }
        if (!TextUtils.isEmpty(path))
        {
          return path;
        }
        if ((data == null) && (activity != null))
        {
          File localFile = new File(fileName_from);
          String folderName = "";
          if (Utils.getMIMEType(localFile).equalsIgnoreCase("image"))
            folderName = "images/";
          else if (Utils.getMIMEType(localFile).equalsIgnoreCase("audio"))
            folderName = "audios/";
          else if (Utils.getMIMEType(localFile).equalsIgnoreCase("video"))

            folderName = "videos/";
          String[] fileNameList = activity.getAssets().list(
              folderName.substring(0, folderName.length() - 1));
          for (int i = 0; i < fileNameList.length; i++)
          {
            // The asset name must match exactly, case included.
            if (fileNameList[i].equals(fileName_from))
            {
              fis = activity.getAssets().openFd(
                  folderName + fileName_from);
              return fis;
            }
          }
        }
      } catch (Exception e)
      {
        printException(e);
      }
    }
    return fis;
  }

  /**
   * Walks the same stores as getLocalFilePath and returns the full path of the first hit;
   * otherwise it searches the asset folder picked by MIME type, with resources/ for any other
   * type, and returns the relative asset path such as "images/a.png". Names match ignoring case
   * and a later match wins. Returns null for an empty name and "" when nothing is found.
   */
  public static String getLocalFilePathForStr(String fileName_from)
  {
    String path = null;
    String desurl = "";
    if (!TextUtils.isEmpty(fileName_from))
    {
      try
      {
        byte[] data = BaseView.OFFSTORED.checkOffLineFile_ZipForEach(null,
            fileName_from);
        if (data != null)
        {
          desurl = OffStoreDownload.FILEROOT.concat(
              "plug-in-resources/").concat(fileName_from);
        }
        if (data == null)
        {
          data = BaseView.OFFSTORED.checkOffLineFile_Normal(fileName_from);
          if (data != null)
          {
            desurl = OffStoreDownload.FILEROOT.concat(
                "offline-resources/").concat(fileName_from);
          }
        }
        if (data == null)
        {
          String writefilepath = "write-resources/".concat(fileName_from);
          String writeFullPath = OffStoreDownload.FILEROOT.concat(writefilepath);
          data = isUnderFileRoot(writeFullPath) ? Utils.readFileByDecrypt(writeFullPath) : null;
          if (data != null)
          {
            desurl = OffStoreDownload.FILEROOT.concat(
                "write-resources/").concat(fileName_from);
          }
        }
        if (Utils.isDevelopmentMode() && data == null)
        {
          String tempFullPath = OffStoreDownload.FILEROOT.concat(
              "temp-resources/").concat(fileName_from);
          byte[] tempData = isUnderFileRoot(tempFullPath) ? Utils.readFile(tempFullPath) : null;
          if (tempData != null)
          {
            desurl = OffStoreDownload.FILEROOT.concat(
                "temp-resources/").concat(fileName_from);
          }
        }
        path = desurl;
        if (TextUtils.isEmpty(path))
        {
          if (activity != null)
          {
            File localFile = new File(fileName_from);
            String folderName = "";
            if (Utils.getMIMEType(localFile).equalsIgnoreCase("image"))
              folderName = "images/";
            else if (Utils.getMIMEType(localFile).equalsIgnoreCase("audio"))
              folderName = "audios/";
            else if (Utils.getMIMEType(localFile).equalsIgnoreCase("video"))

              folderName = "videos/";
            else
              folderName = "resources/";
            String[] fileNameList = activity.getAssets().list(
                folderName.substring(0, folderName.length() - 1));
            for (int i = 0; i < fileNameList.length; i++)
            {
              if (fileNameList[i].equalsIgnoreCase(fileName_from))
              {
                path = folderName + fileName_from;
              }
            }
          }
        }
      } catch (Exception e)
      {
        // On an error the result falls back to whatever store path was found before it.
        path = desurl;
        printException(e);
      }
    }
    return path;
  }

  final public static String getMIMEType(File f)
  {
    String type = "";
    String fName = f.getName();
    String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
    if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
        || end.equals("xmf") || end.equals("ogg") || end.equals("wav"))
    {
      type = "audio";
    }
    else if (end.equals("3gp") || end.equals("mp4"))
    {
      type = "video";
    } else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
        || end.equals("jpeg") || end.equals("bmp"))
    {
      type = "image";
    } else if (end.equals("apk"))
    {
      type = "application/vnd.android.package-archive";
    }
    else if (end.equals("zip"))
    {
      type = "zip";
    }
    else if (end.equals("pdf"))
    {
      type = "pdf";
    }
    else if (end.equals("doc") || end.equals("docx"))
    {
      type = "doc";
    }
    else if (end.equals("xls") || end.equals("xlsx"))
    {
      type = "xls";
    }
    else if (end.equals("ppt") || end.equals("pptx"))
    {
      type = "ppt";
    }
    else if (!end.equals("apk"))
    {
      type = type + "/*";
    }
    return type;
  }

  /**
   * Maps the names m11 to m33 (row, then column) to indices of a nine-entry array laid out column
   * by column: index = (column - 1) * 3 + (row - 1), so m23 is 7.
   */
  public static Map getMatrixIndex()
  {
    Map matrixMap = new HashMap();
    matrixMap.put("m11", 0);
    matrixMap.put("m12", 3);
    matrixMap.put("m13", 6);

    matrixMap.put("m21", 1);
    matrixMap.put("m22", 4);
    matrixMap.put("m23", 7);

    matrixMap.put("m31", 2);
    matrixMap.put("m32", 5);
    matrixMap.put("m33", 8);
    return matrixMap;
  }

  public final static String getModel()
  {
    return Build.MODEL;
  }

  /**
   * Build.USER, with null or "unknown" in any case turned into "".
   */
  public final static String getName()
  {

    String name = Build.USER;
    if ((name == null) || (name.equalsIgnoreCase("unknown")))
      name = "";

    return name;
  }

  /**
   * Trims the name and keeps it if it already ends in ".png"; otherwise cuts at the first dot and
   * appends ".png": "a.b.jpg" gives "a.png" and "icon" gives "icon.png". The check is
   * case-sensitive, so "X.PNG" gives "X.png".
   */
  public final static String getPNGName(String name)
  {
    name = name.trim();
    if (!name.endsWith(".png"))
    {
      if (name.indexOf(".") != -1)
      {
        name = name.substring(0, name.indexOf("."));
      }
      name += ".png";
    }
    return name;
  }

  /**
   * Splits text into lines that fit lineWidth: each newline ends a line and is dropped, and a
   * piece still too wide is cut where Paint.breakText says the width runs out, at any character.
   * "ab\n\ncd" gives "ab", "", "cd"; a final newline adds no empty line. Returns null for null
   * text or paint or a width of 0 or less, and {""} for empty text.
   */
  public final static String[] getParagraph(String textString, Paint paint,
      int lineWidth)
  {
    if ((textString == null) || (paint == null) || (lineWidth <= 0))
    {
      return null;
    }
    if (textString.equals(""))
    {
      return new String[]{""};
    }
    String[] textList = null;
    Vector tmpTextList = new Vector();
    try
    {
      String str = textString;
      while (!str.equals(""))
      {
        int nlIndex = str.indexOf("\n");
        boolean fullWordsFlag = false;
        if (nlIndex == -1)
        {
          nlIndex = str.length();
          if (paint.measureText(str) > lineWidth)
          {
            fullWordsFlag = true;
          }
        }
        // A segment of length 0, when the rest starts with a newline, is an empty line and needs
        // no measuring.
        if ((nlIndex > 0) && (paint.measureText(str.substring(0, nlIndex)) > lineWidth))
        {
          fullWordsFlag = true;
        }
        if (fullWordsFlag)
        {
          nlIndex = paint.breakText(str.substring(0, nlIndex), true, lineWidth, null);
          tmpTextList.addElement(str.substring(0, nlIndex));
        }
        else
        {
          tmpTextList.addElement(str.substring(0, nlIndex));
        }
        // Drops the newline that ended the line; after a width cut the next line starts at the
        // first character that did not fit.
        if (nlIndex == str.length())
        {
          str = "";
        }
        else if (str.charAt(nlIndex) == '\n')
        {
          nlIndex++;
          str = str.substring(nlIndex);
        }
        else
        {
          str = str.substring(nlIndex);
        }
      }

      if (tmpTextList.size() > 0)
      {
        textList = new String[tmpTextList.size()];
        tmpTextList.copyInto(textList);
        tmpTextList.removeAllElements();
        tmpTextList.clear();
      }
    } catch (Exception e)
    {
      Utils.printOutToConsole("getSubsection:" + e);
    }

    return textList;
  }

  /**
   * Like the three-argument form, but a width cut is moved back to just after the last character
   * of the cut piece that occurs in wrapStr. With wrapStr " " and room for eight characters,
   * "hello world" gives "hello " and "world". If no such character occurs, the breakText position
   * stands. wrapStr must not be null; "" turns the search off.
   */
  public final static String[] getParagraph(String textString, Paint paint,
      int lineWidth, String wrapStr)
  {
    if ((textString == null) || (paint == null) || (lineWidth <= 0))
    {
      return null;
    }
    if (textString.equals(""))
    {
      return new String[]{""};
    }
    String[] textList = null;
    Vector tmpTextList = new Vector(2);
    try
    {
      String str = textString;
      while (!str.equals(""))
      {
        int nlIndex = str.indexOf("\n");
        boolean fullWordsFlag = false;
        if (nlIndex == -1)
        {
          nlIndex = str.length();
          if (paint.measureText(str) > lineWidth)
          {
            fullWordsFlag = true;
          }
        }
        if ((nlIndex > 0) && (paint.measureText(str.substring(0, nlIndex)) > lineWidth))
        {
          fullWordsFlag = true;
        }
        if (fullWordsFlag)
        {
          nlIndex = paint.breakText(str.substring(0, nlIndex), true, lineWidth, null);
          if (!wrapStr.equals(""))
          {
            // move the break back to the last wrap character
            int i = nlIndex;
            do
            {
              if (wrapStr.indexOf(str.charAt(i - 1)) != -1)
              {
                nlIndex = i;
                break;
              }
            } while (--i != 0);
          }

          tmpTextList.addElement(str.substring(0, nlIndex));
        }
        else
        {
          if (fullWordsFlag && !wrapStr.equals(""))
          {
            int i = nlIndex;
            do
            {
              if (wrapStr.indexOf(str.charAt(i - 1)) != -1)
              {
                nlIndex = i;
                break;
              }
            } while (--i != 0);
          }
          tmpTextList.addElement(str.substring(0, nlIndex));
        }
        if (nlIndex == str.length())
        {
          str = "";
        }
        else if (str.charAt(nlIndex) == '\n')
        {
          nlIndex++;
          str = str.substring(nlIndex);
        }
        else
        {
          str = str.substring(nlIndex);
        }
      }

      if (tmpTextList.size() > 0)
      {
        textList = new String[tmpTextList.size()];
        tmpTextList.copyInto(textList);
        tmpTextList.removeAllElements();
        tmpTextList.clear();
      }
    } catch (Exception e)
    {
      Utils.printOutToConsole("getSubsection:" + e);
    }

    return textList;
  }

  /**
   * Build.MODEL with spaces removed and dashes turned into underscores.
   */
  public final static String getPhoneModel()
  {
    String name = Build.MODEL;
    return name.replace(" ", "").replace("-", "_").trim();
  }

  /**
   * Build.DEVICE, normalised the same way.
   */
  public final static String getPhoneTarget()
  {
    String target = Build.DEVICE;
    return target.replace(" ", "").replace("-", "_").trim();
  }

  /**
   * Copies the oPlatform config key into HttpManager.OPLATFORM.
   */
  public static final void getPlatform(Activity activity)
  {
    HttpManager.OPLATFORM = getConfigStringFormAsset(activity, "oPlatform");

  }

  public final static String getPlayform()
  {
    return "Android";
  }

  /**
   * Display width and height in pixels joined by '*', for example "720*1280"; readServerFile sends
   * it as the resolution parameter.
   */
  public static final String getResolution(Activity activity)
  {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    String x = String.valueOf(dm.widthPixels);
    String y = String.valueOf(dm.heightPixels);
    x = x.concat("*").concat(y);
    return x;
  }

  /**
   * Looks up a resource id by name and type in the app's own package; 0 means no such resource.
   */
  public final static int getResourcesId(Context context, String name,
      String type)
  {
    return context.getResources().getIdentifier(name, type,
        context.getPackageName());
  }

  /**
   * Root of external storage with a trailing '/', or "" when it is not mounted.
   */
  public static String getSDCardRoot()
  {
    if (isSDCardExists())
      return Environment.getExternalStorageDirectory().toString() + "/";
    return "";
  }

  /**
   * Hex text of HMac.SHA1 over bytes; null for null input or a null digest.
   */
  public static String getSHA1(byte[] bytes)
  {
    String sha1Hex = null;
    if (bytes != null)
    {
      byte[] result = HMac.SHA1(bytes);
      if (result != null)
      {
        sha1Hex = HMac.byteArrayToHexString(result);
      }
    }
    return sha1Hex;
  }

  /**
   * Scales a config pixel value to the screen width and truncates: 10 with SCALEDATEX 0.75 gives
   * 7. Gives 0 before calculateScreenSize has run.
   */
  public final static int getScaledValueX(float value)
  {
    return (int) (SCALEDATEX * value);
  }

  /**
   * The vertical counterpart, using SCALEDATEY.
   */
  public final static int getScaledValueY(float value)
  {
    return (int) (SCALEDATEY * value);
  }

  /**
   * Like getInnerTableValue, but a nested table is turned into a LuaObject and converted by a
   * recursive call, so the map holds a HashMap for it. The nested call pushes and later pops its
   * own table, leaving this walk's key in place. An error in the outer walk is not caught and
   * reaches the caller; one in a nested conversion prints its stack trace and skips that key.
   */
  public static HashMap getTableValue(LuaObject paramLuaTable)
  {
    HashMap paramHashMap = new HashMap();
    paramLuaTable.push();
    Component.LUASTATE.pushNil();
    while (Component.LUASTATE.next(-2) != 0)
    {
      String key = "";
      String value = "";
      if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue())
      {
        key = Double.toString(Component.LUASTATE.toNumber(-2));
      }
      else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue())
      {
        key = Component.LUASTATE.toString(-2);
      }
      if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue())
      {
        try
        {
          Object object = Component.LUASTATE.toJavaObject(-1);
          paramHashMap.put(key, getTableValue(((LuaObject) object)));
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {

        if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue())
        {
          value = Double.toString(Component.LUASTATE.toNumber(-1));
        }
        else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue())
        {
          value = Component.LUASTATE.toString(-1);
        }
        paramHashMap.put(key, value);
      }
      Component.LUASTATE.pop(1);
    }
    Component.LUASTATE.pop(1);
    return paramHashMap;
  }

  /**
   * Maps "bold" to Typeface style 1 and "normal" to 0, case ignored; any other value, or null,
   * gives null.
   */
  public final static Typeface getTypeFace(String type)
  {
    Typeface typeface = null;
    try
    {
      if (type.equalsIgnoreCase("bold"))
      {
        typeface = Typeface.defaultFromStyle(1);
      }
      else if (type.equalsIgnoreCase("normal"))
      {
        typeface = Typeface.defaultFromStyle(0);
      }
    } catch (Exception e)
    {
    }

    return typeface;
  }

  /**
   * Builds a UUID whose high 64 bits are the hash code of the ANDROID_ID setting and whose low 64
   * bits combine the hash codes of the device id and SIM serial. The same inputs always give the
   * same UUID; a missing value enters as the text "null". Needs Utils.activity.
   */
  public final static String getUUID()
  {
    final TelephonyManager tm = (TelephonyManager) Utils.getActivity()
        .getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    final String tmDevice, tmSerial, androidId;
    tmDevice = "" + tm.getDeviceId();
    tmSerial = "" + tm.getSimSerialNumber();
    androidId = ""
        + Settings.Secure.getString(Utils.getActivity()
            .getContentResolver(), Settings.Secure.ANDROID_ID);
    UUID deviceUuid = new UUID(androidId.hashCode(),
        ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
    return deviceUuid.toString();
  }

  /**
   * Drops one leading '#', if there is one.
   */
  public final static String getValidColorString(String oldColor)
  {
    String result = oldColor;
    if (oldColor.startsWith("#"))
    {
      result = oldColor.substring(1);
    }
    return result;
  }

  public final static String getVersion()
  {
    return Build.VERSION.RELEASE;
  }

  /**
   * Version name from the package manager, or "1.0" when the package cannot be found.
   */
  public static final String getVersionName(Activity activity)
  {
    String versionName = "";
    try
    {
      versionName = activity.getPackageManager().getPackageInfo(
          activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
    } catch (PackageManager.NameNotFoundException e)
    {
      printException(e);
      versionName = "1.0";
    }
    return versionName;
  }

  /**
   * Finds location at or after from and returns the text between its end and the next to
   * character: with aString <a id="x1">, location id=" and to the double quote it returns x1.
   * Returns null when location is absent, no to follows, or the value would be empty.
   */
  final public static String getXMLResponseAttribute(String aString,
      String location, int from, char to)
  {
    String returnString = null;
    int checkTag = aString.indexOf(location, from);
    if (checkTag >= 0)
    {
      int checkTailPoint = checkTag + location.length();
      int checkToolTipHead = aString.indexOf(to, checkTailPoint);
      if (checkToolTipHead > checkTailPoint)
      {
        returnString = aString.substring(checkTailPoint, checkToolTipHead);
      }
    }
    return returnString;
  }

  /**
   * Decompresses a whole gzip member held in memory: checks the header, skips optional header
   * fields, sizes the output from the length in the trailer, then decodes deflate blocks until the
   * one marked last. It uses the static bit reader, so calls must not overlap, and a trailer
   * length smaller than the real output makes a copy run past the array and throw.
   */
  final public static byte[] gunzip(byte[] gzipped) throws IOException
  {
    // The first two bytes must be the gzip signature and the third the deflate method; anything
    // else throws IOException.
    if ((gzipped[0] != 31) || (gzipped[1] != -117))
    {
      throw new IOException("压缩数据格式错误!");
    }
    else if (gzipped[2] != 8)
    {
      throw new IOException("压缩数据方法错误!");
    }

    // Header flag bits: 4 adds an extra field, 8 a zero-terminated name, 16 a zero-terminated
    // comment and 2 a two-byte header checksum, skipped in that order.
    byte flags = gzipped[3];

    // The fixed part of the header is ten bytes long.
    inputPos = 10;

    bitCount = bitBuffer = 0;

    if ((flags & 4) != 0)
    {
      // readBits(16) reads the two-byte little-endian extra length and moves past it; adding the
      // length skips the field itself.
      inputPos += readBits(gzipped, 16);
    }
    if ((flags & 8) != 0)
    {
      while (gzipped[inputPos++] != 0)
        ;
    }
    if ((flags & 16) != 0)
    {
      while (gzipped[inputPos++] != 0)
        ;
    }
    if ((flags & 2) != 0)
    {
      inputPos += 2;
    }

    // the uncompressed size is stored in the last four bytes
    int savePos = inputPos;
    // The last four bytes hold the uncompressed size, little-endian; two 16-bit reads assemble it.
    inputPos = gzipped.length - 4;
    int output = readBits(gzipped, 16) | (readBits(gzipped, 16) << 16);

    byte[] result = new byte[output];

    // Back to the first compressed byte; the bit reader is cleared next because the trailer reads
    // moved it.
    inputPos = savePos;

    output = 0;

    bitBuffer = bitCount = 0;

    boolean lastBlock = false;
    do
    {
      // Each block starts with a last-block bit, then a two-bit type: 0 stored, 1 fixed codes, 2
      // dynamic codes; 3 is rejected below.
      lastBlock = (readBits(gzipped, 1) == 1);

      int type = readBits(gzipped, 2);

      byte[] literalCodeLengths;
      byte[] distanceCodeLengths;

      if (type == 0)
      {
        // stored block
        bitCount = 0;
        // Clearing the bit position skips to the next byte boundary; the 16-bit LEN follows and
        // its two-byte complement is skipped without a check.
        int len = readBits(gzipped, 16);
        inputPos += 2;

        System.arraycopy(gzipped, inputPos, result, output, len);
        inputPos += len;

        output += len;
        // In a do-while, continue goes to the lastBlock test, so a stored last block ends
        // decoding.
        continue;
      }

      if (type == 1)
      {
        // fixed Huffman codes
        literalCodeLengths = new byte[288];
        // Fixed literal lengths: symbols 0-143 and 280-287 take 8 bits, 144-255 take 9 and 256-279
        // take 7.
        for (int i = 0, n = literalCodeLengths.length; i < n; i++)
        {
          if ((i < 144) || (i > 279))
            literalCodeLengths[i] = 8;
          else if (i < 256)
            literalCodeLengths[i] = 9;
          else
            literalCodeLengths[i] = 7;
        }

        // Fixed distance codes are all five bits long.
        distanceCodeLengths = new byte[32];
        for (int i = 0, n = distanceCodeLengths.length; i < n; i++)
        {
          distanceCodeLengths[i] = 5;
        }

      }
      else if (type == 2)
      {
        // dynamic Huffman codes
        int numLiteralCodes = readBits(gzipped, 5) + 257;
        // Counts from the block header: 257 plus 5 bits of literal/length codes, 1 plus 5 bits of
        // distance codes, 4 plus 4 bits of code-length lengths.
        int numDistanceCodes = readBits(gzipped, 5) + 1;
        int numCodeLengthCodes = readBits(gzipped, 4) + 4;

        // Entries not listed stay 0, meaning unused; the three-bit lengths arrive in
        // codeLengthOrder, not by symbol.
        byte codeLengthCodeLengths[] = new byte[codeLengthOrder.length];
        for (int i = 0; i < numCodeLengthCodes; i++)
        {
          codeLengthCodeLengths[codeLengthOrder[i]] = (byte) readBits(gzipped,
              3);
        }

        int[] codeLengthCodes;
        codeLengthCodes = buildHuffmanTable(codeLengthCodeLengths);

        // The literal and distance length lists are decoded one after the other with the same
        // code-length tree.
        literalCodeLengths = decodeCodeLengths(gzipped, codeLengthCodes,
            numLiteralCodes);
        distanceCodeLengths = decodeCodeLengths(gzipped, codeLengthCodes,
            numDistanceCodes);
      }
      else
      {
        throw new IOException("不能正确解压数据.");
      }

      // Both trees are rebuilt for every block.
      int[] literalCodes = buildHuffmanTable(literalCodeLengths);
      int[] distanceCodes = buildHuffmanTable(distanceCodeLengths);

      int symbol;
      do
      {
        symbol = decodeSymbol(gzipped, literalCodes);
        // Below 256 is a literal byte, 256 ends the block and 257-285 start a back-reference.
        if (symbol < 256)
        {
          result[output++] = (byte) symbol;
        }
        else if (symbol > 256)
        {

          // Symbol 266, for example, becomes index 9: base length 13 plus one extra bit, so 13 or
          // 14.
          symbol -= 257;
          int length = lengths[symbol];

          if (extraBitsLength[symbol] > 0)
          {
            length += readBits(gzipped, extraBitsLength[symbol]);
          }

          symbol = decodeSymbol(gzipped, distanceCodes);
          // Distance code 4, for example, has base 5 and one extra bit, so 5 or 6 bytes back.
          int distance = distance_lengths[symbol];

          if (extraBitsDistance[symbol] > 0)
          {
            distance += readBits(gzipped, extraBitsDistance[symbol]);

          }
          // When the source overlaps the bytes being written, the copy goes in steps of distance
          // bytes, each reading only finished output. Distance 1 with length 4 copies one byte
          // three times in the loop and once more after it, repeating the last byte four times.
          for (; distance < length; length -= distance)
          {
            System.arraycopy(result, output - distance, result, output,
                distance);
            output += distance;
          }
          System.arraycopy(result, output - distance, result, output, length);
          output += length;
        }
        else
        {
          // End-of-block symbol.
          break;
        }
      } while (true);
    } while (!lastBlock);

    return result;
  }

  /**
   * Base match lengths for length symbols 257 to 285, indexed by symbol - 257; extraBitsLength
   * gives how many bits to add to each base.
   */
  private static final int lengths[] = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15,
      17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227,
      258};

  /**
   * Base distances for the 30 distance codes; extraBitsDistance gives the bits to add.
   */
  private static final int distance_lengths[] = {1, 2, 3, 4, 5, 7, 9, 13, 17,
      25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
      4097, 6145, 8193, 12289, 16385, 24577};

  private static final int extraBitsLength[] = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
      1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};

  private static final int extraBitsDistance[] = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
      4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

  /**
   * Order in which the three-bit lengths of the code-length alphabet appear in a dynamic block
   * header.
   */
  private static final int codeLengthOrder[] = {16, 17, 18, 0, 8, 7, 9, 6, 10,
      5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

  // derives the key and iv for local encrypted files from device and package identifiers
  public static void initCustomerSecretKey(Activity activity)
  {
    try
    {
      // A missing device id enters the seed as "".
      String deviceId = ((TelephonyManager) activity
          .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      String device = Build.DEVICE;
      String packageName = activity.getPackageName();
      String pkg = packageName == null ? "com.zalnolia.tools" : packageName;
      // Seed text: device id, device name, package name and two fixed words, encoded with the
      // default charset before both digests.
      String seed = (deviceId == null ? "" : deviceId)
          .concat(device == null ? "" : device).concat(pkg)
          .concat("pubmodulus").concat("HmacMD5");
      byte[] sha = HMac.SHA1(seed.getBytes());
      byte[] md5 = MD5.getMD5(seed.getBytes());
      // keyMaterial is the HMac.SHA1 result followed by the MD5.getMD5 result;
      // ClientHello.getAESKey derives the key from it.
      byte[] keyMaterial = new byte[sha.length + md5.length];
      System.arraycopy(sha, 0, keyMaterial, 0, sha.length);
      System.arraycopy(md5, 0, keyMaterial, sha.length, md5.length);
      AESCipher.customerKey_ = ClientHello.getAESKey(keyMaterial);
      AESCipher.customerIv_ = new byte[16];
      // The IV is the last 16 bytes of keyMaterial in reverse: iv[0] is the final byte, iv[15] the
      // sixteenth from the end.
      for (int i = 0; i < 16; i++)
      {
        AESCipher.customerIv_[i] = keyMaterial[keyMaterial.length - 1 - i];
      }
    } catch (Exception e)
    {
      // Failures are only printed; readFileByDecrypt and saveFileByEncrypt then run with whatever
      // key and IV AESCipher already holds.
      printOutToConsole(e);
    }
  }

  /**
   * With flag true replaces every "&" by "***###"; with flag false the arrays are swapped and
   * "***###" turns back into "&". null and "" come back as they are. Text that already holds
   * "***###" is also turned into "&" by the reverse step.
   */
  public static final String insteadOfSpecillCharacter(String data, boolean flag)
  {
    if (data != null && !data.equalsIgnoreCase(""))
    {
      String[] standard = {"&"};
      String[] id = {"***###"};
      if (!flag)
      {
        String[] temp = standard;
        standard = id;
        id = temp;
      }
      int length = standard.length;
      for (int i = 0; i < length; i++)
      {
        data = data.replace(standard[i], id[i]);
      }
    }
    return data;

  }


  /**
   * Writes i as four big-endian bytes, the inverse of byteArrayToIntInNBO: 258 gives {0, 0, 1, 2}.
   */
  public final static byte[] intToByteArrayInNBO(int i)
  {
    byte[] bytes = new byte[4];
    for (int off = 0; off < 4; off++)
    {
      bytes[off] = (byte) (i >>> (24 - 8 * off));
    }
    return bytes;
  }

  /**
   * Inserts a dot six digits from the right, the inverse of strCoordToInt: 12345678 gives
   * "12.345678". Fewer than six characters make the insert index negative and throw.
   */
  final public static String intToFloatCoord(int coord)
  {
    StringBuffer formatedCoord = new StringBuffer();
    formatedCoord.append(coord);
    formatedCoord.insert(formatedCoord.length() - 6, '.');
    return formatedCoord.toString();
  }

  public static boolean isAlertPrompt()
  {
    return alertPrompt;
  }

  public static boolean isDevelopmentMode()
  {
    return developmentMode;
  }

  public static boolean isPrintMessage()
  {
    return printMessage;
  }

  /**
   * True only for ? ! - : , ; . and the single and double quotes.
   */
  final public static boolean isPunct(char aChar)
  {
    boolean isPunct = false;
    switch (aChar)
    {
      case '?':
      case '!':
      case '-':
      case ':':
      case ',':
      case ';':
      case '.':
      case '\'':
      case '"':
        isPunct = true;
        break;

    }
    return isPunct;
  }

  public static boolean isSDCardExists()
  {
    return Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED);
  }

  /**
   * True only for space, carriage return, newline and tab.
   */
  final public static boolean isWhitespace(char aChar)
  {
    if (aChar == ' ' || aChar == '\r' || aChar == '\n' || aChar == '\t')
    {
      return true;
    }
    return false;
  }

  /**
   * Concatenates the arrays in order, skipping null ones; no arguments gives null and only nulls
   * give an empty array.
   */
  public final static byte[] jogBytes(byte[]... ins) throws Exception
  {
    byte[] desBys = null;
    if (ins.length != 0)
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      for (byte[] in : ins)
      {
        if (in != null)
        {
          bos.write(in);
        }
      }
      try
      {
        bos.flush();
      } catch (Exception e)
      {
        Utils.printException(e);
      }
      desBys = bos.toByteArray();
      try
      {
        bos.close();
      } catch (Exception e)
      {
        Utils.printException(e);
      }
    }
    return desBys;
  }

  /**
   * Builds a user agent from a fixed product prefix, the given version and a fixed platform
   * suffix, separated by '/'.
   */
  public final static String makeUserAgent(String version)
  {
    StringBuffer sb = new StringBuffer("LightPole/");
    sb.append(version).append("/").append("android1.5");
    return sb.toString();
  }

  /**
   * Finds the next line break in text that may hold simple markup tags and reports it in lineInfo:
   * [0] last character of the line, [1] where the next line starts, [2] the break kind, [3] first
   * character after skipped blanks. It returns the next start position, or -1 when the text ends
   * first, with only lineInfo[3] updated then. Kind 0 is a width break or a <br> tag, 1 a <p> tag,
   * 2 a newline or another recognised tag.
   */
  public final static int nextLineLayout(char[] textArray, int pos,
      Paint paint, int lineWidth, int firstPos, int[] lineInfo,
      boolean clearBlank)
  {
    int wordWidth = 0;
    int lineLength = textArray.length;
    int lineStart = pos;
    // With clearBlank, leading spaces and tabs are skipped and stay before lineInfo[3].
    if (clearBlank)
    {
      while ((pos < lineLength)
          && ((textArray[pos] == ' ') || (textArray[pos] == '\t')))
      {
        pos++;
      }
    }
    lineInfo[3] = pos;

    // pPos remembers the last break candidate, a space, tab or unrecognised '<'; lineStart means
    // none yet.
    int pPos = lineStart;
    while (pos < lineLength)
    {
      switch (textArray[pos])
      {
        case ' ':
        case '\t':
          pPos = pos;
          break;
        // A newline ends the line before itself and the next line starts after it.
        case '\n':
          lineInfo[0] = pos - 1;
          lineInfo[1] = pos + 1;
          lineInfo[2] = 2;
          return pos + 1;
        case '<':
        {
          // short tag closed within 8 characters
          int l = pos;
          // Looks for a '>' within eight characters of the '<'; a short tag found there ends the
          // line right after the tag.
          while ((l < lineLength - 1) && (l - pos < 8))
          {
            l++;
            if (textArray[l] == '>')
            {
              int nextPos = pos + 2;
              int isSelfEndTag = pos + 3;
              char firstTag = Character.toLowerCase(textArray[pos + 1]);
              // <p>, <p/> and <p ...>: the letter p followed by '>', '/' or a space gives kind 1.
              if ((firstTag == 'p')
                  && ((nextPos == l) || (textArray[nextPos] == '/') || (textArray[nextPos] == ' ')))
              {
                lineInfo[0] = pos - 1;
                lineInfo[1] = l + 1;
                lineInfo[2] = 1;
                return l + 1;
              }
              else if ((firstTag == 'b')
                  && ((nextPos == l) || ((Character.toLowerCase(textArray[nextPos]) == 'r')
                      && ((isSelfEndTag == l) || (textArray[isSelfEndTag] == '/') || (textArray[isSelfEndTag] == ' ')))))
              {
                lineInfo[0] = pos - 1;
                lineInfo[1] = l + 1;
                lineInfo[2] = ((nextPos == l) ? 2 : 0);
                return l + 1;
              }
              else if ((firstTag == '/') || (firstTag == 'i')
                  || (firstTag == 'e') || (firstTag == 's')
                  || (firstTag == 'c') || (firstTag == 't')
                  || (firstTag == 'h'))
              {
                lineInfo[0] = pos - 1;
                lineInfo[1] = l + 1;
                lineInfo[2] = 2;
                return l + 1;
              }
            }
          }
          char firstTag = Character.toLowerCase(textArray[pos + 1]);
          // For <a the first word after the tag name, and for <f the tag name itself, is compared
          // with href, font, targ, titl and rel; on a match the line ends after the tag's '>',
          // otherwise one past where that word was looked for.
          if (((lineLength - pos) >= 5) && ((firstTag == 'a') || (firstTag == 'f')))
          {
            int nextPos = pos + 1;
            if (firstTag == 'a')
            {
              nextPos = pos + 2;
              while (nextPos < lineLength)
              {
                if (textArray[nextPos] == ' ')
                {
                  nextPos++;
                }
                else
                {
                  break;
                }
              }
            }
            int isEndPos = nextPos;
            if ((lineLength - nextPos) > 3)
            {
              char secondTag = Character.toLowerCase(textArray[nextPos]);
              char thirdTag = Character.toLowerCase(textArray[(nextPos + 1)]);
              char fourthTag = Character.toLowerCase(textArray[(nextPos + 2)]);
              char fifthTag = Character.toLowerCase(textArray[(nextPos + 3)]);
              if (((secondTag == 'h') && (thirdTag == 'r')
                  && (fourthTag == 'e') && (fifthTag == 'f')) || ((secondTag == 'f')
                  && (thirdTag == 'o') && (fourthTag == 'n') && (fifthTag == 't'))
                  || ((secondTag == 't') && (thirdTag == 'a')
                      && (fourthTag == 'r') && (fifthTag == 'g'))
                  || ((secondTag == 't') && (thirdTag == 'i')
                      && (fourthTag == 't') && (fifthTag == 'l')) || ((secondTag == 'r')
                  && (thirdTag == 'e') && (fourthTag == 'l')))
              {
                while (isEndPos < lineLength)
                {
                  if (textArray[isEndPos] != '>')
                  {
                    isEndPos++;
                  }
                  else
                  {
                    break;
                  }
                }
              }
            }
            lineInfo[0] = (pos - 1);
            // Clamped so the next start recorded never passes the last index of the text.
            lineInfo[1] = ((isEndPos + 1 < lineLength) ? isEndPos + 1
                : lineLength - 1);
            lineInfo[2] = 2;
            return isEndPos + 1;
          }
          else if ((((lineLength - pos) >= 8) && ((firstTag == 'p')
              || (firstTag == 'i') || (firstTag == 'l') || (firstTag == 's')
              || (firstTag == 't') || (firstTag == 'd'))) || (firstTag == '/'))
          {
            // Longer tags starting with p, i, l, s, t or d, and any closing tag, end the line
            // after their '>'; with no '>' the position returned is one past the end.
            int nextPos = pos + 2;
            while (nextPos < lineLength)
            {
              if (textArray[nextPos] != '>')
              {
                nextPos++;
              }
              else
              {
                break;
              }
            }
            lineInfo[0] = (pos - 1);
            lineInfo[1] = (nextPos + 1);
            lineInfo[2] = 2;
            return nextPos + 1;
          }
          // Any other '<' is treated like a space, a place the line may break.
          pPos = pos;
          break;
        }
        default:
          break;
      }
      // Characters are measured one by one and truncated as they are summed.
      wordWidth = (int) (wordWidth + paint.measureText(String.valueOf(textArray[pos])));

      // A line is full once the summed width reaches lineWidth, not only when it passes it.
      if (wordWidth < lineWidth)
      {
        pos++;
        continue;
      }
      // With no break candidate the line ends before the overflowing character; with one, the
      // candidate itself starts the next line, so a space there is skipped next time when
      // clearBlank is set.
      if (pPos == lineStart)
      {
        if (pos != lineStart)
        {
          pos--;
        }
      }
      else
      {
        pos = pPos;
      }
      lineInfo[0] = pos - 1;
      lineInfo[1] = pos;
      lineInfo[2] = 0;
      return pos;
    }
    return -1;
  }

  /**
   * Returns the index where text must be cut so it fits lineWidth with ellipsisWidth to spare, the
   * index of a newline met first, or -1 when the text ends or turns out to fit without an
   * ellipsis. With 10-pixel characters, width 50 and a 15-pixel ellipsis, "abcdefg" returns 3,
   * while "abcde" returns -1 since its full width is exactly 50.
   */
  public final static int nextLinePosition(char[] textArray, int pos,
      Paint paint, int lineWidth, int ellipsisWidth)
  {
    int wordWidth = 0;
    int lineLength = textArray.length;

    while (pos < lineLength)
    {
      if (textArray[pos] == '\n')
      {
        return pos;
      }

      wordWidth = (int) (wordWidth + paint.measureText(String.valueOf(textArray[pos])));
      if (wordWidth + ellipsisWidth > lineWidth)
      {
        // Adds the width of everything after pos; with wordWidth this is the width of the text
        // from the starting position to the end.
        int remainWordWidth = (int) paint.measureText(textArray, pos + 1,
            lineLength - pos - 1);
        // the rest still fits without an ellipsis
        if (wordWidth + remainWordWidth <= lineWidth)
        {
          pos = -1;
        }
        return pos;
      }
      pos++;
    }
    return -1;
  }

  /**
   * Parses year-month-dayThours:minutes:seconds, with an optional fraction and an optional +hh:mm,
   * -hh:mm or Z suffix, and returns milliseconds. The fields are set in the device's default time
   * zone, then the offset is added: +05:30 becomes -19800 seconds, -05:30 becomes +19800, and Z
   * adds nothing. A string without 'T' throws IOException; missing seconds or a non-numeric field
   * throws while parsing.
   */
  public static final long parseISO8601(String strRC3339) throws Exception
  {
    printOutToConsole(strRC3339);
    int tIdx = strRC3339.indexOf('T');
    if (tIdx == -1)
    {
      throw new IOException("错误的数据格式");
    }
    String date = strRC3339.substring(0, tIdx);
    String reducedStr = strRC3339.substring(tIdx + 1);
    int tzStartIdx = -1;
    String time;
    if (tzStartIdx == -1)
    {
      time = reducedStr.substring(0);
    }
    else
    {
      time = reducedStr.substring(0, tzStartIdx);
    }

    int idx = date.indexOf('-');
    int year = Integer.parseInt(date.substring(0, idx));
    int idx2 = date.indexOf('-', idx + 1);
    int month = Integer.parseInt(date.substring(idx + 1, idx2));
    int day = Integer.parseInt(date.substring(idx2 + 1));

    idx = time.indexOf(':');
    int hrs = Integer.parseInt(time.substring(0, idx));
    idx2 = time.indexOf(':', idx + 1);
    int mins = Integer.parseInt(time.substring(idx + 1, idx2));

    int tzOff = 0;
    String negNum = null;
    idx = idx2 + 1;
    // A '+' sets tzOff to 1 here, which the next step flips to -1; a '-' leaves it 0 here and the
    // next step sets 1.
    idx2 = time.indexOf('+', idx);
    if (idx2 == -1)
    {
      idx2 = time.indexOf('-', idx);
    }
    else
    {
      negNum = time.substring(idx2 + 1);
      tzOff = 1;
    }
    if (idx2 == -1)
    {
      idx2 = time.indexOf('Z', idx);
    }
    else
    {
      negNum = time.substring(idx2 + 1);
      tzOff = (tzOff == 1) ? -1 : 1;
    }
    if (idx2 == -1)
    {
      idx2 = time.length();
    }
    else
    {
      if (negNum != null)
      {
        int idx3 = negNum.indexOf(':', 0);
        if (idx3 != -1)
        {
          try
          {
            int numVal = Integer.parseInt(negNum.substring(0, idx3)) * 3600;
            numVal += (Integer.parseInt(negNum.substring(idx3 + 1)) * 60);
            tzOff *= numVal;
          } catch (Exception e)
          {
            tzOff = 0;
          }
        }
      }
    }
    int secs = 0;
    // Seconds run from after the second colon up to a '.' or the offset; the fraction is dropped.
    if (idx2 > idx)
    {
      int idx3 = time.indexOf('.', idx);
      secs = Integer.parseInt(time.substring(idx, idx3 == -1 ? idx2 : idx3));
    }

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DATE, day);
    calendar.set(Calendar.HOUR_OF_DAY, hrs);
    calendar.set(Calendar.MINUTE, mins);
    calendar.set(Calendar.SECOND, secs);
    // Milliseconds are zeroed so the result does not carry the current time's milliseconds from
    // Calendar.getInstance.
    calendar.set(Calendar.MILLISECOND, 0);

    printOutToConsole("date: " + year + "-" + month + "-" + day + " " + hrs
        + ":" + mins + ":" + secs + " time " + calendar.getTime());
    printOutToConsole("timezone offset " + tzOff);

    return calendar.getTime().getTime() + tzOff * 1000;
  }

  /**
   * Prints the stack trace only when printMessage is on.
   */
  final public static void printException(Exception e)
  {
    if (printMessage)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sends strings and byte arrays to their own overloads for chunked or per-byte output; anything
   * else goes to System.out through toString.
   */
  final public static void printOutToConsole(Object objectInstance)
  {
    if (printMessage)
    {
      if (objectInstance instanceof String)
      {
        printOutToConsole((String) objectInstance);
      }
      else if (objectInstance instanceof byte[])
      {
        printOutToConsole((byte[]) objectInstance);
      }
      else
      {
        System.out.println(objectInstance);
      }
    }
  }

  /**
   * Writes to System.err with a "Debug = " prefix, in pieces of 3000 characters when longer: 7000
   * characters print as 3000, 3000 and 1000.
   */
  final public static void printOutToConsole(String stringInstance)
  {
    if (printMessage)
    {
      int length = stringInstance.length();
      if (length > 3000)
      {
        int begin = 0;
        int end = 0;
        int maxLength = 3000;
        while (begin < length)
        {
          end += maxLength;
          if (end > length)
          {
            end = length;
          }
          String debug = stringInstance.substring(begin, end);
          System.err.println("Debug = " + debug);
          begin += 3000;
        }
      }
      else
      {
        System.err.println("Debug = " + stringInstance);
      }
    }
  }

  /**
   * Prints one line per byte with its index; null prints nothing.
   */
  final public static void printOutToConsole(byte[] byteArray)
  {
    if (printMessage)
    {
      if (byteArray != null)
      {
        for (int i = 0; i < byteArray.length; i++)
        {
          System.out.print("[" + i + "] : \t");
          System.out.println(byteArray[i]);
        }
      }
    }
  }

  final public static void printThrowable(Throwable throwable)
  {
    if (printMessage)
    {
      throwable.printStackTrace();
    }
  }

  /**
   * Reads a whole file into an array sized by available(); returns null when the file is missing
   * or opening fails.
   */
  public final static byte[] readFile(String path)
  {
    byte[] ret = null;
    FileInputStream is = null;
    try
    {
      File file = new File(path);
      if (!file.exists())
      {
        return ret;
      }

      is = new FileInputStream(file);
      ret = new byte[is.available()];
      is.read(ret);
    } catch (FileNotFoundException e)
    {
      printException(e);
    } catch (IOException e)
    {
      printException(e);
    } catch (Exception e)
    {
      printException(e);
    } finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        } catch (IOException e)
        {
        }
      }
    }

    return ret;
  }

  /**
   * readFile followed by AESCipher.decrypt with customerKey_ and customerIv_, which
   * initCustomerSecretKey sets up; null when the file is missing or decryption throws.
   */
  public static final byte[] readFileByDecrypt(String path)
  {
    byte[] result = readFile(path);
    if (result != null)
    {
      try
      {
        result = AESCipher.decrypt(result, AESCipher.customerKey_, AESCipher.customerIv_);

      } catch (Exception e)
      {
        result = null;
        printException(e);
      }
    }
    return result;
  }

  /**
   * Reads one serialized object from an app-private file; null when the file is missing, corrupt
   * or names an unknown class.
   */
  public static Object readFromFile(Activity activity, String fileName)
  {
    try
    {
      ObjectInputStream inputStream = new ObjectInputStream(activity.openFileInput(fileName));
      Object ret = inputStream.readObject();
      inputStream.close();
      return ret;
    } catch (StreamCorruptedException e)
    {
      printException(e);
    } catch (FileNotFoundException e)
    {
      printException(e);
    } catch (IOException e)
    {
      printException(e);
    } catch (ClassNotFoundException e)
    {
      printException(e);
    }
    return null;
  }

  /**
   * Tries each store until one returns data: the OFFSTORED zip check, the OFFSTORED normal check,
   * write-resources under FILEROOT decrypted, temp-resources read as is in development mode, then
   * the bundled assets in images/, audios/ or videos/ by MIME type, or the asset root for other
   * types. Paths under FILEROOT must resolve inside it, and an empty asset counts as missing.
   * Returns null when every step fails or throws.
   */
  public static byte[] readLocalFile(String fileName)
  {
    byte[] data = null;
    if (!TextUtils.isEmpty(fileName))
    {
      try
      {
        data = BaseView.OFFSTORED.checkOffLineFile_ZipForEach(null, fileName);
        if (data == null)
        {
          data = BaseView.OFFSTORED.checkOffLineFile_Normal(fileName);
        }
        if (data == null)
        {
          String writeFullPath = OffStoreDownload.FILEROOT.concat("write-resources/").concat(fileName);
          data = isUnderFileRoot(writeFullPath) ? readFileByDecrypt(writeFullPath) : null;
        }
        if (Utils.isDevelopmentMode() && (data == null))
        {
          String tempFullPath = OffStoreDownload.FILEROOT.concat("temp-resources/").concat(fileName);
          data = isUnderFileRoot(tempFullPath) ? readFile(tempFullPath) : null;
        }
        if (data == null && activity != null)
        {
          File localFile = new File(fileName);
          String folderName = "";
          if (Utils.getMIMEType(localFile).equalsIgnoreCase("image"))
            folderName = "images/";
          else if (Utils.getMIMEType(localFile).equalsIgnoreCase("audio"))
            folderName = "audios/";
          else if (Utils.getMIMEType(localFile).equalsIgnoreCase("video"))
            folderName = "videos/";
          byte[] asset = getFromAsset(folderName + fileName);
          if (asset != null && asset.length > 0)
          {
            data = asset;
          }
        }
      } catch (Exception e)
      {
        printException(e);
      }
    }
    return data;
  }

  /**
   * UTF-8 text of readLocalFile, or "" when nothing is found.
   */
  public static String readLocalFileForStr(String fileName)
  {
    byte[] data = readLocalFile(fileName);
    if (data != null)
    {
      try
      {
        return new String(data, "UTF-8");

      } catch (UnsupportedEncodingException e)
      {
        printException(e);
      }
    }
    return "";
  }

  /**
   * Reads through readLocalFile; in development mode a missing or empty result is fetched with
   * readServerFile and written to temp-resources, where readLocalFile looks next time in that
   * mode.
   */
  public static byte[] readResFile(String fileName)
  {
    byte[] fb = null;
    if (!TextUtils.isEmpty(fileName))
    {
      fb = readLocalFile(fileName);
      if ((Utils.isDevelopmentMode()) && (fb == null || fb.length == 0))
      {
        fb = readServerFile(fileName);
        String temppath = "temp-resources/".concat(fileName);
        Utils.saveFile(temppath, fb);
      }
    }
    return fb;
  }

  public static String readResFileForStr(String fileName)
  {
    String value = "";
    try
    {
      byte[] data = readResFile(fileName);
      if (data != null)
      {
        value = new String(data, "UTF-8");
      }
    } catch (Exception e)
    {
      value = "";
      printException(e);
    }
    return value;
  }

  /**
   * Requests one resource from the server: POSTs name=channels plus the path, platform and
   * resolution to ConfigManager.SERVER_URI followed by the GET_RESFILE_URI config value. For
   * "images/a.png" the body reads name=channels/images/a.png&platform=P&resolution=720*1280. A
   * reply holding "<error" counts as failure. Returns the reply bytes or null; on null it posts a
   * ResourceDownloadErrorToast to the UI thread, which needs Utils.activity.
   */
  public static byte[] readServerFile(String fileName)
  {
    byte[] data = null;
    StringBuffer body = new StringBuffer();
    if (!TextUtils.isEmpty(fileName))
    {
      try
      {
        String getResUri = getConfigStringFormAsset(activity,
            "GET_RESFILE_URI");
        String uri = ConfigManager.SERVER_URI;
        uri = uri.concat(getResUri);
        if (!fileName.startsWith("/"))
        {
          fileName = "/" + fileName;
        }
        String platform = getConfigStringFormAsset(activity, "offstoreplatform");
        String resolution = getResolution(activity);
        body.append("name=channels").append(fileName).append("&");
        body.append("platform=").append(platform).append("&");
        body.append("resolution=").append(resolution);
        String reqestdata = body.toString();
        printOutToConsole("download from server uri:" + uri);
        printOutToConsole("download from server body:" + reqestdata);

        // When ClientHello.mTlsVersion is at most ClientHello.TLS_VERSION_1_3, the body is sent
        // encrypted with the client key and the reply decrypted with the server key.
        if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3)
        {
          reqestdata = AESCipher.encrypt(reqestdata, AESCipher.clientKey_, AESCipher.clientIv_);
        }
        HttpManager manager = new HttpManager(activity);
        Object result = manager.sendPostRequest(uri, reqestdata, null, null);
        if (result != null)
        {
          if (result instanceof String)
          {
            String temp = (String) result;
            if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3)
            {
              temp = AESCipher.decrypt(temp, AESCipher.serverKey_, AESCipher.serverIv_);
            }
            if (!TextUtils.isEmpty(temp))
            {
              if (temp.indexOf("<error") == -1)
              {
                // A string reply becomes bytes in the default charset.
                data = temp.getBytes();
              }
              else
              {
                printOutToConsole("reply error ：" + temp);
              }
            }
          }
          else if (result instanceof byte[])
          {
            byte[] temp = (byte[]) result;
            if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3)
            {
              // A byte reply is read as UTF-8 Base64 text and decoded before decryption.
              temp = AESCipher.decrypt(Base64.decodeToBytes(new String(temp,
                  "UTF-8")), AESCipher.serverKey_, AESCipher.serverIv_);
            }
            data = temp;
            String error = new String(temp, "UTF-8");
            if (error.indexOf("<error") != -1)
            {
              data = null;
              printOutToConsole("reply error ：" + error);
            }
          }
        }
      } catch (Exception e)
      {
        printException(e);
      }
    }
    if (data != null)
    {
      printOutToConsole("资源下载成功! " + body.toString());
    }
    else
    {
      printOutToConsole("资源下载失败! " + body.toString());
      getActivity().runOnUiThread(new ResourceDownloadErrorToast(body));
    }
    return data;
  }

  public static String readServerFileForStr(String fileName)
  {
    String value = "";
    try
    {
      byte[] data = readServerFile(fileName);
      if (data != null)
      {
        value = new String(data, "UTF-8");

      }
    } catch (Exception e)
    {
      value = "";
      printException(e);
    }
    return value;
  }

  /**
   * Sets Component.TEXTCOLOR from the textColor config key by colour name, case ignored; a
   * missing, empty or unknown name leaves black.
   */
  public static void readTextClolr(Activity activity)
  {
    String temp = Utils.getConfigStringFormAsset(activity, "textColor");
    Component.TEXTCOLOR = Color.BLACK;
    if (temp != null && !temp.equals(""))
    {
      if (temp.equalsIgnoreCase("black"))
      {
        Component.TEXTCOLOR = Color.BLACK;
      }
      else if (temp.equalsIgnoreCase("BLUE"))
      {
        Component.TEXTCOLOR = Color.BLUE;
      }
      else if (temp.equalsIgnoreCase("CYAN"))
      {
        Component.TEXTCOLOR = Color.CYAN;
      }
      else if (temp.equalsIgnoreCase("dkgray"))
      {
        Component.TEXTCOLOR = Color.DKGRAY;
      }
      else if (temp.equalsIgnoreCase("white"))
      {
        Component.TEXTCOLOR = Color.WHITE;
      }
      else if (temp.equalsIgnoreCase("gray"))
      {
        Component.TEXTCOLOR = Color.GRAY;
      }
      else if (temp.equalsIgnoreCase("green"))
      {
        Component.TEXTCOLOR = Color.GREEN;
      }
      else if (temp.equalsIgnoreCase("ltgray"))
      {
        Component.TEXTCOLOR = Color.LTGRAY;
      }
      else if (temp.equalsIgnoreCase("magenta"))
      {
        Component.TEXTCOLOR = Color.MAGENTA;
      }
      else if (temp.equalsIgnoreCase("red"))
      {
        Component.TEXTCOLOR = Color.RED;
      }
      else if (temp.equalsIgnoreCase("transparent"))
      {
        Component.TEXTCOLOR = Color.TRANSPARENT;
      }
      else if (temp.equalsIgnoreCase("yellow"))
      {
        Component.TEXTCOLOR = Color.YELLOW;
      }
    }
  }

  /**
   * Starts a su shell, writes the command and exit to it and waits for the process to end. Returns
   * false only when starting, writing or waiting throws; the command's exit status is not checked,
   * so true does not mean the command succeeded.
   */
  public final static boolean runRootCommand(String routCommand)
  {
    Process localProcess = null;
    DataOutputStream localOS = null;

    try
    {
      localProcess = Runtime.getRuntime().exec("su");
      localOS = new DataOutputStream(localProcess.getOutputStream());
      localOS.writeBytes(routCommand + "\n");
      localOS.writeBytes("exit\n");
      localOS.flush();
      localProcess.waitFor();
    } catch (Exception e)
    {
      Utils.printException(e);
      return false;
    } finally
    {
      try
      {
        if (localOS != null)
          localOS.close();
        localProcess.destroy();
      } catch (Exception e)
      {
      }
    }
    return true;
  }

  /**
   * Serialises writeObject into an app-private file, replacing it; errors are only logged.
   */
  public static void saveFile(Activity activity, Object writeObject, String fileName)
  {
    try
    {
      ObjectOutputStream outputStream = new ObjectOutputStream(
          activity.openFileOutput(fileName, Activity.MODE_PRIVATE));
      outputStream.writeObject(writeObject);
      outputStream.close();
    } catch (FileNotFoundException e)
    {
      printException(e);
    } catch (IOException e)
    {
      printException(e);
    }
  }

  /**
   * Takes a path relative to FILEROOT: empty ones and ones that resolve outside FILEROOT are
   * ignored, one ending in '/' creates that directory, anything else is written with the bytes.
   */
  public static void saveFile(String strPath, byte[] bytes)
  {
    if (strPath == null || strPath.equals(""))
    {
      return;
    }
    strPath = OffStoreDownload.FILEROOT.concat(strPath);
    if (!isUnderFileRoot(strPath))
    {
      return;
    }
    if (strPath.endsWith("/"))
    {
      createPath(strPath);
    }
    else
    {
      writeBytesToFile(strPath, bytes);
    }
  }

  /**
   * Encrypts data with the customer key and IV and writes it under FILEROOT; an empty path, null
   * data, a path outside FILEROOT or an encryption failure writes nothing.
   */
  public static void saveFileByEncrypt(String path, byte[] data)
  {
    if (TextUtils.isEmpty(path))
    {
      return;
    }
    if (data == null)
    {
      return;
    }
    path = OffStoreDownload.FILEROOT.concat(path);
    if (!isUnderFileRoot(path))
    {
      return;
    }
    try
    {
      data = AESCipher.encrypt(data, AESCipher.customerKey_, AESCipher.customerIv_);
    } catch (Exception e)
    {
      printException(e);
      return;
    }
    writeBytesToFile(path, data);
  }

  /**
   * Opens the messaging app with phoneNo and shorturl filled in and returns "0"; the user still
   * sends it. Checks run in order and return "1" for empty text, "2" for an empty number and "3"
   * for a number not exactly 11 characters long.
   */
  public static final String sendSms(String phoneNo, String shorturl)
  {
    String sendSign = "0";
    if (TextUtils.isEmpty(shorturl))
    {
      sendSign = "1";
    }
    else if (TextUtils.isEmpty(phoneNo))
    {
      sendSign = "2";
    }
    else if (phoneNo.length() != 11)
    {
      sendSign = "3";
    }
    else
    {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("smsto:".concat(phoneNo)));
      intent.putExtra("sms_body", shorturl);
      activity.startActivity(intent);
    }
    return sendSign;
  }

  public static final void setActivity(Activity activity)
  {
    Utils.activity = activity;
  }

  /**
   * Reads brHeight from the config, 0 when missing or empty, scaled with SCALEDATEY, so it must
   * run after setScale; a non-numeric value throws NumberFormatException.
   */
  public static void setBrHeight()
  {
    String brHeightStr = Utils.getConfigStringFormAsset(Utils.getActivity(),
        "brHeight");
    if (brHeightStr == null || brHeightStr.equals(""))
      brHeightStr = "0";
    brHeight = Utils.getScaledValueY(Integer.parseInt(brHeightStr));
    Utils.printOutToConsole("Config设置的br节点高度经过缩放后为:" + brHeight);
  }

  /**
   * Reads three config flags, each turned on only by the text "true" in any case and never turned
   * off, then stores the activity. The config is read before setActivity, so a first call with a
   * null activity needs Utils.activity already set.
   */
  public final static void setPrint(Activity activity)
  {
    String value = getConfigStringFormAsset(activity, "isprintMessage");
    if (value.equalsIgnoreCase("true"))
    {
      printMessage = true;
    }
    value = getConfigStringFormAsset(activity, "isDevelopmentMode");
    if (value.equalsIgnoreCase("true"))
    {
      developmentMode = true;
    }
    value = getConfigStringFormAsset(activity, "isAlertPrompt");
    if (value.equalsIgnoreCase("true"))
    {
      alertPrompt = true;
    }
    setActivity(activity);
  }

  /**
   * Computes SHA-1 over the UTF-8 bytes of source and writes the 160-bit digest as 27 characters
   * of the Base64 alphabet plus a final '='.
   */
  public final static String sha1(String source) throws Exception
  {
    byte[] tab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        .getBytes();
    byte[] bytes = source.getBytes("UTF-8");

    // Padded length in 32-bit words: room for the message, the 0x80 byte and the 64-bit length,
    // rounded up to whole 16-word blocks. 3 bytes need one block, 56 bytes need two.
    int[] data = new int[((source.getBytes("UTF-8").length + 8) >> 6) + 1 << 4];

    int i = 0;
    while (i < bytes.length)
    {
      // Places byte i at bit 24 - 8 * (i mod 4) of word i / 4, so the first byte of each group of
      // four sits in the top bits.
      data[i >> 2] |= bytes[i] << 24 - i % 4 * 8;
      i++;
    }

    // Appends the single 1 bit that starts the padding.
    data[i >> 2] |= 0x80 << 24 - i % 4 * 8;
    // The last word holds the message length in bits, 24 for three bytes; the word before it, the
    // high half of the 64-bit length, stays 0.
    data[data.length - 1] = source.getBytes("UTF-8").length * 8;

    int[] w = new int[80];
    // The five SHA-1 starting words.
    int a = 1732584193;
    int b = -271733879;
    int c = -1732584194;
    int d = 271733878;
    int e = -1009589776;

    for (int g = 0; g < data.length; g += 16)
    {
      int olda = a;
      int oldb = b;
      int oldc = c;
      int oldd = d;
      int olde = e;

      // Eighty rounds per block; from round 16 on, each schedule word is the XOR of four earlier
      // ones rotated left by one bit.
      for (int j = 0; j < 80; j++)
      {
        if (j < 16)
        {
          w[j] = data[g + j];
        }
        else
        {
          int n = w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16];
          w[j] = n >>> 31 | n << 1;
        }

        // a rotated left by 5, plus e, the schedule word, and the round function and constant
        // chosen below.
        int t = a << 5 | a >>> 27;
        t += e;
        t += w[j];

        // Rounds 0-19 use choose, 20-39 and 60-79 parity, 40-59 majority, each with its own
        // constant.
        if (j < 20)
        {
          t += 1518500249 + (b & c | ~b & d);
        }
        else if (j < 40)
        {
          t += 1859775393 + (b ^ c ^ d);
        }
        else if (j < 60)
        {
          t += -1894007588 + (b & c | b & d | c & d);
        }
        else
        {
          t += -899497514 + (b ^ c ^ d);
        }
        e = d;
        d = c;
        c = b >>> 2 | b << 30;
        b = a;
        a = t;
      }
      // Each block's result is added to the state from before it.
      a += olda;
      b += oldb;
      c += oldc;
      d += oldd;
      e += olde;
    }
    // the trailing zero word is read by the last output character
    int[] digest = new int[]{a, b, c, d, e, 0};

    // 27 characters of 6 bits cover 162 bits, two more than the digest; the final byte holds '='.
    byte[] output = new byte[28];
    for (int buf = 0; buf < output.length - 1;)
    {
      i = buf * 6 >> 5;
      int wordoffset = (buf * 6) & 0x1f;
      // A 6-bit group either lies inside one word or, at offsets 28 and 30, spans two. Character
      // 26 starts at bit 156, offset 28 of word 4, and takes its last two bits from the zero word.
      if (wordoffset <= 26)
      {
        int offset = 32 - (wordoffset + 6);
        // offset is the shift that brings this group down to the low six bits.
        output[buf++] = tab[(digest[i] >> offset) & 0x3f];
      }
      else if (wordoffset == 28)
      {
        int temp = (digest[i] & 0x0f) << 2;
        i++;
        temp |= (digest[i] >> 30) & 0x03;
        output[buf++] = tab[(temp & 0x3f)];
      }
      else
      {
        int temp = (digest[i] & 0x03) << 4;
        i++;
        temp |= (digest[i] >> 28) & 0x0f;
        output[buf++] = tab[(temp & 0x3f)];
      }
    }

    // 0x3d is '=', padding the 27 characters to 28.
    output[output.length - 1] = 0x3d;

    return new String(output);
  }


  /**
   * Turns a decimal coordinate into an integer with exactly six fraction digits: the dot is
   * dropped, extra fraction digits are cut and missing ones padded with zeros. "12.5" gives
   * 12500000, "12.3456789" gives 12345678 and "12" gives 12000000. Results beyond the int range
   * throw NumberFormatException.
   */
  final public static int strCoordToInt(String str)
  {
    char[] cArray = str.toCharArray();
    StringBuffer buf = new StringBuffer();
    int n = 0;
    boolean matchComma = false;
    for (int i = 0; i < cArray.length && n < 6; i++)
    {
      if (cArray[i] == '.')
      {
        matchComma = true;
      }
      else
      {
        buf.append(cArray[i]);
        if (matchComma)
        {
          n++;
        }
      }
    }
    while (n < 6)
    {
      buf.append('0');
      n++;
    }
    return Integer.parseInt(buf.toString());
  }

  /**
   * Splits src at every occurrence of str through splitInto; returns null when splitting throws,
   * for example on null input.
   */
  public final static String[] string2Array(String src, String str)
  {
    String[] wipeData = null;
    try
    {
      Vector vector = new Vector(5, 1);
      splitInto(src, str, vector);
      vector.trimToSize();
      wipeData = new String[vector.size()];
      vector.copyInto(wipeData);
      vector.removeAllElements();
    } catch (Exception localException)
    {
    }
    return wipeData;
  }

  /**
   * regionMatches over the longer length fails whenever the lengths differ, so this acts as
   * equals, or equalsIgnoreCase when ignoreCase is set, with false for nulls.
   */
  public final static boolean stringMatch(boolean ignoreCase, String str1,
      String str2)
  {
    if ((str1 == null) || (str2 == null))
    {
      return false;
    }
    int length = Math.max(str1.length(), str2.length());
    return str1.regionMatches(ignoreCase, 0, str2, 0, length);
  }

  /**
   * Decodes &quot;, &amp;, &lt;, &gt;, &nbsp; (to a plain space) and numeric &#NNN; references in
   * one pass. lastPos holds the index of a pending '&', -1 when none. A pending reference not
   * closed within five characters, or followed by another '&', is copied as plain text, as is one
   * that is not recognised: "a & b;" stays as it is, while "&lt;b&gt;" gives "<b>".
   */
  final public static String unescapeHTML(String aStr)
  {
    char[] chars = aStr.toCharArray();
    int capPos = 0, lastPos = -1;

    char[] afterTaste = new char[chars.length];

    for (int pos = 0; pos < chars.length; pos++)
    {
      switch (chars[pos])
      {
        case '&':
        {
          while ((lastPos >= 0) && (lastPos < pos))
          {
            afterTaste[capPos++] = chars[(lastPos++)];
          }
          lastPos = pos;
        }
        break;

        case ';':
        {
          int escapeChar = -1;
          int i;

          if (lastPos >= 0)
          {
            // Numeric references may hold only digits; any other character makes the reference
            // unrecognised.
            if (chars[(lastPos + 1)] == '#')
            {
              escapeChar = 0;

              for (i = lastPos + 2; i < pos; i++)
              {
                if ((chars[i] >= '0') && (chars[i] <= '9'))
                {
                  escapeChar *= 10;
                  escapeChar += (chars[i] - '0');
                }
                else
                {
                  escapeChar = -1;
                  break;
                }
              }
            }
            else
            {
              int a = lastPos + 1;
              int b = lastPos + 2;
              int c = lastPos + 3;
              int d = lastPos + 4;
              int e = lastPos + 5;

              if ((chars[a] == 'q') && (chars[b] == 'u') && (chars[c] == 'o')
                  && (chars[d] == 't') && (e == pos))
                escapeChar = 34;
              else if ((chars[a] == 'a') && (chars[b] == 'm')
                  && (chars[c] == 'p') && (d == pos))
                escapeChar = 38;
              else if ((chars[a] == 'l') && (chars[b] == 't')
                  && (c == pos))
                escapeChar = 60;
              else if ((chars[a] == 'g') && (chars[b] == 't')
                  && (c == pos))
                escapeChar = 62;
              else if ((chars[a] == 'n') && (chars[b] == 'b')
                  && (chars[c] == 's') && (chars[d] == 'p') && (e == pos))
                escapeChar = 32;

              // named entities are written directly
              if (escapeChar != -1)
              {
                afterTaste[(capPos++)] = (char) escapeChar;
                lastPos = -1;
                break;
              }
            }
          }

          // Numeric codes map as follows: braces stay, 147 and 148 give a double quote, 146 an
          // apostrophe, 151 a '-', 133 three dots, and every other number, ordinary letters
          // included, gives a space.
          if (escapeChar >= 0)
          {
            switch (escapeChar)
            {

              case '}':
                escapeChar = '}';
                break;

              case '{':
                escapeChar = '{';
                break;

              case 147:
              case 148:
                escapeChar = '"';
                break;

              case 146:
                escapeChar = '\'';
                break;

              case 151:
                escapeChar = '-';
                break;

              case 133:
                for (int d = 0; d < 3; d++)
                  afterTaste[(capPos++)] = '.';
                escapeChar = -1;
                break;

              default:
                escapeChar = 32;
            }

            if (escapeChar != -1)
              afterTaste[(capPos++)] = (char) escapeChar;
          }
          else if (lastPos >= 0)
          {
            for (int d = lastPos; d <= pos; d++)
            {
              afterTaste[(capPos++)] = chars[d];
            }

          }
          else
          {
            afterTaste[capPos] = chars[pos];
            capPos++;
          }

          lastPos = -1;
        }
        break;
        default:

          if (lastPos < 0)
          {
            afterTaste[capPos] = chars[pos];
            capPos++;
          }
          else if ((lastPos >= 0) && (pos - lastPos > 5))
          {
            while (lastPos <= pos)
            {
              afterTaste[capPos++] = chars[(lastPos++)];
            }
            lastPos = -1;
          }

      }

    }

    // A reference left open at the end is copied as it is.
    while ((lastPos >= 0) && (lastPos < chars.length))
    {
      afterTaste[capPos++] = chars[(lastPos++)];
    }
    return String.valueOf(afterTaste, 0, capPos);
  }

  /**
   * Turns each %XX into a byte value, then rebuilds characters from UTF-8: a lead byte sets how
   * many continuation bytes follow and its payload bits, each continuation byte shifts in six
   * more, and the character is written when the count reaches zero. "%e4%b8%ad" gives U+4E2D.
   * Plain ASCII passes through and '+' is not turned into a space; null gives null.
   */
  final public static String unescapeURIComponent(String aStr)
  {
    if (aStr != null)
    {
      StringBuffer sb = new StringBuffer();
      char c;
      int followBytesFlag = -1;
      int data = 0;
      for (int i = 0, len = aStr.length(); i < len; i++)
      {
        c = aStr.charAt(i);
        switch (c)
        {
          case '%':
            // Reads the two hex digits after '%' in either case; a '%' in the last two positions
            // throws StringIndexOutOfBoundsException.
            c = aStr.charAt(++i);
            int hexVal = (Character.isDigit(c) ? c - '0'
                : 10 + Character.toLowerCase(c) - 'a') & 0xf;
            c = aStr.charAt(++i);
            hexVal = ((hexVal << 4) | (Character.isDigit(c) ? c - '0'
                : 10 + Character.toLowerCase(c) - 'a') & 0xf);
            c = (char) hexVal;
            break;
        }

        if ((c & 0xc0) == 0x80)
        {
          data = (data << 6) | (c & 0x3f);
          followBytesFlag--;
          if (followBytesFlag == 0)
          {
            sb.append((char) data);
          }
        }
        else if ((c & 0x80) == 0x00)
        {
          sb.append((char) c);
        }
        else if ((c & 0xe0) == 0xc0)
        {
          data = (c & 0x1f);
          followBytesFlag = 1;
        }
        else if ((c & 0xf0) == 0xe0)
        {
          data = (c & 0x0f);
          followBytesFlag = 2;
        }
        else if ((c & 0xf8) == 0xf0)
        {
          data = (c & 0x07);
          followBytesFlag = 3;
        }
        else if ((c & 0xfc) == 0xf8)
        {
          data = (c & 0x03);
          followBytesFlag = 4;
        }
        else
        {
          data = (c & 0x01);
          followBytesFlag = 5;
        }
      }
      return sb.toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Opens fileName in private mode, which replaces its contents, and writes value; errors are only
   * logged.
   */
  public static final void updateFile(Activity activity, String fileName,
      byte[] value)
  {
    try
    {
      FileOutputStream fileOutputStream = activity.openFileOutput(fileName,
          Activity.MODE_PRIVATE);
      fileOutputStream.write(new byte[0]);
      fileOutputStream.write(value);
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (FileNotFoundException e)
    {
      printException(e);
    } catch (IOException e)
    {
      printException(e);
    } catch (Exception e)
    {
      printException(e);
    }
  }

  /**
   * Resolves both paths with getCanonicalPath, so "..", "." and symbolic links are followed, and
   * accepts the root itself or anything below it. The separator is added to the prefix so that a
   * sibling such as /x/root2/a is not taken as inside /x/root. Returns false when canonicalisation
   * throws.
   */
  private static boolean isUnderFileRoot(String path)
  {
    try
    {
      String base = new File(OffStoreDownload.FILEROOT).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e)
    {
      printException(e);
      return false;
    }
  }

  /**
   * Creates missing parent directories, then writes bytes over any old content; errors are only
   * logged, so callers cannot tell whether the file was written.
   */
  private static void writeBytesToFile(String filePath, byte[] bytes)
  {
    FileOutputStream out = null;
    try
    {
      File file = new File(filePath);
      if (!file.exists())
      {
        file.getParentFile().mkdirs();
      }
      file.createNewFile();
      out = new FileOutputStream(file);
      out.write(bytes);
    } catch (Exception e)
    {
      printException(e);
    } finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        } catch (IOException e)
        {
          printException(e);
        }
      }
    }
  }
}
