/*
 * Exposes a revision number for a cloned section, for callers comparing section contents.
 */
package cn.renralia.lightstar.client;

public interface ClonedSectionRevisionAccess
{
    long lightstar$getRevision();
}
