/*
 * Builds a static mesh for a faceted round head: a ring of walls rising from z = 0 to depth, a top
 * cap in two halves, and a groove across the top whose floor sits at depth/2. Positions, normals
 * and texture coordinates are built in separate arrays. Indices are then laid out against that
 * vertex order, and everything is interleaved into 12-float vertices. The colour is baked into
 * every vertex and also kept in color, which Transmission.render reads with position, angle and
 * radius.
 */
package com.ralbelia.android.ClockWork;

import android.util.FloatMath;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.math.Vector3;

public class Screw extends Mesh {
    public static final float QUARTER_PI = 0.7853982f;
    private static final String TAG = "Screw";
    public static final float TWO_PI = 6.2831855f;
    public Vector3 position = new Vector3();
    public float angle = 0.0f;
    public float radius;
    public Transmission transmission = null;
    public Color color = new Color();
    /**
     * Centre of the texture rectangle; each vertex's u,v is this centre plus the half-extent
     * scaled by the facet direction.
     */
    private float centerU;
    private float centerV;

    public Screw(float radius, float depth, int facets, Color col, float texLeft, float texRight, float texTop, float texBottom) {
        // Capacity is 2*facets + 6 vertices and (2*facets - 1)*6 indices, while 2*facets + 4
        // vertices are filled; facets = 8 fills 20 of 22 vertices and 78 of 90 indices.
        super(true, (facets + 1) * 2 + 4, (facets + 3 + (facets - 4)) * 6, new VertexAttribute(0, 3, "a_position"), new VertexAttribute(3, 2, "a_texCoords"), new VertexAttribute(1, 4, "a_color"), new VertexAttribute(2, 3, "a_normal"));
        this.radius = radius;
        int numVerts = (facets * 2) + 4;
        int doubleFacets = facets * 2;
        if (col == null) {
            col = new Color(1.0f, 1.0f, 1.0f, 1.0f);
        }
        this.color.set(col.r, col.g, col.b, col.a);
        float[] modelVertices = new float[numVerts * 3];
        float[] modelNormals = new float[numVerts * 3];
        float[] modelTexCoords = new float[numVerts * 2];
        int vi = 0;
        int ti = 0;
        short[] modelIndices = new short[getMaxIndices()];
        this.centerU = ((texRight - texLeft) * 0.5f) + texLeft;
        this.centerV = ((texBottom - texTop) * 0.5f) + texTop;
        // Vertices sit mid-arc of each facet, e.g. facets = 8 gives theta = π/4 and a first
        // direction of π/8.
        float theta = TWO_PI / facets;
        float halfTheta = 0.5f * theta;
        // Each facet gets a top vertex (facing +z) and a side vertex at z = 0
        for (int i = 0; i < facets; i++) {
            float ux = FloatMath.cos((i * theta) + halfTheta);
            float uy = FloatMath.sin((i * theta) + halfTheta);
            modelVertices[vi + 0] = ux * radius;
            modelVertices[vi + 1] = uy * radius;
            modelVertices[vi + 2] = depth;
            modelNormals[vi + 0] = 0.0f;
            modelNormals[vi + 1] = 0.0f;
            modelNormals[vi + 2] = 1.0f;
            // The top vertex uses 0.875 of the half-extent, so the cap samples an inset circle
            // while the side vertex below reaches the full half-extent.
            modelTexCoords[ti + 0] = this.centerU + ((this.centerU - texLeft) * 0.875f * ux);
            modelTexCoords[ti + 1] = this.centerV + ((this.centerV - texTop) * 0.875f * uy);
            modelVertices[vi + 3] = modelVertices[vi + 0];
            modelVertices[vi + 4] = modelVertices[vi + 1];
            modelVertices[vi + 5] = 0.0f;
            modelNormals[vi + 3] = ux;
            modelNormals[vi + 4] = uy;
            modelNormals[vi + 5] = 0.0f;
            modelTexCoords[ti + 2] = this.centerU + ((this.centerU - texLeft) * ux);
            modelTexCoords[ti + 3] = this.centerV + ((this.centerV - texTop) * uy);
            vi += 6;
            ti += 4;
        }
        // Four extra vertices at half depth, copied from existing ones
        for (int i = 0; i < 4; i++) {
            // Sources for vertices numVerts-4 .. numVerts-1 are facets-1, facets+1, doubleFacets-1
            // and 0; with facets = 8 that is 7, 9, 15 and 0, the corners at both groove ends,
            // copied at depth/2.
            int srcIndex = i == 1 ? facets + 1 : i == 2 ? doubleFacets - 1 : i == 3 ? 0 : facets - 1;
            int srcTex = srcIndex * 2;
            int srcVert = srcIndex * 3;
            modelVertices[vi + 0] = modelVertices[srcVert + 0];
            modelVertices[vi + 1] = modelVertices[srcVert + 1];
            modelVertices[vi + 2] = depth / 2.0f;
            modelNormals[vi + 0] = modelNormals[srcVert + 0];
            modelNormals[vi + 1] = modelNormals[srcVert + 1];
            modelNormals[vi + 2] = modelNormals[srcVert + 2];
            modelTexCoords[ti++] = modelTexCoords[srcTex + 0];
            modelTexCoords[ti++] = modelTexCoords[srcTex + 1];
            vi += 3;
        }
        // Step i covers facet i/2: i and i+2 are neighbouring top vertices, i+1 and i+3 the side
        // vertices below, making one wall quad of two triangles.
        int ii = 0;
        for (int i = 0; i < doubleFacets; i += 2) {
            // At these two facets the wall only rises to depth/2, using the lifted copies. Since i
            // is always even, this case fires only for an even facets value; facets = 8 gives i =
            // 6 with vertices 7, 9, 16, 17.
            if (i == facets - 2) {
                int dip = numVerts - 3;
                int dip2 = numVerts - 4;
                modelIndices[ii++] = (short) (i + 3);
                modelIndices[ii++] = (short) dip;
                modelIndices[ii++] = (short) dip2;
                modelIndices[ii++] = (short) (i + 1);
                modelIndices[ii++] = (short) (i + 3);
                modelIndices[ii++] = (short) dip2;
            } else if (i == doubleFacets - 2) {
                int dip = numVerts - 1;
                int dip2 = numVerts - 2;
                modelIndices[ii++] = 1;
                modelIndices[ii++] = (short) dip;
                modelIndices[ii++] = (short) dip2;
                modelIndices[ii++] = (short) (i + 1);
                modelIndices[ii++] = 1;
                modelIndices[ii++] = (short) dip2;
            } else {
                modelIndices[ii++] = (short) (i + 2);
                modelIndices[ii++] = (short) i;
                modelIndices[ii++] = (short) (i + 1);
                modelIndices[ii++] = (short) (i + 3);
                modelIndices[ii++] = (short) (i + 2);
                modelIndices[ii++] = (short) (i + 1);
            }
        }
        // The cap is fanned as two halves, around vertex 0 and around vertex facets; facets = 8
        // gives (6,0,4),(4,0,2) and (14,8,12),(12,8,10).
        int otherSide = facets - 2;
        int upIndex = facets;
        int otherSide2 = doubleFacets - 2;
        for (int i = 0; i < (facets / 2) - 2; i++) {
            modelIndices[ii++] = (short) otherSide;
            modelIndices[ii++] = 0;
            modelIndices[ii++] = (short) (otherSide - 2);
            modelIndices[ii++] = (short) otherSide2;
            modelIndices[ii++] = (short) upIndex;
            modelIndices[ii++] = (short) (otherSide2 - 2);
            otherSide -= 2;
            otherSide2 -= 2;
        }
        // Six closing triangles: the groove wall below edge 0..facets-2, the groove floor at
        // depth/2, and the wall below edge facets..doubleFacets-2.
        modelIndices[ii++] = 0;
        modelIndices[ii++] = (short) (facets - 2);
        modelIndices[ii++] = (short) (numVerts - 4);
        modelIndices[ii++] = (short) (numVerts - 1);
        modelIndices[ii++] = 0;
        modelIndices[ii++] = (short) (numVerts - 4);
        modelIndices[ii++] = (short) (numVerts - 4);
        modelIndices[ii++] = (short) (numVerts - 3);
        modelIndices[ii++] = (short) (numVerts - 1);
        modelIndices[ii++] = (short) (numVerts - 3);
        modelIndices[ii++] = (short) (numVerts - 2);
        modelIndices[ii++] = (short) (numVerts - 1);
        modelIndices[ii++] = (short) facets;
        modelIndices[ii++] = (short) (doubleFacets - 2);
        modelIndices[ii++] = (short) (numVerts - 3);
        modelIndices[ii++] = (short) (doubleFacets - 2);
        modelIndices[ii++] = (short) (numVerts - 2);
        modelIndices[ii++] = (short) (numVerts - 3);
        // Per vertex: position at 0, u,v at 3, RGBA at 5, normal at 9, matching the constructor's
        // attribute order.
        float[] vertices = new float[numVerts * 12];
        float[] rgba = {this.color.r, this.color.g, this.color.b, this.color.a};
        for (int i = 0; i < numVerts; i++) {
            System.arraycopy(modelVertices, i * 3, vertices, i * 12, 3);
            System.arraycopy(modelTexCoords, i * 2, vertices, i * 12 + 3, 2);
            System.arraycopy(rgba, 0, vertices, i * 12 + 5, 4);
            System.arraycopy(modelNormals, i * 3, vertices, i * 12 + 9, 3);
        }
        setVertices(vertices);
        setIndices(modelIndices);
    }
}
