/*
 * Marker interface that combines cacheability with Java serialization for resource objects.
 */
package com.youdao.note.data.resource;

import com.youdao.note.data.ICacheable;

import java.io.Serializable;

public interface IResource extends ICacheable, Serializable {

}
