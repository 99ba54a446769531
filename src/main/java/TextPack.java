import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Pack data read from /TTPACK, plus the pages attached to this instance.
public class TextPack extends Element {

    // Number of pages added with addPage().
    private int count;

    // Card objects for each page slot.
    public static Card[]   pages = new Card[2];
    // Starts with 127; sized getRecordSize() + 1.
    public static byte[]   deck;
    // One buffer per page, sized getRecordSize() + 1.
    public static byte[][] pageData = new byte[2][];
    // Starts with 127; sized getRecordSize() + 1.
    public static byte[]   pile;
    public static byte[]   keyBuffer = new byte[11];
    public static byte[]   markers = new byte[11];

    // First 8 bytes of the pack file; null when loading failed.
    public static byte[] header;

    // Compact metadata blob: entry-count, record-size, and digit counts.
    private static  byte[] meta = null;
    // Number of string tables in the pack file.
    private static int pageCount;
    // Five-byte code for each string table.
    private static byte[] entryTable;
    // Packed string pool for labels, titles, entry names, units and second units.
    private static byte[] strings;
    // Packed 4-byte values for each record (one row per record index).
    private static byte[][] entryKeys;
    // Per-record ranks, computed after loading.
    public  static byte[][] entryRanks;
    // Extra data block for each record.
    public  static byte[][] entryData;
    // Cached byte offsets into `strings` for fast lookups.
    private  static int[] offsets = null;
    // Flag bits 1 and 2 of each entry; descendingFlags reverses the rank order.
    public static boolean[] ascendingFlags;
    public static boolean[] descendingFlags;

    // Creates a TextPack with empty sort tables.
    public TextPack() {
        // The constructor replaces the shared static deck and pile. 127 marks the first free slot,
        // and pileSize() scans for it. With no metadata both arrays hold 257 bytes.
        deck = new byte[getRecordSize() + 1];
        deck[0] = (byte)127;
        pile = new byte[getRecordSize() + 1];
        pile[0] = (byte)127;
        for (int x = 0; x < 11; x++) markers[x] = (byte)0;
        markers[3] = (byte) 255;
        markers[2] =  (byte) 255;
        markers[1] =  (byte) 255;
        markers[0] =  (byte)126;
        markers[10] = (byte)127;
    }

    // Releases the loaded pack data.
    public static void reset() {
        descendingFlags = ascendingFlags = null;
        offsets = null;
        strings = entryTable = null;
        entryData = entryRanks = entryKeys = null;
    }

    // Adds a page card, binding it to this layout.
    final public void addPage(Card layout) {
        // pages and pageData are static with two slots, so a third addPage() on one instance
        // throws. A new instance writes again from slot 0.
        layout.round = this;
        pages[count] = layout;
        pageData[count] = new byte[getRecordSize() + 1];
        layout.playerId = (byte)count;
        count++;
    }

    // Returns the index of the first 127 in pile.
    public static byte pileSize() {
        // pile must contain a 127, or the scan runs past the end and throws.
        byte freeSlot =   0;
        while (pile[freeSlot] != 0x7F)
            freeSlot++;
        return freeSlot;
    }

    public void onData(byte[] arg) {
    }

    public boolean start() {
        return false;
    }

    public final int getCount() {
        return count;
    }

    // No-op by default.
    public void tick(int arg) {
    }

    public void paint(Graphics arg) {
    }


    // Returns string 3 * arg + 1 of the loaded table.
    public static String getLabel(int arg) {
        int fieldId = arg;
        // Strings 1 to 3 * recordSize hold three per record: label, one unused by these getters,
        // then title. Record 0 uses strings 1 and 3.
        fieldId = fieldId * 3 + 1;
        return readString(fieldId);
    }

    // Returns string 3 * arg + 3 of the loaded table.
    public static String getTitle(int arg) {
        int fieldId = arg;
        fieldId = fieldId * 3 + 3;
        return readString(fieldId);
    }

    // Returns the name of an entry.
    public static String getEntryName(int arg) {
        // Entry strings follow the record strings in groups of four. For recordSize 10, entry 2
        // has name 39, unit 40 and second unit 41.
        int fieldId = (getRecordSize() * 3) + 1;
        fieldId += arg << 2;
        return readString(fieldId);
    }

    // Returns the unit string of an entry.
    public static String getEntryUnit(int arg) {
        int fieldId = (getRecordSize() * 3) + 2;
        fieldId += arg << 2;
        return readString(fieldId);
    }

    // Returns the second unit string of an entry.
    public static String getEntrySecondUnit(int arg) {
        int fieldId = (getRecordSize() * 3) + 3;
        fieldId += arg << 2;
        return readString(fieldId);
    }

    // Extracts and returns a UTF-8 string from the string buffer at the given field offset.
    // Returns null when the string cannot be read.
    public static String readString(int arg) {
        try {
            int start = offsets[arg];
            ByteArrayInputStream reader;
            DataInputStream parser;
            // The copy keeps the two prefix bytes, so readUTF() sees the length followed by the
            // body. Stored 05 00 becomes 00 05, meaning five bytes.
            byte[] stripped =new byte[offsets[arg + 1] - offsets[arg]];
            for (int x = 2; x < stripped.length; x++)
                stripped[x] = strings[x + start];
            // The stored length prefix is little-endian; swap it for readUTF().
            stripped[0] = strings[1 + start];
            stripped[1] = strings[start];
            reader = new ByteArrayInputStream(stripped);
            parser = new DataInputStream(reader);
            return parser.readUTF();
        } catch (Exception e) {
            // Also reached when offsets is null or the index is out of range.
            return null;
        }
    }

    // Reads the 4-byte little-endian value for given page and entry indices.
    public static int readValue(int page, int entry) {
        byte[] _buffer = entryKeys[page];
        // Entry e occupies bytes 4e to 4e+3, and the highest address is the most significant byte.
        // Bytes 10 27 00 00 give 10000.
        int _pos = (entry << 2) + 3;
        int part1 = _buffer[_pos] & 0xFF;
        _pos--;
        part1 = part1 << 8 | (_buffer[_pos] & 0xFF);
        _pos--;
        part1 = part1 << 8 | (_buffer[_pos] & 0xFF);
        _pos--;
        return part1 << 8 | (_buffer[_pos] & 0xFF);
    }

    // Formats a raw value with getDigitCount() decimal digits and the entry's unit strings.
    public static String formatValue(int page, int entry) {
        // The unit strings must exist: a null from readString() makes length() throw.
        String unit = getEntryUnit(entry);
        String secondUnit = getEntrySecondUnit(entry);
        int unitLen = unit.length();
        int secondUnitLen = secondUnit.length();
        int value = readValue(page, entry);
        int decimals = getDigitCount(entry);
        // With value 12345 and 2 digits, the divisor is 100, giving 123 and 45. The result is
        // "123.45" plus the unit, or "123" unit " 45" second unit when both units are non-empty.
        int divisor = 1;
        for (int x = 1; x <= decimals; x++) divisor *= 10;
        int wholePart = value / divisor;
        int fractionalPart = value - wholePart * divisor;
        String rendered = "" + wholePart;
        if (decimals != 0)
        {
            if (secondUnitLen > 0 && unitLen > 0)
                rendered = "" + rendered + unit + " " + fractionalPart + secondUnit;
            else
                rendered = "" + rendered + "." + ("" + (divisor + fractionalPart)).substring(1) + unit;
        }
        else
        {
            rendered = "" + rendered + unit;
        }
        return rendered;
    }

    // Returns the record size, or 256 when no metadata is loaded.
    public static int getRecordSize() {
        // meta holds signed bytes, so record sizes above 127 read as negative.
        return meta == null ? 256 : meta[1];
    }

    // Returns the number of entries per record.
    public static int getEntryCount() {
        return meta[0];
    }

    // Returns the digit count for a given entry index.
    public static int getDigitCount(int index) {
        // Digit counts start at meta[2], one per entry.
        return meta[(2 + index)];
    }

    // Builds the string offsets and reads the flag byte of each entry after them.
    private static void buildIndex() {
        // For 10 records and 5 entries this is 1 + 30 + 20 = 51 strings. offsets[51] marks the end
        // of the last string, where the flag bytes start.
        int total = 1 + getRecordSize() * 3 + (getEntryCount() << 2);
        offsets = new int[total + 1];
        int pos = 0;
        for (int x = 0; x < total; x++) {
            offsets[x] = pos;
            // Each string starts with a little-endian 16-bit length.
            pos += 2 + ((strings[pos] & 0xFF) | (strings[pos + 1] & 0xFF) << 8);
        }
        offsets[total] = pos;
        int entries = getEntryCount();
        ascendingFlags = new boolean[entries];
        descendingFlags = new boolean[entries];
        for (int x = 0; x < entries; x++) {
            // One flag byte per entry follows the last string.
            byte flags = strings[pos++];
            ascendingFlags[x] = (flags & 1) > 0;
            descendingFlags[x] = (flags & 2) > 0;
        }
    }

    // Reads the resource file into meta, strings, entryKeys, entryRanks, entryData.
    public static void loadResource() {
        String pageCodeString = GameBase.languages[GameBase.currentLanguage];
        InputStream input = GameBase.openStream("/TTPACK");
        try {
            // Read the 8-byte header.
            header = new byte[8];
            input.read(header);
            // Read the metadata size (2 bytes).
            int metaSize = readShort(input);
            // Read the metadata table.
            meta = new byte[metaSize];
            input.read(meta);
            // Read the number of string tables (1 byte).
            pageCount = input.read();
            // Read the table codes.
            entryTable = new byte[pageCount * 5];
            input.read(entryTable);
            // The language code needs at least five characters: characters 0 to 4 are compared,
            // and the stride below steps through five-byte table codes.
            char[] pageCode = pageCodeString.toLowerCase().toCharArray();
            int englishTable = -1;
            int table = -1;
            int twoLetterTable = -1;
            // Find the table matching the code fully, by its first two letters, or "en".
            int offset = 0;
            for (int index = 0; index < pageCount; index++) {
                if (entryTable[offset] == (byte) 0x65 && entryTable[(offset+1)] == (byte) 0x6E){
                    englishTable = index;
                }
                if (entryTable[offset] == pageCode[0] && entryTable[(offset+1)] == pageCode[1]){
                    twoLetterTable = index;
                    if (entryTable[(offset+2)] == pageCode[2] && entryTable[(offset+3)] == pageCode[3] && entryTable[(offset+4)] == pageCode[4]) {
                        table = index;
                    }
                }
                offset += pageCode.length;
            }
            // Use the two-letter match if an exact match was not found.
            if (table == -1) table = twoLetterTable;

            // Use the en table if no match was found.
            if (table == -1) table = englishTable;
            // When nothing matches, table stays -1 and every table is skipped, so strings keeps
            // whatever it held before.
            for (int index = 0; index < pageCount; index++) {
                // Read the length of the next table.
                int length = readShort(input);
                // Every table must be read or skipped in order to reach the record blocks that
                // follow.
                if (index == table) {
                    // Read the strings table.
                    strings = new byte[length];
                    input.read(strings);
                } else {
                    // Skip the other string tables.
                    input.skip(length);
                }
            }
            // Read the per-record blocks.
            int n = getRecordSize();
            entryKeys = new byte[(n)][];
            entryRanks = new byte[n][];
            entryData = new byte[n][];
            for (int i = 0; i < n; i++) {
                int length = readShort(input);
                entryKeys[i] = new byte[length];
                // Rank arrays start empty; computeRanks() fills them.
                entryRanks[i] = new byte[getEntryCount()];
                input.read(entryKeys[i]);
                length = readShort(input);
                entryData[i] = new byte[length];
                input.read(entryData[i]);
                // Run the garbage collector.
                System.gc();
            }
            // Close the input stream.
            input.close();
            // buildIndex() must come first, because computeRanks() reads descendingFlags.
            buildIndex();
            computeRanks(n);
        } catch (IOException e) {

            // Only header marks the failure; meta and the other arrays may be partly filled.
            header = null;
        }
    }

    // Restores the pack from the arrays produced by toArrays().
    //   arrays[0]   = metadata table
    //   arrays[1]   = strings table
    //   then per record: values, ranks, data
    public static void loadFromArrays(byte[][] arrays) {
        int pos = 0;
        // Expects 2 + 3 * recordSize arrays. The rank arrays passed in are overwritten in place by
        // computeRanks(), and header is not restored.
        meta    = arrays[pos++];
        strings = arrays[pos++];
        int n = getRecordSize();
        entryKeys   = new byte[n][];
        entryRanks  = new byte[n][];
        entryData   = new byte[n][];
        for (int i = 0; i < n; i++) {
            entryKeys[i]  = arrays[pos++];
            entryRanks[i] = arrays[pos++];
            entryData[i]  = arrays[pos++];
            System.gc();
        }
        buildIndex();
        computeRanks(n);
    }

    // Returns the loaded pack data in the layout read by loadFromArrays().
    public static byte[][] toArrays() {
        int n = getRecordSize();
        // Arrays are stored by reference. For 10 records this makes 32 slots.
        byte[][] arrays = new byte[2 + n * 3][];
        int pos = 0;
        arrays[pos++] = meta;
        arrays[pos++] = strings;
        for (int i = 0; i < n; i++) {
            arrays[pos++] = entryKeys[i];
            arrays[pos++] = entryRanks[i];
            arrays[pos++] = entryData[i];
        }
        return arrays;
    }

    // Computes per-page relative ranks for each entry.
    // This reads the raw value for a specific page/entry pair, compares
    // it against all other pages, and assigns a zero-based rank.
    private static void computeRanks(int pageCount) {
        int entryCount = getEntryCount();
        for (int entry = 0; entry < entryCount; entry++) {
            for (int i = 0; i < pageCount; i++) {
                int value = readValue(i, entry);
                int fs = 0;
                // Count the pages with a greater value, or an equal value at a later index.
                for (int j = 0; j < pageCount; j++) {
                    int k = readValue(j, entry);
                    if (i != j) {
                        // Ties go to the earlier index. Values 7, 9, 7 rank 2, 0, 1, so ranks are
                        // unique from 0 to count - 1.
                        if (k <= value && (k != value || j <= i)) continue;
                        fs++;
                    }
                }
                // Apply descending-order reversal when required.
                entryRanks[i][entry] = (byte) fs;
                // With 3 records, rank 0 becomes 2.
                if (descendingFlags[entry])
                    entryRanks[i][entry] = (byte)(pageCount - 1 - fs);
            }
        }
        // Second pass: order each record's entries by their rank.
        int m = getEntryCount();
        for (int i = 0; i < pageCount; i++) {
            byte[] tmp = new byte[entryRanks[i].length];
            for (int entry = 0; entry < m; entry++) {
                int rank = entryRanks[i][entry];
                int fs = 0;
                for (int j = 0; j < m; j++) {
                    int k = entryRanks[i][j];
                    if (entry == j)
                        continue;
                    // Increment when another entry has a lower rank.
                    if (k < rank || (k == rank && j > entry)) {
                        fs++;
                    }
                }
                // Drop the second entry if its rank lies in the lower half.
                if (fs == 1 && rank > pageCount>>1)
                    fs = -1;
                // Drop the third entry if its rank lies beyond two thirds.
                if (fs == 2 && rank > (pageCount/3)<<1)
                    fs = -1;
                tmp[entry] = (byte)fs;
            }
            // Replace the entry with its final ranked array.
            entryRanks[i] = tmp;
        }
    }

    // Reads a 16-bit little-endian value (low byte first) from an InputStream.
    private static int readShort(InputStream input) {
        int result = 0;
        try {
            // At end of stream each read() returns -1, so a truncated file yields a negative
            // length.
            result = input.read();
            result += input.read() << 8;
        } catch (Throwable err) {
        }
        return result;
    }
}
