/*
 * Sends the app's HTTP requests over HttpURLConnection and turns the replies into Strings or byte
 * arrays. A request adds app and platform query parameters, opens a connection with cookie,
 * signature and proxy headers, writes the body, then reads, inflates, verifies and possibly
 * decrypts the reply. Each sendHttpRequest call borrows a slot number from a static pool, waiting
 * on the pool while it is empty, and its finally block returns the slot and wakes any waiters. The
 * cookie, cipher expiry, rehandshake flag, slot counters and gunzip's bit-reader position are
 * static fields, shared by every instance.
 */
package com.zalnolia.tools.httpconnect;

import android.app.Activity;

import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.crypto.HMac;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

/**
 * The two sendHttpRequest overloads do the real work; the other public methods set state or
 * delegate to them.
 */
public class HttpManager {
    /**
     * Replaced by every open in read and sendHttpRequest and disconnected in their finally blocks,
     * so it only points at a live connection while a request is running; cancel acts on whatever
     * it holds at that moment.
     */
    public HttpURLConnection hc_;
    /**
     * Set to true only in openConnectionWithLogs, once a connection object exists; nothing in this
     * class sets it back to false.
     */
    public boolean isReachable_;
    /**
     * Holds the HTTP status of the last sendHttpRequest attempt, or 1599 when the reply was marked
     * as a timeout.
     */
    public int responseCode_;
    /**
     * Static, so a cookie set through one instance is sent by all of them, both as X-Emp-Cookie
     * and as Cookie.
     */
    public static String COOKIE;
    /**
     * Raised by sendHttpRequest once cipherExpiryTime has passed, and cleared by the next
     * openConnectionWithLogs after it adds the X-Emp-Rehandshake header. Only the first connection
     * opened after the flag is raised carries that header.
     */
    private static boolean needRehandshake = false;
    /**
     * Absolute time in milliseconds taken from the X-Emp-CipherExpiry header; 0 means no expiry
     * has been received yet, and the expiry check is skipped.
     */
    private static long cipherExpiryTime = 0;
    
    /**
     * Counter behind prependSerial; it is incremented before use, so the first serial sent is 1.
     */
    public static long serialN_ = 0;
    /**
     * Kept in step with requestPropertyValues by setRequestProperty: the name at a given index
     * goes with the value at the same index.
     */
    private Stack requestPropertyNames;
    private Stack requestPropertyValues;
    /**
     * Method used by the sendPostRequest overload that takes a map and by sendPostRequestWML;
     * setGetType and setPostType switch it.
     */
    private String requestMethod = "POST";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final char MATCH = '"';
    
    public static String APPNAME;
    public static String OPLATFORM;
    
    /**
     * 0 opens the target URL directly. Any other value routes the request through the fixed proxy
     * URL in openConnection*, and only 1 parses the host and path and sends the host as
     * X-Online-Host.
     */
    public static int CONNECTYPE;
    
    /**
     * Set when a reply carries X-Emp-Signature: APP-Upgrading; the request then stops before the
     * status check.
     */
    public static boolean isAppUpgrading;
    /**
     * Set from the reply: true when the signature header says timeout (older versions) or the
     * first 20 decoded bytes are all zero (newer versions).
     */
    public static boolean isTimeout;
    
    /**
     * The static block reads this value once, at class initialisation, to size the slot pool and
     * slotCounters, so changing it later does not resize either.
     */
    public static byte GROUPNUM = 10;
    
    // 空闲的请求槽号
    private static Queue slotPool = null;
    
    // 每个槽号的消息序号
    private static long[] slotCounters = null;
    
    // 为空时每次加密都重新生成客户端随机数
    public static byte[] onceRNC = null;
    
    /**
     * Used only to read the app's version name for the user-agent header values.
     */
    private Activity activity;
    public static final String MIME_JSON = "application/json";
    public static final String MIME_ARC = "application/octet-stream";
    
    // 等待空闲槽号的线程
    private static Queue waitingThreads = new LinkedList();

    static {
        // slotPool is still null here because its field initialiser runs first, so the pool is
        // always filled with slots 0 to GROUPNUM-1, each with a message counter of 0.
        if (slotPool == null) {
            slotPool = new java.util.LinkedList();
            slotCounters = new long[GROUPNUM];
            for (int i=0; i<GROUPNUM; i++) {
                slotPool.offer(i);
                slotCounters[i] = 0;
            }
        }
    }
    
    /**
     * The activity must be non-null before any connection is opened, because both openConnection
     * methods read its version name.
     */
    public HttpManager(Activity act) {
        activity = act;
        requestPropertyNames = new Stack();
        requestPropertyValues = new Stack();
    }
    
    /**
     * Reads numberOfBits bits least-significant first, the order deflate uses. It continues in the
     * byte already held in bitBuffer, then pulls whole bytes from in at inputIndex. Example:
     * bitCount 3 and 7 bits wanted: the top 5 bits of the held byte fill value bits 0 to 4, the
     * next byte supplies the rest, and bitCount becomes (3+7)&7 = 2. A shift by 32 is taken mod
     * 32, so a request for 0 bits would get an all-ones mask; the callers test that the extra-bit
     * count is above zero.
     */
    private int readBits(byte[] in, int numberOfBits) {

        int value = 0;
        int someBits = 0;

        if (bitCount != 0) {
            value = bitBuffer >> bitCount;
            someBits = 8 - bitCount;
        }
        while (someBits < numberOfBits) {
            bitBuffer = in[inputIndex++] & 0xff;
            value |= bitBuffer << someBits;
            someBits += 8;
        }
        bitCount = (bitCount + numberOfBits) & 7;
        return value & ((-1) >>> (32 - numberOfBits));
    }

    /**
     * Walks a tree built by buildHuffmanTable one input bit at a time, starting from the root
     * entry at index 0. An inner entry is non-negative, with the child for a 0 bit in its high 16
     * bits and the child for a 1 bit in its low 16 bits. A leaf has the sign bit set, which ends
     * the loop, and its symbol sits in the low 16 bits. It shares inputIndex, bitBuffer and
     * bitCount with readBits, so the two calls can be freely interleaved.
     */
    private static int decodeSymbol(byte[] in, int[] huffmanTable) {
        int node = huffmanTable[0];

        while (node >= 0) {
            if (bitCount == 0) {
                // if all bits of current byte are read, we need to "refill" the
                // byte buffer
                bitBuffer = in[inputIndex++] & 0xff;
            }
            if ((bitBuffer & (1 << bitCount)) == 0) {
                node = huffmanTable[node >> 16];
            } else {
                node = huffmanTable[node & 0xffff];
            }

            // move on to the next bit
            bitCount = (bitCount + 1) & 7;
        }
        return node & 0xffff;
    }

    // 槽号 + 消息序号 + AES 密文，前面附加 HMAC 后 Base64 编码
    private String encryptPayload(int slot, String orig)
            throws Exception {
        // A null body is returned unchanged, and in that case the slot's message counter is not
        // advanced.
        if (null == orig) {
            return null;
        }

        // The slot number is sent as a single byte, which holds because slots run from 0 to
        // GROUPNUM-1.
        byte[] slotBuf = new byte[1];
        for (int i=0; i<1; i++) {
            slotBuf[i] = (byte) slot;
        }
        // Each slot has its own message counter, advanced before use: the first message in slot 3
        // carries counter 1, sent as eight big-endian bytes 00 00 00 00 00 00 00 01.
        long msn = slotCounters[slot];
        msn++;
        byte[] msNum = new byte[8];
        for (int i=0; i<msNum.length; i++) {
            // big-endian byte order
            msNum[i] = (byte)(msn >> (56-(i*8)));
        }
        slotCounters[slot] = msn;

        byte[] data = orig.getBytes();
        // When onceRNC is null, 32 fresh random bytes from ClientHello are used for each message;
        // otherwise the same preset bytes are used every time.
        byte[] rn = onceRNC;
        if (null == rn) {
            rn = ClientHello.getClientRandom(32);
        }
        // The random bytes and the plaintext are passed to Utils.jogBytes in that order, and its
        // result is what AES encrypts with the client key and IV held in AESCipher.
        data = Utils.jogBytes(rn, data);
        
        data = com.zalnolia.tools.crypto.AESCipher.encrypt(data, 
                com.zalnolia.tools.crypto.AESCipher.clientKey_, 
                com.zalnolia.tools.crypto.AESCipher.clientIv_);

        byte[] hmac;
        // The HMAC-SHA1 input is the slot byte, the counter bytes and the ciphertext, in that
        // order. When ClientHello has no client HMAC key yet, no MAC is computed and hmac is null.
        byte[] hmacSrc = Utils.jogBytes(slotBuf, msNum, data);

        if (null != ClientHello.clientHmacKey_) {
            hmac = com.zalnolia.tools.crypto.HMac.encryptHMAC(hmacSrc, 
                    ClientHello.clientHmacKey_, "HmacSHA1");
        } else {
            hmac = null;
        }
        // The returned Base64 text is built from the MAC followed by the same slot, counter and
        // ciphertext bytes that were MACed.
        hmacSrc = Utils.jogBytes(hmac, slotBuf, msNum, data);

        return com.zalnolia.tools.crypto.Base64.encode(hmacSrc);
    }
    
    /**
     * Below TLS_VERSION_1_1 the body is returned unchanged and serialN_ is not touched. Otherwise
     * the serial is incremented, written as eight big-endian bytes and Base64-encoded, and that
     * text is put before the body. A null body returns null without using up a serial.
     */
    private String prependSerial(String orig) {
        String ret = null;
        if (ClientHello.mTlsVersion < ClientHello.TLS_VERSION_1_1) {
            return orig;
        }

        if (null == orig) {
            return ret;
        }

        serialN_++;
        byte[] sn = new byte[8];
        for (int i=0; i<sn.length; i++) {
            // big-endian byte order
            sn[i] = (byte)(serialN_ >> (56-(i*8)));
        }
        String s_sn = com.zalnolia.tools.crypto.Base64.encode(sn);

        ret = s_sn + orig;
        return ret;
    }

    /**
     * With in_length -1 it copies until end of stream. Otherwise it copies at most in_length bytes
     * and stops early if the stream ends first. Example: in_length 1500 asks for 1024 bytes, then
     * at most 476.
     */
    private void copyStream(InputStream in, long in_length, ByteArrayOutputStream out)
    throws IOException {
        final byte[] buffer = new byte[1024];
        if (in_length != -1) {
            while (in_length > 0) {
                final int read = in.read(buffer, 0, in_length < buffer.length ? (int)in_length : buffer.length);

                if (read == -1) {
                    break;
                }

                in_length -= read;
                out.write(buffer, 0, read);
            }
        } else {
            while (true) {
                final int read = in.read(buffer);

                if (read == -1) {
                    break;
                }

                out.write(buffer, 0, read);
            }
        }
    }
    
    /**
     * Like copyStream but with 512-byte reads. The task is checked after each chunk is written,
     * and a stopped task raises CancelIOException. Progress through updateFinish is reported only
     * when a length is known; with -1 only the stop check runs.
     */
    private void copyStreamWithTask(InputStream in, long in_length, ByteArrayOutputStream out, WaitDialog.Task task)
        throws IOException, Exception, Error {
        final byte[] buffer = new byte[512];
        if (in_length != -1) {
            while (in_length > 0) {
                final int read = in.read(buffer, 0, in_length < buffer.length ? (int)in_length : buffer.length);

                if (read == -1) {
                    break;
                }

                in_length -= read;
                if (null != task) {
                    task.updateFinish(read);
                }
                out.write(buffer, 0, read);
                if (null != task) {
                    if (task.isStop()) {
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }                    
                }
            }
        } else {
            while (true) {
                final int read = in.read(buffer);

                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                if (null != task) {
                    if (task.isStop()) {
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }                    
                }
            }
        }
    }

    /**
     * Decodes numberOfValues code lengths using the code-length Huffman table. Symbol 16 repeats
     * the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18 writes 11 to 138 zeros.
     * For example, symbol 18 followed by 7 extra bits of 127 gives 11+127 = 138 zeros. lastValue
     * starts at 0 on each call. A repeat that runs past the array throws
     * IndexOutOfBoundsException, which gunzip turns into an IOException.
     */
    private byte[] readCodeLengths(byte[] in, int[] dynamicHuffmanTable, int numberOfValues) {
        byte[] values = new byte[numberOfValues];
        int index = 0;
        byte lastValue = 0;

        while (index < numberOfValues) {
            int number = decodeSymbol(in, dynamicHuffmanTable);

            int howOften;
            if (number == 16) {
                howOften = 3 + readBits(in, 2);
            } else if (number == 17) {
                lastValue = 0;
                howOften = 3 + readBits(in, 3);
            } else if (number == 18) {
                lastValue = 0;
                howOften = 11 + readBits(in, 7);
            } else {
                lastValue = (byte) number;
                values[index++] = (byte) number;
                howOften = 0;
            }
            for (int toAdd = 0; toAdd < howOften; toAdd++) {
                values[index++] = lastValue;
            }
        }
        return values;
    }

    /**
     * Extra-bit counts for length symbols 257 to 285, indexed by symbol minus 257; the last entry,
     * length 258, takes no extra bits.
     */
    private final static int LENGTH_BITS[] = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Base lengths for the same symbols. Example: symbol 266 is index 9, giving base 13 plus 1
     * extra bit, so 13 or 14.
     */
    private final static int LENGTH_OFFSET[] = { 3, 4, 5, 6, 7, 8, 9, 10, 11,
            13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131,
            163, 195, 227, 258 };
    /**
     * Extra-bit counts for distance codes 0 to 29, paired index by index with DIST_OFFSET.
     */
    private final static int DIST_BITS[] = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4,
            5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * Base distances. Example: code 6 gives base 9 plus 2 extra bits, so a distance from 9 to 12.
     */
    private final static int DIST_OFFSET[] = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
            33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049,
            3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    /**
     * Order in which a dynamic block header lists the 3-bit lengths of the code-length alphabet;
     * entries past numberOfCodeLengths stay 0.
     */
    private static final int CODE_LENGTH_ORDER[] = { 16, 17, 18, 0, 8, 7, 9, 6,
            10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    /**
     * Builds a canonical Huffman decoding tree from per-symbol code lengths of at most 15 bits. It
     * counts the symbols of each length, derives the first code of each length, then gives codes
     * to symbols in increasing order. Example: lengths {2,1,3,3} give first codes 0, 2 and 6 for
     * lengths 1, 2 and 3, so symbol 1 is 0, symbol 0 is 10, symbol 2 is 110 and symbol 3 is 111.
     */
    private static int[] buildHuffmanTable(byte[] codeLengths) {
        final int MAX_BITS = 16;
        int[] bitLengthCount = new int[MAX_BITS + 1];
        int number;
        for (number = 0; number < codeLengths.length; number++) {
            bitLengthCount[codeLengths[number]]++;
        }

        int code = 0;
        // Zeroing the count of length 0 keeps unused symbols from shifting the first code of
        // length 1.
        bitLengthCount[0] = 0;
        int nextCode[] = new int[MAX_BITS + 1];
        for (int bits = 1; bits <= MAX_BITS; bits++) {
            code = (code + bitLengthCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        // now build the huffman tree
        // we need a total of [number of codes]*2 tree entries, with two tree
        // entries per node. The root is therefore node 0.
        int[] huffmanTree = new int[16 + ((codeLengths.length - 1) << 1)];
        // Entry 0 is the root. No entry ever points back to it, so a child field of 0 can stand
        // for "not created yet".
        int freeNode = 1;
        for (number = 0; number < codeLengths.length; number++) {
            int bits = codeLengths[number];
            if (bits != 0) {
                code = nextCode[bits];
                nextCode[bits]++;
                int node = 0;
                // walk the code bits from the most significant one, creating
                // inner nodes as needed; the leaf is put in place afterwards
                for (int i = bits - 1; i >= 0; i--) {
                    // Code bits are walked from the most significant bit down. That matches
                    // decodeSymbol taking stream bits one at a time, because deflate stores
                    // Huffman codes starting with their top bit.
                    if ((code & (1 << i)) == 0) {
                        if (huffmanTree[node] >> 16 == 0) {
                            huffmanTree[node] |= freeNode << 16;
                            node = freeNode++;
                        } else {
                            // if an entry already exists, it must be an inner
                            // node
                            node = huffmanTree[node] >> 16;
                        }
                    } else {
                        if ((huffmanTree[node] & 0xffff) == 0) {
                            huffmanTree[node] |= freeNode;
                            node = freeNode++;
                        } else {
                            node = huffmanTree[node] & 0xffff;
                        }
                    }
                }
                // The sign bit marks a leaf, which is what ends decodeSymbol's loop; the symbol
                // number is kept in the low bits.
                huffmanTree[node] = 0x80000000 | number;
            }
        }
        return huffmanTree;

    }

    private String appendAppInfo(String url) {
        if (url.indexOf("?") == -1) {
            url = url.concat("?");
        }
        if (url.endsWith("?")) {
            url = url.concat("app=").concat(APPNAME);
        } else {
            url = url.concat("&app=").concat(APPNAME);
        }
        
        url = url.concat("&o=".concat(OPLATFORM));
        
        return url;
    }
    
    HttpURLConnection openConnection2(String url, String body, String httpMethod) 
        throws Exception, NoGatewayException 
    {
        URL urlLink = new URL(url);
        
        String Authorization;
        // checking authentication
        int index = url.indexOf('@');
        if (index != -1) {
            int index2 = url.indexOf("://");
            if (index2 == -1) {
                index2 = 0;
            } else {
                index2 += 3;
            }
            String auth = url.substring(index2, index);
            Authorization = "Basic " +com.zalnolia.tools.crypto.Base64.encode(auth.getBytes());
            url = "http://".concat(url.substring(index + 1));
        } else {
            Authorization = null;
        }

        String hostName = null;
        String urlStr = null;
        if(CONNECTYPE == 1)
        {
            int offset = url.indexOf("//") + 2;

            //Parsing the Host Name
            int end = url.indexOf('/', offset);
            if (end > 0) {
                hostName = url.substring(offset, end);
            } else {
                hostName = url;
            }
            offset = url.indexOf('/', offset);
            urlStr = url.substring(offset);
        }
        
        //正常发送请求，请求的URL为目标URL
        if(CONNECTYPE == 0)
        {
            hc_ = (HttpURLConnection) urlLink.openConnection();
        }
        else  // 手机网络为cmwap模式时，设置代理为10.0.0.172:80,requst请求的URL为请求的HOST和url文件结构两部分
        {
            urlLink = new URL("http://10.0.0.172:80".concat(urlStr));
            hc_ = (HttpURLConnection) urlLink.openConnection();
        }
        if (Authorization != null) {
            hc_.setRequestProperty("Authorization", Authorization);
        }
        
        if(CONNECTYPE == 1)
        {
            hc_.setRequestProperty("X-Online-Host",hostName);
        }
        // The method must be set before the headers that depend on it and before the connection is
        // used.
        hc_.setRequestMethod(httpMethod);

		hc_.setRequestProperty("Accept", "text/vnd.wap.wml");
		hc_.setRequestProperty("Android-Version", Utils.makeUserAgent(Utils.getVersionName(activity)));
        hc_.setRequestProperty("Pragma", "no-cache");
        hc_.setRequestProperty("Connection", "Keep-Alive");
        hc_.setRequestProperty("Proxy-Connection", "Keep-Alive");

        // 设置请求的压缩方式
        hc_.setRequestProperty("Accept-Encoding", "gzip,deflate");

        // Only POST gets a form-encoded Content-Type; this method offers no way to change it.
        if (httpMethod.equals(POST)) {
            hc_.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }

        // Set Cookie
        if (COOKIE != null) {
            hc_.setRequestProperty("X-Emp-Cookie", COOKIE);
            hc_.setRequestProperty("Cookie", COOKIE);
        }
        
        // Set sign
        if (null != body && null != ClientHello.clientHmacKey_) {
            // The signature is HMAC-SHA1 of the body text under the client HMAC key, computed only
            // once a key exists and a body was given. read passes a null body, so its requests are
            // never signed.
            String sign = HMac.encryptHMAC(body, ClientHello.clientHmacKey_, "HmacSHA1");
            hc_.setRequestProperty("X-EMP-Signature", sign);
        }
        return hc_;
    }
    
    /**
     * Opens the connection used by both sendHttpRequest overloads. Unlike openConnection2, it
     * takes the Accept and Content-Type values, defaulting them when null. It sends User-Agent,
     * applies a 60 s connect timeout and a 90 s read timeout, and consumes the needRehandshake
     * flag. The body arrives already serialised or encrypted, so the signature covers the bytes
     * actually sent. Only String bodies are signed; byte-array bodies get no signature header.
     */
    HttpURLConnection openConnectionWithLogs(String url,String httpMethod, String contentType, String accept, Object body) 
    throws NoGatewayException,Exception  
    {
        URL urlLink = new URL(url);
        String Authorization;
        // checking authentication
        int index = url.indexOf('@');
        if (index != -1) {
            int index2 = url.indexOf("://");
            if (index2 == -1) {
                index2 = 0;
            } else {
                index2 += 3;
            }
            String auth = url.substring(index2, index);
            Authorization = "Basic " +com.zalnolia.tools.crypto.Base64.encode(auth.getBytes());
            url = "http://".concat(url.substring(index + 1));
        } else {
            Authorization = null;
        }

        String hostName = null;
        String urlStr = null;
        if(CONNECTYPE == 1)
        {
            int offset = url.indexOf("//") + 2;

            //Parsing the Host Name
            int end = url.indexOf('/', offset);
            if (end > 0) {
                hostName = url.substring(offset, end);
            } else {
                hostName = url;
            }
            offset = url.indexOf('/', offset);
            urlStr = url.substring(offset);
           Utils.printOutToConsole("~~~~~~~~~~~~~~~~~~CMWAP~~~~~~~~~~~~~~~~~~~~~");
        }
        
        //正常发送请求，请求的URL为目标URL
        if(CONNECTYPE == 0)
        {
        	hc_ = (HttpURLConnection) urlLink.openConnection();
        	Utils.printOutToConsole("~~~~~~~~~~~~~~~~~~CMNET~~~~~~~~~~~~~~~~~~~~~");
        }
        else  // 手机网络为cmwap模式时，设置代理为10.0.0.172:80,requst请求的URL为请求的HOST和url文件结构两部分
        {
            urlLink = new URL("http://10.0.0.172:80".concat(urlStr));
            hc_ = (HttpURLConnection) urlLink.openConnection();
            Utils.printOutToConsole("~~~~~~~~~~~~~~~~~~CMWAP~~~~~~~~~~~~~~~~~~~~~");
        }
        // openConnection returns an object without touching the network, so this marks only that a
        // connection object was created.
        if(hc_ != null)
        {
            isReachable_ = true;
        }
        if (Authorization != null) {
            hc_.setRequestProperty("Authorization", Authorization);
        }
        
        if(CONNECTYPE == 1)
        {
            hc_.setRequestProperty("X-Online-Host",hostName);
        }
        hc_.setRequestMethod(httpMethod);

        if (accept == null) {
            accept = "text/vnd.wap.wml";
        }
		hc_.setRequestProperty("Accept", accept);
         Utils.printOutToConsole("request Accept ---> " + accept);
		hc_.setRequestProperty("User-Agent", Utils.makeUserAgent(Utils.getVersionName(activity)));
        hc_.setRequestProperty("Pragma", "no-cache");
        hc_.setRequestProperty("Connection", "Keep-Alive");
        hc_.setRequestProperty("Proxy-Connection", "Keep-Alive");
        if (httpMethod.equals(POST)) {
            if (contentType == null) {
                contentType = "application/x-www-form-urlencoded";
            }
            hc_.setRequestProperty("Content-Type", contentType);
            Utils.printOutToConsole("request Content-Type ---> " + contentType);
        }

        // Set Cookie
        if (COOKIE != null) {
            hc_.setRequestProperty("X-Emp-Cookie", COOKIE);
            hc_.setRequestProperty("Cookie", COOKIE);
        }
        
        // Set sign
        if (body instanceof String && null != ClientHello.clientHmacKey_) {
            String sign = HMac.encryptHMAC((String)body, ClientHello.clientHmacKey_, "HmacSHA1");
            hc_.setRequestProperty("X-Emp-Signature", sign);
        }
        
        //设置超时时间
        hc_.setConnectTimeout(60000);
        // The read timeout bounds each blocking read of the reply, not the whole transfer.
        hc_.setReadTimeout(90000);
        
        Utils.printOutToConsole("request cookie ---> " + (COOKIE != null ? "set" : "null"));
        // Clearing the flag here means a retry inside the same request, or any later request, does
        // not repeat the rehandshake header.
        if (needRehandshake) {
            hc_.setRequestProperty("X-Emp-Rehandshake", "1");
            needRehandshake = false;
        }
        return hc_;
    }

    /**
     * Disconnects whatever connection hc_ holds at the moment of the call.
     */
    public void cancel() {
    	if ( null != hc_) {
    		hc_.disconnect();
    	}
    }

    /**
     * Meant for connections handed out by getHttpConnection; a null argument is ignored.
     */
    public void closeConnection(HttpURLConnection httpCon) throws IOException {
        if (httpCon != null)
            httpCon.disconnect();
    }

    public String cookie() {
        return COOKIE;
    }

    /**
     * Returns an unconnected connection with the headers of openConnection2. The caller does the
     * I/O and must release it, for example with closeConnection.
     */
    public HttpURLConnection getHttpConnection(String urlString, String body, String method) 
        throws NoGatewayException,Exception  
    {
        return openConnection2(urlString, body, method);
    }

    /**
     * get Attribute value from xml Response data
     * 
     * @param xml
     *            xml Response data
     * @param attr
     *            Attribute's name
     * @param offset
     *            xml Response offset
     * @param attrEndChar (") end char
     * @return String
     */
    public String getXMLResponseAttribute(String xml, String attr, int offset,
            char attrEndChar) {
        // attr is expected to include the opening delimiter: with attr `type="` and end char `"`,
        // the text `<error type="x"/>` yields "x". A missing attribute returns null, and so does
        // an empty value, because then endIx equals stIx.
        int ix = xml.indexOf(attr, offset);
        if (ix >= 0) {
            final int stIx = ix + attr.length();
            int endIx = xml.indexOf(attrEndChar, stIx);
            if (endIx > stIx) {
                return xml.substring(stIx, endIx);
            }
        }

        return null;
    }

    /**
     * Decompress data by gzip algorithm.
     * 
     * @param data
     *            gzip format byte array
     * @return raw byte array
     * @throws java.io.IOException
     *             not a gzip format data, not a deflate algorithm or broken data
     */
    public byte[] gunzip(byte[] data) throws IOException {
        // A gzip stream needs at least a 10-byte header and an 8-byte trailer (CRC-32 and size),
        // hence the 18-byte minimum; compression method 8 is deflate.
        if (data.length < 18 || data[0] != (byte) 0x1f || data[1] != (byte) 0x8b) {
            throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_DATA_FORMAT"));
        }

        if (data[2] != 8) {
            throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_DATA_METHOD"));
        }
        try {
            byte flags = data[3];
            // The decoder position lives in the static fields, so it is reset here before the
            // header is parsed.
            inputIndex = 10;
            bitCount = 0;
            bitBuffer = 0;
            if ((flags & 4) != 0) {
                // FEXTRA: the 2-byte little-endian length is read (readBits moves inputIndex past
                // it), then that many extra bytes are skipped.
                inputIndex += readBits(data, 16);
            }
            if ((flags & 8) != 0) {
                // FNAME and then FCOMMENT are zero-terminated strings, skipped up to and including
                // their terminator; FHCRC is a 2-byte header CRC.
                while (data[inputIndex++] != 0)
                    ;
            }
            if ((flags & 16) != 0) {
                while (data[inputIndex++] != 0)
                    ;
            }
            if ((flags & 2) != 0) {
                inputIndex += 2;
            }

            // The uncompressed size is the last 4 bytes of the trailer, read as two little-endian
            // 16-bit halves. A size of 2^31 or more comes out negative and is rejected below.
            int lastId = inputIndex;
            inputIndex = data.length - 4;
            int lastLen = readBits(data, 16) | readBits(data, 16) << 16;

            // deflate cannot expand more than 1032 times the compressed size
            if (lastId > data.length - 8 || lastLen < 0
                    || lastLen > (long) data.length * 1032L) {
                throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_FAIL"));
            }

            byte[] out = new byte[lastLen];
            inputIndex = lastId;
            // read compressed data
            int outputIndex = 0;
            bitCount = 0;
            bitBuffer = 0;
            boolean lastBlock = false;
            // Each block starts with a final-block bit and a 2-bit type: 0 stored, 1 fixed
            // Huffman, 2 dynamic Huffman; 3 is rejected.
            while (!lastBlock) {
                if (readBits(data, 1) != 0) {
                    lastBlock = true;
                }
                final int deflateType = readBits(data, 2);
                if (deflateType == 0) {
                    // Stored blocks begin on a byte boundary. readBits has already moved
                    // inputIndex past the partly read byte, so clearing bitCount drops its
                    // leftover bits. LEN is then read, and the two bytes of its one's complement
                    // are skipped.
                    bitCount = 0;
                    int length = readBits(data, 16);
                    inputIndex += 2;
                    if (length > data.length - inputIndex || length > out.length - outputIndex) {
                        throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_FAIL"));
                    }
                    System.arraycopy(data, inputIndex, out, outputIndex, length);
                    inputIndex = length + inputIndex;
                    outputIndex = length + outputIndex;
                    continue;
                }
                byte[] literalCodeLengths = null;
                byte[] distCodeLengths = null;
                if (deflateType == 1) {
                    // 固定 Huffman 编码：字面量/长度码 0-143 位长度为 8，144-255 为 9，
                    // 256-279 为 7，280-287 为 8
                    literalCodeLengths = new byte[288];
                    // Symbols 286 and 287 get lengths too, so the fixed tree is complete even
                    // though those symbols never appear in valid data.
                    for (int pos = 0; pos < 288; pos++) {
                        literalCodeLengths[pos] = (pos < 144 || pos > 279) ? (byte) 8
                                : (pos < 256) ? (byte) 9 : (byte) 7;
                    }
                    // 距离的编码长度均为5
                    distCodeLengths = new byte[32];
                    for (int pos = 0; pos < distCodeLengths.length; pos++) {
                        distCodeLengths[pos] = 5;
                    }
                } else if (deflateType == 2) {
                    final int numberOfLiterals = readBits(data, 5) + 257;
                    final int numberOfDistances = readBits(data, 5) + 1;
                    final int numberOfCodeLengths = readBits(data, 4) + 4;
                    // read in code lengths for code length codes
                    byte[] codeLengths = new byte[19];
                    for (int codePos = 0; codePos < numberOfCodeLengths; codePos++) {
                        codeLengths[CODE_LENGTH_ORDER[codePos]] = (byte) readBits(data, 3);
                    }
                    int[] huffmanTable = buildHuffmanTable(codeLengths);
                    // read in literal and distance code lengths
                    literalCodeLengths = readCodeLengths(data, huffmanTable, numberOfLiterals);
                    // Both arrays are decoded with the same code-length table, one after the
                    // other, from the bit position where the first one stopped.
                    distCodeLengths = readCodeLengths(data, huffmanTable, numberOfDistances);
                } else {
                    throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_FAIL"));
                }
                // 建立Huffman 编码表
                int[] literalTable = buildHuffmanTable(literalCodeLengths);
                int[] distanceTable = buildHuffmanTable(distCodeLengths);
                // now decompress
                int index = 0;
                // Symbols below 256 are literal bytes, 256 ends the block, and 257 to 285 start a
                // length/distance back-reference.
                while (true) {
                    index = decodeSymbol(data, literalTable);
                    // if this is the end of block symbol, we're done here
                    if (index == 256) {
                        break;
                    }
                    if (index < 256) {
                        // otherwise, we have a "raw byte" to append to out
                        out[outputIndex++] = (byte) index;
                    } else { // otherwise it is a pair of length-distance
                        // Example: symbol 265 is index 8, base length 11 with 1 extra bit, so 11
                        // or 12 bytes are copied.
                        index -= 257;
                        int length = LENGTH_OFFSET[index];
                        if ((LENGTH_BITS[index]) > 0) {
                            length += readBits(data, LENGTH_BITS[index]);
                        }
                        // read in distance code from the distance table
                        index = decodeSymbol(data, distanceTable);
                        // get the distance based on that code
                        int distance = DIST_OFFSET[index];
                        if ((DIST_BITS[index]) > 0) {
                            distance = distance + readBits(data, DIST_BITS[index]);
                        }
                        // A distance may not reach before the start of the output, and a length
                        // may not run past the declared size.
                        if (distance > outputIndex || length > out.length - outputIndex) {
                            throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_FAIL"));
                        }
                        // System.arraycopy behaves as if through a temporary buffer, so an
                        // overlapping copy cannot repeat a short pattern in one call; the copy is
                        // done in distance-sized chunks. Example: output "ab", distance 2 and
                        // length 5 give "abab", then "ababab", then a last 1-byte copy, "abababa".
                        while (distance < length) {
                            System.arraycopy(out, outputIndex - distance, out, outputIndex, distance);
                            outputIndex += distance;
                            length -= distance;
                        }
                        System.arraycopy(out, outputIndex - distance, out, outputIndex, length);
                        outputIndex = length + outputIndex;
                    }
                }
            }
            return out;
        } catch (IndexOutOfBoundsException e) {
            throw new IOException(Utils.getConstantStringFromAsset("ERR_GUNZIP_FAIL"));
        }
    }

    /**
     * Fetches urlString with GET into the caller's baos and returns baos's whole contents,
     * inflated when the reply is gzip-encoded. If the first reply is WML, the request is made once
     * more and the second reply is kept whatever its type. A cancelled task makes it return null.
     * Any other failure, including a non-200 status, ends as an IOException whose text comes from
     * the asset named in the matching catch.
     */
    public byte[] read(String urlString, ByteArrayOutputStream baos, WaitDialog.Task task) 
        throws IOException, NoGatewayException {
        byte[] datas = null;
        InputStream iStream = null;
        try {
            if(task != null){
                if(task.stopped){
                    throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }
            } 
            // 第一次返回WML页面时再请求一次
            for (int i = 1; i >= 0; i--){
                // Each attempt first drops the previous connection; after a WML reply the input
                // stream was never opened, so there is nothing else to close.
                if( null != hc_ ) {
                    hc_.disconnect();
                }
                hc_ = openConnection2(urlString, null, GET);
                
                if(task != null){
                    if(task.stopped){
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }
                } 
                final int code = hc_.getResponseCode();
                Utils.printOutToConsole("ResponseCode--->"+code);
                // This IOException is caught by the generic catch below and rethrown with the
                // HTTP_Exception text.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(Utils.getConstantStringFromAsset("ERR_CONNECTION_FAIL"));
                }
                
                String type = hc_.getHeaderField("Content-Type");
                if(i>0 && type != null){
                    if(type.indexOf("text/vnd.wap.wml") != -1)
                        continue;
                    if(type.indexOf("application/vnd.wap.wmlc") != -1)
                        continue;
                }
                
                
                // getContentLength gives -1 when the length is unknown. That -1 reaches
                // setTotalSize as is, and copyStreamWithTask then reads until end of stream.
                final long length = hc_.getContentLength();
                //将收到的总长度传给进度对话框
                if(task!=null){
                    task.setTotalSize((int)length);
                }
                if (!hc_.getDoInput())
                    hc_.setDoInput(true);
    
                iStream = hc_.getInputStream();
                if(task != null){
                    if(task.stopped){
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }
                } 
                copyStreamWithTask(iStream, length, baos, task);
                datas = baos.toByteArray();
                
                String gzip = hc_.getHeaderField("Content-Encoding");
                if (gzip == null) {
                    gzip = "not gzip";
                }
                Utils.printOutToConsole("encodeing gzip---->"+gzip);
                // The header value is trimmed, so " gzip " also counts as gzip.
                if (null != gzip && gzip.trim().equals("gzip")){
                    datas = Utils.gunzip(datas);
                }
                break;
            }
        } catch (CancelIOException e) {
            Utils.printException(e);
            datas = null;
        }catch (SecurityException e) {
            Utils.printException(e);
            throw new IOException(Utils.getConstantStringFromAsset("HTTP_SecurityException"));
        } catch (ConnectException e) {
            Utils.printException(e);
            throw new IOException(Utils.getConstantStringFromAsset("HTTP_ConnectException"));
        }catch(Exception e) {
            Utils.printException(e);
            throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
        }catch(Error err){
            Utils.printOutToConsole(err.toString());
            throw new IOException(Utils.getConstantStringFromAsset("ERR_SYSTEM_RES"));
        } finally {
            try {
                if (iStream != null) {
                    iStream.close();
                }
                if( null != hc_ ) {
                    hc_.disconnect();
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
       
        return datas;
    }
    
    /**
     * Borrows a slot, prepares the body, sends it up to twice and returns the reply as a String,
     * or as bytes when the type is application/octet-stream. A returned String containing "<error"
     * fills errorString, errorType and errorContent and throws. A cancelled request, a non-200
     * status and most other failures return null; a failed signature check throws VerifyException.
     */
    public Object sendHttpRequest(String urlString, Object body, String method, String contentType,
            String accept) throws Exception, NoGatewayException {
        // Once the expiry time has passed, the next connection is flagged for rehandshake and a
        // new ClientHello instance is created; its reference is not kept.
        if (needRehandshake == false && cipherExpiryTime != 0) {
            long timeU = System.currentTimeMillis();
            if (timeU > cipherExpiryTime) {
                needRehandshake = true;
                new ClientHello();
            }
        }

        InputStream iStream = null;
        OutputStream oStream = null;
        Object response = null;
        String result = null;
        byte[] datas = null;
        // The error fields are cleared first, so after the call they describe only this request's
        // reply.
        errorString = null;
        errorType = null;
        errorContent = null;

        String newUrl = appendAppInfo(urlString);
        
        int slot;
        Utils.printOutToConsole("url-->" + newUrl);
        
        // 取一个空闲槽号，没有时等待其他请求释放
        synchronized (slotPool) {
            // Waiting threads are recorded in waitingThreads so the releasing side notifies only
            // when someone is waiting. The loop rechecks emptiness after every wake-up, because
            // notifyAll wakes every waiter for a single freed slot.
            while (slotPool.isEmpty()) {
                Thread li = Thread.currentThread();

                waitingThreads.offer(li);
                slotPool.wait();
                waitingThreads.remove(li);
            }
            slot = ((Integer)slotPool.poll()).intValue();
        }
        
        try {
            // Handshake URLs and requests made before ClientHello holds non-empty text go out as
            // given, as do byte-array bodies. Otherwise versions up to TLS_VERSION_1_3 get a
            // serial prefix (none below TLS_VERSION_1_1), and later versions get the slot-bound
            // encrypted form.
            if (!newUrl.contains(ClientHello.CLIENT_KEY_EXCHANGE)
                    && !newUrl.contains(ClientHello.CLIENT_FACILITY_HELLO)
                    && !newUrl.contains(ClientHello.CLIENT_HELLO)
                    && ClientHello.getText() != null 
                    && !ClientHello.getText().equals("")
                    && (body instanceof String)) {
                if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
                    body = prependSerial((String)body);
                } else {
                    body = encryptPayload(slot, (String)body);
                }
            }
            
            // Two attempts: the first pass leaves i at 1 and the second at 0. So a WML reply
            // triggers a retry only on the first pass, and only when wmlRequest is false.
            int i = 2;
            while (i-- > 0) {
                try {
                    // Closes the previous attempt's output stream and connection; a failure while
                    // closing is logged and does not stop the retry.
                    if (oStream != null) {
                        oStream.close();
                    }
                    if( null != hc_ ) {
                        hc_.disconnect();
                    }
                } catch (IOException e) {
                    Utils.printException(e);
                }
                hc_ = openConnectionWithLogs(newUrl, method, contentType, accept, body);
                
                if (body != null) {
                    byte[] bytes = null;
                    if (body instanceof String) {
                        bytes = ((String) body).getBytes("UTF-8");
                    } else {
                        bytes = (byte[]) body;
                    }
                    // Content-Length is set from the UTF-8 byte count of a String body, which
                    // matches the bytes written just below.
                    hc_.setRequestProperty("Content-Length", "" + bytes.length);
                    // send request
                    hc_.setDoOutput(true);
                    oStream = hc_.getOutputStream();
                    oStream.write(bytes);
                } else {
                    hc_.setRequestProperty("Content-Length", "" + 0);
                }
                
                final int code = hc_.getResponseCode();
                responseCode_ = code;
                Utils.printOutToConsole("ResponseCode--->"+code);
                // NoGatewayException is caught by the generic catch of this method, so a non-200
                // status normally makes the call return null.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new NoGatewayException(Utils.getConstantStringFromAsset("ERR_CONNECTION_FAIL"));
                }
                
                String type = hc_.getHeaderField("Content-Type");
                if(i>0 && !wmlRequest && type != null){
                    if(type.indexOf("text/vnd.wap.wml") != -1)
                        continue;
                    if(type.indexOf("application/vnd.wap.wmlc") != -1)
                        continue;
                }
                iStream = hc_.getInputStream();
                
                ByteArrayOutputStream baos = 
                    new ByteArrayOutputStream(1024);
                // The reply is read to end of stream regardless of Content-Length.
                copyStream(iStream, -1, baos);
                datas = baos.toByteArray();
                baos.close();
                
                String gzip = hc_.getHeaderField("Content-Encoding");
                if (gzip == null) {
                    gzip = "not gzip";
                }
                Utils.printOutToConsole("encodeing gzip---->"+gzip);
                // Unlike read and the other overload, this check does not trim the header value.
                if (null != gzip && gzip.equals("gzip")){
                    datas = Utils.gunzip(datas);
                }
                
                // Up to TLS_VERSION_1_3 the plain reply is MACed and compared with the Base64
                // value in X-Emp-Signature. A header reading "timeout", in any case, skips the
                // check and marks the reply as timed out with code 1599, and the data is still
                // returned.
                if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
                    if ((null != datas) && (null != ClientHello.serverHmacKey_)) {
                        String datasHmac = com.zalnolia.tools.crypto.Base64.encode(
                                com.zalnolia.tools.crypto.HMac.encryptHMAC(datas, 
                                        ClientHello.serverHmacKey_, "HmacSHA1"));
                        String hmacHeaderX = hc_.getHeaderField("X-Emp-Signature");
                        if (hmacHeaderX != null && hmacHeaderX.equalsIgnoreCase("timeout")) {
                            isTimeout = true;
                            responseCode_ = 1599;
                        } else if ((null == hmacHeaderX) || (!hmacHeaderX.equals(datasHmac))) {
                           throw new VerifyException(Utils.getConstantStringFromAsset("HMAC_VERIFY_ERROR"));
                        }
                    }
                } else {
                    // Later versions receive Base64 text. After decoding, the first 20 bytes are
                    // the HMAC-SHA1 (20 bytes long) of the rest. The rest is AES data decrypted
                    // with the server key and IV.
                    if (null != datas && null != ClientHello.serverHmacKey_) {
                        String datasS = new String(datas);
                        byte[] datasSDec = com.zalnolia.tools.crypto.Base64.decodeToBytes(datasS);
                        byte[] datasResponse = null;

                        // 前20字节全为0表示超时
                        byte[] datasTmp = new byte[20];
                        // isTimeout stays true only when all 20 prefix bytes are zero. In that
                        // case the reply is not decrypted, and the undecoded text bytes become the
                        // result.
                        isTimeout = true;
                        for (int k = 0; k < 20; k++) {
                            datasTmp[k] = datasSDec[k];
                            if (datasTmp[k] != 0x0) {
                                isTimeout = false;
                            }
                        }
                        if (false == isTimeout) {
                            String datasRnS = new String(datasTmp);
                            // generate data for HMAC
                            datasTmp = new byte[datasSDec.length - 20];
                            for (int k = 0; k < datasTmp.length; k++) {
                                datasTmp[k] = datasSDec[k+20];
                            }
                            String datasHmacTmpS;
                            byte[] datasHmacTmp;
                            datasHmacTmp = com.zalnolia.tools.crypto.HMac.encryptHMAC(
                                    datasTmp, ClientHello.serverHmacKey_, "HmacSHA1");
                            datasHmacTmpS = new String(datasHmacTmp);
                            // The received MAC and the computed one are both turned into Strings
                            // with the platform default charset and compared as Strings.
                            if ((null == datasRnS) 
                                    || (false == datasRnS.equals(datasHmacTmpS))) {
                                throw new VerifyException(Utils.getConstantStringFromAsset("HMAC_VERIFY_ERROR"));
                            } else {
                                datasResponse = com.zalnolia.tools.crypto.AESCipher.decrypt(
                                        datasTmp, 
                                        com.zalnolia.tools.crypto.AESCipher.serverKey_, 
                                        com.zalnolia.tools.crypto.AESCipher.serverIv_);
                                datas = datasResponse;
                            }
                        } else {
                            responseCode_ = 1599;
                        }

                    }
                }

                // The header gives a lifetime in seconds: "300" sets the expiry to the current
                // time plus 300000 ms. A value that does not parse as a long throws
                // NumberFormatException, which ends in the generic catch.
                String cKeyExTimeExpiry = hc_.getHeaderField("X-Emp-CipherExpiry");
                if (null != cKeyExTimeExpiry) {
                    long time = System.currentTimeMillis();
                    long expiry = Long.parseLong(cKeyExTimeExpiry);
                    time += expiry * 1000L;
                    cipherExpiryTime = time;
                }

                Utils.printOutToConsole("response Content-Type ---> " + type);
                // Only an exact "application/octet-stream" type yields bytes; a type with
                // parameters is decoded as UTF-8 text.
                if (type.equals("application/octet-stream")) {
                    result = null;
                    response = datas;
                } else {
                    result = new String(datas, "UTF-8");
                    response = result;
                }
                break;
            }

        } catch (CancelIOException e){
            // Cancellation is logged and treated as no reply.
            Utils.printException(e);
            return null;
        } catch (VerifyException e) {
        	// VerifyException extends IOException, so this catch must stay before the generic one
        	// for the verify error to reach the caller unchanged.
        	throw e;
        } catch (SecurityException e) {
            throw new NoGatewayException(Utils.getConstantStringFromAsset("HTTP_SecurityException"));
        } catch (ConnectException e) {
            Utils.printException(e);
            throw new IOException(Utils.getConstantStringFromAsset("HTTP_ConnectException"));
        }catch(Exception e) {
            // Only messages mentioning "hmac" in any case become an IOException; all other
            // exceptions, non-200 statuses included, give null.
            Utils.printException(e);
            if (null != e.getMessage() && e.getMessage().toLowerCase().indexOf("hmac") != -1) {
            	throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
            }
            return null;
        }catch(Error err){
            Utils.printOutToConsole(err.toString());
            throw new Exception(Utils.getConstantStringFromAsset("ERR_SYSTEM_RES"));
        } finally {
            // Streams and connection are closed before the slot is freed, so a waiting thread
            // never reuses a slot whose request is still open.
            try {
                if (iStream != null) {
                    iStream.close();
                }
                if (oStream != null) {
                    oStream.close();
                }
                if( null != hc_ ) {
                    hc_.disconnect();
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
            // 释放槽号并唤醒等待的线程
            synchronized (slotPool) {
                // The slot goes back to the pool on every path, including exceptions.
                slotPool.offer(slot);
                if (!waitingThreads.isEmpty()) {
                    slotPool.notifyAll();
                }
            }
        }
        
        // 服务端返回的平台错误
        if (result != null && result.indexOf("<error") != -1) {
            // Attributes are searched from the start of the whole reply, so the first string=,
            // type= and content= values found are used, even if they sit outside the error
            // element.
            String errMsg = Utils.getXMLResponseAttribute(result, "string=\"", 0, '"');
            errorString = errMsg;
            errorType = Utils.getXMLResponseAttribute(result, "type=\"", 0, '"');
            errorContent = Utils.getXMLResponseAttribute(result, "content=\"", 0, '"');
            throw new Exception(errMsg);
        }

        return response;
    }
    
    // 可带进度任务和附加请求头的请求
    public Object sendHttpRequest(String urlString, Object body, String method, String contentType,
            String accept, Map requestProps,
            WaitDialog.Task task) throws Exception, NoGatewayException {
        // Same flow as the five-argument overload, plus four differences. A task is checked for
        // cancellation between the steps. Extra headers come from requestProps. An APP-Upgrading
        // signature header ends the request early with a null result. Failures with a message are
        // rethrown as IOException instead of returning null. This overload does not check the
        // reply for "<error".
        if (needRehandshake == false && cipherExpiryTime != 0) {
            long timeN = System.currentTimeMillis();
            if (timeN > cipherExpiryTime) {
                needRehandshake = true;
                new ClientHello();
            }
        }

        InputStream iStream = null;
        OutputStream oStream = null;
        Object result = null;
        byte[] datas = null;
        errorString = null;
        errorType = null;
        errorContent = null;

        String newUrl;
        // In unit-test mode the URL is used as given, without the app and platform parameters.
        if (BaseView.UNITTESTFLAG){
            newUrl = urlString;
        }else{
            newUrl = appendAppInfo(urlString);
        }
        
        int slot;
        Utils.printOutToConsole("url-->" + newUrl);
        // 取一个空闲槽号，没有时等待其他请求释放
        synchronized (slotPool) {
            while (slotPool.isEmpty()) {
                Thread li = Thread.currentThread();
                
                waitingThreads.offer(li);
                slotPool.wait();
                waitingThreads.remove(li);
            }
            slot = ((Integer)slotPool.poll()).intValue();
        }
        
        try {
            // The null checks on the handshake markers come first, because String.contains throws
            // on a null argument.
            if (newUrl != null && ClientHello.CLIENT_KEY_EXCHANGE != null
                    && ClientHello.CLIENT_FACILITY_HELLO != null
                    && ClientHello.CLIENT_HELLO != null
                    && !newUrl.contains(ClientHello.CLIENT_KEY_EXCHANGE)
                    && !newUrl.contains(ClientHello.CLIENT_FACILITY_HELLO)
                    && !newUrl.contains(ClientHello.CLIENT_HELLO)
                    && ClientHello.getText() != null 
                    && !ClientHello.getText().equals("")
                    && (body instanceof String)) {
                if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
                    body = prependSerial((String)body);
                } else {
                    body = encryptPayload(slot, (String)body);
                }
            }
            if(task != null){
                if(task.isStop()){
                    throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }
            }
            
            int i = 2;
            while (i-- > 0) {
                try {
                    if (oStream != null) {
                        oStream.close();
                    }
                    if( null != hc_ ) {
                        hc_.disconnect();
                    }
                } catch (IOException e) {
                    Utils.printException(e);
                }
                // requestProps are applied after openConnectionWithLogs, so a key in the map
                // replaces any header of the same name set there.
                hc_ = openConnectionWithLogs(newUrl, method, contentType, accept, body);
                if(task != null){
                    if(task.isStop()){
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }
                }
                if (null != requestProps && requestProps.size() > 0) {
                    Iterator it = requestProps.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        // Null keys are skipped. Values are cast to String, so a non-String value
                        // ends in the generic catch.
                        if (key != null) {
                            String value = (String) entry.getValue();
                            hc_.setRequestProperty(key, value);
                        }
                        
                    }
                   
                }
                if (body != null) {
                    byte[] bytes = null;
                    if (body instanceof String) {
                        bytes = ((String) body).getBytes("UTF-8");
                    } else {
                        bytes = (byte[]) body;
                    }
                    hc_.setRequestProperty("Content-Length", "" + bytes.length);
                    // send request
                    hc_.setDoOutput(true);
                    oStream = hc_.getOutputStream();
                    oStream.write(bytes);
                } else {
                    hc_.setRequestProperty("Content-Length", "0");
                }
               
                if(task != null){
                    if(task.isStop()){
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }
                }
                
                // openConnectionWithLogs returns hc_ after calling methods on it, so by this point
                // hc_ is not null.
                if (hc_ == null) {
                    throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }
                final int code = hc_.getResponseCode();
                responseCode_ = code;
                String hmacHeader = hc_.getHeaderField("X-Emp-Signature");
                Utils.printOutToConsole("ResponseCode--->"+code);
                // Checked before the status code, so an upgrading reply breaks out with result
                // still null whatever its status.
                if ((hmacHeader != null) && hmacHeader.equalsIgnoreCase("APP-Upgrading")) {
                    isAppUpgrading = true;
                    break;
                }

                if (code != HttpURLConnection.HTTP_OK) {
                    throw new NoGatewayException(Utils.getConstantStringFromAsset("ERR_CONNECTION_FAIL"));
                }
                String type = hc_.getHeaderField("Content-Type");
                if(i>0 && !wmlRequest && type != null){
                    if(type.indexOf("text/vnd.wap.wml") != -1)
                        continue;
                    if(type.indexOf("application/vnd.wap.wmlc") != -1)
                        continue;
                }
                iStream = hc_.getInputStream();
                final long length = hc_.getContentLength();
                //将收到的总长度传给进度对话框
                if(task!=null){
                    task.setTotalSize((int)length);
                }
                
                ByteArrayOutputStream baos = 
                    new ByteArrayOutputStream(1024);
                // -1 is passed even when Content-Length is known, so copyStreamWithTask reads to
                // end of stream and, in that mode, does not call updateFinish; setTotalSize above
                // still receives the length.
                copyStreamWithTask(iStream, -1, baos, task);
                    
                datas = baos.toByteArray();
                baos.close();
                
                String gzip = hc_.getHeaderField("Content-Encoding");
                if (gzip == null) {
                    gzip = "not gzip";
                }
                Utils.printOutToConsole("encodeing gzip---->"+gzip);
                if (null != gzip && gzip.trim().equals("gzip")){
                    datas = Utils.gunzip(datas);
                }
            
                // The signature check and decryption follow the same rules as in the five-argument
                // overload: header HMAC up to TLS_VERSION_1_3, and a 20-byte MAC prefix plus AES
                // data above it.
                if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
                    if ((null != datas) && (null != ClientHello.serverHmacKey_)) {
                        String datasHmac = com.zalnolia.tools.crypto.Base64.encode(
                                com.zalnolia.tools.crypto.HMac.encryptHMAC(datas, 
                                        ClientHello.serverHmacKey_, "HmacSHA1"));
                        String hmacHeaderX = hc_.getHeaderField("X-Emp-Signature");
                        if (hmacHeaderX != null && hmacHeaderX.equalsIgnoreCase("timeout")) {
                            isTimeout = true;
                            responseCode_ = 1599;
                        } else if ((null == hmacHeaderX) || (!hmacHeaderX.equals(datasHmac))) {
                            throw new VerifyException(Utils.getConstantStringFromAsset("HMAC_VERIFY_ERROR"));
                        }
                    }
                } else {
                    if (null != datas && null != ClientHello.serverHmacKey_) {
                        String datasS = new String(datas);
                        byte[] datasSDec = com.zalnolia.tools.crypto.Base64.decodeToBytes(datasS);
                        byte[] datasResponse = null;

                        // 前20字节全为0表示超时
                        byte[] datasTmp = new byte[20];
                        isTimeout = true;
                        for (int k = 0; k < 20; k++) {
                            datasTmp[k] = datasSDec[k];
                            if (datasTmp[k] != 0x0) {
                                isTimeout = false;
                            }
                        }
                        if (false == isTimeout) {
                            String datasRnS = new String(datasTmp);
                            // generate data for HMAC
                            datasTmp = new byte[datasSDec.length - 20];
                            for (int k = 0; k < datasTmp.length; k++) {
                                datasTmp[k] = datasSDec[k+20];
                            }
                            String datasHmacTmpS;
                            byte[] datasHmacTmp;
                            datasHmacTmp = com.zalnolia.tools.crypto.HMac.encryptHMAC(
                                    datasTmp, ClientHello.serverHmacKey_, "HmacSHA1");
                            datasHmacTmpS = new String(datasHmacTmp);
                            if ((null == datasRnS) 
                                    || (false == datasRnS.equals(datasHmacTmpS))) {
                                throw new VerifyException(Utils.getConstantStringFromAsset("HMAC_VERIFY_ERROR"));
                            } else {
                                datasResponse = com.zalnolia.tools.crypto.AESCipher.decrypt(
                                        datasTmp, 
                                        com.zalnolia.tools.crypto.AESCipher.serverKey_, 
                                        com.zalnolia.tools.crypto.AESCipher.serverIv_);
                                datas = datasResponse;
                            }
                        } else {
                            responseCode_ = 1599;
                        }
                    }
                }

                String cKeyExTimeExpiry = hc_.getHeaderField("X-Emp-CipherExpiry");
                if (null != cKeyExTimeExpiry) {
                    long time = System.currentTimeMillis();
                    long expiry = Long.parseLong(cKeyExTimeExpiry);
                    time += expiry * 1000L;
                    cipherExpiryTime = time;
                }

                Utils.printOutToConsole("response Content-Type ---> " + type);
                if (type.equals("application/octet-stream")) {
                    result = datas;
                } else {
                    result = new String(datas, "UTF-8");
                }
                // A stop noticed after the result is built still raises CancelIOException; its
                // catch returns that already built result.
                if(task != null){
                    if(task.isStop()){
                        throw new CancelIOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                    }
                }
                break;
            }

        } catch (CancelIOException e){
                // Returns whatever result was set before cancellation: null when the stop came
                // before the reply was decoded.
                Utils.printException(e);
                return result;
        } catch (VerifyException e) {
            throw e;
        } catch (SecurityException e) {
            Utils.printException(e);
            throw new NoGatewayException(Utils.getConstantStringFromAsset("HTTP_SecurityException"));
        } catch (ConnectException e) {
            Utils.printException(e);
            throw new IOException(Utils.getConstantStringFromAsset("HTTP_ConnectException"));
        }catch(Exception e) {
            Utils.printException(e);
            // Every exception with a message becomes an IOException with the HTTP_Exception text;
            // only a message-less exception returns null.
            if (null != e.getMessage()) {
                if (e.getMessage().toLowerCase().indexOf("hmac") != -1) {
                    throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }
                
                if (e.getMessage().contains("CDATA")) {
                    throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }
                
                throw new IOException(Utils.getConstantStringFromAsset("HTTP_Exception"));
            }
            return null;
        }catch(Error err){
            Utils.printOutToConsole(err.toString());
            throw new Exception(Utils.getConstantStringFromAsset("ERR_SYSTEM_RES"));
        } finally {
            try {
                if (iStream != null) {
                    iStream.close();
                }
                if (oStream != null) {
                    oStream.close();
                }
                if( null != hc_ ) {
                    hc_.disconnect();
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
            // 释放槽号并唤醒等待的线程
            synchronized (slotPool) {
                // Same release as the other overload: the slot returns to the pool, and waiters
                // are woken only if any registered.
                slotPool.offer(slot);
                if (!waitingThreads.isEmpty()) {
                    slotPool.notifyAll();
                }
            }
        }

        return result;
    }
    
    /**
     * Clears wmlRequest so a WML reply gets one retry. A null body turns the call into a GET that
     * drops contentType and accept; otherwise it POSTs.
     */
    public Object sendPostRequest(String urlString, Object body, WaitDialog.Task task, 
            String contentType,  String accept) 
        throws NoGatewayException,Exception {
        wmlRequest=false;
        if(body == null)
            return sendHttpRequest(urlString, null, GET, null, null, null, task);
        else
            return sendHttpRequest(urlString, body, POST, contentType, accept, null, task);
    }

    /**
     * Uses requestMethod rather than POST, so a previous setGetType call makes this a GET that
     * still sends the body.
     */
    public Object sendPostRequest(String urlString, String body, WaitDialog.Task task, 
            String contentType, String accept,Map addedKeyValue) 
        throws NoGatewayException,Exception {
        wmlRequest=false;
        return sendHttpRequest(urlString, body, requestMethod, contentType, accept, addedKeyValue, task);
    }

    /**
     * Same choice between GET and POST as the task overload, but through the overload without task
     * or extra headers. Every exception is logged and reported as a null return.
     */
    public Object sendPostRequest(String urlString, String body, String contentType, 
            String accept) 
    {
        wmlRequest=false;
        try {
            if(body == null)
                return sendHttpRequest(urlString, null, GET, null, null);
            else
                return sendHttpRequest(urlString, body, POST, contentType, accept);
        } catch (NoGatewayException e) {
            Utils.printException(e);
        } catch (Exception e) {
            Utils.printException(e);
        }
        return null;
    }
    
    /**
     * Sets wmlRequest so WML replies are accepted on the first attempt. If the returned page lacks
     * a name="SIGN" field, the same request is sent once more and its String reply replaces the
     * first. A non-String or null first reply returns null at once.
     */
    public String sendPostRequestWML(String urlString, String body, WaitDialog.Task task) 
    throws Exception, NoGatewayException{
        wmlRequest = true;
        String wml = null;
        
        Object req = sendHttpRequest(urlString, body, requestMethod, null, null, null, task);
        if (req != null && req instanceof String) {
            wml = (String)req;
        } else {
            return wml;
        }
        
        if (wml != null && (wml.indexOf("name=\"SIGN\"") == -1)) {
            // 返回的页面中没有SIGN字段时再发送一次
            req = sendHttpRequest(urlString, body, requestMethod, null, null, null, task);
            if (req != null && req instanceof String) {
                wml = (String)req;
            }
        }
        wmlRequest=false;
        
        return wml;
    }


    /**
     * Performs a GET and returns the reply only when it decoded as text; byte-array replies give
     * null.
     */
    public String sendRequest(String urlString, WaitDialog.Task task) 
        throws Exception, NoGatewayException
    {
        wmlRequest=false;
        Object req = sendHttpRequest(urlString, null, GET, null, null, null, task);
        if (req != null && req instanceof String) {
            return (String)req;
        } else {
	    	return null;
        }
    }

    
    /**
     * COOKIE is static, so this sets the cookie for every instance.
     */
    public void setCookie(String cookie) {
        COOKIE = cookie;
    }

    /**
     * Affects only the calls that read requestMethod: sendPostRequest with a map and
     * sendPostRequestWML.
     */
    public void setGetType() {
        requestMethod = GET;

    }

    public void setPostType() {
        requestMethod = POST;
    }

    /**
     * Nulls become empty strings, so both stacks always grow together and stay the same length.
     */
    public void setRequestProperty(String name, String value) {
        if (name == null) {
            name = "";
        }
        if (value == null) {
            value = "";
        }
        requestPropertyNames.add(name);
        requestPropertyValues.add(value);
    }
    
    public static final class EmptyResultException extends Exception {
        public EmptyResultException(final String message) {
            super(message);
        }
    }
    
    /**
     * Thrown for a non-200 status and, in the sendHttpRequest overloads, to wrap a
     * SecurityException.
     */
    public static final class NoGatewayException extends Exception {
        public NoGatewayException(final String message) {
            super(message);
        }
    }
    
    /**
     * Extends IOException, so catches that handle it separately must come before any IOException
     * or Exception catch.
     */
    public static final class CancelIOException extends IOException {
        public CancelIOException(final String message) {
            super(message);
        }
    }
    
    /**
     * Signals an HMAC mismatch on a reply; both sendHttpRequest overloads rethrow it unchanged.
     */
    public static final class VerifyException extends IOException {
        public VerifyException(final String message) {
            super(message);
        }
    }
    
    // 服务端返回的错误信息
    String errorString;
    /**
     * errorType and errorContent are filled from the type= and content= attributes of a reply
     * containing "<error" in the five-argument sendHttpRequest.
     */
    String errorType;
    String errorContent;
    /**
     * When true, a WML content type on the first attempt is accepted instead of causing a retry;
     * the sendPost*, sendRequest and WML methods set it.
     */
    boolean wmlRequest = false;
    final String cancelLabel = "取消";
    
    // gunzip 的解码状态
    static int inputIndex = 0;
    /**
     * bitBuffer holds the byte being read, and bitCount says how many of its low bits are already
     * used. 0 means the next read fetches a new byte at inputIndex.
     */
    static int bitBuffer = 0;
    static int bitCount = 0;

}
