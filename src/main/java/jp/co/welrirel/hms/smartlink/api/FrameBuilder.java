/*
 * Builds a hex-string frame from numbered entries: a leading 00, a 14-byte presence bitmap, a
 * property data field covering every code from startIndex to endIndex, and a one-byte checksum
 * placed in front. addEntry only stores entries; build assembles everything, using table to map
 * each entry's code to its bitmap bit. The static bitMap has the code-and-bit row shape the table
 * argument is read with.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.DebugLog;

/**
 * Frame を管理・構築するクラスです。
 * 
 */
public class FrameBuilder {
    /**
     * Row n describes code n+1 with its bit number in the second column; codes 52, 53 and 54 share
     * bit 36, and rows with -1 set no bit.
     */
    public static final int [][] bitMap = {
        {1, -1}, {2, -1}, {3, -1}, {4, -1},
        {5, -1}, {6, -1}, {7, -1}, {8, -1},
        {9, -1}, {10, -1}, {11, -1}, {12, -1},
        {13, -1}, {14, -1}, {15, -1}, {16, -1},
        {17, 1}, {18, 2}, {19, 3}, {20, 4},
        {21, 5}, {22, 6}, {23, 7}, {24, 8},
        {25, 9}, {26, 10}, {27, 11}, {28, 12},
        {29, 13}, {30, 14}, {31, 15}, {32, 16},
        {33, 17}, {34, 18}, {35, 19}, {36, 20},
        {37, 21}, {38, 22}, {39, 23}, {40, 24},
        {41, 25}, {42, 26}, {43, 27}, {44, 28},
        {45, 29}, {46, 30}, {47, 31}, {48, 32},
        {49, 33}, {50, 34}, {51, 35}, {52, 36},
        {53, 36}, {54, 36}, 
        {55, 37}, {56, 38}, {57, 39}, {58, 40},
        {59, 41}, {60, 42}, {61, 43}, {62, 44},
        {63, 45}, {64, 46}, {65, 47}, {66, 48},
        {67, 49}, {68, 50}, {69, 51}, {70, 52},
        {71, 53}, {72, 54}, {73, 55}, {74, 56},
        {75, 57}, {76, 58}, {77, 59}, {78, 60},
        {79, 61}, {80, 62}};

    /**
     * フレームの要素です。
     * 
     */
    public class FrameEntry {
        private int code;
        private String data;

        /**
         * <p>フレームの要素を定義します。</p>
         * 
         * @param code フレームエントリーコード
         * @param data データ
         */
        public FrameEntry(int code, String data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * マッピングテーブルの照会などに使用します。
     */
    protected int[][] table;

    /**
     * プロパティーエントリーの先頭コードを指定します。
     */
    protected int startIndex;

    /**
     * プロパティーエントリーの終端コードを指定します。終端コードまでの範囲が、フレーム構築時に保障されます。
     */
    protected int endIndex;

    /**
     * エントリーリストです。このリストの全ての要素のプロパティーが１つのフレームに含まれます。
     */
    protected List<FrameEntry> entries = new ArrayList<FrameEntry>();

    /**
     * コンストラクタ
     * 
     * @param table コードマッピングテーブル
     * @param startCode エントリーの先頭コード
     * @param endCode エントリーの終端コード
     */
    public FrameBuilder(int[][] table, int startCode, int endCode) {
        this.table = table;
        this.startIndex = startCode;
        this.endIndex = endCode;
    }

    /**
     * <p>チェックサムを計算します。</p>
     * 
     * <p>各バイトの和を256で割った余りを取ります。<br>
     * 
     * @param data ２文字で１つのバイトを表現する平文
     * @return チェックサム（２文字）
     */
    private String checksum(String data) {
        // Sums the byte values modulo 256 as lowercase two-digit hex; for example 00, ff and 02
        // sum to 257, giving 01. The input must have even length with valid hex pairs, or
        // substring and parseInt throw.
        int check = 0;
        for (int index = 0; index < data.length(); index += 2) {
            String byteStr = data.substring(index, index + 2);
            check += Integer.parseInt(byteStr, 16);
        }

        return String.format("%02x", (check % 256));
    }

    /**
     * <p>
     * フレームにプロパティーを追加します。<br/>
     * ここでは追加したプロパティーは内部的に保管されるだけです。
     * 
     * @param code プロパティーコード
     * @param data プロパティーのデータ
     * @return 自身のインスタンス
     */
    public FrameBuilder addEntry(int code, String data) {
        if (code < startIndex && table.length < code)
            return this;

        // Entries keep insertion order; for a duplicated code buildPropertyData uses the first
        // one, while both still mark the bitmap.
        entries.add(new FrameEntry(code, data));
        return this;
    }

    /**
     * <p>
     * プロパティーデータフィールドを構築します。
     * 
     * @return プロパティーデータ
     */
    protected String buildPropertyData() {
        StringBuffer frame = new StringBuffer();
        // Each code in the inclusive range contributes its entry's data or a single 00 byte, so
        // with startIndex 1, endIndex 3 and only code 2 set to ab the field is 00ab00; entries
        // outside the range mark the bitmap but add no data.
        for (int code = startIndex; code <= endIndex; ++code) {
            boolean isExist = false;
            for (FrameEntry entry : entries) {
                if (entry.getCode() == code) {
                    frame.append(entry.getData());
                    isExist = true;
                    break;
                }
            }

            if (isExist == false) {
                frame.append("00");
            }
        }

        return frame.toString();
    }

    /**
     * <p>
     * ビットマップフィールドを構築します。
     * 
     * @return ビットマップデータ
     */
    protected String buildBitmap(int mapSize) {
        StringBuilder bitmap = new StringBuilder();
        for (int index = 0; index < mapSize; ++index) {
            bitmap.append("00000000");
        }

        for (FrameEntry entry : entries) {
            try {
                // Bit number b in the table sets character b-1 of the binary string; a -1 row
                // gives index -2, and that or a code beyond the table raises an
                // IndexOutOfBoundsException that is only logged, so no bit is set.
                int bitMapIndex = table[entry.getCode() - 1][1] - 1;
                if (bitMapIndex != -1) {
                    bitmap.replace(bitMapIndex, bitMapIndex + 1, "1");
                }
             }
            catch (IndexOutOfBoundsException e) {
                DebugLog.logDebug(getClass(), "Illegal param. index = " + entry.getCode() + "of size = " + table.length);
            }
        }

        return toHex(bitmap.toString());
    }

    /**
     * <p>
     * フレームデータを構築します。
     * 
     * @return フレームデータ
     */
    public String build() {
        StringBuffer frame = new StringBuffer();
        frame.append("00");
        // 14 bytes give 112 binary digits and so 28 hex characters; with only code 17 set, its
        // table bit 1 lights the first digit and the bitmap reads 8 followed by 27 zeros.
        frame.append(buildBitmap(14));
        frame.append(buildPropertyData());
        // The checksum covers the 00 prefix, the bitmap and the data, and is prepended rather than
        // appended.
        String ret = checksum(frame.toString()) + frame.toString();
        return ret;
    }

    /**
     * ２進数表記の文字列を４桁ごとに１６進数表記に変換します。
     * 
     * @param data ２進数表記の文字列
     * @return 結果
     */
    protected String toHex(String data) {
        StringBuilder ret = new StringBuilder();
        for (int idx = 0; idx < data.length(); idx += 4) {
            // Every four binary digits become one lowercase hex digit, so the input length must be
            // a multiple of four; 1000 becomes 8.
            String subStr = data.substring(idx, idx + 4);
            ret.append(Integer.toHexString(Integer.parseInt(subStr, 2)));
        }

        return ret.toString();
    }
}
