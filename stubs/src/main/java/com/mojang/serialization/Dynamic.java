// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: a value tagged with its format.
package com.mojang.serialization;

import java.util.Objects;

/** A value together with the format ({@link DynamicOps}) it is expressed in. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = Objects.requireNonNull(ops, "ops");
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The same value expressed in another format. */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
