/*
 * Growable list of byte arrays backed by a Vector. add stores the array reference itself and get
 * casts it back, so changes made through either reference are shared.
 */
import java.util.Vector;

public final class ByteArrayList
{
    private Vector items;

    public ByteArrayList()
    {
        items = new Vector();
    }

    public final void clear()
    {
        items.removeAllElements();
    }

    public final int size()
    {
        return items.size();
    }

    public final void add(byte[] elements)
    {
        items.addElement(elements);
    }

    public final byte[] get(int index)
    {
        return (byte[])items.elementAt(index);
    }
}
