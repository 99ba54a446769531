/*
 * Plays CardGameRound against a pack built in memory by loadPack. Two Seat pages record the mode
 * each is handed, moves go in through onData, and tick advances the round. Outcomes are read from
 * TextPack's static buffers and the seats' chips, and the shared random generator is reseeded with
 * 7 before each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// The round's rules, played through CardGameRound and TextPack as GameScreen joins them.
public class RoundRulesTest {

    // A page that records what the round hands it.
    static class Seat extends Card {
        int lastMode = -1;
        public void handleInput(int mode, byte[] round, byte[] hand) {
            lastMode = mode;
        }
    }

    CardGameRound round;
    Seat[] seats = {new Seat(), new Seat()};

    // A one-stat pack of six cards with the given values (higher wins).
    static void loadPack(int[] values) {
        // A header row of 1, the card count and 0, then a strings block, then three arrays per
        // card, so six cards give 2 + 18 = 20 arrays.
        byte[][] arrays = new byte[2 + values.length * 3][];
        arrays[0] = new byte[] {1, (byte) values.length, 0};
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // 1 + 3n + 4 identical entries, 23 for six cards, each the bytes 1, 0 and 's', followed by
        // one closing 0.
        for (int i = 0; i < 1 + 3 * values.length + 4; i++) {
            strings.write(1);
            strings.write(0);
            strings.write('s');
        }
        strings.write(0);
        arrays[1] = strings.toByteArray();
        for (int i = 0; i < values.length; i++) {
            int v = values[i];
            // The card's value as four bytes, lowest first: 5 becomes 5, 0, 0, 0.
            arrays[2 + i * 3] = new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
            arrays[3 + i * 3] = new byte[1];
            arrays[4 + i * 3] = new byte[0];
        }
        TextPack.loadFromArrays(arrays);
    }

    static void set(Object target, Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        set(null, MainGameCanvas.class, "random", new Random(7));
        AppInfo.demoEnabled = true;
    }

    void newRound(int mode) {
        GameScreen.mode = mode;
        round = new CardGameRound();
        round.addPage(seats[0]);
        round.addPage(seats[1]);
        assertTrue(round.start());
    }

    byte[] move(int player) {
        // Eight bytes with the acting seat in byte 0 and the rest 0.
        return new byte[] {(byte) player, 0, 0, 0, 0, 0, 0, 0};
    }

    @Test
    public void classicGameWhoseLastCardsTieEndsAsADraw() {
        // Every card is 5, so each of the three tricks ties; on the first tick seat 0 is handed
        // mode 1 and seat 1 mode 2.
        loadPack(new int[] {5, 5, 5, 5, 5, 5});
        newRound(1);
        round.tick(0);
        assertEquals(1, seats[0].lastMode);
        assertEquals(2, seats[1].lastMode);
        for (int trick = 0; trick < 3; trick++) {
            round.onData(move(0));
            round.tick(0);
        }
        assertEquals(3, seats[0].lastMode);
        assertEquals(3, seats[1].lastMode);
        assertEquals(2, TextPack.keyBuffer[10]);

        // play again: the drawn cards left on the pile are not dealt into the new game
        round.onData(new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
        round.tick(0);
        round.onData(move(0));
        assertEquals("the pile holds the first trick's tie", 2, TextPack.keyBuffer[8]);
    }

    @Test
    public void miniGameTieThatEmptiesOneHandScoresNobody() throws Exception {
        loadPack(new int[] {9, 1, 5, 5, 1, 1});
        newRound(2);
        set(round, CardGameRound.class, "state", new Integer(CardGameRound.GS_T_LUCKY_DIP_END));
        // Seat 0 holds card 2 then card 0, and seat 1 holds only card 3; cards 2 and 3 are both 5,
        // so the tie takes seat 1's last card.
        TextPack.pageData[0] = new byte[] {2, 0, 127, 127, 127, 127, 127};
        TextPack.pageData[1] = new byte[] {3, 127, 127, 127, 127, 127, 127};
        round.onData(move(0));
        assertEquals(127, TextPack.pageData[1][0]);
        assertEquals(0, seats[0].chips);
        assertEquals(0, seats[1].chips);
        assertEquals(1, TextPack.keyBuffer[9]);
    }
}
