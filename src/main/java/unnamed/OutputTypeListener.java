/*
 * Callback that receives the new audio output type when it changes.
 */
package unnamed;

public interface OutputTypeListener
{
    void onOutputChanged (AudioConfig.OutputType newOutputType);
}
