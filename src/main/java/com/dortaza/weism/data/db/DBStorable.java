/*
 * Empty interface that declares no methods or constants to implement.
 */
package com.dortaza.weism.data.db;

public interface DBStorable {

}
