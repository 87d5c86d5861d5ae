/*
 * Builds one Druid connection pool for MySQL when the class is first loaded, reading the URL, user
 * and password from jdbc.properties on the classpath, and hands that pool out through
 * getDataSource to every caller.
 */
package com.ys.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC连接工具类
 */
public class DBUtils {
    private static Logger LOG = LoggerFactory.getLogger(DBUtils.class);
    private static DruidDataSource dataSource ;
    static {
        Properties properties = new Properties();
        try (InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
            properties.load(in);
            dataSource = new DruidDataSource();
            dataSource.setDriverClassName("com.mysql.jdbc.Driver");
            dataSource.setUrl(properties.getProperty("jdbc.url"));
            dataSource.setUsername(properties.getProperty("jdbc.user"));
            dataSource.setPassword(properties.getProperty("jdbc.password"));
            // The pool starts with one connection and never grows past ten active ones.
            dataSource.setInitialSize(1);
            dataSource.setMaxActive(10);
        } catch (IOException e) {
            // On a read failure the error is only logged, so dataSource stays null and
            // getDataSource returns null.
            LOG.error("load jdbc properties failed. error: {}", e.getMessage());
        }
    }

    public static DataSource getDataSource() {
        return dataSource;
    }
}
