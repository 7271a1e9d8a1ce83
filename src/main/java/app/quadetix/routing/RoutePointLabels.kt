/*
 * Maps routing state to string resource IDs for route-point prompts and followed-track destination
 * labels.
 */
@file:JvmName("RoutePointLabels")

package app.quadetix.routing

import app.quadetix.R
import app.quadetix.sdk.routing.FollowedTrackInfo
import app.quadetix.sdk.routing.RouteMarkType

fun pickTitle(type: RouteMarkType, isSet: Boolean): Int = when (type) {
    RouteMarkType.Start -> if (isSet) R.string.change_start_location else R.string.choose_start_location
    RouteMarkType.Intermediate -> if (isSet) R.string.change_stop_along_route else R.string.route_add_destination
    RouteMarkType.Finish -> if (isSet) R.string.change_destination else R.string.choose_destination
}

/**
 * A track ending at a gap is labelled by section, and the reversed flag picks start or finish.
 */
fun trackDestination(info: FollowedTrackInfo): Int = when {
    info.endsAtGap() -> if (info.isReversed) R.string.navigate_track_section_start else R.string.navigate_track_section_finish
    info.isReversed -> R.string.navigate_track_start
    else -> R.string.navigate_track_finish
}
