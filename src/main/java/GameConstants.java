/**
 * Row height is the small font plus two; visibleItems is how many rows fit in 87 pixels.
 */
public final class GameConstants
{

    public static final int itemHeight   =TextRenderer.fontSmallHeight+2;
    public static final int visibleItems =87/itemHeight;

}
