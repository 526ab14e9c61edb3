/*
 * Pushes a new snapshot for an existing share, sending its read token along with an update that
 * pairs the write token with the snapshot.
 */
package ro.priledex.app.platform

import ro.priledex.app.data.DriveShare
import ro.priledex.app.data.ShareSnapshot
import ro.priledex.app.data.ShareUpdate

suspend fun NavigationService.pushShareUpdate(
    share: DriveShare,
    snapshot: ShareSnapshot
) {
    api.updateShare(
        share.readToken,
        ShareUpdate(share.writeToken, snapshot)
    )
}
