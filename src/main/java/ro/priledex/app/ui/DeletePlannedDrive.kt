/*
 * Deletes a planned drive from the view model's store, matched by its id under "planned".
 */
package ro.priledex.app.ui

import ro.priledex.domain.PlannedDrive

suspend fun deletePlannedDrive(vm: NavViewModel, drive: PlannedDrive) { vm.store.delete("planned", drive.id) }
