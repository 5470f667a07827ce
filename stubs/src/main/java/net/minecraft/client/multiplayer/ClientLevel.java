// Stand-in for Minecraft's ClientLevel (plain stand-in): the client's world, told apart by identity.
package net.minecraft.client.multiplayer;

public class ClientLevel
{
}
