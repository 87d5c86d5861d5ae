/*
 * Mutable bean for one row of the reverse tunnel table: its id, the server ip and port, the device
 * serial, a text state, and creation and expiry times. The id, ip, port and serial have getters
 * and setters. The state and the two times can only be set, not read back through this class.
 */
package com.ys.tunnel.domain;

/**
 * 反向隧道信息(tbl_acs_ssh_tunnel)
 */
public class SSH {
    private Integer id;
    private String ip;
    private Integer port;
    private String sn;
    private String state;
    private Long gmtCreate;
    private Long gmtExpire;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setGmtCreate(Long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public void setGmtExpire(Long gmtExpire) {
        this.gmtExpire = gmtExpire;
    }
}
