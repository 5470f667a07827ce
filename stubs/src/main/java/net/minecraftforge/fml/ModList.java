// Stand-in for Forge's ModList (plain stand-in): the mods are the modIds of the META-INF/mods.toml files
// on the classpath.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList
{
    /**
     * Matches every modId key, including dependency entries, so this stub reports those ids as
     * loaded; Forge reports only the mods it actually loaded.
     */
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final ModList INSTANCE = new ModList();

    private final Set<String> modIds = new HashSet<>();

    private ModList()
    {
        try
        {
            for(final URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml")))
            {
                try(InputStream in = url.openStream())
                {
                    final Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while(matcher.find())
                        this.modIds.add(matcher.group(1));
                }
            }
        }
        catch(final IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static ModList get()
    {
        return INSTANCE;
    }

    public boolean isLoaded(final String modId)
    {
        return this.modIds.contains(modId);
    }
}
