import javax.microedition.lcdui.Graphics;

public class Card extends Element
{
    public TextPack layout;
    public byte faceState;
    public byte cardSlots[];
    public int slotIndex;
    public byte orientation;
    public static byte scratchBytes[];
    public int maxValue;
    public int counter;
    public byte limitValue;
    public byte stepValue;
    public byte slotBuffer[];
    public int level;
    public int bonus;
    public int score;
    public boolean locked;
    public byte selectedIndex;
    public byte highlight;
    public boolean dirty;

    public Card()
    {
		counter = 0;
        cardSlots = new byte[TextPack.getRecordSize() + 1];
        cardSlots[0] = 127;
        slotBuffer = new byte[8];
        scratchBytes = new byte[11];
        faceState = 127;
        maxValue = 120;
        limitValue = 126;
        stepValue = 0;
        orientation = 0;
        level = 0;
        locked = false;
        highlight = 0;
        selectedIndex = 0;
    }
    public final void clearSlots()
    {
        for(int i = 0; i < 8; i++)
        {
            slotBuffer[i] = 0;
        }

    }

    // index of the first slot holding the 127 end marker
    public final int findEmptySlot()
    {
        for(slotIndex = 0; cardSlots[slotIndex] != 127; slotIndex++) { }

        return slotIndex;
    }

    public final int isFaceDown()
    {
        return faceState != 0 ? 0 : 1;
    }

    public void handleInput(int i, byte[] z, byte[] z2)
    {
    }

    public void tick()
    {
    }

    public void render(Graphics g)
    {
    }
}
