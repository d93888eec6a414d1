/*
 * Builds a floating-menu panel on SDKBaseView from the "sdk_floatmenuview" layout and shows it as
 * soon as it is created. The constructor loads AppConfig and then runs BtnEvent, which reads one
 * flag per section: the web page, the user centre, payment, customer service and the group link. A
 * flag equal to 1 binds that section's button, and any other value hides its layout. Most buttons
 * append the same user, game, language and timestamp query parameters to a configured URL before
 * opening it. Closing the panel in either way shows the floating button again.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.View;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.comm;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.FloatMenuButton;

import java.util.Map;

public class FloatMenuView extends SDKBaseView {
    private AppConfig _appConfig;
    private AppData _appData;

    /**
     * close and closeAll both show the floating button before delegating to super, so the button
     * comes back however the panel is dismissed.
     */
    @Override
    protected void close() {
        FloatMenuButton.init(mContext).show();
        super.close();
    }

    @Override
    protected void closeAll() {
        FloatMenuButton.init(mContext).show();
        super.closeAll();
    }

    public FloatMenuView(Context mContext) {
        super(mContext, "sdk_floatmenuview", false, false, true);
        // The panel is shown before the fields are assigned; BtnEvent must run after _appConfig is
        // set because every branch reads it.
        super.show();
        this._appConfig = new AppConfig(mContext);
        this._appData = new AppData(mContext);
        BtnEvent();
    }

    private void BtnEvent(){
        // Flags are read once, when the panel is built, so config changes take effect only for a
        // panel opened later.
        if(this._appConfig.getOpenFloatMenu_Web()==1){
            this.setOnClick("btnWeb", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String webURL= _appConfig.getOpenFloatMenu_WebURL();
                    // An empty configured URL makes the tap do nothing.
                    if(webURL.length()==0){
                        return;
                    }
                    // If "RegType" or "UserKey" is missing from the map, string concatenation
                    // writes the text "null" into the URL.
                    Map currentUserInfo= UsersModel.init().getCurrentLogin("");
                    String lang= mContext.getResources().getConfiguration().locale.getLanguage();
                    if(lang==null){
                        lang="en";
                    }
                    // A "?" is added only when the URL has none, and every parameter starts with
                    // "&". For example, "/help" becomes "/help?&TypeId=…" and "/help?a=1" becomes
                    // "/help?a=1&TypeId=…".
                    if(webURL.indexOf("?")==-1){
                        webURL+="?";
                    }
                    webURL += "&TypeId=" + currentUserInfo.get("RegType");
                    webURL += "&GameId=" + _appConfig.getGameId();
                    webURL += "&SystemId=" + _appConfig.getSystemId();
                    webURL += "&UserKey=" + currentUserInfo.get("UserKey");
                    webURL += "&Lang=" + lang;
                    webURL += "&ChannelId=" + _appConfig.get("ChannelId");
                    webURL += "&isHeader=0";
                    // The millisecond timestamp changes on each tap, so repeated opens give
                    // different URLs.
                    webURL += "&_t=" + System.currentTimeMillis();
                    comm.OpenMethodBrowser(mContext, webURL);
                }
            });
        } else {
            // With the section turned off its whole row is hidden rather than left without a
            // listener.
            this.getLinearLayout("layout_Home").setVisibility(View.GONE);
        }

        if(this._appConfig.getOpenFloatMenu_User()==1){
            this.setOnClick("btnUserManage", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String lang= mContext.getResources().getConfiguration().locale.getLanguage();
                    if(lang==null){
                        lang="en";
                    }
                    // The base URL is the user domain followed by "/Main", so it is never empty
                    // and the length check below never returns.
                    String UserCenterUrl=String.format("%s/Main",_appConfig.getAppUserDomain());
                    Map currentUserInfo= UsersModel.init().getCurrentLogin("");
                    if(UserCenterUrl.indexOf("?")==-1){
                        UserCenterUrl+="?";
                    }
                    UserCenterUrl+="&TypeId="+currentUserInfo.get("RegType");
                    UserCenterUrl+="&GameId="+_appConfig.getGameId();
                    UserCenterUrl+="&SystemId="+_appConfig.getSystemId();
                    // AdsId is sent as a fixed "0" only in this URL.
                    UserCenterUrl+="&AdsId="+"0";
                    UserCenterUrl+="&UserKey="+currentUserInfo.get("UserKey");
                    UserCenterUrl+="&Lang="+lang;
                    UserCenterUrl+="&ChannelId="+_appConfig.get("ChannelId");
                    UserCenterUrl+="&isHeader=0";
                    UserCenterUrl+="&_t="+System.currentTimeMillis();
                    if(UserCenterUrl.length()==0){
                        return;
                    }
                    // Unlike the other sections, this URL opens in SDKBrowserView instead of
                    // through comm.OpenMethodBrowser.
                    new SDKBrowserView(mContext,UserCenterUrl);
                }
            });
        } else {
            this.getLinearLayout("layout_User").setVisibility(View.GONE);
        }
        if(this._appConfig.getOpenFloatMenu_Payment()==1){
            this.setOnClick("btnPayment", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlatformAPI platformAPI=new PlatformAPI(mContext);
                    // The payment URL comes entirely from PlatformAPI; an empty result makes the
                    // tap do nothing.
                    String url=platformAPI.BuildPayUrl_FloatMenuCall();
                    if(url.length()==0){
                        return;
                    }
                    comm.OpenMethodBrowser(mContext, url);
                }
            });
        } else {
            this.getLinearLayout("layout_Payment").setVisibility(View.GONE);
        }
        if(this._appConfig.getOpenFloatMenu_CustomerService()==1){
            this.setOnClick("btnCustomerService", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url=_appConfig.getOpenFloatMenu_CustomerServiceURL();
                    if(url.length()==0){
                        return;
                    }
                    // 轉址官方 FB 沒有帶 Param
                    if(!url.contains("facebook.com")){
                        // contains matches "facebook.com" anywhere in the string, including in a
                        // query, and any match sends the URL with no parameters added.
                        Map currentUserInfo= UsersModel.init().getCurrentLogin("");
                        String lang= mContext.getResources().getConfiguration().locale.getLanguage();
                        if(lang==null){
                            lang="en";
                        }
                        if(url.indexOf("?")==-1){
                            url+="?";
                        }
                        url += "&TypeId=" + currentUserInfo.get("RegType");
                        url += "&GameId=" + _appConfig.getGameId();
                        url += "&SystemId=" + _appConfig.getSystemId();
                        url += "&UserKey=" + currentUserInfo.get("UserKey");
                        url += "&Lang=" + lang;
                        url += "&ChannelId=" + _appConfig.get("ChannelId");
                        url += "&isHeader=0";
                        url += "&_t=" + System.currentTimeMillis();
                    }
                    comm.OpenMethodBrowser(mContext, url);
                }
            });
        }else{
            this.getLinearLayout("layout_CSC").setVisibility(View.GONE);
        }
        if(this._appConfig.getOpenFloatMenu_FBGroup()==1){
            this.setOnClick("btnFacebookGroups", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The group URL is opened exactly as configured, with no parameters added.
                    String url=_appConfig.getOpenFloatMenu_FBGroupURL();
                    if(url.length()==0){
                        return;
                    }
                    comm.OpenMethodBrowser(mContext, url);
                }
            });
        }else{
            this.getLinearLayout("layout_FBGroups").setVisibility(View.GONE);
        }
    }
}
