/*
 * Mutable bean for one row of the tunnel port table: the server ip and port, the serial of the
 * device holding it, an integer state as given by SSHPortState, and the domain assigned to it.
 * Every field has both a getter and a setter.
 */
package com.ys.tunnel.domain;

/**
 * 隧道端口信息(tbl_acs_ssh_tunnel_port)
 */
public class SSHPort {
    private String ip;
    private Integer port;
    private String sn;
    private Integer state;
    private String domain;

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

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
