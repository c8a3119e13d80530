/*
 * Wraps the M3G Graphics3D singleton; the constructor must run first, since every static method
 * uses the camera, buffers and transforms it creates. A frame binds the target with begin,
 * renders, then releases it with end. lookAt fills cameraMatrix, whose right and up columns
 * drawSprite3D reuses to face its quad to the camera. loadMeshes parses a model file into
 * OverlayMesh objects with scaled vertex buffers, one strip per quad, and bounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The game's 3D drawing over Graphics3D: the camera, sprites, tyre marks and the model files.
 * A model file "/name_m.txt" holds meshes: a line "blending depthWrite textured" starts one
 * (blending as CompositingMode's constants, textured 1 to map "/name.png" on it), and each line
 * "x y z u v" after it is a vertex; every four vertices are one quad.
 */
public final class Renderer3D {
    static Graphics3D graphics3D;
    static Camera camera;
    static Transform cameraTransform;
    static Transform defaultTransform;
    static VertexBuffer vertexBuffer;       // the tyre-mark quad, positions 1/256 units
    static IndexBuffer quadStrip;       // one strip of four vertices
    static Appearance markAppearance;
    static boolean perspectiveCorrection;
    static int viewportWidth = 1;
    static int viewportHeight = 1;
    static float fieldOfView = 60.0F;
    static float nearPlane = 0.25F;
    static float farPlane = 300.0F;
    static float[] cameraMatrix = new float[16];   // row-major; columns 0 and 1 are right and up
    static Vector textures = new Vector();      // the appearance of each texture id
    static VertexBuffer spriteBuffer;
    static Transform spriteTransform;
    static short[] spriteVertices = new short[12];

    Renderer3D() {
        graphics3D = Graphics3D.getInstance();
        camera = new Camera();
        cameraTransform = new Transform();
        defaultTransform = new Transform();
        vertexBuffer = new VertexBuffer();
        // Four vertices of three 2-byte components; the scale 1/256 makes a short of 256 one unit.
        vertexBuffer.setPositions(new VertexArray(4, 3, 2), 0.00390625F, null);
        // Indices 0 to 3 as one strip, so triangles 0-1-2 and 1-2-3 fill the quad; shared by
        // sprites and tyre marks.
        quadStrip = new TriangleStripArray(0, new int[] {4});
        markAppearance = new Appearance();
        markAppearance.setPolygonMode(new PolygonMode());
        markAppearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
        markAppearance.setCompositingMode(new CompositingMode());
        spriteBuffer = new VertexBuffer();
        spriteBuffer.setPositions(new VertexArray(4, 3, 2), 0.00390625F, null);
        VertexArray corners = new VertexArray(4, 2, 1);
        // Corners 0 to 3 get (0, 1), (0, 0), (1, 1), (1, 0), matching drawSprite3D's corner order,
        // so the image's top sits on the up side.
        corners.set(0, 4, new byte[] {0, 1, 0, 0, 1, 1, 1, 0});
        spriteBuffer.setTexCoords(0, corners, 1.0F, null);
        spriteTransform = new Transform();
        perspectiveCorrection = false;
    }

    static void begin(Graphics g) {
        graphics3D.bindTarget(g);
        // Centres the viewport in the clip: a 240-wide clip and a 200-wide viewport give x = clipX
        // + 20.
        graphics3D.setViewport(g.getClipX() + (g.getClipWidth() - viewportWidth) / 2,
                g.getClipY() + (g.getClipHeight() - viewportHeight) / 2, viewportWidth, viewportHeight);
        graphics3D.setCamera(camera, cameraTransform);
    }

    static void end() {
        graphics3D.releaseTarget();
    }

    // Places the camera at the eye, looking at the centre, with up as the upward direction.
    static void lookAt(float eyeX, float eyeY, float eyeZ, float centreX, float centreY, float centreZ,
                       float upX, float upY, float upZ) {
        // The camera's z axis points from the centre back to the eye, since an M3G camera looks
        // down its negative z.
        float zx = eyeX - centreX, zy = eyeY - centreY, zz = eyeZ - centreZ;
        // invSqrt gives 0 for zero length, so an eye on the centre leaves a zero axis instead of
        // dividing by zero.
        float scale = MathUtil.invSqrt(zx * zx + zy * zy + zz * zz);
        zx *= scale;
        zy *= scale;
        zz *= scale;
        float xx = upY * zz - upZ * zy, xy = upZ * zx - upX * zz, xz = upX * zy - upY * zx;
        scale = MathUtil.invSqrt(xx * xx + xy * xy + xz * xz);
        xx *= scale;
        xy *= scale;
        xz *= scale;
        // y axis = z cross x, a unit vector at right angles to both even when up was not.
        float yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
        float[] m = cameraMatrix;
        // The axes fill columns 0 to 2 and the eye column 3, a camera-to-world matrix as setCamera
        // expects.
        m[0] = xx; m[1] = yx; m[2] = zx; m[3] = eyeX;
        m[4] = xy; m[5] = yy; m[6] = zy; m[7] = eyeY;
        m[8] = xz; m[9] = yz; m[10] = zz; m[11] = eyeZ;
        m[15] = 1.0F;
        cameraTransform.set(m);
    }

    static void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        // Aspect is width over height, with height clamped to 1 so a zero height cannot divide by
        // zero.
        camera.setPerspective(fieldOfView, (float) width / Math.max(1, height), nearPlane, farPlane);
    }

    static void setPerspective(float fov, float near, float far) {
        fieldOfView = fov;
        nearPlane = near;
        farPlane = far;
        setViewport(viewportWidth, viewportHeight);
    }

    // 0 low, 1 medium, 2 high: perspective correction from high on
    static void setQuality(int level) {
        perspectiveCorrection = level >= 2;
    }

    // A blended texture for sprites; returns its id.
    static int loadTexture(String path) throws java.io.IOException {
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, ImageLoader.loadImage(path))));
        CompositingMode compositing = new CompositingMode();
        compositing.setBlending(CompositingMode.ALPHA);
        // Without depth writes the sprite's transparent parts cannot hide things drawn after it.
        compositing.setDepthWriteEnable(false);
        appearance.setCompositingMode(compositing);
        appearance.setPolygonMode(new PolygonMode());
        appearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
        textures.addElement(appearance);
        // The id is the index in textures; ids restart from 0 after releaseAll.
        return textures.size() - 1;
    }

    // A quad of the given size centred on x, y, z and facing the camera.
    static void drawSprite3D(float x, float y, float z, float size, int textureId) {
        // Positions are in 1/256 units, so half the size is size * 128: a size of 2 gives corners
        // at plus or minus 1 unit.
        float half = size * 128.0F;
        for (int corner = 0; corner < 4; corner++) {
            float right = (corner & 2) == 0 ? -half : half;
            float up = (corner & 1) == 0 ? -half : half;
            for (int axis = 0; axis < 3; axis++) {
                // Each corner is right times the camera's x axis plus up times its y axis, so the
                // quad lies parallel to the view plane.
                spriteVertices[corner * 3 + axis] = (short) (cameraMatrix[axis * 4] * right + cameraMatrix[axis * 4 + 1] * up);
            }
        }
        spriteBuffer.getPositions(null).set(0, 4, spriteVertices);
        spriteTransform.setIdentity();
        // The 1/256 scale applies first, then this moves the quad's centre to x, y, z.
        spriteTransform.postTranslate(x, y, z);
        graphics3D.render(spriteBuffer, quadStrip, (Appearance) textures.elementAt(textureId), spriteTransform, -1);
    }

    // Draws the four vertices (x, y, z each, 1/256 units) of quad with the stack's transform.
    static void drawVertices(short[] quad, IndexBuffer mode, MatrixStack stack) {
        vertexBuffer.getPositions(null).set(0, 4, quad);
        graphics3D.render(vertexBuffer, mode, markAppearance, stack.top(), -1);
    }

    // The meshes of "/name_m.txt", each with its bounds: the centre x and z, also in 12-bit fixed
    // point, and the radius.
    static OverlayMesh[] loadMeshes(String name) throws java.io.IOException {
        float[][] rows = ResourceUtil.loadNumbers(name + "_m");
        Vector meshes = new Vector();
        for (int first = 0; first < rows.length; ) {
            int last = first + 1;
            // Rows of exactly five numbers are vertices; the next row of another length starts a
            // new mesh, and the first row is always a header. A header, eight vertices, a header
            // and four vertices give meshes of 8 and 4.
            while (last < rows.length && rows[last].length == 5) {
                last++;
            }
            meshes.addElement(buildMesh(name, rows, first, last));
            first = last;
        }
        // A file with no rows throws rather than returning an empty array.
        if (meshes.size() == 0) {
            throw new java.io.IOException("no meshes in " + name);
        }
        OverlayMesh[] result = new OverlayMesh[meshes.size()];
        meshes.copyInto(result);
        return result;
    }

    // rows[first] is the mesh's header, rows first + 1 to last - 1 its vertices
    private static OverlayMesh buildMesh(String name, float[][] rows, int first, int last)
            throws java.io.IOException {
        int count = last - first - 1;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float extent = 0.0F;
        for (int i = first + 1; i < last; i++) {
            minX = Math.min(minX, rows[i][0]);
            maxX = Math.max(maxX, rows[i][0]);
            minZ = Math.min(minZ, rows[i][2]);
            maxZ = Math.max(maxZ, rows[i][2]);
            for (int axis = 0; axis < 3; axis++) {
                extent = Math.max(extent, Math.abs(rows[i][axis]));
            }
        }
        // Scales positions so the largest coordinate maps to 32000, inside the short range: an
        // extent of 64 gives a scale of 0.002 and 64 / 0.002 = 32000. Extents under 1 use 1.
        float positionScale = Math.max(extent, 1.0F) / 32000.0F;
        short[] positions = new short[count * 3];
        short[] texCoords = new short[count * 2];
        OverlayMesh mesh = new OverlayMesh();
        // Centre of the x and z bounding box; y is not centred, so the radius is measured from
        // height 0.
        mesh.centerX = (minX + maxX) * 0.5F;
        mesh.centerZ = (minZ + maxZ) * 0.5F;
        for (int i = 0; i < count; i++) {
            float[] row = rows[first + 1 + i];
            for (int axis = 0; axis < 3; axis++) {
                positions[i * 3 + axis] = (short) (row[axis] / positionScale);
            }
            // u and v are kept in 1/256 steps and scaled back by the 1/256 texture scale set
            // below.
            texCoords[i * 2] = (short) (row[3] * 256.0F);
            texCoords[i * 2 + 1] = (short) (row[4] * 256.0F);
            float dx = row[0] - mesh.centerX, dz = row[2] - mesh.centerZ;
            mesh.radius = Math.max(mesh.radius, (float) Math.sqrt(dx * dx + row[1] * row[1] + dz * dz));
        }
        mesh.centerXFixed = (int) (mesh.centerX * 4096.0F);
        mesh.centerZFixed = (int) (mesh.centerZ * 4096.0F);
        VertexBuffer vertices = new VertexBuffer();
        VertexArray positionArray = new VertexArray(count, 3, 2);
        positionArray.set(0, count, positions);
        vertices.setPositions(positionArray, positionScale, null);
        VertexArray texCoordArray = new VertexArray(count, 2, 2);
        texCoordArray.set(0, count, texCoords);
        vertices.setTexCoords(0, texCoordArray, 0.00390625F, null);
        // Each quad is its own strip of four, so its vertices must be in strip order, and vertices
        // past the last full group of four are not drawn.
        int[] strips = new int[count / 4];
        for (int i = 0; i < strips.length; i++) {
            strips[i] = 4;
        }
        float[] header = rows[first];
        Appearance appearance = new Appearance();
        CompositingMode compositing = new CompositingMode();
        // The first header number must be a CompositingMode blending constant; setBlending rejects
        // other values.
        compositing.setBlending((int) header[0]);
        compositing.setDepthWriteEnable(header[1] != 0.0F);
        appearance.setCompositingMode(compositing);
        appearance.setPolygonMode(new PolygonMode());
        if (header[2] != 0.0F) {
            // The image comes through the ImageLoader cache, so meshes of one model share it;
            // uploaded as RGB without alpha.
            appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, ImageLoader.loadImage("/" + name + ".png"))));
        }
        mesh.appearance = appearance;
        mesh.mesh = new Mesh(vertices, new TriangleStripArray(0, strips), appearance);
        return mesh;
    }

    static void releaseAll() {
        textures.removeAllElements();
    }
}
