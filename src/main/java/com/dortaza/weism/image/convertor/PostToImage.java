/*
 * Declares a public class that has no fields or methods.
 */
package com.dortaza.weism.image.convertor;

public class PostToImage {
}
