/*
 * Draws a 70 dp tab row with one tab per entry in allDestinations and no indicator or divider.
 * Selection state comes from the activity, and taps are passed back to it. The row's
 * selectedTabIndex reads activity.selectedTabIndex. Each tab instead compares
 * activity.selectedRoute with its own route, so both values must name the same destination.
 * Navigation runs through activity.pageTo rather than through the Tab's own onClick.
 */
package com.example.feishunet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.feishunet.ui.theme.CustomColor

class AppScreenTabRowContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The row's index and the per-tab route checks are separate sources. If they disagree, the
        // row's notion of the selected tab can differ from the tab that is drawn highlighted.
        TabRow(
            selectedTabIndex = activity.selectedTabIndex,
            modifier = Modifier.height(70.dp),
            containerColor = CustomColor.secondaryBgColorEnd,
            contentColor = CustomColor.primaryTextColor,
            // No selection indicator is drawn
            indicator = { tabPositions ->
            },
            // No divider is drawn
            divider = {
            }
        ) {
            // A destination's position in allDestinations becomes the index passed to pageTo, so
            // reordering that list changes the index reported for each route.
            allDestinations.forEachIndexed { index, destination ->
                Tab(
                    selected = activity.selectedRoute == destination.route,
                    // Navigation is handled by the clickable column inside the tab
                    onClick = {
                    },
                    interactionSource = remember { MutableInteractionSource() },
                    content = {
                        val interactionSource = remember { MutableInteractionSource() }
                        Column(
                            modifier = Modifier.clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                // A tap anywhere on the icon-and-label column navigates to this
                                // destination. Because indication is null, no ripple or press
                                // highlight appears.
                                activity.pageTo(index, activity.navController, destination.route)
                            },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The drawable depends only on position: index 0 uses one mipmap and
                            // every later tab uses the other. Selection changes only the tint.
                            Icon(
                                painter = painterResource(id = if (index == 0) R.mipmap.ic_nav_link_selected else R.mipmap.ic_console_unselect),
                                contentDescription = destination.label,
                                modifier = Modifier.size(21.dp),
                                tint = if (activity.selectedRoute == destination.route) CustomColor.primaryTextColor else CustomColor.secondaryTextColor
                            )

                            // The label colour uses the same route test as the icon tint. When
                            // selectedRoute equals this route, both use primaryTextColor;
                            // otherwise both use secondaryTextColor.
                            Text(
                                text = destination.label,

                                modifier = Modifier.padding(1.dp),
                                color = if (activity.selectedRoute == destination.route) CustomColor.primaryTextColor else CustomColor.secondaryTextColor,
                                fontSize = 10.sp
                            )

                        }
                    }
                )
            }
        }
    }
}
