package cn.renralia.lightstar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ValueCachesTest
{
    /** Five positions of one set (of owner 1 where the set depends on the owner): four fill its ways, the fifth evicts. */
    private static long[] sameSet(final Class<?> cache, final Class<?>... parameters) throws ReflectiveOperationException
    {
        final Method setBase = cache.getDeclaredMethod("setBase", parameters);
        setBase.setAccessible(true);
        final Object[] arguments = parameters.length == 1 ? new Object[1] : new Object[] {1, null};
        final long[] found = new long[5];
        Object target = null;
        int count = 0;
        for(long position = 0; count < found.length; position++)
        {
            arguments[arguments.length - 1] = position;
            final Object base = setBase.invoke(null, arguments);
            if(target == null)
                target = base;
            if(base.equals(target))
                found[count++] = position;
        }
        return found;
    }

    @Test
    void dynamicLightValuesMissInANewEpochAndAFullSetEvictsRoundRobin() throws ReflectiveOperationException
    {
        final long[] positions = sameSet(DynamicLightValueCache.class, long.class);
        final DynamicLightValueCache cache = new DynamicLightValueCache();
        for(int way = 0; way < 5; way++)
            cache.put(1, positions[way], way);

        assertEquals(DynamicLightValueCache.MISS, cache.get(1, positions[0]));
        assertEquals(1.0, cache.get(1, positions[1]));
        cache.put(1, positions[0], 0.5);
        assertEquals(DynamicLightValueCache.MISS, cache.get(1, positions[1]));
        assertEquals(2.0, cache.get(1, positions[2]));
        assertEquals(DynamicLightValueCache.MISS, cache.get(2, positions[2]));
    }

    @Test
    void lightValuesMissInANewGenerationOrForAnotherOwnerAndAFullSetEvictsRoundRobin() throws ReflectiveOperationException
    {
        final long[] positions = sameSet(LightValueCache.class, int.class, long.class);
        final LightValueCache cache = new LightValueCache();
        for(int way = 0; way < 5; way++)
            cache.put(1, 1, positions[way], way);

        assertEquals(-1, cache.get(1, 1, positions[0]));
        assertEquals(1, cache.get(1, 1, positions[1]));
        cache.put(1, 1, positions[0], 7);
        assertEquals(-1, cache.get(1, 1, positions[1]));
        assertEquals(2, cache.get(1, 1, positions[2]));
        assertEquals(-1, cache.get(1, 2, positions[2]));
        assertEquals(-1, cache.get(2, 1, positions[2]));
    }
}
