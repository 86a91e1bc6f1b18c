/*
 * Keeps in memory copies of the stacks from heap dumps passed to addDump, and exposes them through
 * interop as an object with the members format, depth and events. Each call reads the dump through
 * the uncached InteropLibrary and checks its format. Every stack element then becomes a
 * StackTraceElement that holds a Location and a frame copied by copy up to the dump's depth.
 * Copied objects become ObjectCopy trees whose meta objects are shared through metaObjects, keyed
 * by qualified name. Events pile up in call order, depth reports the largest depth seen, and the
 * nested classes only expose reads.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Insight heap dump held in memory: the events of the dumps added to it, copied, in format
 * {@value #FORMAT}.
 */
@ExportLibrary(InteropLibrary.class)
final class MemoryDump implements TruffleObject {

    /**
     * This is the only format addDump accepts, and readMember("format") always reports it.
     */
    private static final String FORMAT = "1.0";
    /**
     * The order here is the order getMembers lists, and the set isMemberReadable checks.
     */
    private static final String[] MEMBERS = {"format", "depth", "events"};
    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();

    /**
     * Grows only in addDump. readMember wraps this same list without copying it, so an events
     * array read earlier also sees later dumps.
     */
    private final List<ObjectCopy> events = new ArrayList<>();
    /**
     * Lives as long as this dump and spans all added dumps, so one qualified name maps to one
     * MetaObjectCopy. MetaObjectCopy.isMetaInstance relies on that identity.
     */
    private final Map<String, MetaObjectCopy> metaObjects = new HashMap<>();
    /**
     * Zero until the first dump is added.
     */
    private int depth;

    /**
     * Adds {@code args[0]}, a dump
     * {@code {format: "1.0", depth: N, events: [{stack: [{at: location, frame: {...}}, ...]}, ...]}}.
     */
    @TruffleBoundary
    void addDump(Object[] args) throws InteropException {
        // Only args[0] is read; extra arguments are ignored, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        Object dump = args[0];
        Object format = INTEROP.readMember(dump, "format");
        // A format that is not a string, or not exactly "1.0", throws before anything is read or
        // stored.
        if (!INTEROP.isString(format) || !FORMAT.equals(INTEROP.asString(format))) {
            throw UnsupportedTypeException.create(new Object[]{format}, "Unsupported heap dump format, expecting " + FORMAT);
        }
        int dumpDepth = INTEROP.asInt(INTEROP.readMember(dump, "depth"));
        Object dumpEvents = INTEROP.readMember(dump, "events");
        // Events are gathered locally and added only after all of them are copied, so a failure
        // part-way leaves events and depth unchanged. Meta objects cached before the failure stay
        // in metaObjects.
        List<ObjectCopy> copies = new ArrayList<>();
        for (long i = 0; i < INTEROP.getArraySize(dumpEvents); i++) {
            Object stack = INTEROP.readMember(INTEROP.readArrayElement(dumpEvents, i), "stack");
            List<StackTraceElement> elements = new ArrayList<>();
            for (long j = 0; j < INTEROP.getArraySize(stack); j++) {
                Object element = INTEROP.readArrayElement(stack, j);
                Location at = new Location(INTEROP.readMember(element, "at"));
                elements.add(new StackTraceElement(at, copy(INTEROP.readMember(element, "frame"), 0, dumpDepth)));
            }
            // An event copy has no meta object and a single member, stack.
            copies.add(new ObjectCopy(null, Map.of("stack", new ListArray(elements))));
        }
        events.addAll(copies);
        // Keeps the largest depth: dumps with depth 2 and then 1 leave depth at 2.
        depth = Math.max(depth, dumpDepth);
    }

    /** Copies a value at {@code distance} from its frame; farther than {@code maxDepth} no members are copied. */
    private Object copy(Object value, int distance, int maxDepth) throws InteropException {
        // Null becomes the shared NullObject.INSTANCE, so copies never hold a Java null for an
        // interop null.
        if (INTEROP.isNull(value)) {
            return HeapObject.NullObject.INSTANCE;
        }
        // Values without members, such as numbers and strings, are kept as they are, not copied.
        if (!INTEROP.hasMembers(value)) {
            return value;
        }
        // The meta object is copied, or taken from the cache, even when the depth limit leaves the
        // copy without members.
        MetaObjectCopy metaObject = INTEROP.hasMetaObject(value) ? copyMetaObject(INTEROP.getMetaObject(value)) : null;
        Map<String, Object> members = new LinkedHashMap<>();
        // With maxDepth 2, the frame (distance 0), its filter 7 (1) and filter 5 (2) get their
        // members, while filter 3 (3) becomes a copy with a meta object and no members. Each path
        // copies separately, so shared objects get distinct copies, and a cycle stops at maxDepth
        // + 1.
        if (distance <= maxDepth) {
            Object names = INTEROP.getMembers(value, false);
            for (long i = 0; i < INTEROP.getArraySize(names); i++) {
                String name = INTEROP.asString(INTEROP.readArrayElement(names, i));
                // Members that the value lists but cannot read are left out of the copy.
                if (INTEROP.isMemberReadable(value, name)) {
                    members.put(name, copy(INTEROP.readMember(value, name), distance + 1, maxDepth));
                }
            }
        }
        return new ObjectCopy(metaObject, members);
    }

    private MetaObjectCopy copyMetaObject(Object metaObject) throws UnsupportedMessageException {
        // The cache key is the qualified name. The simple name stored is the one from the first
        // meta object seen under that key.
        String qualifiedName = INTEROP.asString(INTEROP.getMetaQualifiedName(metaObject));
        MetaObjectCopy copy = metaObjects.get(qualifiedName);
        if (copy == null) {
            copy = new MetaObjectCopy(INTEROP.asString(INTEROP.getMetaSimpleName(metaObject)), qualifiedName);
            metaObjects.put(qualifiedName, copy);
        }
        return copy;
    }

    private static Object readCopiedMember(Map<String, Object> members, String member) throws UnknownIdentifierException {
        // Checking containsKey separates an absent member, which throws, from one stored with a
        // null value, which is returned.
        if (!members.containsKey(member)) {
            throw UnknownIdentifierException.create(member);
        }
        return members.get(member);
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        // Builds a list on each call; the only readable names are the three in MEMBERS.
        return List.of(MEMBERS).contains(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        return switch (member) {
            case "format" -> FORMAT;
            // Boxed to an Integer, the largest depth of the dumps added so far.
            case "depth" -> depth;
            case "events" -> new ListArray(events);
            default -> throw UnknownIdentifierException.create(member);
        };
    }

    @ExportMessage
    Object getMembers(boolean includeInternal) {
        // includeInternal is ignored; all three names are always listed.
        return new MembersArray(MEMBERS);
    }

    /** An array view of a list. */
    @ExportLibrary(InteropLibrary.class)
    static final class ListArray implements TruffleObject {

        /**
         * Held by reference, not copied, so its size and elements follow changes to the underlying
         * list.
         */
        private final List<?> list;

        ListArray(List<?> list) {
            this.list = list;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        long getArraySize() {
            return list.size();
        }

        @ExportMessage
        @TruffleBoundary
        boolean isArrayElementReadable(long index) {
            // A negative index, or one at or past the size, is not readable.
            return index >= 0 && index < list.size();
        }

        @ExportMessage
        @TruffleBoundary
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            // The cast cannot lose bits here, because the check above bounds index by an int size.
            return list.get((int) index);
        }
    }

    /** The names of an object's members. */
    @ExportLibrary(InteropLibrary.class)
    static final class MembersArray implements TruffleObject {

        private final String[] names;

        MembersArray(String[] names) {
            this.names = names;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return names.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            return index >= 0 && index < names.length;
        }

        @ExportMessage
        Object readArrayElement(long index, @Bind Node node, @Cached InlinedBranchProfile exception) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                exception.enter(node);
                throw InvalidArrayIndexException.create(index);
            }
            return names[(int) index];
        }
    }

    /** Where a stack element is: those of its location's members that the dump gives. */
    @ExportLibrary(InteropLibrary.class)
    static final class Location implements TruffleObject {

        /**
         * Only these six names are looked for, and getMembers lists them in this order. The
         * example's location gives name, source and line, so its Location lists those three.
         */
        private static final String[] NAMES = {"name", "source", "line", "column", "charIndex", "charLength"};

        private final Map<String, Object> members = new LinkedHashMap<>();

        /**
         * Values are stored as read, without passing through copy, and are fixed at construction.
         */
        Location(Object at) throws InteropException {
            for (String name : NAMES) {
                if (INTEROP.isMemberReadable(at, name)) {
                    members.put(name, INTEROP.readMember(at, name));
                }
            }
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object getMembers(boolean includeInternal) {
            return new MembersArray(members.keySet().toArray(new String[0]));
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return members.containsKey(member);
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            // An absent name throws UnknownIdentifierException, even if the original location
            // object had it under another name.
            return readCopiedMember(members, member);
        }
    }

    /** One element of an event's stack: where it is, and its frame. */
    @ExportLibrary(InteropLibrary.class)
    static final class StackTraceElement implements TruffleObject {

        private static final String[] MEMBERS = {"at", "frame"};

        private final Location at;
        /**
         * The result of copy, so either NullObject.INSTANCE, a value without members, or an
         * ObjectCopy.
         */
        private final Object frame;

        StackTraceElement(Location at, Object frame) {
            this.at = at;
            this.frame = frame;
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object getMembers(boolean includeInternal) {
            return new MembersArray(MEMBERS);
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return List.of(MEMBERS).contains(member);
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            return switch (member) {
                case "at" -> at;
                case "frame" -> frame;
                default -> throw UnknownIdentifierException.create(member);
            };
        }
    }

    /** The copy of an object with members, and of its meta object. */
    @ExportLibrary(InteropLibrary.class)
    static final class ObjectCopy implements TruffleObject {

        /**
         * Null for event wrappers and for values that had no meta object; hasMetaObject then
         * answers false.
         */
        private final MetaObjectCopy metaObject;
        /**
         * For frame copies, a LinkedHashMap in the order the source listed its members; event
         * copies hold an immutable Map.of.
         */
        private final Map<String, Object> members;

        ObjectCopy(MetaObjectCopy metaObject, Map<String, Object> members) {
            this.metaObject = metaObject;
            this.members = members;
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        Object getMembers(boolean includeInternal) {
            return new MembersArray(members.keySet().toArray(new String[0]));
        }

        @ExportMessage
        @TruffleBoundary
        boolean isMemberReadable(String member) {
            return members.containsKey(member);
        }

        @ExportMessage
        @TruffleBoundary
        Object readMember(String member) throws UnknownIdentifierException {
            return readCopiedMember(members, member);
        }

        @ExportMessage
        boolean hasMetaObject() {
            return metaObject != null;
        }

        @ExportMessage
        Object getMetaObject() throws UnsupportedMessageException {
            if (metaObject == null) {
                throw UnsupportedMessageException.create();
            }
            return metaObject;
        }
    }

    /** The copy of a meta object: one for each qualified name in a memory dump. */
    @ExportLibrary(InteropLibrary.class)
    static final class MetaObjectCopy implements TruffleObject {

        private final String simpleName;
        private final String qualifiedName;

        MetaObjectCopy(String simpleName, String qualifiedName) {
            this.simpleName = simpleName;
            this.qualifiedName = qualifiedName;
        }

        @ExportMessage
        boolean isMetaObject() {
            return true;
        }

        @ExportMessage
        Object getMetaSimpleName() {
            return simpleName;
        }

        @ExportMessage
        Object getMetaQualifiedName() {
            return qualifiedName;
        }

        @ExportMessage
        boolean isMetaInstance(Object instance) {
            // Compares by identity, so it holds only for copies made by the same MemoryDump, whose
            // cache hands out one MetaObjectCopy per qualified name.
            return instance instanceof ObjectCopy copy && copy.metaObject == this;
        }
    }
}
