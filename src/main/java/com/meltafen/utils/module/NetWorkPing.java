package com.meltafen.utils.module;

/**
 * Plain holder for one ping result. domain and avg_time are public, so they can be set without the
 * setters.
 */
public class NetWorkPing {
    public String domain;
    private int icmp_seq;
    private int ttl;
    private float time;
    public float avg_time;

    public String getDomain() { return domain; }
    public int getIcmp_seq() { return icmp_seq;}
    public int getTtl() { return ttl;}
    public float getTime() { return time;}
    public float getAvg_time() { return avg_time;}

    public void setDomain(String newVal) { domain = newVal;}
    public void setIcmp_seq(int newVal) { icmp_seq = newVal;}
    public void setTtl(int newVal) { ttl = newVal;}
    public void setTime(float newVal) { time = newVal;}
    public void setAvg_time(float newVal) { avg_time = newVal;}

}
