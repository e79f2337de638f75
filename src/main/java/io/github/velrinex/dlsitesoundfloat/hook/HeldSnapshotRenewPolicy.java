/*
 * Decides whether to retake the held snapshot, and drift equal to the deadzone already triggers
 * it: held 10 with deadzone 6 renews at vis 16.
 */
package io.github.velrinex.dlsitesoundfloat.hook;

/**
 * 保持期快照是否需要重取的纯判定。
 */
final class HeldSnapshotRenewPolicy {

    private HeldSnapshotRenewPolicy() {
    }

    /** heldOffset 为 noBaseline（无快照）时一律重取；否则偏离达死区才重取。 */
    static boolean shouldRenew(int heldOffset, int vis, int noBaseline, int deadzonePx) {
        return heldOffset == noBaseline || Math.abs(vis - heldOffset) >= deadzonePx;
    }
}
