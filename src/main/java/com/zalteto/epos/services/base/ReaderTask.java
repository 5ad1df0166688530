/*
 * Callback that reads a response body as characters into a result.
 */
package com.zalteto.epos.services.base;

import java.io.Reader;

public interface ReaderTask<V> {

    V execute(Reader reader) throws Exception;
}
