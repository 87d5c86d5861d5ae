/*
 * Builds an eight-character label. Each character is drawn on its own from 36 lowercase letters
 * and digits using SecureRandom, which gives 36^8 possible labels.
 */
package com.ys.util;

import java.security.SecureRandom;

/**
 * 生成随机子域名
 */
public class DomainGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final int LENGTH = 8;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return 由小写字母和数字组成的随机域名标签
     */
    public static String generate() {
        StringBuilder label = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            label.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return label.toString();
    }
}
