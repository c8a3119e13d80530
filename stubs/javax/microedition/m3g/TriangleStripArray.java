/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what is set and draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    /** Strips of consecutive vertices from firstIndex on. */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }

    public int getFirstIndex() { return firstIndex; }
    public int[] getStripLengths() { return stripLengths; }
}
