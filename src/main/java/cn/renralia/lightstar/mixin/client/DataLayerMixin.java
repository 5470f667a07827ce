package cn.renralia.lightstar.mixin.client;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(DataLayer.class)
public abstract class DataLayerMixin {
    @Shadow protected byte[] f_62551_;
    @Shadow private int f_279645_;

    /**
     * @reason Read the nibble straight from the backing array, falling back to the default value
     * when the array is absent.
     */
    @Overwrite
    public int m_62560_(int x, int y, int z) {
        byte[] data = this.f_62551_;
        if (data == null) {
            // An array-less layer reports the stored default for every position.
            return this.f_279645_;
        }

        // The layer is a 16x16x16 block stored as nibbles, indexed y-major. For x=3, y=1, z=2 the
        // index is 256+32+3=291, which reads the high nibble of byte 145.
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >>> ((index & 1) << 2) & 15;
    }
}
