/*
 * Receives 16-bit PCM samples in chunks, followed by one finish call.
 */
package unnamed;

public interface PcmSink
{
    public void writePcm(short[] pcmShorts, int offset, int usefulLength);
    public void finish();
}
