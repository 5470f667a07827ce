// Stand-in for Forge's event bus (plain stand-in): a Consumer listener receives the posted events of the
// type it takes, which typetools resolves from the listener.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class EventBus
{
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(final Consumer<T> listener)
    {
        final Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if(type == TypeResolver.Unknown.class)
            throw new IllegalArgumentException("Cannot tell the event type of " + listener);
        this.listeners.add(new Listener(type, (Consumer<Object>)listener));
    }

    /**
     * Unlike Forge's, this post returns nothing and ignores cancellation.
     */
    public void post(final Object event)
    {
        for(final Listener listener : this.listeners)
            if(listener.type.isInstance(event))
                listener.consumer.accept(event);
    }

    private record Listener(Class<?> type, Consumer<Object> consumer) {}
}
