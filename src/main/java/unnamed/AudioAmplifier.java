/*
 * Scales 16-bit PCM samples in place by a gain and clamps each product to the short range. A gain
 * of exactly 1 skips all work, and a gain of 0 or below changes nothing.
 */
package unnamed;

public class AudioAmplifier {

	public static void amplify(short[] stream, float gain){
		if(gain!=1.0F) {	
			Logger.debug("Amplify", "Current Audio Gain = " + gain);
			
			for (int i=0; i < stream.length; i++) {
				short sample = stream[i];
				
				if(gain > 0.0F){
					if(sample > 0){
						// Example: a sample of 20000 at gain 2.0 gives 40000, which is clamped to
						// 32767.
						stream[i] = (short) Math.min(sample*gain, Short.MAX_VALUE);
					}else{
						stream[i] = (short) Math.max(sample*gain, Short.MIN_VALUE);
					}
				}
				
				if( ( stream[i] > 0 && (stream[i] == Short.MAX_VALUE) ) || 
					( stream[i] < 0 && (stream[i] == Short.MIN_VALUE) )	){
					
					Logger.debug("Amplify", "before AM = "+sample +" :: after AM = "+ stream[i]);
				}
					
				
			}
		}
		
	}
}
