package Coral.Graphics3D;

import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A node holding one M3G mesh built from short positions, byte texture coordinates and triangle
 * strips. The mesh joins the node once setIndices has given it its strips.
 */
public class Mesh extends Node {
    private final int vertexCount;
    private final VertexBuffer vertices = new VertexBuffer();
    private final float[] positionBias;
    private final float positionScale;
    private final float[] texCoordBias;
    private final float texCoordScale;
    private javax.microedition.m3g.Mesh mesh;

    /**
     * Positions are scaled by posScale and offset by posBias, texture coordinates by texScale and
     * texBias (null bias: none), as in M3G's VertexBuffer. The textured and normals flags say
     * which arrays the mesh gets; here texture coordinates come through setTexCoords and no
     * normals are set.
     */
    public Mesh(int vertexCount, boolean textured, float[] posBias, float posScale, boolean normals,
            float[] texBias, float texScale) {
        this.vertexCount = vertexCount;
        positionBias = posBias;
        positionScale = posScale;
        texCoordBias = texBias;
        texCoordScale = texScale;
    }

    public void setIndices(int[] indices, int[] stripLengths) {
        // setIndices must run before setAppearance, which uses this mesh. Each call adds another
        // mesh to the node.
        mesh = new javax.microedition.m3g.Mesh(vertices, new TriangleStripArray(indices, stripLengths), null);
        root.addChild(mesh);
    }

    public void setPositions(short[] xyz, int first, int count) {
        // Three components of 2 bytes each, matching the short positions.
        VertexArray a = new VertexArray(vertexCount, 3, 2);
        // A new array per call, so only first..first+count-1 hold data.
        a.set(first, count, xyz);
        vertices.setPositions(a, positionScale, positionBias);
    }

    public void setTexCoords(byte[] uv, int first, int count) {
        // Two components of 1 byte each, matching the byte coordinates.
        VertexArray a = new VertexArray(vertexCount, 2, 1);
        a.set(first, count, uv);
        vertices.setTexCoords(0, a, texCoordScale, texCoordBias);
    }

    public void setAppearance(Appearance a) {
        mesh.setAppearance(0, a.appearance);
    }
}
