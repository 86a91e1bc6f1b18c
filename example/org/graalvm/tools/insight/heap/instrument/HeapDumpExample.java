/*
 * Builds two dumps of a prime sieve's stack in the form an Insight script would, hands each to a
 * HeapObject, then reads the collected cache back only through InteropLibrary messages and prints
 * its format, depth and, for every event, each stack element's location and frame. Both dumps
 * share one linked list of Filter objects, the second with one more link in front. A last dump
 * with format 2.0 sits inside a try whose catch prints the UnsupportedTypeException message, so it
 * is expected to be refused.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Plays the host: dumps two events of a sieve as an Insight script would, through the {@code heap}
 * object, and reads the cache back through interop.
 */
final class HeapDumpExample {

    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();

    /** An object of the script's type Filter: one link of the sieve's list of primes. */
    static final class Filter extends LinkedHashMap<String, Object> {

        Filter(int number, Filter next) {
            put("number", number);
            put("next", next);
        }
    }

    public static void main(String[] args) throws InteropException {
        HeapObject heap = new HeapObject();
        // Before any dump, the cache is expected to answer isNull.
        System.out.println("cache before any dump is null: " + INTEROP.isNull(heap.getCache()));

        // The list reads 7, 5, 3, 2 from the head, and the last link's next is null.
        Filter filter = new Filter(7, new Filter(5, new Filter(3, new Filter(2, null))));
        heap.dump(new Object[]{dump("1.0", 2, "acceptAndAdd", 12, 11, filter)});
        // Prepending Filter 11 keeps the same four older objects as its tail, so both events reach
        // the same Java objects.
        heap.dump(new Object[]{dump("1.0", 2, "acceptAndAdd", 12, 13, new Filter(11, filter))});

        Object cache = heap.getCache();
        System.out.println("format: " + INTEROP.asString(INTEROP.readMember(cache, "format")));
        System.out.println("depth: " + INTEROP.asInt(INTEROP.readMember(cache, "depth")));
        Object events = INTEROP.readMember(cache, "events");
        // Each event holds a stack array; dump() puts exactly one element in it.
        for (long i = 0; i < INTEROP.getArraySize(events); i++) {
            System.out.println("event " + i + ":");
            Object stack = INTEROP.readMember(INTEROP.readArrayElement(events, i), "stack");
            for (long j = 0; j < INTEROP.getArraySize(stack); j++) {
                Object element = INTEROP.readArrayElement(stack, j);
                Object at = INTEROP.readMember(element, "at");
                System.out.println("  at " + INTEROP.asString(INTEROP.readMember(at, "name")) + ":" + INTEROP.asInt(INTEROP.readMember(at, "line")));
                // describe walks the frame's members recursively, so the printed depth is whatever
                // the cache kept.
                System.out.println("  frame: " + describe(INTEROP.readMember(element, "frame")));
            }
        }

        try {
            // Same shape as the first dump but format "2.0", which a reader that accepts only
            // "1.0" refuses.
            heap.dump(new Object[]{dump("2.0", 2, "acceptAndAdd", 12, 17, filter)});
        } catch (UnsupportedTypeException e) {
            System.out.println("refused: " + e.getMessage());
        }
    }

    /** A dump in the script's form: one event whose stack has one element. */
    private static Map<String, Object> dump(String format, int depth, String function, int line, int number, Filter filter) {
        // LinkedHashMap keeps the members in insertion order: number, then filter.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("number", number);
        frame.put("filter", filter);
        // The location gives only name, source and line. Map.of maps have no defined iteration
        // order, so member order there is not fixed.
        Map<String, Object> at = Map.of("name", function, "source", "sieve.js", "line", line);
        Map<String, Object> event = Map.of("stack", List.of(Map.of("at", at, "frame", frame)));
        return Map.of("format", format, "depth", depth, "events", List.of(event));
    }

    /**
     * Renders a value as "null", as String.valueOf for values without members, or as the meta
     * object's simple name followed by " {a: 1, b: null}", recursing into each member.
     */
    private static String describe(Object value) throws InteropException {
        if (INTEROP.isNull(value)) {
            return "null";
        }
        if (!INTEROP.hasMembers(value)) {
            return String.valueOf(value);
        }
        // The prefix carries the space after the type name; with no members the result is " {}".
        StringJoiner members = new StringJoiner(", ", " {", "}");
        Object names = INTEROP.getMembers(value, false);
        for (long i = 0; i < INTEROP.getArraySize(names); i++) {
            String name = INTEROP.asString(INTEROP.readArrayElement(names, i));
            members.add(name + ": " + describe(INTEROP.readMember(value, name)));
        }
        return INTEROP.asString(INTEROP.getMetaSimpleName(INTEROP.getMetaObject(value))) + members;
    }
}
