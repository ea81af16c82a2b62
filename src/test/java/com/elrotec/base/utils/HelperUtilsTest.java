/*
 * Exercises the library's static helpers with fixed inputs and exact expected outputs: SQL quoting
 * and injection checks, JSON path reads and writes, tree building and walking, base64 image
 * scaling, enum lookups, map and Optional helpers, cache key assembly, and the TableParam and
 * QueryPaging builders. Only sqlTextHelpers needs the MySQL database; the other tests run in
 * memory.
 */
package com.elrotec.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.elrotec.base.client.cache.OdinCacheKey;
import com.elrotec.base.client.cache.OdinCachePrefixKey;
import com.elrotec.base.common.enums.MimeTypeEnum;
import com.elrotec.base.common.enums.StatusCodes;
import com.elrotec.base.common.enums.YesOrNoEnum;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableParam;
import com.elrotec.base.utils.img.ImgUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelperUtilsTest {

    @Test
    void sqlTextHelpers() throws Exception {
        // A semicolon followed by more statement text counts as injection risk and throws.
        assertThrows(OdinServiceException.class, () -> SQLUtil.throwOnInjectionRisk("a=1;drop"));
        // Surrounding spaces and a trailing semicolon are trimmed, not treated as risk.
        assertEquals("select 1", SQLUtil.throwOnInjectionRisk(" select 1; "));
        // A condition that ends in a bare "=" counts as risky.
        assertTrue(SQLUtil.hasInjectionRisk("a = "));
        // prepRef wraps the name in backticks and escapes an inner backtick with a backslash: a`b
        // becomes `a\`b`.
        assertEquals("`a\\`b`", SQLUtil.prepRef("a`b"));
        // prepStr wraps the value in single quotes and escapes a bare quote, so it' becomes
        // 'it\''.
        assertEquals("'it\\''", SQLUtil.prepStr("it'"));
        assertEquals("''", SQLUtil.prepStr(null));
        // A lone backslash is doubled: a\ becomes 'a\\'.
        assertEquals("'a\\\\'", SQLUtil.prepStr("a\\"));
        // A quote that is already escaped stays as is: it\'s becomes 'it\'s', not escaped a second
        // time.
        assertEquals("'it\\'s'", SQLUtil.prepStr("it\\'s"));
        // purify drops the backtick, ^, [, \ and ], so a`b^[\] becomes ab.
        assertEquals("ab", SQLUtil.purify("a`b^[\\]"));
        // Commas and desc pass through escapeOrderBySql unchanged, while a semicolon throws.
        assertEquals("name desc, id", SQLUtil.escapeOrderBySql("name desc, id"));
        assertThrows(RuntimeException.class, () -> SQLUtil.escapeOrderBySql("id;drop"));
        assertTrue(SQLUtil.startsWithSelect("SELECT a"));
        // The check ignores case but does not skip leading spaces.
        assertFalse(SQLUtil.startsWithSelect(" select a"));
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/odin", "odin", "odin");
             ResultSet rs = c.createStatement().executeQuery("select 1 as a, 'x' as b union all select 2, null")) {
            // Rows come back as maps keyed by column label, two rows for the union.
            List<Map<String, Object>> rows = SQLUtil.getAllData(rs);
            assertEquals(2, rows.size());
            assertEquals("x", rows.get(0).get("b"));
            assertEquals(2, ((Number) rows.get(1).get("a")).intValue());
            // The metadata is still readable after every row has been read, and the aliases keep
            // the query's order.
            List<ColInfo> cols = SQLUtil.getColumnInfoByResultSet(rs.getMetaData());
            assertEquals(List.of("a", "b"), cols.stream().map(ColInfo::getAlias).toList());
        }
    }

    @Test
    void jsonPaths() {
        JSONObject json = JSONObject.parseObject("{\"a\":{\"list\":[{\"x\":1},{\"x\":2}]},\"arr\":[[1,2]]}");
        // putAt follows dotted keys and [index] steps into existing arrays, so y is added to the
        // second list element.
        JSONUtil.putAt(json, "a.list[1].y", "v");
        assertEquals("v", JSONUtil.getAt(json, "a.list[1].y"));
        // Index 5 is past the end of [1,2], yet the value is appended to give [1,2,3], without
        // padding to position 5.
        JSONUtil.putAt(json, "arr[0][5]", 3);
        assertEquals(new JSONArray(1, 2, 3), json.getJSONArray("arr").getJSONArray(0));
        // Reading past the end of an array returns null instead of throwing.
        assertNull(JSONUtil.getAt(json, "arr[0][9]"));
        // A null value is skipped, so the key is never created.
        JSONUtil.putNonNullAt(json, "a.skip", null);
        assertFalse(json.getJSONObject("a").containsKey("skip"));
        JSONUtil.putNonNullAt(json, "a.keep", 1);
        assertEquals(1, JSONUtil.getAt(json, "a.keep"));
    }

    /**
     * A flat record whose children list is filled in by buildTree's setter.
     */
    static class Node {
        final int id;
        final Integer parent;
        List<Node> children;

        Node(int id, Integer parent) {
            this.id = id;
            this.parent = parent;
        }
    }

    @Test
    void trees() {
        // Nodes 1 and 4 have no parent and become roots; 2 sits under 1 and 3 under 2.
        List<Node> raw = List.of(new Node(1, null), new Node(2, 1), new Node(3, 2), new Node(4, null));
        List<Node> roots = TreeUtil.buildTree(raw, n -> n.id, n -> n.parent, (n, c) -> n.children = c);
        // Roots keep input order, and a root without children gets an empty list, not null.
        assertEquals(2, roots.size());
        assertEquals(2, roots.get(0).children.get(0).id);
        assertTrue(roots.get(1).children.isEmpty());
        List<Integer> visited = new ArrayList<>();
        // The walk from root 1 returns three nodes and visits them parent first: 1, 2, 3.
        assertEquals(3, TreeUtil.treeWalk(roots.get(0), n -> n.children, n -> visited.add(n.id), false).size());
        assertEquals(List.of(1, 2, 3), visited);
        // Walking both roots goes depth first through each tree in turn: 1, 2, 3, then 4.
        assertEquals(List.of(1, 2, 3, 4), TreeUtil.multiTreeWalk(roots, n -> n.children).stream().map(n -> n.id).toList());
        // Node 2 names parent 1, which is not in the list, so buildTree throws.
        assertThrows(IllegalArgumentException.class,
                () -> TreeUtil.buildTree(List.of(new Node(2, 1)), n -> n.id, n -> n.parent, (n, c) -> n.children = c));
    }

    @Test
    void images() {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().setColor(Color.RED);
        img.getGraphics().fillRect(0, 0, 40, 20);
        // The 40×20 image is scaled to 10×8 and returned as a data URL with a jpg prefix.
        String b64 = ImgUtil.compressB64Img(img, 10, 8, true);
        assertTrue(b64.startsWith("data:image/jpg;base64,"));
        BufferedImage back = ImgUtil.imageFromB64(b64);
        assertEquals(10, back.getWidth());
        assertEquals(8, back.getHeight());
        // Without a size the result is 200 pixels wide, here from a 40-pixel source.
        assertEquals(200, ImgUtil.imageFromB64(ImgUtil.compressB64Img(img)).getWidth());
    }

    /**
     * Supplies the prefix parts OdinCacheKey reads: the key code user and a one-minute expiry.
     */
    enum Prefix implements OdinCachePrefixKey {
        USER;

        public String getKeyName() {
            return "user";
        }

        public String getKeyCode() {
            return "user";
        }

        public Duration getExpire() {
            return Duration.ofMinutes(1);
        }
    }

    @Test
    void smallHelpers() {
        assertEquals(MimeTypeEnum.image_jpg, MimeTypeEnum.findByExtension("jpg").orElseThrow());
        // Extension lookup is case-sensitive, so JPG finds nothing.
        assertTrue(MimeTypeEnum.findByExtension("JPG").isEmpty());
        assertEquals("image/svg+xml", MimeTypeEnum.findByExtension("svg").orElseThrow().getMimeType());
        // Statuses are looked up by their string code.
        assertEquals(StatusCodes.RUNNING, StatusCodes.getByCode("3").orElseThrow());
        assertTrue(YesOrNoEnum.isTrue(1));
        // Null is not true, and 2 is not false either, so values outside the yes/no codes match
        // neither.
        assertFalse(YesOrNoEnum.isTrue(null) || YesOrNoEnum.isFalse(2));

        Map<String, Object> map = new HashMap<>(Map.of("blank", " ", "zero", 0));
        // mapBvl replaces a blank string and fills in a missing key, but leaves the non-string 0
        // alone.
        MapUtils.mapBvl(map, "blank", "d");
        MapUtils.mapBvl(map, "zero", "d");
        MapUtils.mapBvl(map, "missing", "d");
        assertEquals(Map.of("blank", "d", "zero", 0, "missing", "d"), map);

        List<String> seen = new ArrayList<>();
        // ifNotEmpty skips an empty list and ifNull runs for null, so only "full" and "null" are
        // recorded.
        OptionalUtil.ifNotEmpty(List.of(), l -> seen.add("empty"));
        OptionalUtil.ifNotEmpty(List.of(1), l -> seen.add("full"));
        OptionalUtil.ifNull(null, v -> seen.add("null"));
        assertEquals(List.of("full", "null"), seen);
        // trueThrowRuntime throws the exception it is given when the condition is true.
        assertThrows(IllegalStateException.class, () -> OptionalUtil.trueThrowRuntime(true, new IllegalStateException()));

        // The Runnable cast picks that overload, and suppressThrow swallows the exception it
        // throws.
        FunctionUtil.suppressThrow((Runnable) () -> {
            throw new OdinServiceException("x");
        });
        // nullOnThrow turns the NumberFormatException into null.
        assertNull(FunctionUtil.nullOnThrow(() -> Integer.parseInt("x")));

        // A null unique key gives the segment "all", so the key is odin:user:all, and the
        // interceptor doubles the one-minute expiry to two.
        OdinCacheKey key = new OdinCacheKey(Prefix.USER, null, d -> d.multipliedBy(2));
        assertEquals("odin:user:all", key.getFinalKey());
        assertEquals(Duration.ofMinutes(2), key.getExpire());
        // finalKeyInterceptor runs on the whole assembled key, odin prefix included.
        assertEquals("ODIN:USER:42", OdinCacheKey.builder().prefix(Prefix.USER).uniqueKey("42")
                .finalKeyInterceptor(String::toUpperCase).build().getFinalKey());

        // TableParam's builder throws without a table name, and again with a name but no columns.
        assertThrows(IllegalArgumentException.class, () -> TableParam.builder().build());
        assertThrows(IllegalArgumentException.class, () -> TableParam.builder().tableName("t").build());
        assertEquals("t", TableParam.builder().tableName("t").addCol(ColInfo.builder().col("c").build()).build().getTableName());

        // A default QueryPaging has no paging; (10, null) sets a limit with no skip.
        assertFalse(new QueryPaging().hasPaging());
        QueryPaging paging = new QueryPaging(10, null);
        assertTrue(paging.hasLimit() && !paging.hasSkip());
    }
}
