/*
 * Builds and draws a small, flat, untextured grey mesh that ignores the depth buffer, so it lands
 * on top of whatever is already in the frame. createMesh must run before render; until then, or
 * after release, the draw call throws inside its try and nothing is drawn. render first adjusts
 * whichever Appearance the appearance field holds, then draws with the mesh's own appearance,
 * using the top of the given matrix stack or Renderer3D's default transform. setAppearance only
 * swaps which Appearance that first step touches, and its texture is put back after drawing.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class OverlayMesh {

    // ── Fields ───────────────────────────────────────────────
    boolean built;            // mesh has been constructed
    /**
     * Read only when RacingCanvas.lowDetail is set.
     */
    boolean perspective;      // perspective-correction mode
    Mesh mesh;
    Appearance appearance;

    float centerX, centerZ, radius;
    int centerXFixed;
    int centerZFixed;

    public OverlayMesh() { perspective = false; built = false; }

    // ── Mesh construction ────────────────────────────────────
    public final void createMesh() {
        VertexBuffer vbuf = new VertexBuffer();

        // Three triangle strips of four vertices each
        VertexArray posData = new VertexArray(12, 3, 1);
        // 12 vertices of 3 byte components each; slots left unset stay 0.
        byte[] vertices = new byte[12 * 3];
        int[] stripLens = new int[3];
        for (int i = 0; i < 3; i++) stripLens[i] = 4;
        for (int k = 0; k < 36; k++) vertices[k] = 0;

        // Each byte coordinate is multiplied by this scale, so x of ±7 becomes ±0.665 and z of ±14
        // becomes ±1.33.
        float s = 0.095f;

        // Every Y component is 0, so the mesh lies flat in the XZ plane. The first strip is
        // (-7,0,12), (-6,0,14), (7,0,12), (6,0,14).
        vertices[0]  = -7; vertices[2]  = 12; vertices[3]  = -6; vertices[5]  = 14;
        vertices[6]  =  7; vertices[8]  = 12; vertices[9]  =  6; vertices[11] = 14;

        vertices[12] = -7; vertices[13] = 0; vertices[14] = -12; vertices[15] = -7;
        vertices[16] =  0; vertices[17] = 12; vertices[18] = 7; vertices[19] =  0;

        vertices[20] = -12; vertices[21] = 7; vertices[22] = 0; vertices[23] = 12;
        vertices[24] =  -6; vertices[25] = 0; vertices[26] = -14; vertices[27] = -7;

        vertices[28] =   0; vertices[29] = -12; vertices[30] = 6; vertices[31] = 0;
        vertices[32] = -14; vertices[33] = 7; vertices[34] = 0; vertices[35] = -12;

        posData.set(0, 12, vertices);
        vbuf.setPositions(posData, s, null);
        // With no color array, every vertex takes this opaque grey.
        vbuf.setDefaultColor(0xFF888888);

        // Implicit indices start at 0 and run consecutively, so each group of four vertices forms
        // one strip of two triangles.
        TriangleStripArray strips = new TriangleStripArray(0, stripLens);

        // Z-ignore: no Z-tests, no Z-writes — draw over everything
        Appearance app = new Appearance();
        CompositingMode comp = new CompositingMode();
        comp.setDepthTestEnable(false);
        comp.setDepthWriteEnable(false);
        comp.setBlending(CompositingMode.MODULATE);
        app.setCompositingMode(comp);

        PolygonMode pm = new PolygonMode();
        pm.setCulling(PolygonMode.CULL_BACK);
        pm.setShading(PolygonMode.SHADE_FLAT);
        app.setPolygonMode(pm);

        app.setTexture(0, null);
        appearance = app;
        mesh = new Mesh(vbuf, strips, app);
        built = true;
    }

    // ── Rendering ────────────────────────────────────────────
    public final void render(final MatrixStack matStack) {
        Texture2D savedTex = null;
        Appearance ap = null;
        try {
            ap = appearance;
            // This texture gets REPLACE blending and nearest filtering, whichever Appearance the
            // field currently refers to.
            savedTex = ap.getTexture(0);
            if (savedTex != null) {
                savedTex.setBlending(Texture2D.FUNC_REPLACE);
                savedTex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            }
            PolygonMode pm = ap.getPolygonMode();
            // Ensures a PolygonMode exists before the getPolygonMode calls below.
            if (pm == null) { pm = new PolygonMode(); pm.setCulling(PolygonMode.CULL_BACK); ap.setPolygonMode(pm); }
            // With lowDetail set the per-object flag decides perspective correction; otherwise the
            // renderer-wide setting does.
            if (RacingCanvas.lowDetail) {
                ap.getPolygonMode().setPerspectiveCorrectionEnable(perspective);
            } else {
                ap.getPolygonMode().setPerspectiveCorrectionEnable(Renderer3D.perspectiveCorrection);
            }
            // An alpha-blended appearance, such as one from setAppearance, is drawn unculled with
            // depth test and write on.
            if (ap.getCompositingMode().getBlending() == CompositingMode.ALPHA) {
                pm.setCulling(PolygonMode.CULL_NONE);
                ap.getCompositingMode().setDepthWriteEnable(true);
                ap.getCompositingMode().setDepthTestEnable(true);
                ap.getCompositingMode().setBlending(CompositingMode.MODULATE);
                ap.getCompositingMode().setBlending(CompositingMode.ALPHA);
                ap.getPolygonMode().setPerspectiveCorrectionEnable(Renderer3D.perspectiveCorrection);
            }
            // Force Z-ignore on every frame, on the mesh's own appearance: one given by
            // setAppearance is shared with a car, which must keep its modes.
            if (built) {
                // From here ap is what gets drawn with, so the mesh keeps these modes even after
                // setAppearance.
                ap = mesh.getAppearance(0);
                pm = ap.getPolygonMode();
                CompositingMode cm = ap.getCompositingMode();
                cm.setDepthTestEnable(false);
                cm.setDepthWriteEnable(false);
                cm.setBlending(CompositingMode.MODULATE);
                ap.setCompositingMode(cm);
                pm.setCulling(PolygonMode.CULL_BACK);
                pm.setShading(PolygonMode.SHADE_FLAT);
                ap.setPolygonMode(pm);
                ap.setTexture(0, null);
            }
        } catch (Exception ex) {}

        try {
            Transform xform;
            if (matStack != null) xform = matStack.top();
            else xform = Renderer3D.defaultTransform;
            // Scope -1 matches every scope bit.
            Renderer3D.graphics3D.render(
                mesh.getVertexBuffer(), mesh.getIndexBuffer(0), ap, xform, -1);
        } catch (Exception ex) {}

        // Puts back the texture read at the start, undoing the setTexture(0, null) above when both
        // refer to the same Appearance.
        try { appearance.setTexture(0, savedTex); } catch (Exception ex) {}
    }

    // ── Cleanup ──────────────────────────────────────────────
    public final void release() { mesh = null; appearance = null; mesh = null; }

    // ── Setter ───────────────────────────────────────────────
    public final void setAppearance(CarTexture ct) { appearance = ct.appearance; }
}
