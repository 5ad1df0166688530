/*
 * Callback that consumes a raw response byte source into a result.
 */
package com.zalteto.epos.services.base;

import okio.Source;

public interface SourceTask<V> {

    V execute(Source source) throws Exception;
}
