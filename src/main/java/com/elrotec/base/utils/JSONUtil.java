package com.elrotec.base.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;

public class JSONUtil {

    /**
     * 为 JSONObject 对象按节点路径放入值，如果 value 为空则不放入
     * 比如向 json.test1["a"] 中放入数组["a，b"]，可使用 putAt(json,"test1[0].a",new JSONArray("a","b"))
     *
     * @param json  JSONObject对象引用
     * @param path  节点路径，使用"."分割，同时支持任意嵌套数组，比如 test1[0].test2[0].test3 = abc
     * @param value 对象
     */
    public static void putNonNullAt(JSONObject json, String path, Object value) {
        if (value == null) {
            return;
        }
        putAt(json, path, value);//保存对象引用
    }

    /**
     * 为 JSONObject 对象按节点路径放入值
     * 比如向 json.test1["a"] 中放入数组["a，b"]，可使用 putAt(json,"test1[0].a",new JSONArray("a","b"))
     *
     * @param json  JSONObject对象引用
     * @param path  节点路径，使用"."分割，同时支持任意嵌套数组，比如 test1[0].test2[0].test3 = abc
     * @param value 对象
     */
    public static void putAt(JSONObject json, String path, Object value) {
        // Example: "a.b[1]" splits into ["a", "b[1]"]. navigate resolves "a", and the last segment
        // is written into array "b" at index 1.
        String[] ps = path.trim().split("\\.");
        json = navigate(json, ps);
        String cur = ps[ps.length - 1];//当前节点
        if (cur.contains("[")) {
            JSONArray arr = json.getJSONArray(StringUtils.substringBefore(cur, "["));//获取JSONArray对象
            loopSet(arr, cur, value);
        } else {
            json.put(cur, value);
        }
    }

    /**
     * 获取对象
     *
     * @param json 根JSONObject对象
     * @param path 节点路径
     * @return 返回节点对象
     * @see JSONUtil#putAt(com.alibaba.fastjson2.JSONObject, java.lang.String, java.lang.Object)
     */
    public static Object getAt(JSONObject json, String path) {
        String[] ps = path.trim().split("\\.");
        json = navigate(json, ps);
        String cur = ps[ps.length - 1];//当前节点
        if (cur.contains("[")) {
            JSONArray arr = json.getJSONArray(StringUtils.substringBefore(cur, "["));//获取JSONArray对象
            return loopGet(arr, cur);
        } else {
            return json.get(cur);
        }
    }

    /**
     * 导航查找遍历路径中的对象
     *
     * @param json json
     * @param ps   路径数组
     * @return 倒数第二个路径的对象
     */
    private static JSONObject navigate(JSONObject json, String[] ps) {
        // Intermediate nodes are never created, so every segment except the last must already
        // exist.
        for (int i = 0; i < ps.length - 1; i++) {
            String cur = ps[i];//当前节点
            if (cur.contains("[")) {//如果下级节点是列表
                JSONArray arr = json.getJSONArray(StringUtils.substringBefore(cur, "["));//获取JSONArray对象
                json = loopInd(arr, cur);//循环寻找节点
            } else {
                json = json.getJSONObject(cur);//获取下级节点的JSONObject对象
            }
        }
        return json;
    }

    /**
     * 迭代获取to数组entry_last位置的元素，将自身放入位置
     *
     * @param arr      to数组
     * @param indStr   路径
     * @param selfNode 本节点值
     */
    static void loopSet(JSONArray arr, String indStr, Object selfNode) {
        // Example: "b[0][2]" gives [0, 2]. The value goes into element 2 of the sub-array b[0].
        int[] inds = getInds(indStr);
        arr = loopTo(arr, Arrays.copyOf(inds, inds.length - 1));//迭代获取 inds_entry_to
        int i = inds[inds.length - 1];
        // An index past the end is appended rather than padded. On a two-element array, index 5
        // lands at index 2.
        if (i >= 0 && arr.size() > i) {//arr.size()大于指定索引
            arr.set(i, selfNode);
            return;
        }
        //put or add
        arr.add(selfNode);
    }

    /**
     * 路径解析为数组
     *
     * @param inds 多维数组路径，比如：[0][0][0]
     * @return inds 去掉[和]的整型数组形式
     */
    private static int[] getInds(String inds) {
        // Only the text before the first "[" is dropped. Splitting on "]" leaves ["b[0", "[2"],
        // and each part keeps the digits after its "[".
        String[] splits = inds.split("]");
        int[] ind = new int[splits.length];
        for (int i = 0; i < splits.length; i++)
        {
            ind[i] = Integer.parseInt(splits[i].substring(splits[i].indexOf("[") + 1));
        }
        return ind;
    }

    /**
     * 迭代获取entry位置的元素
     *
     * @param arr    数组
     * @param indStr 路径
     * @return 返回当前路径的值
     */
    static Object loopGet(JSONArray arr, String indStr) {
        int[] inds = getInds(indStr);
        arr = loopTo(arr, Arrays.copyOf(inds, inds.length - 1));//迭代获取inds_entry_to 的值
        int i = inds[inds.length - 1];//当前节点索引
        // An out-of-range index returns null instead of throwing.
        return i >= 0 && i < arr.size() ? arr.get(i) : null;
    }

    /**
     * 入口，从arr开始，获取inds数组中指定位置的子数组，直到最后一页
     */
    static JSONArray loopTo(JSONArray arr, int[] inds) {
        for (int i : inds) {
            arr = arr.getJSONArray(i);
        }
        return arr;
    }

    /**
     * 入口，从arr开始，获取inds数组中指定位置的子数组，直到最后一页的JSONObject对象，如果路径全是纯数字路径则直接取出第一个JSONObject
     *
     * @param arr  JSONArray对象
     * @param inds 路径
     * @return 返回最后一页的JSONObject对象
     */
    static JSONObject loopInd(JSONArray arr, String inds) {
        String cur;
        // Example: "list[1][0]" first steps into arr[1]. Since no "[" is left after "[0]", it then
        // returns the object at index 0.
        while (!(cur = StringUtils.substringBefore(inds, "]")).isEmpty()) {//获取当前索引
            cur = cur.substring(cur.indexOf("[") + 1);//获取当前索引
            inds = inds.substring(inds.indexOf("]") + 1);
            // A non-numeric index such as "[x]" stops the walk and always takes element 0 of the
            // current array.
            if (!StringUtils.isNumeric(cur)) {//如果当前索引不是数字，则认为是查表操作
                return arr.getJSONObject(0);//默认获取第一个JSONObject
            } else if (!inds.contains("[")) {//如果inds中还有[，则为数组循环找到最后一个，否则返回 下一级JSONObject = arr[ind]
                return arr.getJSONObject(Integer.parseInt(cur));//返回指定索引的JSONObject
            } else {
                arr = arr.getJSONArray(Integer.parseInt(cur));
            }
        }
        return arr.getJSONObject(0);
    }
}
