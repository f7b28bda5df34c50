package jp.co.cyberagent.coinplaza.gl;

/**
 * ネイティブに渡す3Dモデル. faces は三角形ごとに3頂点、頂点ごとに
 * (位置, テクスチャ座標, 法線) の番号 (0 始まり、ない場合は -1) を並べる.
 */
public class Figure {

    /** x, y, z の並び */
    public float[] vertices;

    /** x, y, z の並び */
    public float[] normals;

    /** u, v の並び */
    public float[] texCoords;

    public int[] faces;
}
