/**
 * Holds one public static int counter that starts at zero.
 */
public final class CounterHolder
{
    public static int count      = 0;
}
