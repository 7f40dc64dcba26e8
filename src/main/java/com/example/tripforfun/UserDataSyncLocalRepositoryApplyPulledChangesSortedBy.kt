/*
 * Orders sync changes by ascending serverRevision, lower revisions comparing as smaller.
 */
package com.example.tripforfun

private class UserDataSyncLocalRepositoryApplyPulledChangesSortedBy : Comparator<UserSyncChangeDto> {
    override fun compare(a: UserSyncChangeDto, b: UserSyncChangeDto): Int =
        compareValues(a.serverRevision, b.serverRevision)
}
