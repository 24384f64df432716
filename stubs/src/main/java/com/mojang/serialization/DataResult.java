// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: the outcome of a decode or encode.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Either a value or an error. An error carries the path of the field it happened at (for example
 * {@code timeline.tracks[0].trackId}) and the reason; {@link PartialResult#message()} joins them as
 * "path: reason". Unlike the real library, errors never carry a partial value and are not
 * accumulated: decoding stops at the first failing field.
 */
public final class DataResult<R> {
    private final boolean success;
    private final R value;
    private final String path;
    private final Supplier<String> reason;

    private DataResult(boolean success, R value, String path, Supplier<String> reason) {
        this.success = success;
        this.value = value;
        this.path = path;
        this.reason = reason;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(true, result, "", null);
    }

    /** The supplier is only called when the message is read. */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(false, null, "", Objects.requireNonNull(message, "message"));
    }

    /** The value of a success; empty for an error (and for a success holding null). */
    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error, or empty for a success. */
    public Optional<PartialResult<R>> error() {
        return success ? Optional.empty() : Optional.of(new PartialResult<>(path, reason));
    }

    /** Transforms a success; an error is passed on unchanged (retyped). */
    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        if (!success) {
            return new DataResult<>(false, null, path, reason);
        }
        return new DataResult<>(true, function.apply(value), "", null);
    }

    /** Chains another step after a success; an error is passed on unchanged (retyped). */
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) {
        if (!success) {
            return new DataResult<>(false, null, path, reason);
        }
        return function.apply(value);
    }

    /**
     * Puts a path segment in front of an error's path: a field name ("settings") or a list index /
     * map key already in brackets ("[3]"). A success is returned as it is.
     */
    DataResult<R> atPath(String segment) {
        if (success) {
            return this;
        }
        String joined;
        if (path.isEmpty()) {
            joined = segment;
        } else if (path.startsWith("[")) {
            joined = segment + path;
        } else {
            joined = segment + "." + path;
        }
        return new DataResult<>(false, null, joined, reason);
    }

    @Override
    public String toString() {
        return success ? "DataResult.success[" + value + "]" : "DataResult.error[" + error().get().message() + "]";
    }

    /** The error side of a {@link DataResult}. */
    public static final class PartialResult<R> {
        private final String path;
        private final Supplier<String> reason;

        private PartialResult(String path, Supplier<String> reason) {
            this.path = path;
            this.reason = reason;
        }

        /** "path: reason", or just the reason when the error is at the top level. */
        public String message() {
            String text = reason.get();
            return path.isEmpty() ? text : path + ": " + text;
        }

        @Override
        public String toString() {
            return "PartialResult[" + message() + "]";
        }
    }
}
