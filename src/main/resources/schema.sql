CREATE TABLE IF NOT EXISTS `tbl_acs_config` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `server_ip` VARCHAR(64) NOT NULL,
  `server_type` VARCHAR(32) NOT NULL,
  `stun_port` INT NULL,
  `ssh_user` VARCHAR(64) NULL,
  `ssh_pwd` VARCHAR(128) NULL,
  `ssh_host` VARCHAR(255) NULL,
  `ssh_port` INT NULL,
  `tunnel_sub_domain` VARCHAR(255) NULL,
  `tunnel_http_srv` VARCHAR(255) NULL,
  `cpe_req_user` VARCHAR(64) NULL,
  `cpe_req_pwd` VARCHAR(128) NULL
);

CREATE TABLE IF NOT EXISTS `tbl_acs_ssh_tunnel` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ip` VARCHAR(64) NOT NULL,
  `port` INT NOT NULL,
  `sn` VARCHAR(12) NOT NULL,
  `state` VARCHAR(32) NULL,
  `gmt_create` BIGINT NOT NULL,
  `gmt_expire` BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS `tbl_acs_ssh_tunnel_port` (
  `port` INT NOT NULL PRIMARY KEY,
  `ip` VARCHAR(64) NOT NULL,
  `state` INT NOT NULL DEFAULT 0,
  `sn` VARCHAR(12) NULL,
  `domain` VARCHAR(255) NULL
);
