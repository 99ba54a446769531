/*
 * Growable list of int arrays backed by a Vector, holding each array by reference. removeAt shifts
 * every later element down one index, so an index kept from before a removal may then point at a
 * different array.
 */
import java.util.Vector;

public final class IntArrayList
{
    private Vector items;

    public IntArrayList()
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

    public final void add(int[] elements)
    {
        items.addElement(elements);
    }

    public final int[] get(int index)
    {
        return (int[])items.elementAt(index);
    }

    public final void removeAt(int index)
    {
        items.removeElementAt(index);
    }
}
