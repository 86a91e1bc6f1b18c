package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The {@code heap} object that the engine hands to an Insight script: it keeps the dumps in a
 * {@link MemoryDump}.
 */
final class HeapObject {

    private MemoryDump cache;

    /**
     * A new MemoryDump is stored only after addDump returns, so a refused first dump leaves cache
     * null and nothing of it is kept.
     */
    void dump(Object[] args) throws InteropException {
        MemoryDump memoryDump = cache == null ? new MemoryDump() : cache;
        memoryDump.addDump(args);
        cache = memoryDump;
    }

    Object getCache() {
        // Until a dump is kept, scripts get NullObject, which answers isNull.
        return cache == null ? NullObject.INSTANCE : cache;
    }

    @ExportLibrary(InteropLibrary.class)
    static final class NullObject implements TruffleObject {

        static final NullObject INSTANCE = new NullObject();

        private NullObject() {
        }

        @ExportMessage
        boolean isNull() {
            return true;
        }
    }
}
