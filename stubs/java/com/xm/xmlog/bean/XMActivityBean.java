// Stand-in for the XM log SDK's XMActivityBean: the fields of one activity-log report.
package com.xm.xmlog.bean;

public class XMActivityBean {
    private final String actentryid;
    private final String entrytype;
    private final String actid;
    private final String subactid;
    private final String materialid;
    private final String type;

    private XMActivityBean(Builder builder) {
        actentryid = builder.actentryid;
        entrytype = builder.entrytype;
        actid = builder.actid;
        subactid = builder.subactid;
        materialid = builder.materialid;
        type = builder.type;
    }

    @Override
    public String toString() {
        return "XMActivityBean{actentryid=" + actentryid + ", entrytype=" + entrytype
                + ", actid=" + actid + ", subactid=" + subactid + ", materialid=" + materialid
                + ", type=" + type + "}";
    }

    public static class Builder {
        private String actentryid;
        private String entrytype;
        private String actid;
        private String subactid;
        private String materialid;
        private String type;

        public Builder setActentryid(String actentryid) {
            this.actentryid = actentryid;
            return this;
        }

        public Builder setEntrytype(String entrytype) {
            this.entrytype = entrytype;
            return this;
        }

        public Builder setActid(String actid) {
            this.actid = actid;
            return this;
        }

        public Builder setSubactid(String subactid) {
            this.subactid = subactid;
            return this;
        }

        public Builder setMaterialid(String materialid) {
            this.materialid = materialid;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public XMActivityBean build() {
            return new XMActivityBean(this);
        }
    }
}
