/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    /** Strips of consecutive vertices from firstIndex on. */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}
