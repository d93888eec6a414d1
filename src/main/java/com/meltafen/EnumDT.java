/*
 * Pairs payment types and user login types with fixed integer codes. Each constant's toString
 * returns its code as a decimal string, so Googleplay in ENPayTypeId prints as 36 and Guest in
 * ENUserType as 1001.
 */
package com.meltafen;

public class EnumDT {
    public enum ENPayTypeId{
        Googleplay(36),//谷歌支付
        ChannelPay(193),//渠道支付
        TokenPay(195);//本地币支付
        public int index;
        ENPayTypeId(int index){
            this.index = index;
        }
        @Override
        public String toString(){
            return String.valueOf(this.index);
        }
    }
    public enum ENUserType{
        UserLogin(1003),
        Facebook(1),//登录类型：facebook
        Googleplay(2),//登录类型：google
        Guest(1001);//登录类型：游客
        public int index;
        ENUserType(int i){
            this.index = i;
        }
        @Override
        public String toString(){
            return String.valueOf(this.index);
        }
    }


}
