// Stand-in for Forge's ClientPlayerNetworkEvent (plain stand-in): the client joining and leaving a server.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent
{
    public static class LoggingIn extends ClientPlayerNetworkEvent
    {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent
    {
    }
}
