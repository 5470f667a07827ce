// Stand-in for Forge's mod launcher: a Java agent that boots the real Mixin on the client side, adds the
// mixin configs named in its argument (comma-separated, as a jar's MixinConfigs attribute names them) and
// applies them to classes as they load. A mixin that fails to apply halts the JVM.
package cn.renralia.host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent
{
    private static final String[] SKIPPED = {"java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/"};

    private MixinAgent() {}

    public static void premain(final String configs, final Instrumentation instrumentation)
    {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for(final String config : configs.split(","))
            Mixins.addConfiguration(config.trim());
        final HostMixinService service = (HostMixinService)MixinService.getService();
        service.enterDefaultPhase();
        final IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer()
        {
            @Override
            public byte[] transform(final ClassLoader loader, final String name, final Class<?> redefined,
                final ProtectionDomain domain, final byte[] bytes)
            {
                if(loader == null || name == null || skipped(name))
                    return null;
                try
                {
                    final String className = name.replace('/', '.');
                    final byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    return transformed == bytes ? null : transformed;
                }
                catch(final Throwable failure)
                {
                    // The JVM would drop this and load the class untransformed. The console is written
                    // directly, as a test runner may hold System.err back until the JVM is gone.
                    final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
                    console.println("Mixin failed on " + name);
                    failure.printStackTrace(console);
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean skipped(final String name)
    {
        for(final String prefix : SKIPPED)
            if(name.startsWith(prefix))
                return true;
        return false;
    }
}
