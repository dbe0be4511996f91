/**
 * One animation. frameData[f] holds the parts of frame f, each packed as sheet frame (bits 0-7),
 * signed x offset (8-15), signed y offset (16-23) and flags (24-31); frameCounts[f] is the number
 * of parts and durations[f] the time the frame shows, in ms.
 */
public class FrameSet {
    public int[][] frameData;
    public int[] frameCounts;
    public int[] durations;
    public int totalTime;
    public boolean looping;
}
