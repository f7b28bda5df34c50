/*
 * Converts values produced by JSONIC decoding into typed objects; the list method applies the
 * single-value method to each element.
 */
package jp.melvoza.amebasp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * JSONをデコードした値を目的の型へ変換するユーティリティ.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * JSONの値 (文字列、数値、真偽値、Map) を指定の型 (String、Boolean、数値、Bean) に変換する.
     * null は null のまま返す.
     */
    public static <T> T adjustObjectType(final Object value, final Class<T> type) {
        if (value == null) {
            return null;
        }
        // JSONIC's convert maps the value onto the target type, e.g. the map {"point":5} onto a
        // bean's point property; the cast only restates the type.
        return type.cast(new JSON().convert(value, type));
    }

    /**
     * Mapのリストを指定の型のリストに変換する. null は null のまま返す.
     */
    public static <T> List<T> convertMapListToFlatList(final List<Map<String, Object>> list, final Class<T> type) {
        if (list == null) {
            return null;
        }
        // The result is sized to the input and keeps its order, one converted element for each
        // map.
        final List<T> result = new ArrayList<T>(list.size());
        for (final Map<String, Object> map : list) {
            result.add(adjustObjectType(map, type));
        }
        return result;
    }
}
