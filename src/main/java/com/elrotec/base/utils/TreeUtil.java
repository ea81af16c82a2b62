/*
 * Builds trees from a flat collection and flattens trees back into lists. buildTree groups items
 * by parent key and treats items with a null parent key as roots; fillSubtree then walks each root
 * breadth-first, handing every reached node the children stored under its own key through the
 * caller's setter. treeWalk and multiTreeWalk traverse existing trees through a child getter,
 * depth-first or breadth-first, collecting every visited node.
 */
package com.elrotec.base.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.util.Assert;

/**
 * 树型工具
 */
public final class TreeUtil
{
    /**
     * 构造树时使用
     *
     * @param root                节点元素
     * @param parentMap           存储父子关系的map
     * @param size                map大小
     * @param selfHashFunction    本节点hash
     * @param setChildrenFunction 添加子节点列表
     * @param <T>                 节点元素类型
     */
    private static <T> void fillSubtree(T root,
                                        Map<Object, Set<T>> parentMap,
                                        Integer size,
                                        Function<T, Object> selfHashFunction,
                                        BiConsumer<T, List<T>> setChildrenFunction) {
        if (root == null) {
            return;
        }
        // Breadth-first queue; size only sets the initial capacity. Nodes without children get an
        // empty list, never null.
        ArrayDeque<T> pending = new ArrayDeque<>(size);
        pending.add(root);
        T current;
        while ((current = pending.pollFirst()) != null) {
            // Nodes sharing a self key receive the same child set, so those children are queued
            // and filled once for each such node.
            Set<T> children = parentMap.get(selfHashFunction.apply(current));
            if (children == null) {
                setChildrenFunction.accept(current, new ArrayList<>());
                continue;
            }
            setChildrenFunction.accept(current, new ArrayList<>(children));
            pending.addAll(children);
        }
    }

    public static <T> List<T> treeWalk(T root, Function<T, Collection<T>> getChildrenFunction, Consumer<T> visitor, boolean depthFirst) {
        if (root == null) {
            return Collections.emptyList();
        }
        Deque<T> deque = new ArrayDeque<>(64);
        deque.add(root);
        List<T> fullList = new ArrayList<>(64);
        T current;
        Collection<T> children;
        // Nodes are always taken from the front: appending gives breadth-first order, pushing to
        // the front gives depth-first order with the last child first, e.g. R with children [A,B]
        // yields R,A,B breadth-first and R,B,A depth-first.
        Consumer<T> enqFunc = depthFirst ? deque::addFirst : deque::addLast;
        while ((current = deque.pollFirst()) != null) {
            fullList.add(current);
            // The visitor runs before the node's children are fetched, so changes it makes to them
            // affect the walk.
            if (visitor != null) {
                visitor.accept(current);
            }
            children = getChildrenFunction.apply(current);
            if (children == null) {
                continue;
            }
            // ArrayDeque rejects nulls, so a null child throws NullPointerException; a node
            // reachable twice is listed twice.
            for (T t : children) {
                enqFunc.accept(t);
            }
        }
        return fullList;
    }

    public static <T> List<T> multiTreeWalk(List<T> root, Function<T, Collection<T>> getChildrenFunction, Consumer<T> visitor, boolean depthFirst) {
        // Walks each root in list order and concatenates the results into an unmodifiable list.
        return root.stream().flatMap(r -> treeWalk(r, getChildrenFunction, visitor, depthFirst).stream()).toList();
    }

    public static <T> List<T> treeWalk(T root, Function<T, Collection<T>> getChildrenFunction) {
        return treeWalk(root, getChildrenFunction, null, true);
    }

    public static <T> List<T> multiTreeWalk(List<T> root, Function<T, Collection<T>> getChildrenFunction) {
        return multiTreeWalk(root, getChildrenFunction, null, true);
    }

    /**
     * 构造树
     *
     * @param raw                 原始数据
     * @param selfHashFunction    本节点hash值获取
     * @param parentHashFunction  父节点hash值获取
     * @param setChildrenFunction 设置子节点函数
     * @return 返回根节点
     */
    public static <T> List<T> buildTree(Collection<T> raw, Function<T, Object> selfHashFunction, Function<T, Object> parentHashFunction, BiConsumer<T, List<T>> setChildrenFunction) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        final Integer size = raw.size();
        Map<Object, Set<T>> parentMap;
        //预分配hashMap大小
        final boolean parallel = size > 500000;//当数据量较大时使用并行处理
        if (parallel) {
            parentMap = new ConcurrentHashMap<>(size);
        } else {
            parentMap = new HashMap<>(size);
        }
        Stream<T> tStream = parallel ? raw.parallelStream() : raw.stream();
        List<T> roots = new ArrayList<>();
        tStream.forEach(t -> {
            Object pid = parentHashFunction.apply(t);
            if (pid == null) {
                synchronized (roots) {
                    roots.add(t);
                }
                return;
            }
            // Siblings live in a hash set, so items equal by equals collapse into one and sibling
            // order follows hash iteration, not input order.
            parentMap.computeIfAbsent(pid, k -> parallel ? ConcurrentHashMap.newKeySet() : new HashSet<>())
                    .add(t);
        });
        // Spring's Assert throws IllegalArgumentException when no item has a null parent key;
        // items whose parent key matches no node's self key are never reached and do not appear in
        // the tree.
        Assert.notEmpty(roots, "未找到根节点");
        for (T root : roots) {
            fillSubtree(root, parentMap, size, selfHashFunction, setChildrenFunction);
        }
        return roots;
    }

    private TreeUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
