/*
 * Lists stored login accounts as rows that can be picked or deleted. The dialog has no close
 * button and closes on the back key or an outside touch.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.UsersModel;

import java.util.Map;

/**
 * 历史账号列表：选择一个账号返回其用户名和密码，或删除账号
 */
public class UserListView extends SDKBaseView {
    public UserListView(Context context, GMInterface.UserListCallback cb) {
        super(context, "sdk_userlistview", false, false, true);
        super.show();
        UsersModel usersModel = new UsersModel(context);
        LinearLayout list = getLinearLayout("layoutUserList");
        for (Map<String, String> user : usersModel.getUserList(EnumDT.ENUserType.UserLogin.index, 10)) {
            String UserName = user.get("UserName");
            // Inflating with list as parent, but not attaching, gives the row the list's layout
            // params; addView below attaches it.
            View row = LayoutInflater.from(context).inflate(Res.layout(context, "sdk_userlist_item"), list, false);
            TextView txtUserName = row.findViewById(Res.Id(context, "txtUserName"));
            txtUserName.setText(UserName);
            // Picking a name hands back its stored password and closes the view. Deleting removes
            // the stored login and its row but leaves the list open.
            txtUserName.setOnClickListener(view -> {
                cb.onSuccess(UserName, user.get("Password"));
                close();
            });
            row.findViewById(Res.Id(context, "btnDelete")).setOnClickListener(view -> {
                usersModel.deleteUserLogin(UserName);
                list.removeView(row);
            });
            list.addView(row);
        }
    }
}
