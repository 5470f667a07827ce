// Stand-in for Minecraft's client (plain stand-in).
package net.minecraft.client;

public class Minecraft
{
}
