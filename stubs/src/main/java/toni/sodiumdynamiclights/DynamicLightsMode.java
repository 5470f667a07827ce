// Replacement for Sodium Dynamic Lights' mode setting (small working replacement).
package toni.sodiumdynamiclights;

public enum DynamicLightsMode
{
    OFF,
    REALTIME;

    public boolean isEnabled()
    {
        return this != OFF;
    }
}
