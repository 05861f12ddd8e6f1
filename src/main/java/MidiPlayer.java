import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {
  private Player player;
  private static final String mediaType = "audio/midi";
  private InputStream stream;
  
  /**
   * Errors are only printed, so player may stay null or unrealized, and play, stop and rewind
   * check for null.
   */
  public MidiPlayer(String midiFileName, boolean repeat) {
    try {
      // Create an input stream and load the sound effect.
      // Indicate that we are loading midi content
      stream = getClass().getResourceAsStream(midiFileName);
      player = Manager.createPlayer(stream, mediaType);
      if (repeat) {
        // A finite count of 9999 plays, not endless looping; 1 plays the clip once.
        player.setLoopCount(9999);      
      } else {
        player.setLoopCount(1);
      }
      // Realize the player so that it can start quicker.
      player.realize();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void play() {
    // Playing with music off and not forced stops any current playback instead.
    if (!GameState.musicEnabled && !GameState.musicForced) {
      this.stop();
    } else if (player != null && player.getState() != Player.STARTED) {
      try {
        // Short pause before starting the player
        try {
          Thread.sleep(30);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }    
        player.start();     
      GameMIDlet.log("start music");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  public void stop() {
    if (player != null && player.getState() == Player.STARTED) {
      try {
        // Short pause before stopping the player
        try {
          Thread.sleep(30);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }    
        player.stop();
        // Resources are kept only while one of these flags is set
        if (!GameState.keepMusicLoaded && !GameState.musicPaused && !GameState.musicSuspended) {
          // Deallocate drops prefetched resources, so the next start must prefetch again.
          player.deallocate();
      }       
      GameMIDlet.log("stop music");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } 
  }
  
  public void rewind() {
    if (player != null) {    
      try{
        // MMAPI clamps a negative media time to zero, so playback restarts from the beginning.
        player.setMediaTime(-1);
        player.prefetch();
        // Starts playback without checking the music flags that play() checks.
        player.start();
      }
      catch ( MediaException me ){ System.out.println(me); }  
    }
  }
  
  public void release() {
    // Closing the media player
    if (player != null) {
      player.close(); 
      // Nulling the player turns later play, stop and rewind calls into no-ops.
      player = null;
    }
    // Closing the input stream
    if (stream != null) {
      try {
        stream.close();
        stream = null;      
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    System.gc();
  }
  
  public void onEvent(int i) {    
  }
}
