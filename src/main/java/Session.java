import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The round's side on the phone that waited: shows the turns the other phone sends
// on its one page and sends the page's moves back.
public final class Session extends TextPack {
    private BluetoothComms comms;
    private Card page;
    private Vector moves = new Vector();
    // The last round packet shown.
    private byte[] last;

    public Session(BluetoothComms comms, Card page) {
        this.comms = comms;
        this.page = page;
    }

    // The round runs on the other phone; its first packet may already be queued.
    public boolean start() {
        return true;
    }

    public void tick(int time) {
        if (!moves.isEmpty() && comms.sendData((byte[]) moves.firstElement()))
            moves.removeElementAt(0);
        byte[] packet = comms.pollPacket();
        if (packet != null)
            show(packet);
        page.tick();
    }

    public void onData(byte[] move) {
        // Only the other phone restarts the round: show its last turn again.
        if (move[3] == 1) {
            show(last);
            return;
        }
        byte[] copy = new byte[8];
        System.arraycopy(move, 0, copy, 0, 8);
        moves.addElement(copy);
    }

    // Hands a round packet [mode][11 round bytes][hand up to its 127] to the page.
    private void show(byte[] packet) {
        last = packet;
        System.arraycopy(packet, 1, keyBuffer, 0, 11);
        System.arraycopy(packet, 12, pageData[0], 0, packet.length - 12);
        page.handleInput(packet[0], keyBuffer, pageData[0]);
    }

    public void paint(Graphics g) {
        page.paint(g);
    }
}
