// the phone's side in a game against the phone (page 1)
public final class Player extends Card
{
    // set while StageScreen has been ready once since the turn was handed over
    private boolean ready;

    public void handleInput(int newMode, byte[] round, byte[] handData)
    {
        // Every hand-over cancels a move that was still pending.
        myTurn = false;
        // A new move waits until StageScreen is ready again after this hand-over.
        ready = false;
        // its own turns are modes 1, 11 ... 61; it never answers with an empty hand
        if (newMode % 10 != 1 || handData[0] == 127)
        {
            return;
        }
        clearMessage();
        message[0] = playerId;
        // Modes 41 and 51 always play stat 0.
        if (newMode == 41 || newMode == 51)
        {
            message[1] = 0;
        }
        else if (round[0] == 2 && (newMode == 11 || newMode == 21 || newMode == 61))
        {
            // after a draw the same stat is played again
            message[1] = round[1];
        }
        else if (newMode == 61)
        {
            // Any stat index below the entry count, with equal odds.
            message[1] = (byte) MainGameCanvas.randomInt(TextPack.getEntryCount());
        }
        else
        {
            message[1] = pickStat(handData[0]);
        }
        if (newMode == 31)
        {
            message[2] = countGuesses(handData, message[1]);
        }
        myTurn = true;
    }

    public void tick()
    {
        if (StageScreen.readyForNext)
        {
            ready = true;
        }
        if (myTurn && ready)
        {
            myTurn = false;
            round.onData(message);
        }
    }

    // the stat of a random rank 0..2 of the card, else its best stat
    private static byte pickStat(int card)
    {
        byte[] ranks = TextPack.entryRanks[card];
        // If no stat has the drawn rank, the last stat with rank 0 is used, or stat 0 when none
        // has rank 0.
        int rank = MainGameCanvas.randomInt(3);
        int best = 0;
        for (int e = 0; e < ranks.length; e++)
        {
            if (ranks[e] == rank)
            {
                return (byte) e;
            }
            if (ranks[e] == 0)
            {
                best = e;
            }
        }
        return (byte) best;
    }

    // random higher/lower guesses on the next two cards, counted up to the first miss
    private static byte countGuesses(byte[] cards, int stat)
    {
        byte correct = 0;
        for (int i = 0; i < 2; i++)
        {
            int shown = TextPack.readValue(cards[i], stat);
            int next = TextPack.readValue(cards[i + 1], stat);
            boolean lower = MainGameCanvas.randomInt(2) == 1;
            // A guess of lower misses only when the next value is higher, so equal values count as
            // correct either way.
            if (lower ? next > shown : next < shown)
            {
                break;
            }
            correct++;
        }
        return correct;
    }
}
