/*
 * Empty class with no fields or methods, usable only as a type.
 */
package com.taltavia.appmod;

 public class AppSigner {
}
