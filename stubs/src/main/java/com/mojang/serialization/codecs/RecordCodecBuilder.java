// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: codecs for records, field by field.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One part of a record's JSON object: it decodes an {@code F} from the object and, given the
 * whole record {@code O}, writes its fields into the object. Built with
 * {@code MapCodec.forGetter}, combined with {@code instance.group(...).apply(instance, X::new)},
 * and turned into a codec by {@link #create}:
 * <pre>
 * RecordCodecBuilder.create(instance -&gt; instance.group(
 *     Codec.STRING.fieldOf("id").forGetter(Thing::id),
 *     Codec.INT.optionalFieldOf("count", 0).forGetter(Thing::count),
 *     ...
 * ).apply(instance, Thing::new))
 * </pre>
 * Fields are decoded and written in group order; decoding stops at the first failing field and
 * returns its error. The function given to {@code apply} runs only when every field decoded, and
 * whatever it throws (for example a record constructor's IllegalArgumentException) propagates to
 * the caller of {@code parse}. Group arities are the ones the project records use: 3 to 8, 10 and 13.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<JsonObject, DataResult<F>> decoder;
    private final BiFunction<O, JsonObject, DataResult<JsonObject>> encoder;

    private RecordCodecBuilder(Function<JsonObject, DataResult<F>> decoder,
                               BiFunction<O, JsonObject, DataResult<JsonObject>> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** One field: {@code codec} reads it, and {@code getter} supplies its value when encoding. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        Objects.requireNonNull(getter, "getter");
        Objects.requireNonNull(codec, "codec");
        return new RecordCodecBuilder<>(codec::decode, (record, output) -> codec.encode(getter.apply(record), output));
    }

    /** A codec for records of type {@code O}, stored as JSON objects. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return new MapCodec<O>() {
            @Override
            public DataResult<O> decode(JsonObject input) {
                return built.decoder.apply(input);
            }

            @Override
            public DataResult<JsonObject> encode(O value, JsonObject output) {
                return built.encoder.apply(value, output);
            }
        }.codec();
    }

    private static <O, R> RecordCodecBuilder<O, R> combine(List<RecordCodecBuilder<O, ?>> fields,
                                                           Function<Object[], R> constructor) {
        return new RecordCodecBuilder<>(
            input -> {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> field = fields.get(i).decoder.apply(input);
                    if (field.error().isPresent()) {
                        return field.map(ignored -> null);
                    }
                    values[i] = field.result().orElse(null);
                }
                return DataResult.success(constructor.apply(values));
            },
            (record, output) -> {
                // Encoding also stops at the first field that fails. It returns that error while
                // output already holds the fields written before it. The real library's record
                // encoder goes on through the remaining fields and combines their errors instead
                // of returning early.
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<JsonObject> written = field.encoder.apply(record, output);
                    if (written.error().isPresent()) {
                        return written;
                    }
                }
                return DataResult.success(output);
            }
        );
    }

    /** The {@code instance} handed to the lambda given to {@link #create}. */
    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * The real library's Instance.group takes 1 to 16 builders and returns product types from
         * com.mojang.datafixers.Products. Here only the overloads below exist, and they return the
         * nested P classes of this stub, so a call with any other arity does not compile.
         */
        public <T1, T2, T3> P3<O, T1, T2, T3> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7) {
            return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10) {
            return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(
                RecordCodecBuilder<O, T1> f1,
                RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4,
                RecordCodecBuilder<O, T5> f5,
                RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7,
                RecordCodecBuilder<O, T8> f8,
                RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10,
                RecordCodecBuilder<O, T11> f11,
                RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13) {
            return new P13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13));
        }
    }

    /** 3 fields, waiting for the function that builds the record. */
    public static final class P3<O, T1, T2, T3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored in this stub; in the real library it is the applicative
         * through which the fields are combined.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2]));
        }
    }

    /** 4 fields, waiting for the function that builds the record. */
    public static final class P4<O, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3]));
        }
    }

    /** 5 fields, waiting for the function that builds the record. */
    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4]));
        }
    }

    /** 6 fields, waiting for the function that builds the record. */
    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P6(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4],
                (T6) values[5]));
        }
    }

    /** 7 fields, waiting for the function that builds the record. */
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P7(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4],
                (T6) values[5],
                (T7) values[6]));
        }
    }

    /** 8 fields, waiting for the function that builds the record. */
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P8(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4],
                (T6) values[5],
                (T7) values[6],
                (T8) values[7]));
        }
    }

    /** 10 fields, waiting for the function that builds the record. */
    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P10(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4],
                (T6) values[5],
                (T7) values[6],
                (T8) values[7],
                (T9) values[8],
                (T10) values[9]));
        }
    }

    /** 13 fields, waiting for the function that builds the record. */
    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P13(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return combine(fields, values -> function.apply(
                (T1) values[0],
                (T2) values[1],
                (T3) values[2],
                (T4) values[3],
                (T5) values[4],
                (T6) values[5],
                (T7) values[6],
                (T8) values[7],
                (T9) values[8],
                (T10) values[9],
                (T11) values[10],
                (T12) values[11],
                (T13) values[12]));
        }
    }

    /**
     * The real library takes these function types from com.mojang.datafixers.util rather than
     * declaring them inside RecordCodecBuilder. Only the arities used by the group overloads are
     * declared here.
     */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    @FunctionalInterface
    public interface Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13);
    }
}
