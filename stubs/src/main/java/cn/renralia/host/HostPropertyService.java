// Stand-in for the global property store of Forge's mod launcher, which Mixin keeps its state in.
package cn.renralia.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class HostPropertyService implements IGlobalPropertyService
{
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    @Override
    public IPropertyKey resolveKey(final String name)
    {
        return new Key(name);
    }

    @Override
    public <T> T getProperty(final IPropertyKey key)
    {
        return this.getProperty(key, null);
    }

    @Override
    public void setProperty(final IPropertyKey key, final Object value)
    {
        this.properties.put(((Key)key).name(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final IPropertyKey key, final T defaultValue)
    {
        return (T)this.properties.getOrDefault(((Key)key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(final IPropertyKey key, final String defaultValue)
    {
        final Object value = this.getProperty(key);
        return value == null ? defaultValue : value.toString();
    }

    private record Key(String name) implements IPropertyKey {}
}
