import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

// Job 2: the language menu at the start lists both languages, each by its own name;
// the one picked drives the texts and the pack's table.
public class LanguageTest {

    @Test
    public void theLanguagePickedDrivesTextsAndPack() throws Exception {
        Phone p = Phone.boot();
        try {
            // Screen 40 alone is not enough: an item count of 2 shows the rows are filled before
            // they are read.
            BooleanSupplier languageMenu = () -> p.getInt("BoxGameScreen", "currentScreen") == 40
                    && p.getInt("BoxGameScreen", "itemCount") == 2;
            assertTrue("no language menu", p.waitUntil(20000, languageMenu));
            Object items = p.get("BoxGameScreen", "itemList");
            assertEquals("english", item(items, 0));
            assertEquals("deutsch", item(items, 1));

            // DOWN then FIRE picks the second row, so currentLanguage must become 1.
            p.press(Phone.DOWN, Phone.FIRE);
            assertTrue("the pack was not loaded", p.waitUntil(20000,
                    () -> p.get("TextPack", "header") != null && p.getInt("MainGameCanvas", "screen") == 4));
            assertEquals(1, p.getInt("GameBase", "currentLanguage"));
            assertEquals("Optionen", p.call("GameBase", "getText", 17));
            // The escapes keep the umlauts independent of the source file's encoding.
            assertEquals("H\u00f6he", p.call("TextPack", "getEntryName", 0));
            assertEquals("Kangchendz\u00f6nga", p.call("TextPack", "getLabel", 2));
        } finally {
            // Closed in finally so a failed assertion still stops the game, since only one phone
            // runs per JVM.
            p.close();
        }
    }

    // a menu row's text as the menu encoded it (Latin-1)
    static String item(Object list, int i) throws Exception {
        byte[] text = (byte[]) list.getClass().getMethod("get", int.class).invoke(list, i);
        return new String(text, "ISO-8859-1");
    }
}
