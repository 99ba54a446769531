/*
 * Keeps ints in the order they were added, boxed as Integers in one Vector; clear empties it for
 * reuse.
 */
import java.util.Vector;

public final class OrderList
{
    private Vector items;

    public OrderList()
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

    public final void add(int value)
    {
        items.addElement(new Integer(value));
    }

    public final int get(int index)
    {
        // An index outside 0 to size()-1 throws from elementAt.
        return ((Integer)items.elementAt(index)).intValue();
    }
}
