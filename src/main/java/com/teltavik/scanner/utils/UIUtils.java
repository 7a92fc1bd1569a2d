/*
 * Declares a public class in the utils package that holds no fields or methods.
 */
package com.teltavik.scanner.utils;

public class UIUtils {

}
