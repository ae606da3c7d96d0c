/*
 * Plays seven short built-in clips and starts vibration through the device sound and control
 * classes, each behind its own on/off switch. Sound starts off and vibration on, so playClip does
 * nothing until setSoundEnabled(true). Only one Sound object is kept, and each new clip stops the
 * previous one before it plays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.midlet.MIDlet;

public final class SoundPlayer
{

    private static MIDlet midlet    =null;
    private static Sound sound;

    private static boolean soundEnabled     =false;
    private static boolean vibrationEnabled =true;
    
    /**
     * Clip data is handed unchanged to the Sound constructor; ids 1 to 7 in loadAndPlay select
     * these arrays in the order they are declared.
     */
    private static byte[] clipWin   =new byte[]
        {
            2,74,58,64,4,0,7,24,-125,8,0
        };

    private static byte[] clipClick =new byte[]
        {
            2,74,58,64,4,0,7,24,-126,-107,0
        };

    private static byte[] clipPuk   =new byte[]
        {
            2,74,58,64,4,0,7,0,-125,20,0
        };

    private static byte[] clipOut   =new byte[]
        {
            2,74,58,64,4,0,11,24,-126,53,73,20,-128,0
        };

    private static byte[] clipPos   =new byte[]
        {
            2,74,58,64,4,0,9,24,-125,-108,46,-48,0
        };

    private static byte[] clipNeg   =new byte[]
        {
            2,74,58,64,4,0,83,24,-126,64,73,-74,16,97,-106,16,65,6,16,-95,116,25,105,6,16,-126,-119,32,-125,16,92,9,50,-62,8,81,34,-112,65,70,16,97,70,-112,97,8,36,-77,72,16,-124,12,-80,-126,20,73,36,24,66,-124,-128,0
        };

    private static byte[] clipLoose =new byte[]
        {
            2,74,58,64,4,0,-81,32,-126,37,32,-60,-102,97,6,40,-85,72,64,-117,74,-96,-124,9,-63,4,74,65,-124,40,66,-123,-118,-94,-84,32,-124,24,74,77,48,-46,8,48,-45,8,64,-123,13,52,-124,10,-76,-124,16,68,-87,52,-126,12,33,67,76,33,2,20,52,-46,16,33,66,44,81,54,16,66,12,32,-126,12,68,-123,20,70,38,26,66,4,-38,66,4,-32,66,4,-32,66,4,-40,-109,81,65,18,-92,-77,8,49,68,80,66,9,34,-46,16,81,54,-112,-95,10,32,-118,64,0
        };

    public final static void setMidlet(MIDlet app)
    {
        midlet  =app;
    }

    public final static void vibrate(int duration)
    {
        try
          {
            // Needs both the vibration switch and a MIDlet set through setMidlet; errors from the
            // device call are ignored.
            if (vibrationEnabled && midlet!=null)
                DeviceControl.startVibra(100,duration);
          }
        catch (Exception err) {}
    }

    public final static void setSoundEnabled(boolean enable)
    {
        soundEnabled    =enable;
        // Turning sound off also stops any clip already playing.
        if (soundEnabled==false)
            stopSound();
    }

    public final static void setVibrationEnabled(boolean enable)
    {
        vibrationEnabled    =enable;
    }

    public final static void playClip(int clipId)
    {
        
        if (soundEnabled==false)
            return;
        loadAndPlay(clipId);
    }

    /**
     * Stops the current clip first so two clips do not overlap, then builds a new Sound from the
     * selected data and plays it with a loop count of 1.
     */
    private static void loadAndPlay(int clipId)
    {
        try {stopSound();} catch (Exception err) {}

        try
          {
            switch (clipId)
              {
                case 1: sound=new Sound(clipWin,1);
                    break;
                case 2: sound=new Sound(clipClick,1);
                    break;
                case 3: sound=new Sound(clipPuk,1);
                    break;
                case 4: sound=new Sound(clipOut,1);
                    break;
                case 5: sound=new Sound(clipPos,1);
                    break;
                case 6: sound=new Sound(clipNeg,1);
                    break;
                case 7: sound=new Sound(clipLoose,1);
                    break;
              }

            sound.play(1);
          }
        catch (Exception err)
          {
          }
    }

    /**
     * Same as stopPlayback; called when sound is turned off and before each new clip.
     */
    public final static void stopSound()
    {
        stopPlayback();
    }

    /**
     * Stops the last created Sound if there is one; the reference is kept, and errors from stop
     * are ignored.
     */
    public final static void stopPlayback()
    {
    
         if(sound != null){
             try{
                 sound.stop();
             }
             catch(Exception e){}
         }
        
       
    }

}
