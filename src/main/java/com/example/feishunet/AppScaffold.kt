/*
 * Builds the app's outer Compose frame around a MainActivity: a top bar whose title and action
 * icons depend on the current navigation route, a bottom bar, and a NavHost that maps five routes
 * to their screen composables. The pieces take the activity and reach its navController, viewModel
 * and page helpers through it, so those must exist before composition starts. appScreenSharedUri
 * reacts to a file shared into the app by moving to the Manage route.
 */
package com.example.feishunet

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.feishunet.ui.theme.CustomColor

/**
 * The title is the label of whichever of the five screen objects has a route equal to
 * currentRoute, or empty when none match, e.g. a null route. On Manage the two icons call
 * viewModel.incrementCount and toggleEnabled; on any other route the single icon opens settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(currentRoute: String?, activity: MainActivity) {
    TopAppBar(
        title = {
            Text(
                text = listOf(Link, Manage, Lists, Settings, Scanner).firstOrNull { it.route == currentRoute }?.label ?: "",
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        },
        actions = {
            if (currentRoute == Manage.route) {
                TopBarAction(R.mipmap.ic_refresh, "刷新") { activity.viewModel.incrementCount() }
                TopBarAction(R.mipmap.ic_rename, "修改名称") { activity.viewModel.toggleEnabled() }
            } else {
                TopBarAction(R.mipmap.ic_settings, Settings.label) { activity.pageToSetting() }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

/**
 * The description is also the accessibility label of the 21dp icon.
 */
@Composable
private fun TopBarAction(icon: Int, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = description,
            modifier = Modifier.size(21.dp),
            tint = CustomColor.primaryTextColor
        )
    }
}

@Composable
fun AppBottomBar(activity: MainActivity) {
    // AppScreenTabRowContent returns a composable function, which is invoked here straight away.
    AppScreenTabRowContent(activity)()
}

@Composable
fun AppContent(padding: PaddingValues, activity: MainActivity) {
    // Link is the start destination, so the app opens on it; the scaffold padding keeps every
    // screen clear of the bars.
    NavHost(
        navController = activity.navController,
        startDestination = Link.route,
        modifier = Modifier.padding(padding)
    ) {
        // Each route builder returns a function taking the back stack entry, which is called with
        // it.
        composable(Link.route) { MainScreenRoute(activity)(it) }
        composable(Manage.route) { ManageScreenRoute(activity)(it) }
        composable(Lists.route) { ListScreenRoute(activity)(it) }
        composable(Settings.route) { SettingsScreenRoute(activity)(it) }
        composable(Scanner.route) { ScannerScreenRoute(activity)(it) }
    }
}

/**
 * A null uri is ignored. Otherwise the app switches to the Manage route (page index 1) and shows a
 * toast asking the user to pick the node to send the file to. The uri itself is not stored here.
 */
fun appScreenSharedUri(uri: Uri?, activity: MainActivity) {
    if (uri == null) return
    activity.pageTo(1, activity.navController, Manage.route)
    Toast.makeText(activity, "请选择要发送文件的节点", Toast.LENGTH_SHORT).show()
}
