/*
 * Feeds HeapObject dumps built from plain Java maps and lists, then reads them back through
 * interop from getCache to check what the dump keeps. Each dump carries a format, a depth and
 * events whose stack elements hold an "at" location and a frame of named values. The tests check
 * several things: the cache is null before the first dump, and each dump adds its events to one
 * shared cache. Objects beyond the depth keep only their meta object, which is shared per type.
 * Unknown members, indices out of range and refused dumps leave the cache as it was.
 */
package org.graalvm.tools.insight.heap.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HeapObjectTest {

    /**
     * One library instance reads every value here, both the host maps and lists and the objects
     * the dump builds from them.
     */
    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();

    /** An object of a script's type: its Java class is its meta object. */
    static final class Link extends LinkedHashMap<String, Object> {

        /**
         * A map with a "value" member and a "next" member, so that chaining instances gives a
         * linked list whose nodes all have Link as their meta object.
         */
        Link(Object value, Link next) {
            put("value", value);
            put("next", next);
        }
    }

    private static Map<String, Object> dump(String format, int depth, Map<String, Object> frame) {
        Map<String, Object> at = Map.of("name", "main", "line", 3);
        return Map.of("format", format, "depth", depth, "events", List.of(Map.of("stack", List.of(Map.of("at", at, "frame", frame)))));
    }

    private static Map<String, Object> frame(String name, Object value) {
        // A LinkedHashMap rather than Map.of, because frame("n", null) must be able to store a
        // null value.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put(name, value);
        return frame;
    }

    /**
     * Walks a path one step at a time: a String step reads a member and an Integer step reads an
     * array element. For example, read(cache, "events", 0) reads member "events" and then its
     * element 0. A step of any other type fails the cast.
     */
    private static Object read(Object receiver, Object... path) throws InteropException {
        for (Object step : path) {
            receiver = step instanceof String member ? INTEROP.readMember(receiver, member) : INTEROP.readArrayElement(receiver, (Integer) step);
        }
        return receiver;
    }

    /** The frame of the first stack element of event {@code event}. */
    private static Object frameOf(HeapObject heap, int event) throws InteropException {
        return read(heap.getCache(), "events", event, "stack", 0, "frame");
    }

    @Test
    void dumpIsReadBackThroughInterop() throws InteropException {
        HeapObject heap = new HeapObject();
        // Before any dump, getCache answers the null object rather than Java null.
        assertTrue(INTEROP.isNull(heap.getCache()));
        heap.dump(new Object[]{dump("1.0", 1, frame("n", 42))});

        Object cache = heap.getCache();
        assertEquals("1.0", INTEROP.asString(read(cache, "format")));
        assertEquals(1, INTEROP.asInt(read(cache, "depth")));
        assertEquals(1, INTEROP.getArraySize(read(cache, "events")));
        Object at = read(cache, "events", 0, "stack", 0, "at");
        assertEquals("main", INTEROP.asString(read(at, "name")));
        assertEquals(3, INTEROP.asInt(read(at, "line")));
        // The location keeps only its two members, name and line.
        assertEquals(2, INTEROP.getArraySize(INTEROP.getMembers(at, false)));
        assertEquals(42, INTEROP.asInt(read(frameOf(heap, 0), "n")));
    }

    @Test
    void cachedLibrariesReadTheDump() throws InteropException {
        HeapObject heap = new HeapObject();
        heap.dump(new Object[]{dump("1.0", 1, frame("n", 42))});
        Object cache = heap.getCache();

        // Each cached library is made for one receiver, so every later step creates its own
        // library from the value it reads.
        InteropLibrary dumpLibrary = InteropLibrary.getFactory().create(cache);
        Object names = dumpLibrary.getMembers(cache, false);
        InteropLibrary namesLibrary = InteropLibrary.getFactory().create(names);
        // Three member names with "events" at index 2, although Map.of gives no fixed key order,
        // so the dump sets the order itself. Index 3 equals the size and is refused.
        assertEquals(3, namesLibrary.getArraySize(names));
        assertEquals("events", namesLibrary.readArrayElement(names, 2));
        assertThrows(InvalidArrayIndexException.class, () -> namesLibrary.readArrayElement(names, 3));

        Object events = dumpLibrary.readMember(cache, "events");
        Object event = InteropLibrary.getFactory().create(events).readArrayElement(events, 0);
        Object stack = InteropLibrary.getFactory().create(event).readMember(event, "stack");
        Object element = InteropLibrary.getFactory().create(stack).readArrayElement(stack, 0);
        Object frame = InteropLibrary.getFactory().create(element).readMember(element, "frame");
        assertEquals(42, InteropLibrary.getFactory().create(frame).readMember(frame, "n"));
    }

    @Test
    void objectsFartherThanTheDepthKeepOnlyTheirMetaObject() throws InteropException {
        HeapObject heap = new HeapObject();
        // Depth 1: the frame's first Link keeps its value. The second Link is one step farther, so
        // it keeps only its meta object and has no members.
        heap.dump(new Object[]{dump("1.0", 1, frame("list", new Link(1, new Link(2, new Link(3, null)))))});

        Object first = read(frameOf(heap, 0), "list");
        assertEquals(1, read(first, "value"));
        Object second = read(first, "next");
        assertEquals("Link", INTEROP.getMetaSimpleName(INTEROP.getMetaObject(second)));
        assertEquals(0, INTEROP.getArraySize(INTEROP.getMembers(second, false)));

        // The dumps have depths 1, 3 and 2, and the cache reports 3, the largest of them.
        heap.dump(new Object[]{dump("1.0", 3, frame("n", 1))});
        heap.dump(new Object[]{dump("1.0", 2, frame("n", 2))});
        assertEquals(3, read(heap.getCache(), "depth"));
    }

    @Test
    void oneMetaObjectPerType() throws InteropException {
        HeapObject heap = new HeapObject();
        // Three dumps give events 0, 1 and 2. The two Links in events 0 and 2 come from separate
        // dumps yet share one meta object, while the HashMap in event 1 has a different type.
        heap.dump(new Object[]{dump("1.0", 1, frame("node", new Link(1, null)))});
        heap.dump(new Object[]{dump("1.0", 1, frame("map", new HashMap<>()))});
        heap.dump(new Object[]{dump("1.0", 1, frame("node", new Link(2, null)))});

        Object first = read(frameOf(heap, 0), "node");
        Object meta = INTEROP.getMetaObject(first);
        assertSame(meta, INTEROP.getMetaObject(read(frameOf(heap, 2), "node")));
        assertEquals(Link.class.getName(), INTEROP.getMetaQualifiedName(meta));
        assertTrue(INTEROP.isMetaInstance(meta, first));
        assertFalse(INTEROP.isMetaInstance(meta, read(frameOf(heap, 1), "map")));
        // A fresh host Link that never went through a dump is not an instance of the dumped meta
        // object.
        assertFalse(INTEROP.isMetaInstance(meta, new Link(1, null)));

        Object event = read(heap.getCache(), "events", 0);
        // An event is built by the dump rather than copied from a host object, so it has no meta
        // object to ask for.
        assertFalse(INTEROP.hasMetaObject(event));
        assertThrows(UnsupportedMessageException.class, () -> INTEROP.getMetaObject(event));
    }

    @Test
    void unknownMembersAndIndicesOutOfRangeAreRefused() throws InteropException {
        HeapObject heap = new HeapObject();
        heap.dump(new Object[]{dump("1.0", 1, frame("n", 1))});
        Object cache = heap.getCache();

        assertThrows(UnknownIdentifierException.class, () -> read(cache, "size"));
        assertThrows(UnknownIdentifierException.class, () -> read(cache, "events", 0, "stack", 0, "at", "column"));
        // A stack element has only "at" and "frame", so any other name is unknown.
        assertThrows(UnknownIdentifierException.class, () -> read(cache, "events", 0, "stack", 0, "source"));
        assertThrows(UnknownIdentifierException.class, () -> read(frameOf(heap, 0), "m"));
        // There is only one event, so index 1 is already out of range.
        assertThrows(InvalidArrayIndexException.class, () -> read(cache, "events", 1));
        assertThrows(InvalidArrayIndexException.class, () -> INTEROP.readArrayElement(INTEROP.getMembers(cache, false), -1));
    }

    @Test
    void refusedDumpsKeepNothing() throws InteropException {
        HeapObject heap = new HeapObject();
        // An unknown format is refused, the message names that format, and the cache stays null.
        UnsupportedTypeException refused = assertThrows(UnsupportedTypeException.class, () -> heap.dump(new Object[]{dump("2.0", 1, frame("n", 1))}));
        assertTrue(refused.getMessage().contains("2.0"));
        assertTrue(INTEROP.isNull(heap.getCache()));

        heap.dump(new Object[]{dump("1.0", 1, frame("n", 1))});
        assertThrows(UnsupportedTypeException.class, () -> heap.dump(new Object[]{dump("2.0", 5, frame("n", 2))}));
        // The Map.of result is immutable, so it is copied into a HashMap before "events" is
        // removed.
        Map<String, Object> noEvents = new HashMap<>(dump("1.0", 5, frame("n", 2)));
        noEvents.remove("events");
        assertThrows(UnknownIdentifierException.class, () -> heap.dump(new Object[]{noEvents}));
        // Neither the refused format nor the missing events changed the cache: it still has one
        // event and depth 1.
        assertEquals(1, INTEROP.getArraySize(read(heap.getCache(), "events")));
        assertEquals(1, read(heap.getCache(), "depth"));
    }

    @Test
    void nullIsKeptAsNullObject() throws InteropException {
        HeapObject heap = new HeapObject();
        heap.dump(new Object[]{dump("1.0", 1, frame("n", null))});
        Object value = read(frameOf(heap, 0), "n");
        // A null frame value comes back as the one shared null object, not as Java null.
        assertSame(HeapObject.NullObject.INSTANCE, value);
        assertTrue(InteropLibrary.getFactory().create(value).isNull(value));
    }
}
