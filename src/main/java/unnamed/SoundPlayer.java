/*
 * Plays short sound clips held as byte arrays through the Nokia Sound API, keeping at most one
 * Sound object alive in player. playClip respects GameCanvas2.soundOn, stops whatever is playing,
 * then builds and starts a new Sound from clipTable. The looping flag records that an endlessly
 * repeating clip is running, so later looping requests leave it alone until stopAll or stopClip
 * clears the flag.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public final class SoundPlayer {
    // current sound
	public static com.nokia.mid.sound.Sound player = null;
    // whether a looping clip is playing
	public static boolean looping;
	
    private static final byte[] clipData0 = {2, 74, 58, 64, 4, 0, 19, 28, 70, -124, 104, -126, 52, 73,
            26, 32, -115, 0, 0};
	private static final byte[] clipData1 = {2, 74, 58, 64, 4, 0, 7, 0, -126, 84, 0};
	private static final byte[] clipData2 = {2, 74, 58, 64, 4, 0, 51, 28, -125, 76, 54, -60, -110, 97,
            54, 32, -44, 13, -63, 36, -96, 78, 8, 53, 3, 112, 73, 40, 19, -126, 13, 64, -36,
            18, 74, 4, -32, 0};
	private static final byte[] clipData3 = {2, 74, 58, 64, 4, 0, 11, 28, 82, 4, -32, -125, 80, 0};
	private static final byte[] clipData4 = {2, 74, 58, 64, 4, 0, 17, 40, -126, 52, 49, 67, -108, 35, 68,
            -107, -96, 0};
	private static final byte[] clipData5 = {2, 74, 58, 64, 4, 0, 15, 28, -94, 48, 73, 24, 32,
            -84, 0, 0};
	private static final byte[] clipData6 = {2, 74, 58, 64, 4, 0, 9, 40, 86, -120, 45, 64, 0};
	private static final byte[] clipData7 = {2, 74, 58, 64, 4, 0, 19, 40, -125,
            -108, 73, 26, 32, -83, 13, 80, -43, 0, 0};
	private static final byte[] clipData8 = {2, 74, 58, 64, 4, 0, 9, 40, -126, 48, 35, 16, 0};
	private static final byte[] clipData9 = {2, 74, 58, 64, 4, 0, 13, 40, 70, -120, 35, 67, 20,
            35, 64, 0};
	private static final byte[] clipData10 = {2, 74, 58, 64, 4, 0, 77, 40, 70, -124, -24, 70, -124, -24,
            70, -124, -24, 70, -124, -24, 70, -124, -24, 70, -124, -24, 70, 4, -24, 70, 4, 24, 66,
            -124, -24, 70, 4, 32, 66, -124, -24, 70, -124, 32, 70, -120, 57, 66, 16, 73, 26, 16, 97, 24,
            19, -95, 26, 16, -126, 14, 68, 0};
	private static final byte[] clipData11 = {2, 74, 58, 64, 4, 0, 15, 28, 76,
            -92, 90, -125, 109, 52, -110, 104, 0};
	private static final byte[] clipData12 = {2, 74, 58, 64, 4, 0, 15, 28, -126, 96, 44, -45, -115,
            73, 20, 0, 0};
	/**
	 * Clip 13 is the one the menu loop in GameCanvas2 starts with looping on whenever nothing is
	 * playing.
	 */
	private static final byte[] clipData13 = {2, 74, 58, 64, 4, 0, -11, 32, 76, 4, -102, -125, 104, 52, 3, 104,
            73, 38, -109, 1, 38, -96, -38, 13, 0, -38, 18, 73, -92, -64, 73, -92, -48, 84, -92, 32, 66, -123, 90, 85, -88,
            36, -46, 113, 45, 19, 81, 39, 18, -47, 53, 18, 113, 45, 19, 81, 39, 18, -47, 53, 18, 113, 45, 19, 81, 39, 18,
            -79, 45, 19, 17, 43, 18, -47, 49, 18, -79, 45, 19, 17, 43, 18, 16, 45, 18, 16, 45, 18, 81, 45, 18, 113, 45,
            19, 81, 39, 18, -47, 53, 18, 113, 45, 19, 81, 39, 18, -47, 53, 18, 113, 45, 19, 81, 39, 18, -79, 45, 19, 17,
            43, 18, -47, 49, 18, -79, 45, 19, 17, 43, 18, 16, 45, 18, 16, 45, 18, 81, 45, 18, 113, 45, 19, 81, 39, 18, -47,
            53, 18, 113, 45, 19, 81, 39, 18, -47, 53, 18, 113, 45, 19, 81, 39, 18, -79, 45, 19, 17, 43, 18, -47, 49, 19,
            81, 73, 24, -109, -119, 88, -106, -119, -120, -102, -119, -56, -128, 0};
	private static final byte[] clipData14 = {
            2,
            74,
            58,
            64,
            4,
            0,
            29, 40, -126, 52, 35, 66, 52, 32, -62, 20, 35, 66, 52, 35, 66, 52, 33, 2, 20, 35, 0, 0};
	
    
    /**
     * A clip's position in this table is the index passed to playClip; there are 15 entries.
     */
    private static final byte[][] clipTable = {clipData0, clipData1, clipData2, clipData3, clipData4, clipData5,
		clipData6, clipData7, clipData8, clipData9, clipData10, clipData11, clipData12, clipData13,
		clipData14,};
	
    /**
     * A looping request does nothing while a loop is flagged, and a one-shot request with an index
     * of 15 or more is ignored; otherwise the current sound is stopped first, so a one-shot clip
     * also ends a running loop.
     */
    public static final void playClip( int clipIndex, boolean looping ) {
		if ( GameCanvas2.soundOn == 0 ) return;
		if( looping ) {
            if( SoundPlayer.looping ) return;
        } else {
            if( clipIndex >= 15 ) return;
        }
        stopAll();
		player = new com.nokia.mid.sound.Sound( clipTable[clipIndex], 1 );
		// A loop count of 0 repeats the clip until it is stopped; 1 plays it once.
		if( looping ) player.play( 0 );
		else player.play( 1 );
		if( looping ) SoundPlayer.looping = true;
	}
	
    /**
     * Stops the current Sound whatever clipIndex is given; the looping flag is cleared only when
     * asked.
     */
    public static final void stopClip( int clipIndex, boolean clearLooping ) {
		if( player == null ) return;
        player.stop();
		if( clearLooping ) SoundPlayer.looping = false;
	}
	
    /**
     * Stops the current sound and clears looping, so the next looping request is allowed to start.
     */
    public static final void stopAll() {
		for( int i = 0; i < 15; i++ ) {
            stopClip( i, false );
        }
        looping = false;
    }
	
    /**
     * clipIndex is not consulted: the answer is whether the current Sound reports state 0, which
     * this code treats as playing.
     */
    public static final boolean isPlaying( int clipIndex ) {
        if( player == null ) return false;
        if( player.getState() == 0 ) return true;
		return false;
	}
}
