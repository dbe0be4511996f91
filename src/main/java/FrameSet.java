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

    /** The frame showing t ms into the set; past the end, the last one. */
    public int frameAt(int t) {
        int f = 0;
        // Walks the durations but never past the last frame. With durations 100, 100, 200: t 150
        // gives frame 1, t 900 gives frame 2, and a negative t gives 0.
        while (f < this.durations.length - 1 && t >= this.durations[f]) {
            t -= this.durations[f++];
        }
        return f;
    }
}
