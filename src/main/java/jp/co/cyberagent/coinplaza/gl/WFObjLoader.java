/*
 * Parses Wavefront OBJ text into a Figure. Position, normal and texture lines append their floats
 * to growing lists. Each face line turns its corners into zero-based index triples, which are
 * fanned into triangles. Indices are checked against the counts read so far, so a face can only
 * refer to earlier data. A malformed number, a short line or an out-of-range index makes the whole
 * load return null. Lines with other keywords, comments and blank lines are skipped.
 */
package jp.co.cyberagent.coinplaza.gl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Wavefront OBJ 形式のモデルを読む (v, vt, vn, f. 多角形の面は三角形に分ける).
 */
public class WFObjLoader {

    /**
     * OBJ のテキストから Figure を作る. null や読めないデータは null.
     */
    public Figure object3D(byte[] objBytes) {
        if (objBytes == null) {
            return null;
        }
        List<Float> vertices = new ArrayList<Float>();
        List<Float> normals = new ArrayList<Float>();
        List<Float> texCoords = new ArrayList<Float>();
        List<Integer> faces = new ArrayList<Integer>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(objBytes), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line splits into one empty token, which matches no keyword.
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].equals("v")) {
                    // Extra values such as a w coordinate are ignored; too few values throw, and
                    // the load returns null.
                    addFloats(vertices, tokens, 3);
                } else if (tokens[0].equals("vn")) {
                    addFloats(normals, tokens, 3);
                } else if (tokens[0].equals("vt")) {
                    addFloats(texCoords, tokens, 2);
                } else if (tokens[0].equals("f")) {
                    int[][] corners = new int[tokens.length - 1][];
                    for (int i = 1; i < tokens.length; i++) {
                        // Counts are taken at this line, so -1 means the last vertex read before
                        // this face.
                        corners[i - 1] = corner(tokens[i], vertices.size() / 3, texCoords.size() / 2,
                                normals.size() / 3);
                    }
                    // Fan triangulation: a quad a b c d becomes (a,b,c) and (a,c,d). Each triangle
                    // adds nine ints to faces, and a face with fewer than three corners adds
                    // nothing.
                    for (int i = 1; i + 1 < corners.length; i++) {
                        for (int index : corners[0]) {
                            faces.add(index);
                        }
                        for (int index : corners[i]) {
                            faces.add(index);
                        }
                        for (int index : corners[i + 1]) {
                            faces.add(index);
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
        Figure figure = new Figure();
        figure.vertices = toFloats(vertices);
        figure.normals = toFloats(normals);
        figure.texCoords = toFloats(texCoords);
        figure.faces = new int[faces.size()];
        for (int i = 0; i < figure.faces.length; i++) {
            figure.faces[i] = faces.get(i);
        }
        return figure;
    }

    private static void addFloats(List<Float> list, String[] tokens, int count) {
        for (int i = 1; i <= count; i++) {
            list.add(Float.parseFloat(tokens[i]));
        }
    }

    /**
     * "v", "v/vt", "v//vn", "v/vt/vn" を 0 始まりの番号にする (負の番号は末尾から数える).
     */
    private static int[] corner(String token, int vertexCount, int texCount, int normalCount) {
        // The -1 limit keeps empty parts, so "3//7" splits into "3", "" and "7", and the missing
        // texture index reads as -1.
        String[] parts = token.split("/", -1);
        return new int[] { index(parts, 0, vertexCount), index(parts, 1, texCount), index(parts, 2, normalCount) };
    }

    private static int index(String[] parts, int i, int count) {
        if (i >= parts.length || parts[i].length() == 0) {
            return -1;
        }
        int n = Integer.parseInt(parts[i]);
        // OBJ indices start at 1. With 4 vertices, 2 becomes 1 and -1 becomes 3, while 0 becomes
        // -1 and is rejected below.
        int index = n < 0 ? count + n : n - 1;
        if (index < 0 || index >= count) {
            throw new IllegalArgumentException("bad index " + n);
        }
        return index;
    }

    private static float[] toFloats(List<Float> list) {
        float[] array = new float[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
