/*
 * Reads audio as byte-array frames, one or several at a time, and can flush.
 */
package unnamed;

import java.util.ArrayList;

public interface AudioDataSource
{
    public byte[] readFrame();
    public ArrayList<byte[]> readFrames(int fullFrameCount);
    public void flush();
}
