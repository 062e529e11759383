/*
 * Lets the user type an identifier, fetch network entries for it, and open or delete entries from
 * a saved history list. The history is stored in shared preferences under "hisNetWork" as a Gson
 * JSON list of DataEntity. getHisNetWork reads that list and delHistLink rewrites it. The start
 * button passes the typed text to TestApi.getNetworkInfo off the main thread and puts the result
 * into the shared items state. Tapping an entry name passes that entry to TestApi.getNetByUuid.
 * Both network paths set viewModel.isLoading, and that flag drives the LoadingDialog.
 */
package com.example.feishunet.ui.link

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.feishunet.R
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.DataEntity
import com.example.feishunet.net.TestApi
import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.theme.CustomColor
import com.example.feishunet.ui.widget.CustomTextField
import com.example.feishunet.ui.widget.LoadingDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val inputPromptText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.input_prompt_link), color = Color.Gray, fontSize = 13.sp)
}

/**
 * The RowScope receiver matches a Button's content slot, so this label can be passed to a Button
 * directly.
 */
val startLinkLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.start_link),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun LinkScreen(viewModel:MainViewModel) {
    val context = LocalContext.current
    val isLinking = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<DataEntity>()) }
    // Each composition of LinkScreen reloads the stored history into items, which replaces
    // whatever the list held before, including results written by openOrCloseLink or delHistLink.
    items.value=getHisNetWork()
    Column {
        Text(
            text = stringResource(id = R.string.indenti_code),
            modifier = Modifier.padding(start = 13.dp,top = 13.dp),
            color = CustomColor.primaryTextColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        // The typed identifier survives recomposition because it is remembered; the trailing-icon
        // action below resets it to an empty string.
        val inputText = remember { mutableStateOf("") }
        CustomTextField(
            value = inputText.value,
            onValueChange = { inputText.value = it },
            modifier = Modifier
                .padding(start = 13.dp,top = 9.dp,end = 13.dp,bottom= 27.dp)
                .fillMaxWidth()
                .height(42.dp)
                .background(color = CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp)),
            placeHolder={
                Text(
                    text =stringResource(id = R.string.input_prompt_link),
                    color = CustomColor.secondaryTextColor,
                    fontSize = 13.sp
                )
                        },
            trailingIconOnEmptyAction={
                System.out.println("trailingIconOnEmptyAction")
                inputText.value=""
            },
        )
        if (isLinking.value) {
            Text(
                text = stringResource(id = R.string.show_linking_prompt),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = CustomColor.secondaryTextColor,
                fontSize = 13.sp
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp,bottom = 13.dp,end = 13.dp,top = 0.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            CustomColor.buttonColorStart,
                            CustomColor.buttonColorEnd
                        )
                    ),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The current field text is read at tap time and passed on unchanged; an empty string
            // is not rejected here.
            Button(
                onClick ={
                    openOrCloseLink(viewModel,context,items,inputText.value)
                },
                modifier=Modifier.fillMaxSize(),
                shape= RoundedCornerShape(8.dp),
                colors= ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                content = {
                    Text(text = stringResource(R.string.start_link),
                        color = Color.White,
                        fontSize = 15.sp)
                })
        }
        Column(
            modifier = Modifier.padding(13.dp)
        ) {
            Text(
                text = stringResource(id = R.string.recent_link),
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            LazyColumn(
                modifier = Modifier.fillMaxHeight()
            ) {
                // Rows are addressed by position only. The click handlers read items.value[index]
                // when they are tapped, not when the row is composed.
                items(items.value.size) { index ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp,bottom = 8.dp)
                            .background(
                                color = CustomColor.secondaryBgColorEnd,
                                RoundedCornerShape(8.dp)
                            ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row label is the entry name joined to the device name, e.g. "office"
                        // becomes "office_" followed by DeviceUtil.getName().
                        val name=items.value[index].name+"_"+DeviceUtil.getName()
                        // Setting indication to null removes visual press feedback. A tap on the
                        // name hands that row's DataEntity to linkNetWork.
                        Text(
                            text = name,
                            modifier = Modifier
                                .padding(start = 16.dp)
                                .clickable(
                                    interactionSource =
                                    MutableInteractionSource(),
                                    indication = null,
                                    onClick = {
                                        linkNetWork(
                                            viewModel,
                                            context, items.value[index]
                                        )
                                    },
                                ),
                            color = CustomColor.primaryTextColor,
                            fontSize = 12.sp
                        )
                        val painter=painterResource(R.mipmap.ic_list_del_img)
                        // Tapping the icon deletes the entry from storage and writes the returned
                        // list into items, so the row disappears straight away.
                        Icon(
                            painter = painter,
                            contentDescription = "删除链接记录",
                            modifier = Modifier
                                .size(50.dp)
                                .clickable(
                                    interactionSource =
                                    MutableInteractionSource(),
                                    indication = null,
                                    onClick = {
                                        items.value = delHistLink(items.value[index])
                                    }
                                )
                        )
                    }
                }
            }
        }
    }
    // The dialog's visibility follows viewModel.isLoading, and an empty lambda is passed as its
    // trailing argument.
    LoadingDialog(show = viewModel.isLoading) {}
}

/**
 * The coroutine starts on Main so the isLoading write happens on the main thread. It then switches
 * to IO for TestApi.getNetworkInfo, and whatever that call returns replaces the whole items list.
 */
private fun openOrCloseLink(viewModel:MainViewModel,context :Context,items:MutableState<List<DataEntity>>, identifier:String) {
    Log.e("ApiLog","openOrCloseLink")
    CoroutineScope(Dispatchers.Main).launch {
        viewModel.isLoading = true
        withContext(Dispatchers.IO) {
            items.value =  TestApi.getNetworkInfo(context,identifier)
        }
    }
}
/**
 * This follows the same Main-then-IO pattern as openOrCloseLink, but it discards the result of
 * getNetByUuid and leaves items unchanged.
 */
private fun linkNetWork(viewModel:MainViewModel,context :Context, entity:DataEntity) {
    CoroutineScope(Dispatchers.Main).launch {
        viewModel.isLoading = true
        withContext(Dispatchers.IO) {
            TestApi.getNetByUuid(context ,entity)
        }
    }
}

// Removes the entry from the stored link history and returns the remaining entries.
private fun delHistLink(dataEntity:DataEntity):ArrayList<DataEntity> {
    val resList: ArrayList<DataEntity> = ArrayList()
    // A missing key falls back to the empty default, which skips parsing and leaves resList empty.
    val hisNetStr=SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("hisNetWork","") as String
    val type:java.lang.reflect.Type = object : TypeToken<List<DataEntity>>() {}.type
    if(hisNetStr.isNotEmpty()){
        // The TypeToken keeps the generic List<DataEntity> type for Gson. Unlike getHisNetWork,
        // this parse is not wrapped in try, so a malformed stored string throws out of the delete
        // click handler.
        resList.addAll(Gson().fromJson(hisNetStr, type))
    }
    // This removes only the first element that is equal to dataEntity under its equals. If nothing
    // matches, the list is unchanged, but it is still written back.
    resList.remove(dataEntity)
    // The remaining list is stored back under the same key; deleting the last entry stores an
    // empty list.
    SharedPreferenceUtil.getInstance().put("hisNetWork",resList)
    return resList
}

/**
 * This returns an empty list when the key is missing or empty, or when parsing throws. A JSON
 * "null" makes Gson return null, and the resulting exception from addAll is caught here. Because
 * addAll runs only after a successful parse, a failure never leaves a partly filled list.
 */
private fun getHisNetWork(): ArrayList<DataEntity> {
    val res= ArrayList<DataEntity>()
    try {
        val hisNetStr=SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("hisNetWork","") as String
        val type:java.lang.reflect.Type = object : TypeToken<List<DataEntity>>() {}.type
        if(hisNetStr.isNotEmpty()){
            res.addAll(Gson().fromJson(hisNetStr, type))

        }
    }catch (e:Exception){
        // The exception is only printed. The caller still receives the empty list and cannot tell
        // a failed parse from an empty history.
        e.printStackTrace()
    }
    return res
}
