/*
 * Exposes SodiumDynamicLights' private set of dynamic light sources and its lightSourcesLock
 * read-write lock as accessor methods. @Pseudo lets the mixin be declared against a class that may
 * be absent.
 */
package cn.renralia.lightstar.mixin.sodiumdynamiclights;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

@Pseudo
@Mixin(SodiumDynamicLights.class)
public interface SodiumDynamicLightsAccess {
    @Accessor(value = "dynamicLightSources", remap = false)
    Set<DynamicLightSource> lightstar$getDynamicLightSources();

    @Accessor(value = "lightSourcesLock", remap = false)
    ReentrantReadWriteLock lightstar$getLightSourcesLock();
}
