/*
 * Stores a sound id, a priority starting at 1, and left and right volumes; play only records the
 * volumes and sets the playing flag, and produces no sound itself.
 */
package jp.co.cyberagent.common.util;

public class SoundObject {
    int sndId;
    boolean isPlay;
    float leftVol;
    float rightVol;
    int priority;

    public SoundObject( int sid ) {
        priority = 1;
        sndId = sid;
        isPlay = false;
    }

    public void play( float lv, float rv ) {
        leftVol = lv;
        rightVol = rv;
        isPlay = true;
    }

    /**
     * Uses the one volume for both channels; play() does the same with 100.
     */
    public void play(int vol){
    	play(vol,vol);
    }
    
    public void play(){
    	final float vol = 100; 
    	play(vol,vol);
    }
    
    public int getPriority() {
        return priority;
    }

    public void setPriority( int val ) {
        priority = val;
    }
}
