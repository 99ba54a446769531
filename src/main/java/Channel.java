import java.util.Vector;

// The other phone's side of the round, on the phone that runs it: each turn goes
// out as [mode][11 round bytes][hand up to its 127], the 8-byte move comes back.
public final class Channel extends Card
{
    /**
     * Turns wait here in order until sendData takes them, one per tick.
     */
    private BluetoothComms comms;
    private Vector queue = new Vector();

    public Channel(BluetoothComms comms)
    {
        this.comms = comms;
    }

    public void handleInput(int newMode, byte[] round, byte[] cards)
    {
        int n = 0;
        while (cards[n] != 127)
        {
            n++;
        }
        // 13 + n is the mode byte, 11 round bytes, n cards and the 127; a hand of 3 cards makes a
        // 16-byte packet.
        byte[] packet = new byte[13 + n];
        packet[0] = (byte) newMode;
        System.arraycopy(round, 0, packet, 1, 11);
        // n + 1 copies the 127 too, so the other phone can find the hand's end.
        System.arraycopy(cards, 0, packet, 12, n + 1);
        queue.addElement(packet);
        // modes 1, 11 ... 61: the other player moves, a reply is due
        myTurn = newMode % 10 == 1;
    }

    public void tick()
    {
        // refused while the link is busy: try again next tick
        if (!queue.isEmpty() && comms.sendData((byte[]) queue.firstElement()))
        {
            queue.removeElementAt(0);
        }
        byte[] move = comms.pollPacket();
        // A move counts only when it is 8 bytes long, byte 3 is 0, a reply is due and neither hand
        // is empty.
        if (move != null && move.length == 8 && move[3] == 0 && myTurn
                && TextPack.pageData[0][0] != 127 && TextPack.pageData[1][0] != 127)
        {
            // Cleared before onData, so a second packet cannot play the same turn twice.
            myTurn = false;
            round.onData(move);
        }
    }
}
