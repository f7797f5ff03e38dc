/*
 * Caches downloaded tile images on external storage in two files: ltmap.dat holds the tile bytes
 * back to back, and ltmap.index holds one 100-byte slot per tile with the text
 * "url;dataOffset;dataLength;" followed by zero bytes. An in-memory table of 101 buckets keeps an
 * IndexRecord per slot, chosen by hash(url). The constructor calls StartCache, which opens the
 * files through init and rebuilds the table with loadIndex; SaveImageDada then appends under lock,
 * and isMapInCache finds a url in its bucket, reads its bytes and posts them to the handler. The
 * handles, file ends, size limit and table are static and shared by every instance.
 */
package com.veltebex.lingtumap.map;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.veltebex.mapapi.MapView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import com.veltebex.lingtumap.constants.Constant;

/**
 * 地图缓存管理类，地图图块以Hash方式存储
 */
public class MapCacheManager {

    /**
     * Both the bucket count and the hash modulus, so every hash value 0 to 100 names an existing
     * bucket.
     */
    public static final int HASH_PRIME = 101;
    /**
     * Fixed slot size: lIndexEnd moves only in steps of 100, so slot n starts at n × 100, and
     * record text longer than a slot is not saved.
     */
    public static final int INDEX_SIZE = 100;
    /**
     * Write handles (also read from in loadIndex) and read-only handles are opened separately on
     * the same two files.
     */
    private static RandomAccessFile dataWriter = null;        //存储图块数据
    private static RandomAccessFile dataReader = null;
    private static RandomAccessFile indexWriter = null;    //存储索引
    private static RandomAccessFile indexReader = null;
    /**
     * 建立Hash表
     */
    private static ArrayList hashBuckets = null;
    private static long availableBytes;
    /**
     * End of valid tile data and the offset where the next tile is written.
     */
    public static long lDataEnd = 0;
    public static long lIndexEnd = 0;    //index文件指针，每条记录的大小为INDEX_SIZE
    /**
     * Upper bound on the two files' combined length; a save that finds them at or beyond it closes
     * the writers instead of writing.
     */
    private static long sizeLimit = 0;
    public static Object lock = new Object();
    /**
     * Chunk size in bytes for reading tile data back.
     */
    public final int READ_SIZE = 0x200;

    public Handler mHandler;

    public MapCacheManager(Handler MapViewHandler) {
        // This handler receives the MSG_GRID_CACHE messages sent by isMapInCache.
        mHandler = MapViewHandler;
        if (MapView.bIsHaveSDCard) {
            StartCache();
        }
    }

    public static void SaveImageDada(String url, byte[] data) {
        synchronized (lock) {
            // Does nothing without a card, or once either writer has been closed and set to null.
            if (MapView.bIsHaveSDCard && indexWriter != null && dataWriter != null) {
                try {
                    // Reaching the limit closes both writers, so every later save returns at the
                    // null check while lookups through the readers keep working.
                    if ((lDataEnd + lIndexEnd) >= sizeLimit) {

                        try {
                            indexWriter.close();
                            indexWriter = null;
                            dataWriter.close();
                            dataWriter = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            indexWriter = null;
                            dataWriter = null;
                        }
                    } else {
                        // The record text must fit its slot: an 80-character url with offset
                        // 1234567 and length 4000 gives 80 + 7 + 4 + 3 = 94 bytes and is saved,
                        // while anything over 100 is skipped before a byte is written.
                        if ((url + ";" + Long.toString(lDataEnd) + ";" + Integer.toString(data.length) + ";").length() > INDEX_SIZE) {
                            return;
                        }
                        // The tile bytes go in first, then the record joins its bucket, and only
                        // then is the index slot written; lDataEnd advances only after the data
                        // write returned.
                        dataWriter.seek(lDataEnd);
                        dataWriter.write(data);
                        int bucket = hash(url, HASH_PRIME);
                        IndexRecord indexRecord = new IndexRecord(data.length, lDataEnd, lIndexEnd);
                        ArrayList indexArray = (ArrayList) hashBuckets.get(bucket);
                        indexArray.add(indexRecord);
                        url += ";";
                        url += Long.toString(lDataEnd);
                        url += ";";
                        url += Integer.toString(data.length);
                        url += ";";
                        lDataEnd += data.length;

                        indexWriter.seek(lIndexEnd);
                        // Zero-filling the slot first means the bytes after the text are zeros
                        // rather than older content, which loadIndex ignores after the third ';'.
                        byte[] zero = new byte[INDEX_SIZE];    //防止系统未将文件长度填充为0
                        indexWriter.write(zero);
                        indexWriter.seek(lIndexEnd);
                        // writeBytes keeps only the low byte of each char.
                        indexWriter.writeBytes(url);
                        // Advances by a full slot whatever the text length.
                        lIndexEnd += INDEX_SIZE;
                    }

                } catch (Exception e) {
                    // Any write error ends caching: if the card is still mounted, the limit is
                    // frozen at the current size and only the writers close, so reads go on; if it
                    // was removed, the card flag is cleared and all four handles close.
                    e.printStackTrace();
                    //检测SD卡是否还存在，如果不存在要关闭已打开的文件
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            sizeLimit = lDataEnd + lIndexEnd;
                            dataWriter.close();
                            dataWriter = null;
                            indexWriter.close();
                            indexWriter = null;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            dataWriter = null;
                            indexWriter = null;
                        }
                    } else {
                        //修改是否还存在SD卡
                        MapView.bIsHaveSDCard = false;
                        try {
                            sizeLimit = 0;
                            dataWriter.close();
                            dataWriter = null;
                            indexWriter.close();
                            indexWriter = null;
                            dataReader.close();
                            dataReader = null;
                            indexReader.close();
                            indexReader = null;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            dataWriter = null;
                            indexWriter = null;
                            dataReader = null;
                            indexReader = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * 对地图块名称生成hash
     */
    private static int hash(String key, int prime) {
        // Sum of the characters plus the string length, modulo prime; e.g. "ab" gives 2 + 97 + 98
        // = 197, and 197 % 101 = 96.
        int hashVal = key.length();
        for (int i = 0; i < key.length(); i++) {
            hashVal += key.charAt(i);
        }
        hashVal %= prime;
        return hashVal;
    }

    /**
     * Rebuilds the buckets at startup by walking the slots from 0 to lIndexEnd. The first slot
     * lacking three ';' separators, or whose data range runs past lDataEnd, is taken as the end of
     * valid data: the index is cut at that slot, the data file is cut to the end of an earlier
     * record, and the scan stops. A slot that throws while parsing is skipped and the scan goes
     * on.
     */
    private void loadIndex() {
        long tempData = 0, len = 0;
        long prevData = 0, prevLen = 0;
        String tempStr = "";
        for (long i = 0; i < lIndexEnd; i += INDEX_SIZE) {
            try {
                indexWriter.seek(i);
                byte[] temp = new byte[INDEX_SIZE];
                // read returns -1 only at end of file; that slot is then skipped.
                if (indexWriter.read(temp) == -1) {
                    continue;
                }
                tempStr = new String(temp);

                int pos1 = tempStr.indexOf(';');
                int pos2 = tempStr.indexOf(';', pos1 + 1);
                int pos3 = tempStr.indexOf(';', pos2 + 1);
                // tempData and len still hold the last parsed slot's offset and length, so the
                // data file keeps bytes up to that record's end; at the first slot both are 0 and
                // the data file is emptied.
                if ((pos1 < 0) || (pos2 < 0) || (pos3 < 0)) {
                    indexWriter.setLength(i);    //删除无效的数据
                    lIndexEnd = indexWriter.length();
                    dataWriter.setLength(len + tempData);
                    lDataEnd = dataWriter.length();
                    break;
                }
                String name1 = tempStr.substring(0, pos1);
                String name2 = tempStr.substring(pos1 + 1, pos2);
                int hash = hash(name1, HASH_PRIME);
                tempData = Long.parseLong(name2);
                len = Integer.parseInt(tempStr.substring(pos2 + 1, pos3));
                IndexRecord rec = new IndexRecord((int) len, tempData, i);
                // A record is accepted only if its bytes end inside the data file: offset 5000
                // with length 800 needs lDataEnd of at least 5800.
                if ((len + tempData) <= lDataEnd) {
                    ArrayList indexArray = (ArrayList) hashBuckets.get(hash);
                    indexArray.add(rec);
                    prevLen = len;
                    prevData = tempData;
                } else {
                    // Cuts the data file to the end of the last accepted record, or to 0 when none
                    // was accepted.
                    indexWriter.setLength(i);    //删除无效的数据
                    lIndexEnd = indexWriter.length();
                    dataWriter.setLength(prevLen + prevData);
                    lDataEnd = dataWriter.length();
                    break;
                }


            } catch (Exception e) {
                // A parse error such as a non-numeric field skips only this slot, without
                // truncating anything.
                e.printStackTrace();
                continue;
            }
        }
    }

    /**
     * 初始化dataWriter,indexWriter,dataReader,indexReader
     */
    public static void init() {
        try {
            // Fixed paths on the external storage; when a file cannot be opened its writer stays null and caching
            // is turned off.
            dataWriter = new RandomAccessFile(Environment.getExternalStorageDirectory() + "/lingtumap/ltmap.dat", "rw");
            // The starting ends come from the existing file lengths, so after a restart new tiles
            // are appended after the earlier ones.
            lDataEnd = dataWriter.length();
        } catch (Exception e) {
            dataWriter = null;
        }
        try {
            indexWriter = new RandomAccessFile(Environment.getExternalStorageDirectory() + "/lingtumap/ltmap.index", "rw");
            lIndexEnd = indexWriter.length();
        } catch (Exception e) {
            e.printStackTrace();
            indexWriter = null;
        }

        try {
            if (dataWriter != null && indexWriter != null) {
                //计算SD卡上可利用的空间
                File sdcard = new File(Environment.getExternalStorageDirectory() + "/lingtumap");
                StatFs stat = new StatFs(sdcard.getPath());
                // Widening to long before multiplying keeps the product of block count and block
                // size from overflowing int.
                availableBytes = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
                //计算data和index文件长度总和
                long fileSizes = dataWriter.length() + indexWriter.length();
                // The limit is the current file sizes plus the free space above the reserve
                // MapView.lMinSDFreeSize: 10 MB of files, 50 MB free and a 20 MB reserve give 40
                // MB. If free space does not exceed the reserve, the limit equals the current
                // size, so the next save closes the writers.
                if ((availableBytes - MapView.lMinSDFreeSize) > 0) {
                    sizeLimit = fileSizes + (availableBytes - MapView.lMinSDFreeSize);
                } else {
                    sizeLimit = fileSizes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Opened after the "rw" handles, which create the files when they are missing; "r"
            // mode fails on a missing file.
            dataReader = new RandomAccessFile(Environment.getExternalStorageDirectory() + "/lingtumap/ltmap.dat", "r");
        } catch (Exception e) {
            e.printStackTrace();
            dataReader = null;
        }
        try {
            indexReader = new RandomAccessFile(Environment.getExternalStorageDirectory() + "/lingtumap/ltmap.index", "r");
        } catch (Exception e) {
            indexReader = null;
        }
    }

    public void StartCache() {
        if (MapView.bIsHaveSDCard) {
            //执行地图缓存功能初始化
            init();
            // The buckets are built only when the index file opened; while hashBuckets is null,
            // isMapInCache returns false.
            if (indexWriter != null) {
                hashBuckets = new ArrayList(HASH_PRIME);
                for (int i = 0; i < HASH_PRIME; i++) {
                    ArrayList list = new ArrayList(0);
                    hashBuckets.add(i, list);
                }

                // With an empty index no tile can be found, so any leftover data is dropped and
                // writing restarts at offset 0.
                if (lIndexEnd > 0) {
                    loadIndex();
                } else {
                    try {
                        dataWriter.setLength(0);
                        lDataEnd = dataWriter.length();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dataWriter = null;
                        indexWriter = null;
                        dataReader = null;
                        indexReader = null;
                    }
                }
            }
        }
    }

    /**
     * Closes every handle and empties the table; afterwards isMapInCache returns false and
     * SaveImageDada does nothing until StartCache runs again.
     */
    public void StopCache() {
        try {
            if (dataWriter != null) {
                dataWriter.close();
                dataWriter = null;
            }
            if (indexWriter != null) {
                indexWriter.close();
                indexWriter = null;
            }
            if (dataReader != null) {
                dataReader.close();
                dataReader = null;
            }
            if (indexReader != null) {
                indexReader.close();
                indexReader = null;
            }
            if (hashBuckets != null) {
                for (int i = 0; i < HASH_PRIME; i++) {
                    ArrayList indexArray = (ArrayList) hashBuckets.get(i);
                    indexArray.clear();
                }
                hashBuckets.clear();
                hashBuckets = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataWriter = null;
            indexWriter = null;
            dataReader = null;
            indexReader = null;
        }
    }

    /**
     * Truncates both files and empties every bucket but keeps the handles open, so new tiles are
     * written from offset 0; sizeLimit is left unchanged.
     */
    public void clearCache() {
        try {
            if (dataWriter != null) {
                dataWriter.setLength(0);
                lDataEnd = dataWriter.length();
            }
            if (indexWriter != null) {
                indexWriter.setLength(0);
                lIndexEnd = indexWriter.length();
            }
            if (hashBuckets != null) {
                for (int i = 0; i < hashBuckets.size(); i++) {
                    ArrayList list = (ArrayList) hashBuckets.get(i);
                    list.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataWriter = null;
            indexWriter = null;
            hashBuckets = null;
            dataReader = null;
            indexReader = null;
        }
    }

    //加载到缓存池中
    public boolean isMapInCache(GridMap map) {
        // Searches the slots of map.url's bucket in insertion order; on a match it reads the tile
        // bytes into map.data, posts MSG_GRID_CACHE and returns true. It returns false when the
        // cache is not open, when no slot matches, or when a read throws.
        boolean loaded = false;
        if (MapView.bIsHaveSDCard && indexReader != null && dataReader != null && hashBuckets != null) {
            String strKey = map.url;
            int hash = hash(strKey, HASH_PRIME);
            //查询hash值
            int dataLength = 0, readLength = 0, l = 0;
            long ptrData = 0, ptrIndex = 0;

            ArrayList indexArray = (ArrayList) hashBuckets.get(hash);
            for (int i = 0; i < indexArray.size(); i++) {
                try {
                    ptrIndex = ((IndexRecord) indexArray.get(i)).lIndexStart;
                    // The url of the slot and its trailing separator are compared exactly.
                    byte[] temp = new byte[map.url.length() + 1];
                    indexReader.seek(ptrIndex);
                    // Reading url length + 1 bytes checks the stored url and its separator
                    // together: a stored "abc;" read for the url "ab" gives "abc", which does not
                    // equal "ab;".
                    if (indexReader.read(temp) == temp.length) {
                        String tempStr = new String(temp);
                        if (tempStr.equals(map.url + ";")) {
                            dataLength = ((IndexRecord) indexArray.get(i)).iDataLength;
                            ptrData = ((IndexRecord) indexArray.get(i)).lDataStart;
                            // Data is read in 512-byte chunks, copying from the last chunk only
                            // what the record still needs: 1300 bytes take 512, 512 and then 276
                            // of the third chunk. If the file ends early the rest of downBuf stays
                            // zero.
                            byte[] downBuf = new byte[dataLength];
                            byte[] buf = new byte[READ_SIZE];
                            dataReader.seek(ptrData);
                            l = 0;
                            int pos = 0;
                            while (dataLength > 0) {
                                readLength = dataReader.read(buf);
                                if (readLength == -1)
                                    break;
                                if (dataLength - readLength > 0)
                                    l = readLength;
                                else
                                    l = dataLength;
                                System.arraycopy(buf, 0, downBuf, pos, l);
                                dataLength -= readLength;
                                pos += l;
                            }

                            try {
                                // On OutOfMemoryError map.data becomes null; the method still
                                // reports a hit and the message then carries a null obj.
                                map.data = new byte[downBuf.length];
                                System.arraycopy(downBuf, 0, map.data, 0, downBuf.length);
                            } catch (OutOfMemoryError e) {
                                //当内存分配出错，则清除内存垃圾对象
                                System.gc();
                                e.printStackTrace();
                                map.data = null;
                            }
                            loaded = true;

                            //消息通知数据加载完成
                            Message msg = new Message();
                            msg.what = Constant.MSG_GRID_CACHE;
                            if (map.data == null) {
                                msg.obj = null;
                            } else {
                                msg.obj = map;
                            }
                            mHandler.sendMessage(msg);
                            return loaded;
                        }
                    }
                } catch (Exception e) {
                    // An error on any slot ends the lookup with false; if the card is no longer
                    // mounted, caching is switched off and all handles are closed first.
                    e.printStackTrace();
                    //检测SD卡是否还存在，如果不存在要关闭已打开的文件
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        //修改是否还存在SD卡
                        MapView.bIsHaveSDCard = false;
                        try {
                            sizeLimit = 0;
                            dataWriter.close();
                            dataWriter = null;
                            indexWriter.close();
                            indexWriter = null;
                            dataReader.close();
                            dataReader = null;
                            indexReader.close();
                            indexReader = null;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            dataWriter = null;
                            indexWriter = null;
                            dataReader = null;
                            indexReader = null;
                        }
                    }
                    return false;
                }
            }
        }
        return loaded;
    }


    /**
     * Location of one cached tile: its data length and offset in ltmap.dat, and the offset of its
     * 100-byte slot in ltmap.index.
     */
    public static class IndexRecord {
        public int iDataLength = 0;
        public long lDataStart = 0;
        public long lIndexStart = 0;


        public IndexRecord() {
            iDataLength = 0;
            lDataStart = 0;
            lIndexStart = 0;
        }

        public IndexRecord(int iLength, long lStart, long lIndex) {
            iDataLength = iLength;
            lDataStart = lStart;
            lIndexStart = lIndex;
        }
    }
}
