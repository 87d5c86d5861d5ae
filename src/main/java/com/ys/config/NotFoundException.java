/*
 * A checked exception with no message, thrown when a lookup finds no row.
 */
package com.ys.config;

public class NotFoundException extends Exception{
}
