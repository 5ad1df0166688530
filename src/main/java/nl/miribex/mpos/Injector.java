/*
 * Keeps one static object graph. create must run before get, inject or getApplicationGraph, which
 * otherwise work on a null graph, and calling create again replaces the graph.
 */
package nl.miribex.mpos;

import dagger.ObjectGraph;

/**
 * Convenience class of static wrappers for ObjectGraph maintenance and injection.
 */
public class Injector {
    public static ObjectGraph mGraph;

    public static void create(Object... modules) {
        mGraph = ObjectGraph.create(modules);
    }

    public static <T> T get(Class<T> type) {
        return mGraph.get(type);
    }

    public static ObjectGraph getApplicationGraph() {
        return mGraph;
    }

    public static void inject(Object injectee) {
        mGraph.inject(injectee);
    }
}
