/*
 * Five image-format constants, the last one naming an unknown format.
 */
package com.dortaza.weism.image;

public enum ImageType {
  TYPE_JPEG, 
  TYPE_PNG, 
  TYPE_GIF,
  TYPE_BMP, 
  TYPE_UNKNOWN,
}
