/*
 * Runnable that looks up expired tunnels through SSHService, cleans each one up in list order, and
 * logs the current time before it starts and the count afterwards; if the lookup throws
 * NotFoundException the run ends without cleaning or logging a count.
 */
package com.ys.tunnel.task;

import com.ys.config.NotFoundException;
import com.ys.tunnel.domain.SSH;
import com.ys.tunnel.service.SSHService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanExpireTunnelTask implements Runnable{
    public static final Logger LOG = LoggerFactory.getLogger(CleanExpireTunnelTask.class);

    @Override
    public void run() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // The timestamp is logged in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        LOG.info("[CleanTask] Current UNIX timestamp: {} ( {} )", date.getTime()/1000, dateFormat.format(date));
        List<SSH> sshList;
        try {
            sshList = SSHService.getExpireTunnel();
        } catch (NotFoundException e) {
            // Nothing to clean is handled as a quiet return, so no count line is logged for this
            // run.
            return;
        }
        for (SSH item : sshList) {
            SSHService.cleanup(item);
        }
        // The count and list are only logged when something was cleaned, to keep idle runs to the
        // single timestamp line.
        if (sshList.size() > 0) {
            LOG.info("[CleanTask] cleanup expire/closing tunnel counts: {}", sshList.size());
            LOG.debug("[CleanTask] clean: {}", sshList);
        }
    }

}
