import static org.junit.Assert.*;

import org.junit.Test;

// /TTPACK read as the game reads it: GameBase.loadData gives the language codes from /language
// and makes one current, TextPack.loadResource picks that language's table.
public class PackTest {

    static void load(int language) {
        // The current language must be set before loadResource, which reads only that language's
        // table.
        GameBase.loadData("/language", null, language);
        TextPack.loadResource();
        // A null header means no table was read.
        assertNotNull("the pack did not load", TextPack.header);
    }

    @Test
    public void englishTableValuesAndRanks() {
        load(0);
        assertEquals("Mount Everest", TextPack.getLabel(0));
        assertTrue(TextPack.getTitle(0).startsWith("The highest mountain"));
        assertEquals("Height", TextPack.getEntryName(0));
        // Arguments are card, then stat.
        assertEquals("8849 m", TextPack.formatValue(0, 0));
        assertEquals("60 days", TextPack.formatValue(0, 4));
        // one decimal digit: 85 and 70 tenths
        assertEquals("8.5/10", TextPack.formatValue(0, 3));
        assertEquals("7.0/10", TextPack.formatValue(3, 3));

        // First climbed: the earlier year wins, so its ranks run the other way
        assertEquals("First climbed", TextPack.getEntryName(2));
        assertTrue(TextPack.descendingFlags[2]);
        assertFalse(TextPack.descendingFlags[0]);
        // the ranks the phone's opponent picks from (0 = the card's best stat, -1 = never):
        // Kilimanjaro (1889, the earliest) is best at First climbed, Everest at Prominence and Height
        assertArrayEquals(new byte[] {4, 1, 0, 3, -1}, TextPack.entryRanks[5]);
        assertArrayEquals(new byte[] {1, 0, 4, 3, 2}, TextPack.entryRanks[0]);
    }

    @Test
    public void decimalsKeepTheirLeadingZeros() {
        // one card, one stat of two decimal digits in "m": 105 is 1.05 m
        byte[] strings = {1, 0, 'p', 1, 0, 'c', 0, 0, 0, 0, 1, 0, 'h', 1, 0, 'm', 0, 0, 0, 0, 0};
        // Five arrays as loadFromArrays takes them. With two decimal digits, 105 must print as
        // 1.05; dropping the fraction's leading zero would give 1.5.
        TextPack.loadFromArrays(new byte[][] {{1, 1, 2}, strings, {105, 0, 0, 0}, new byte[1], new byte[0]});
        assertEquals("1.05m", TextPack.formatValue(0, 0));
    }
}
