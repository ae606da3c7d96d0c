public final class SoundIds {
    
    public static final String[] soundNames = { 
    	"menu", 
    	"click", 
    	"puk", 
    	"out", 
    	"pos",
    	"neg", 
    	"loose",
    	"win",
    	"onoff"
    };
    
    // Index into the player's format tables; 3 plays a tone instead of a file
    public static final int[] soundFlags =	{ 		
        0,
        0,
        3,
        0,
        0,
        0,
        0,
        0,
        0,
    };
    
    public static final int mediumRowHeight = 2 + TextRenderer.fontMediumHeight;
    /**
     * Integer division: with a 14-pixel medium font, mediumRowHeight is 16 and this is 119 / 16 = 7.
     */
    public static final int mediumVisibleRows = 119 / mediumRowHeight;

}
