/*
 * Maps each port state to the integer stored in the port table's state column.
 */
package com.ys.tunnel;

/**
 * 端口状态(tbl_acs_ssh_tunnel_port.state)
 */
public enum SSHPortState {
    UNUSED(0),
    PUNCH(1);

    private final Integer state;

    SSHPortState(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }
}
