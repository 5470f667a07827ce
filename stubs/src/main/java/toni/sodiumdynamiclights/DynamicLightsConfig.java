// Replacement for Sodium Dynamic Lights' config (small working replacement).
package toni.sodiumdynamiclights;

public class DynamicLightsConfig
{
    private volatile DynamicLightsMode dynamicLightsMode = DynamicLightsMode.REALTIME;

    public DynamicLightsMode getDynamicLightsMode()
    {
        return this.dynamicLightsMode;
    }

    public void setDynamicLightsMode(final DynamicLightsMode mode)
    {
        this.dynamicLightsMode = mode;
    }
}
