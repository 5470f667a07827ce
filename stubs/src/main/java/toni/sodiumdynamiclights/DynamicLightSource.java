// Replacement for Sodium Dynamic Lights' DynamicLightSource (small working replacement): something that
// gives off light where it stands, such as a player holding a torch.
package toni.sodiumdynamiclights;

import net.minecraft.core.BlockPos;

public class DynamicLightSource
{
    private final BlockPos position;
    private final int luminance;

    public DynamicLightSource(final BlockPos position, final int luminance)
    {
        this.position = position;
        this.luminance = luminance;
    }

    public BlockPos position()
    {
        return this.position;
    }

    public int luminance()
    {
        return this.luminance;
    }
}
