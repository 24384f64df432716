// Stand-in for Forge's @Mod annotation (net.minecraftforge.fml.common, part of the Forge host).
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

/** Marks the class that the loader constructs for the mod id given as value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** Marks a class whose static @SubscribeEvent methods the loader registers on the given bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid() default "";

        Bus bus() default Bus.FORGE;

        /** The dists on which the class is registered. */
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        enum Bus { FORGE, MOD }
    }
}
