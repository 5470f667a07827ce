/*
 * Enables the mixins in the sodiumdynamiclights package only when the SodiumDynamicLights class
 * file can be found, and rewrites target bytecode after two specific mixins have been applied. The
 * presence check runs once, when the plugin class is initialized, and shouldApplyMixin returns
 * that stored result. postApply picks the patch by the mixin's class name. After the handler
 * mixin, it retargets the ThreadLocal.withInitial call in the target's static initializer. After
 * the Embeddium array mixin, it reduces the merged SDL store-light-position handler to a bare
 * return.
 */
package cn.renralia.lightstar.mixin;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Loads the sodiumdynamiclights mixins only when SDL is present and patches the bytecode of
 * those mixins' targets after they have been applied.
 */
public final class LightstarMixinPlugin implements IMixinConfigPlugin {

    /**
     * The trailing dot means the prefix matches only classes inside this package, not a sibling
     * package whose name starts the same way.
     */
    private static final String SODIUM_DYNAMIC_LIGHTS_MIXIN_PACKAGE = "cn.renralia.lightstar.mixin.sodiumdynamiclights.";
    private static final String SODIUM_DYNAMIC_LIGHT_HANDLER_MIXIN = SODIUM_DYNAMIC_LIGHTS_MIXIN_PACKAGE
            + "SodiumDynamicLightHandlerMixin";
    private static final String EMBEDDIUM_ARRAY_DYNAMIC_LIGHTS_MIXIN = SODIUM_DYNAMIC_LIGHTS_MIXIN_PACKAGE
            + "EmbeddiumArrayLightDataCacheDynamicLightsMixin";

    /**
     * disableRedundantSdlPositionHandler matches this with contains rather than equals, so a
     * handler name with added text around it still matches. The descriptor check then narrows the
     * match to the (int, int, int, CallbackInfoReturnable) void form.
     */
    private static final String SDL_STORE_LIGHT_POSITION = "sodiumdynamiclights$storeLightPos";

    private static final String SDL_STORE_LIGHT_POSITION_DESCRIPTOR =
            "(IIILorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V";

    private static final String THREAD_LOCAL = "java/lang/ThreadLocal";
    private static final String THREAD_LOCAL_FACTORY_DESCRIPTOR =
            "(Ljava/util/function/Supplier;)Ljava/lang/ThreadLocal;";
    /**
     * This is the replacement owner for the withInitial call. The rewritten call keeps the
     * Supplier-to-ThreadLocal descriptor, so this class must provide a static create method with
     * that exact signature.
     */
    private static final String POSITION_FACTORY =
            "cn/renralia/lightstar/client/EmbeddiumDynamicLightPositionThreadLocal";

    private static final boolean SODIUM_DYNAMIC_LIGHTS_PRESENT =
            classResourcePresent("toni.sodiumdynamiclights.SodiumDynamicLights");

    @Override
    public void onLoad(final String mixinPackage) {
        // No runtime initialization is necessary.
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // SDL is a soft dependency: its mixins are only applied when the SDL class is present.
        if (mixinClassName.startsWith(SODIUM_DYNAMIC_LIGHTS_MIXIN_PACKAGE)) {
            return SODIUM_DYNAMIC_LIGHTS_PRESENT;
        }
        // This plugin never filters mixins outside that package.
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
        // Both checks are exact class-name comparisons, so each patch runs only after its own
        // mixin.
        if (SODIUM_DYNAMIC_LIGHT_HANDLER_MIXIN.equals(mixinClassName)) {
            replaceDynamicLightPositionInitializer(targetClass);
        }
        if (EMBEDDIUM_ARRAY_DYNAMIC_LIGHTS_MIXIN.equals(mixinClassName)) {
            disableRedundantSdlPositionHandler(targetClass);
        }
    }

    /**
     * Scans only static initializers and rewrites the first call matching
     * ThreadLocal.withInitial(Supplier), then returns true; false means no such call exists and
     * nothing changed. Only the owner, name and interface flag change. The Supplier already on the
     * stack therefore goes to create, and its ThreadLocal result is used exactly where
     * withInitial's result was.
     */
    static boolean replaceDynamicLightPositionInitializer(final ClassNode targetClass) {
        for (final MethodNode method: targetClass.methods) {
            if (!"<clinit>".equals(method.name)) {
                continue;
            }

            final Iterator<AbstractInsnNode> instructions = method.instructions.iterator();
            while (instructions.hasNext()) {
                final AbstractInsnNode instruction = instructions.next();
                if (!(instruction instanceof MethodInsnNode invocation)) {
                    continue;
                }
                if (THREAD_LOCAL.equals(invocation.owner)
                        && "withInitial".equals(invocation.name)
                        && THREAD_LOCAL_FACTORY_DESCRIPTOR.equals(invocation.desc)) {
                    invocation.owner = POSITION_FACTORY;
                    invocation.name = "create";
                    invocation.itf = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empties the first matching handler that is not already a bare return and returns true. It
     * returns false when nothing matches or every match is already reduced.
     */
    static boolean disableRedundantSdlPositionHandler(final ClassNode targetClass) {
        for (final MethodNode method: targetClass.methods) {
            if (!method.name.contains(SDL_STORE_LIGHT_POSITION)
                    || !SDL_STORE_LIGHT_POSITION_DESCRIPTOR.equals(method.desc)) {
                continue;
            }

            // Already reduced to a bare return; look for another matching handler.
            if (method.instructions.size() == 1
                    && method.instructions.getFirst().getOpcode() == Opcodes.RETURN) {
                continue;
            }

            // Try-catch blocks, local variable entries and their annotations refer to labels in
            // the cleared instruction list, so they are dropped together with it.
            method.instructions.clear();
            method.instructions.add(new InsnNode(Opcodes.RETURN));
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) {
                method.localVariables.clear();
            }
            if (method.visibleLocalVariableAnnotations != null) {
                method.visibleLocalVariableAnnotations.clear();
            }
            if (method.invisibleLocalVariableAnnotations != null) {
                method.invisibleLocalVariableAnnotations.clear();
            }
            // The body is a bare void return, so no operand stack is needed.
            method.maxStack = 0;
            return true;
        }
        return false;
    }

    /**
     * Looks for the class file as a resource instead of loading the class, so none of its code is
     * initialized. For example, toni.sodiumdynamiclights.SodiumDynamicLights becomes
     * toni/sodiumdynamiclights/SodiumDynamicLights.class.
     */
    private static boolean classResourcePresent(final String className) {
        try {
            final String resourceName = className.replace('.', '/') + ".class";
            return LightstarMixinPlugin.class.getClassLoader().getResource(resourceName) != null;
        } catch (final SecurityException ignored) {
            // A SecurityException counts as absent, which turns off every SDL-package mixin.
            return false;
        }
    }
}
