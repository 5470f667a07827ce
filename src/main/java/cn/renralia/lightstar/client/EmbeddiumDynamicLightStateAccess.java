/*
 * Gives access to the dynamic-light state attached to an object.
 */
package cn.renralia.lightstar.client;

public interface EmbeddiumDynamicLightStateAccess
{
    EmbeddiumDynamicLightState lightstar$getDynamicLightState();
}
