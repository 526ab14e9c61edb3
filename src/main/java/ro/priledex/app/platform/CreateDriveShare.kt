/*
 * Creates a drive share by passing the snapshot straight to the service's api.
 */
package ro.priledex.app.platform

import ro.priledex.app.data.DriveShare
import ro.priledex.app.data.ShareSnapshot

suspend fun NavigationService.createDriveShare(
    snapshot: ShareSnapshot
): DriveShare = api.createShare(snapshot)
