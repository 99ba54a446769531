/*
 * Drives Player directly, without a phone. Each test hands Player a mode, round bytes and a hand
 * through handleInput, then lets it tick once StageScreen reports ready. It then reads the move
 * Player passes to its round's onData. The round is a TextPack subclass that only copies that
 * move, and the shared random generator is reseeded so each seed gives the same stat choices.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

// The phone's side (Player, page 1) as CardGameRound hands it turns, on the shipped pack.
public class PlayerTest {

    // A round that records the move its page answers with.
    static class Round extends TextPack {
        /**
         * Null until Player answers; answer clears it before each turn so a move from an earlier
         * turn is never read as new.
         */
        byte[] move;
        public void onData(byte[] data) {
            move = data.clone();
        }
    }

    Round round = new Round();
    Player player;

    @Before
    public void setUp() throws Exception {
        GameBase.languages = new String[] {"en-gb"};
        GameBase.currentLanguage = 0;
        TextPack.loadResource();
        round.addPage(new Card());
        round.addPage(player = new Player());
        seed(1);
    }

    /**
     * Replaces MainGameCanvas.random through reflection with a Random of the given seed, so the
     * same seed repeats the same picks.
     */
    static void seed(long seed) throws Exception {
        Field f = MainGameCanvas.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random(seed));
    }

    static byte[] hand(int... cards) {
        // One byte more than TextPack.getRecordSize(), with slots past the given cards set to 127:
        // hand(0, 1) is 0, 1, then 127 to the end, and hand() is all 127.
        byte[] hand = new byte[TextPack.getRecordSize() + 1];
        for (int i = 0; i < hand.length; i++) {
            hand[i] = i < cards.length ? (byte) cards[i] : 127;
        }
        return hand;
    }

    // the move Player answers with once StageScreen is ready, or null
    byte[] answer(int mode, byte[] roundBytes, byte[] hand) {
        round.move = null;
        player.handleInput(mode, roundBytes, hand);
        StageScreen.readyForNext = true;
        player.tick();
        return round.move;
    }

    // the stats it picks over many turns
    Set<Integer> picks(int mode, byte[] roundBytes, int card) throws Exception {
        Set<Integer> stats = new HashSet<Integer>();
        // Sixty seeds give each random choice many chances to appear; the card under test leads a
        // hand with cards 2 and 3, and byte 1 of each move is the stat taken.
        for (int s = 0; s < 60; s++) {
            seed(s);
            stats.add((int) answer(mode, roundBytes, hand(card, 2, 3))[1]);
        }
        return stats;
    }

    @Test
    public void answersOnlyItsOwnTurnsOnceWhenTheStageIsReadyAndNeverWithAnEmptyHand() {
        byte[] none = new byte[11];
        // None of these modes is a turn Player answers, so each must bring no move; below, mode 1
        // with a hand of only 127s must bring none either.
        for (int mode : new int[] {2, 12, 22, 32, 42, 52, 62, 3, 7}) {
            assertNull("mode " + mode, answer(mode, none, hand(0, 1)));
        }
        assertNull(answer(1, none, hand()));

        player.handleInput(1, none, hand(0, 1));
        StageScreen.readyForNext = false;
        player.tick();
        assertNull("waits for StageScreen", round.move);
        StageScreen.readyForNext = true;
        player.tick();
        assertEquals(1, round.move[0]);
        assertEquals(0, round.move[3]);
        round.move = null;
        StageScreen.readyForNext = false;
        player.tick();
        StageScreen.readyForNext = true;
        player.tick();
        assertNull("answers once", round.move);
    }

    @Test
    public void picksAStatByItsRanksTheSameAfterADrawAndStatZeroInTheTokenGames() throws Exception {
        byte[] none = new byte[11];
        // Card 0 ranks only stat 1, so only stat 1 is picked; card 1 ranks stats 0, 2 and 3 as 2,
        // 0 and 1, and stats ranked -1 are never picked.
        TextPack.entryRanks[0] = new byte[] {-1, 0, -1, -1, -1};
        TextPack.entryRanks[1] = new byte[] {2, -1, 0, 1, -1};
        assertEquals(set(1), picks(1, none, 0));
        assertEquals("a random rank 0..2", set(0, 2, 3), picks(1, none, 1));
        assertEquals(set(0, 2, 3), picks(11, none, 1));
        assertTrue("any stat in mode 61", picks(61, none, 0).size() > 2);

        // Round bytes starting 2, 4: in modes 11, 21 and 61 the stat in byte 1, here 4, is picked
        // whatever the card's ranks.
        byte[] draw = {2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int mode : new int[] {11, 21, 61}) {
            assertEquals("after a draw, mode " + mode, set(4), picks(mode, draw, 1));
        }
        assertEquals(set(0), picks(41, none, 0));
        assertEquals(set(0), picks(51, draw, 1));

        // mode 31: higher/lower guesses on its next two cards; an equal card is never a miss
        assertEquals(2, answer(31, none, hand(5, 5, 5))[2]);
    }

    static Set<Integer> set(Integer... stats) {
        Set<Integer> set = new HashSet<Integer>();
        for (Integer s : stats) {
            set.add(s);
        }
        return set;
    }
}
