package cn.renralia.lightstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.mixin.LightstarMixinPlugin;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

import toni.sodiumdynamiclights.util.SodiumDynamicLightHandler;

class LightstarMixinPluginTest
{
    @Test
    void sdlsLightPositionIsTheBoundStatesWhileOneIsBound()
    {
        final EmbeddiumDynamicLightState state = new EmbeddiumDynamicLightState();
        EmbeddiumDynamicLightRegistry.bind(state);
        assertSame(state.position(), SodiumDynamicLightHandler.lightPos.get());
        EmbeddiumDynamicLightRegistry.unbind(state);
        assertNotSame(state.position(), SodiumDynamicLightHandler.lightPos.get());
        assertSame(SodiumDynamicLightHandler.lightPos.get(), SodiumDynamicLightHandler.lightPos.get());
    }

    @Test
    void postApplyEmptiesSdlsStoreLightPosHandlerAndLeavesAnOverload()
    {
        final MethodNode handler = method("(IIILorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V");
        final MethodNode overload = method("(III)V");
        final ClassNode target = new ClassNode();
        target.methods.add(overload);
        target.methods.add(handler);
        new LightstarMixinPlugin().postApply("me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache", target,
            "cn.renralia.lightstar.mixin.sodiumdynamiclights.EmbeddiumArrayLightDataCacheDynamicLightsMixin", null);
        assertEquals(1, handler.instructions.size());
        assertEquals(Opcodes.RETURN, handler.instructions.getFirst().getOpcode());
        assertEquals(3, overload.instructions.size());
    }

    private static MethodNode method(final String descriptor)
    {
        final MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, "handler$zza000$sodiumdynamiclights$storeLightPos", descriptor, null, null);
        method.instructions.add(new InsnNode(Opcodes.ICONST_0));
        method.instructions.add(new InsnNode(Opcodes.POP));
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        return method;
    }
}
