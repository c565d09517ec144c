/*
 * A Future whose get declares no checked exceptions, so callers need no try block.
 */
package com.peltanor.util;

import java.util.concurrent.Future;

public interface SilentFuture<D> extends Future<D> {
    @Override
    public D get();
}
