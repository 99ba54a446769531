/*
 * Holds per-player card-game state: a hand of byte codes ended by a 127 marker, an 8-byte message
 * buffer, and round counters. handleInput, tick and paint do nothing here.
 */
import javax.microedition.lcdui.Graphics;

public class Card extends Element
{
    public TextPack round;
    public byte playerId;
    public byte hand[];
    public int slotIndex;
    public byte chips;
    public static byte roundData[];
    public int mode;
    public int timer;
    public byte winner;
    public byte step;
    public byte message[];
    public int state;
    public int subState;
    public int roundNo;
    public boolean myTurn;
    public byte myPoints;
    public byte opponentPoints;
    public boolean transferring;

    public Card()
    {
		timer = 0;
        // One slot more than a record's size leaves room for the 127 end marker that countCards
        // stops on; a new hand starts empty, with the marker at index 0.
        hand = new byte[TextPack.getRecordSize() + 1];
        hand[0] = 127;
        message = new byte[8];
        // roundData is static, so each new Card replaces the array that every instance shares.
        roundData = new byte[11];
        playerId = 127;
        mode = 120;
        winner = 126;
        step = 0;
        chips = 0;
        state = 0;
        myTurn = false;
        opponentPoints = 0;
        myPoints = 0;
    }
    public final void clearMessage()
    {
        for(int i = 0; i < 8; i++)
        {
            message[i] = 0;
        }

    }

    // index of the first slot holding the 127 end marker
    public final int countCards()
    {
        for(slotIndex = 0; hand[slotIndex] != 127; slotIndex++) { }

        return slotIndex;
    }

    public final int opponentId()
    {
        // Player ids 0 and 1 map to each other; any other id, including the initial 127, gives 0.
        return playerId != 0 ? 0 : 1;
    }

    public void handleInput(int newMode, byte[] round, byte[] handData)
    {
    }

    public void tick()
    {
    }

    public void paint(Graphics g)
    {
    }
}
