package nl.miribex.mpos;

import dagger.ObjectGraph;

/**
 * Implemented by any class that provides a DI {@code ObjectGraph}.
 */
public interface HasObjectGraph {
    ObjectGraph getObjectGraph();
}
